/*
 * Turns a horizontal list of feed items into a full-screen slide viewer. The list is wrapped in a
 * black frame, with the list's title bar laid translucently over the top and a footer at the
 * bottom holding a description row, a download button and a comments button. Options live in the
 * shared viewOptions table, which the comments button later hands to a web view. doInBackground
 * fetches the feed items, and onPostExecute installs an adapter that builds one slide per position
 * and caches it. On each selection the view either fills the overlays from an already run slide,
 * or starts the slide's task and preloads its two neighbours, while a tap shows or hides both
 * overlays.
 */
package com.allafen.pullitt.views.list;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.R;
import com.allafen.pullitt.WebViewActivity;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.layout.HorizontalListView;
import com.allafen.pullitt.views.BaseListView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jdom.Element;
import org.jdom.JDOMException;

public class GalleryDetailView extends BaseListView {

	protected TextView imageDescriptionTextView, commentsButtonView;
	protected HorizontalListView gallery;
	protected ImageView downloadButtonView;

	public GalleryDetailView(BaseActivity context, HorizontalListView gallery, String rssUrl) {
		super(context, (ViewGroup)gallery.getParent(), rssUrl);
		this.gallery = gallery;
		// The options table is replaced here, so the setOption calls after this line must stay
		// below it or their values are lost.
		viewOptions = getInitialViewOptions();
		// For "contentFeedSettings--feedURL" the mirroring in setOption maps the key onto itself,
		// so only one entry is written.
		setOption("viewType", "galleryDetail");
		setOption("contentFeedSettings--feedURL", rssUrl);
		// No action bar / tabs
		context.tabsView.tabMembers.setVisibility(View.GONE);
	}
	
	public GalleryDetailView setOption(String name, String val) {
		return setOption(name, val, true);
	}
	
	/**
	 * With override false an existing value is kept, and no mirroring happens for it either.
	 */
	public GalleryDetailView setOption(String name, String val, boolean override) {
		if (override || !viewOptions.containsKey(name)) {
			viewOptions.put(name, val);
			// Feed settings are also copied to the matching content feed setting,
			// unless that one has already been set
			if (name.contains("FeedSettings--")) {
				// The prefix before "FeedSettings--" is swapped for "content". For example,
				// "webviewFeedSettings--feedURL" gives "contentFeedSettings--feedURL", which is
				// filled only when it has no value yet. The match is case sensitive.
				String contentOptionName = "content" + name.substring(name.indexOf("FeedSettings--"));
				if (!viewOptions.containsKey(contentOptionName)) {
					viewOptions.put(contentOptionName, val);
				}
			}
		}
		return this;
	}

	public GalleryDetailView setOptions(Hashtable<String, String> viewOptions) {
		// The caller's table itself becomes the options store, so later setOption writes land in
		// it.
		this.viewOptions = viewOptions;
		return this;
	}

	public int getImageTextBackgroundColorOption() {
		return Toolbox.hexStringToInt(getOption("galleryImageTextBackgroundColor"));
	}

	public String getImageTextTargetOption() {
		String option = getOption("galleryImageTextTarget");
		if (option == null) {
			option = "tekst";
		}
		return option;
	}
	
	public String getImageTitleTargetOption() {
		String option = getOption("galleryImageTitleTarget");
		if (option == null) {
			option = "header";
		}
		return option;
	}
	
	/**
	 * Only a value equal to "true", ignoring case, enables comments. A missing option or any other
	 * text disables them.
	 */
	public boolean getImageReactOption() {
		boolean imageReact = true;
		String option = getOption("galleryImageReact");
		if (option == null) {
			imageReact = false;
		} else {
			imageReact = option.equalsIgnoreCase("true");
		}
		return imageReact;
	}
	
	@Override
	public boolean getShareButtonOption() {
		return false;
	}

	/**
	 * The title bar is detached from its current parent because Android refuses to add a view that
	 * already has one to the frame wrapper. Its params are rebuilt as FrameLayout params so TOP
	 * gravity takes effect, and an alpha of 225 out of 255 lets the slide show through slightly.
	 */
	protected ViewGroup getAlteredTitleBarView() {
		ViewGroup titleBarView = getTitleBarView(gallery);
		
		// Remove titlebar from parent and overwrite params
		ViewGroup titleBarParent = (ViewGroup)titleBarView.getParent();
		titleBarParent.removeView(titleBarView);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(titleBarView.getLayoutParams());
		params.gravity = Gravity.TOP;
		titleBarView.setLayoutParams(params);
		titleBarView.setVisibility(View.VISIBLE);
		titleBarView.getBackground().setAlpha(225);
		return titleBarView;
	}
	
	/**
	 * Bottom gravity pins the footer to the lower edge of the frame, with the description row
	 * stacked above the button row.
	 */
	protected ViewGroup getFooterView() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		LinearLayout footer = new LinearLayout(context);
		footer.setLayoutParams(params);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(getImageDescriptionView());
		footer.addView(getInnerFooterView());
		return footer;
	}
	
	/**
	 * On a repeat call the existing container (the text view's parent) is returned instead of a
	 * second one being built. The text view must be created and attached before
	 * setImageDescription runs, because that method dereferences its parent.
	 */
	protected ViewGroup getImageDescriptionView() {
		LinearLayout view;
		if (imageDescriptionTextView != null) {
			view = (LinearLayout)imageDescriptionTextView.getParent();
		} else {
			view = new LinearLayout(context);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			view.setPadding(16, 8, 16, 8);
			view.setBackgroundColor(getImageTextBackgroundColorOption());
			imageDescriptionTextView = new TextView(context);
			imageDescriptionTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			applyFontSettings(imageDescriptionTextView, "galleryImageTextLabelSettings--label");
			view.addView(imageDescriptionTextView);
			// Setting an empty string hides the row until a slide supplies a description.
			setImageDescription(""); // Call this to initialize
		}
		return view;
	}
	
	/**
	 * The row holds download, spacer and comments in that order. Its 16 px left and right padding
	 * is the 32 subtracted in getFooterSpacerView.
	 */
	protected ViewGroup getInnerFooterView() {
		LinearLayout inner = new LinearLayout(context);
		inner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		inner.setBackgroundColor(0xFF000000);
		inner.getBackground().setAlpha(225);
		inner.setPadding(16, 8, 16, 8);
		inner.addView(getDownloadButtonView());
		inner.addView(getFooterSpacerView());
		inner.addView(getCommentsButtonView());
		return inner;
	}
	
	protected int getDefaultFooterImageDimension() {
		// This is 32 dp in pixels. At a density of 2.0 it gives 64 px.
		return (int)(32 * context.displayMetrics.density);
	}
	
	/**
	 * A new ImageView is built and stored on every call. The null listener hides it until
	 * onSlideLoaded passes a slide's listener.
	 */
	protected ImageView getDownloadButtonView() {
		downloadButtonView = new ImageView(context);
		downloadButtonView.setLayoutParams(new ViewGroup.LayoutParams(getDefaultFooterImageDimension(), getDefaultFooterImageDimension()));
		downloadButtonView.setBackgroundDrawable(new BitmapDrawable(Toolbox.resizeImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.download), downloadButtonView.getWidth(), downloadButtonView.getHeight())));
		setDownloadButtonClickListener(null);
		return(downloadButtonView);
	}
	
	protected TextView getFooterSpacerView() {
		TextView spacer = new TextView(context);
		// The spacer pushes the comments button to the right edge. Its width is the screen width
		// minus two 32 dp buttons minus the 32 px of row padding. For example, 720 px at density
		// 2.0 gives 720 - 128 - 32 = 560.
		spacer.setLayoutParams(new ViewGroup.LayoutParams(context.displayMetrics.widthPixels - getDefaultFooterImageDimension() * 2 - 32, ViewGroup.LayoutParams.FILL_PARENT));
		return spacer;
	}
	
	/**
	 * The button is built once and reused. With comments disabled it stays an empty, unlabelled
	 * placeholder that still fills its slot in the row.
	 */
	protected TextView getCommentsButtonView() {
		if (commentsButtonView != null) {
			return commentsButtonView;
		}
		commentsButtonView = new TextView(context);
		commentsButtonView.setLayoutParams(new ViewGroup.LayoutParams(getDefaultFooterImageDimension(), getDefaultFooterImageDimension()));
		if (!getImageReactOption()) {
			return commentsButtonView;
		}
		commentsButtonView.setGravity(Gravity.CENTER_HORIZONTAL);
		commentsButtonView.setPadding(0, (int)(2 * context.displayMetrics.density), 0, 0);
		commentsButtonView.setTextColor(0xFF000000);
		commentsButtonView.setBackgroundDrawable(new BitmapDrawable(Toolbox.resizeImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.comments), commentsButtonView.getWidth(), commentsButtonView.getHeight())));
		// Labels and links start empty, so a slide must call this again to set them.
		setCommentsButtonLabelAndLink(null, null);

		commentsButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the web view activity with the whole options table. That table holds the
				// current slide's link under "webviewFeedSettings--feedURL", written by
				// setCommentsButtonLabelAndLink. The selected-item extras are reset to neutral
				// values.
				Intent i = new Intent();
                i.setClass(GalleryDetailView.this.context, WebViewActivity.class);
		        Bundle extras = new Bundle();
		        extras.putInt("activeTabNr", context.activeTabNr);
		        extras.putInt("deviceElementId", context.deviceView.getId());
		        extras.putInt("mainElementId", gallery.getId());
		        extras.putSerializable(null, viewOptions);
		    	extras.putLong("selectedContentItemKey", 0);
		    	extras.putString("selectedContentItemIsInUrl", null);
		    	extras.putString("selectedContentItemIsInBaseUrl", null);
		    	extras.putInt("selectedContentItemIsInPageWithLimit", -1);
		    	extras.putString("selectedContentItemIsInPageWithQuery", null);
		    	i.putExtras(extras);
		        GalleryDetailView.this.context.startActivity(i);
			}
			
		});
		
		return commentsButtonView;
	}

	/**
	 * This does nothing when comments are disabled, and commentsButtonView must already exist when
	 * they are enabled. Null arguments become empty strings. The link goes into the shared options
	 * table rather than onto the button, so the click handler reads whichever slide was set last.
	 */
	public void setCommentsButtonLabelAndLink(String label, String link) {
		if (getImageReactOption()) {
			if (label == null) {
				label = "";
			}
			if (link == null) {
				link = "";
			}
			commentsButtonView.setText(label);
			viewOptions.put("webviewFeedSettings--feedURL", link);
		}
	}
	
	public void setTitleBarLabel(String label) {
		setTitleBarLabel(gallery, label);
	}
	
	public void setImageDescription(String description) {
		// INVISIBLE, not GONE, keeps the row's space, so the footer height does not jump between
		// slides.
		if (description == null || description.contentEquals("")) {
			((View)imageDescriptionTextView.getParent()).setVisibility(TextView.INVISIBLE);
			imageDescriptionTextView.setText("");
		} else {
			((View)imageDescriptionTextView.getParent()).setVisibility(TextView.VISIBLE);
			imageDescriptionTextView.setText(description);
		}
	}
	
	public void setDownloadButtonClickListener(View.OnClickListener listener) {
		// A null listener hides the button and swaps in a no-op listener, so the previous slide's
		// save action cannot fire.
		if (listener == null) {
			downloadButtonView.setVisibility(View.GONE);
			downloadButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
		} else {
			downloadButtonView.setVisibility(View.VISIBLE);
			downloadButtonView.setOnClickListener(listener);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Use the content item feed url when opened for a selected content item
		if (context.selectedContentItemProperties != null) {
			rssUrl = context.parentViewOptions.get("contentFeedSettings--feedURLForContentItem");
			setOption("contentFeedSettings--feedURL", rssUrl);
			setOption("contentFeedSettings--feedGetNumberOfRows", "");
		}
		
        // Remove header of calling view
        getTitleBarView(gallery).setVisibility(LinearLayout.GONE);
        
		// The parent is cast to LinearLayout, so the list must sit directly in one. The list has
		// to be removed from that parent before it joins the wrapper. The order of the addView
		// calls sets the drawing order: list at the bottom, title bar and footer on top.
		LinearLayout parent = (LinearLayout)gallery.getParent();
		FrameLayout wrapper = new FrameLayout(context);
		wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		wrapper.setBackgroundColor(0xFF000000);
		final ViewGroup titleBarView = getAlteredTitleBarView();
		// Building the footer creates the description, download and comments views, which
		// onSlideLoaded and the listeners below rely on.
		final ViewGroup footerView = getFooterView();
		parent.removeView(gallery);
		wrapper.addView(gallery);
		wrapper.addView(titleBarView);
		wrapper.addView(footerView);
		parent.addView(wrapper);
        
		// Listeners
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (titleBarView.getVisibility() == View.VISIBLE) {
					titleBarView.setVisibility(View.INVISIBLE);
					footerView.setVisibility(View.INVISIBLE);
				} else {
					titleBarView.setVisibility(View.VISIBLE);
					footerView.setVisibility(View.VISIBLE);
				}
			}
		});
		// The id stored here equals the position, because getItemId returns the index.
		// onPostExecute reads it back to restore the selection. A slide the adapter has not built
		// yet clears the overlays. A slide whose task has not run is started and its neighbours
		// are preloaded, and it fills the overlays itself when it finishes while selected.
		// preloadSlide ignores positions out of range, so at position 0 only position 1 is
		// preloaded.
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				context.selectedContentItemKey = id;
				Hashtable<Integer, GalleryDetailViewSlide> loadedSlides = getAdapter().getLoadedSlides();
				GalleryDetailViewSlide slide = null;
				if (loadedSlides != null && loadedSlides.containsKey(position)) {
					slide = loadedSlides.get(position);
				}
				if (slide == null) {
					onSlideLoaded(null);
				} else {
					if (!slide.isAlreadyExecuted()) {
						onBeforeStartTask(slide);
						getAdapter().preloadSlide(position - 1);
						getAdapter().preloadSlide(position + 1);
					} else {
						onSlideLoaded(slide);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				onSlideLoaded(null);
			}
		});
	}
	
	/**
	 * Null clears the title, hides the description and download button, and empties the comments
	 * label and link.
	 */
	public void onSlideLoaded(GalleryDetailViewSlide slide) {
		if (slide == null) {
			setTitleBarLabel(null);
			setImageDescription(null);
			setCommentsButtonLabelAndLink(null, null);
			setDownloadButtonClickListener(null);
		} else {
			setTitleBarLabel(slide.getTitle());
			setImageDescription(slide.getDescription());
			setCommentsButtonLabelAndLink(slide.getCommentsButtonLabel(), slide.getCommentsButtonLink());
			setDownloadButtonClickListener(slide.getDownloadButtonClickListener());
		}
	}
	
	@SuppressWarnings("unchecked") // For ArrayList<Element>
	@Override
	protected ArrayList<Element> doInBackground(String... arg0) {
		// The item list comes from the inherited getRssItems, using the feed URL set in the
		// options.
		return getRssItems();
	}

	@Override
	public void onPostExecute(ArrayList<Element> result) {
		// Items must be replaced before the adapter is created, because the adapter's count and
		// items read rssItems directly.
		replaceRssItems(result);
		initShareButton(this, rssItems, gallery);
        GalleryDetailViewAdapter adapter = new GalleryDetailViewAdapter(context, this);
        // The initial position is the stored content item key, cut to an int.
        gallery.setAdapter(adapter, (int)(context.selectedContentItemKey));
        super.onPostExecute(result);
	}

	/**
	 * This inner adapter reads the outer view's rssItems. Each built slide is cached by position
	 * and owns its own layout, so convertView is never reused.
	 */
	protected class GalleryDetailViewAdapter extends BaseAdapter {
		
		private BaseActivity context;
		private Hashtable<Integer, GalleryDetailViewSlide> loadedSlides;
		private GalleryDetailView galleryDetailView;
		
		/**
		 * Replaces the loaded slides with an empty collection
		 */
		protected void init() {
			this.loadedSlides = new Hashtable<Integer, GalleryDetailViewSlide>();
		}

		public GalleryDetailViewAdapter(BaseActivity context, GalleryDetailView galleryDetailView) {
			this.context = context;
			this.galleryDetailView = galleryDetailView;
			init();
		}

		@Override
		public int getCount() {
			return rssItems.size();
		}

		@Override
		public Element getItem(int index) {
			return rssItems.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The id equals the position, which the selection listener stores as the content item
			// key.
			return index;
		}
		
		public Hashtable<Integer, GalleryDetailViewSlide> getLoadedSlides() {
			return loadedSlides;
		}
		
		public GalleryDetailViewSlide getSlide(int position) {
			// This returns null for a position not built yet, or one dropped when the cache was
			// cleared.
			return (loadedSlides.containsKey(position)) ? loadedSlides.get(position) : null;
		}
		
		public void preloadSlide(int position) {
			// Only positions 0 to count - 1 are accepted. With 5 items, -1 and 5 return at once.
			if (position < 0 || position > getCount() - 1) {
				return;
			}
			
			// Make sure slide is in collection
			getView(position, null, null);
			
			// Execute image download asynctask if not already done
			GalleryDetailViewSlide slide = getSlide(position);
			if (slide != null && !slide.isAlreadyExecuted()) {
				slide.execute();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;
			// A cached slide returns the same layout object each time, so its image and progress
			// state survive re-requests.
			if (loadedSlides.containsKey(position)) {
				GalleryDetailViewSlide slide = loadedSlides.get(position);
				layout = slide.getLayout();
			} else {
				// The whole cache is dropped once it holds more than 10 slides, so it never
				// exceeds 11 entries. For example, with 11 cached, a new position clears the cache
				// and then becomes its only entry.
				if (loadedSlides.size() > 10) {
					loadedSlides.clear();
				}
				Element item = rssItems.get(position);
				GalleryDetailViewSlide slideView = new GalleryDetailViewSlide(context, galleryDetailView, item);
				layout = slideView.getLayout();
				loadedSlides.put(position, slideView);
			}
			return layout;
		}

		@Override
		public void notifyDataSetChanged() {
			// After the base notification the cache is emptied, so every slide is rebuilt from the
			// current rssItems.
			super.notifyDataSetChanged();
			init();
			this.loadedSlides.clear();
		}
	}
	
	/**
	 * The list may hold this adapter inside a WrapperListAdapter, so unwrapping is tried first. If
	 * that cast fails, the list's adapter is used directly, and the result is null when the list
	 * has none.
	 */
	@Override
	protected GalleryDetailViewAdapter getAdapter() {
		GalleryDetailViewAdapter adapter = null;
        try {
            adapter = ((GalleryDetailViewAdapter)((WrapperListAdapter)gallery.getAdapter()).getWrappedAdapter());
        } catch (Exception e) {
        	if (gallery.getAdapter() != null) {
        		adapter = (GalleryDetailViewAdapter)gallery.getAdapter();
        	}
        }
        return adapter;
	}

	/**
	 * This delegates to GalleryView, so both views collect GUIDs the same way.
	 */
	public static ArrayList<String> collectRssItemGuids(ArrayList<Element> rssItems) {
		return GalleryView.collectRssItemGuids(rssItems);
	}
	
	/**
	 * This delegates to GalleryView, so both views load a feed URL the same way and throw the same
	 * exceptions.
	 */
	public static ArrayList<Element> getRssItems(BaseActivity context, String rssUrl) throws MalformedURLException, JDOMException, IOException {
		return GalleryView.getRssItems(context, rssUrl);
	}
}
