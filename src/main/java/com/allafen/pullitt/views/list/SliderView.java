/*
 * Shows feed entries as horizontally scrolled slides with a row of page indicators. The
 * constructor finds the indicator row, seeds the options and decodes both indicator bitmaps once,
 * and onPreExecute may switch to the parent's item feed. onPostExecute stores the entries,
 * installs a SliderViewAdapter and builds one indicator per entry. On each selection the listener
 * highlights the matching indicator and asks the adapter to build and start the neighbouring
 * slides, which the adapter caches by position in a bounded table.
 */
package com.allafen.pullitt.views.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.WrapperListAdapter;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.R;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.layout.HorizontalListView;
import com.allafen.pullitt.views.BaseListView;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SliderView extends BaseListView {
	
	/** View components */
	protected HorizontalListView gallery;
	protected LinearLayout pager;
	protected Bitmap slidePagerVisibleBitmap;
	protected Bitmap slidePagerInvisibleBitmap;
	
	/**
	 * The gallery must already be attached two levels deep, because its parent is passed up and
	 * its grandparent's child at index 2 is cast to LinearLayout.
	 */
	public SliderView(BaseActivity _context, HorizontalListView _gallery, String _rssUrl) {
		super(_context, (ViewGroup)_gallery.getParent(), _rssUrl);
		gallery = _gallery;	
		// The pager is the third child of the gallery's grandparent
		pager = (LinearLayout)((ViewGroup)(((ViewGroup)_gallery.getParent()).getParent())).getChildAt(2);
		viewOptions = getInitialViewOptions();
		setOption("viewType", "slider");
		setOption("tableHeadlineFeedSettings--feedURL", _rssUrl);
		slidePagerVisibleBitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.sliderview_slidepager_visible);
		slidePagerInvisibleBitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.sliderview_slidepager_invisible);
	}
	
	public SliderView setOption(String _option, String _optionValue) {
		return setOption(_option, _optionValue, true);
	}
	
	/**
	 * Mirrors any FeedSettings-- key to the content key with the same suffix when that key is
	 * absent, so tableHeadlineFeedSettings--feedURL=X from the constructor also sets
	 * contentFeedSettings--feedURL=X.
	 */
	public SliderView setOption(String _option, String _optionValue, boolean _override) {
		if(_override || !viewOptions.containsKey(_option)) {
			viewOptions.put(_option, _optionValue);
			if(_option.contains("FeedSettings--")) {  
				String contentOption = "content" + _option.substring(_option.indexOf("FeedSettings--"));
				if(!viewOptions.containsKey(contentOption)) {
					viewOptions.put(contentOption, _optionValue);
				}
			}	
		}
		return this;
	}
	
	/**
	 * Replaces the whole table, including the values the constructor set.
	 */
	public SliderView setOptions(Hashtable<String, String> _viewOptions) {
		viewOptions = _viewOptions;
		return this;
	}

	/**
	 * Returns -1 when getOptionAsInteger finds no value.
	 */
	public int getNumberOfRowsOption() {
		Integer option = getOptionAsInteger("tableHeadlineFeedSettings--feedGetNumberOfRows");
		return (option == null ? -1 : option);
	}
	
	/**
	 * True only for the text true in any case; a missing option or any other text gives false.
	 */
	public boolean getLabelCoversImageOption() {
		String option = getOption("tableHeadlineLabelCoversImage");
		return (option == null ? false : option.equalsIgnoreCase("true"));
	}
	
	/**
	 * Height in pixels from a dp value, default 30: at density 1.5 that is 45, and the cast
	 * truncates fractions.
	 */
	public int getLabelHeightOption() {
		Integer option = getOptionAsInteger("tableHeadlineLabelHeight");
		if(option == null) {
			option = 30;
		}
		return (int)(option * context.displayMetrics.density);
	}
	
	/**
	 * Default 16 dp, scaled the same way: 16 at density 2.0 gives 32.
	 */
	public int getLabelPaddingOption() {
		Integer option = getOptionAsInteger("tableHeadlineLabelPadding");
		if(option == null) {
			option = 16;
		}
		return (int)(option * context.displayMetrics.density);
	}
	
	public String getLabelTargetOption() {
		String option = getOption("tableHeadlineLabelTarget");
		if(option == null) {
			option = "summary";
		}
		return option;
	}

	/**
	 * Default 133 dp: at density 1.5 the value 199.5 truncates to 199.
	 */
	public int getImageHeightOption() {
		Integer option = getOptionAsInteger("tableHeadlineImageHeight");
		if(option == null) {
			option = 133;
		}
		return (int)(option * context.displayMetrics.density);
	}
	
	public String getImageTargetOption() {
		String option = getOption("tableHeadlineImageTarget");
		if(option == null) {
			option = "image64";
		}
		return option;
	}
	
	
	/*******************************
	 * AsyncTask
	 * ****************************/
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// No item id is appended here. When the parent options carry an item feed URL, that URL
		// replaces the feed as it is, and both row-count options are blanked.
		if(context.parentViewOptions != null && context.parentViewOptions.containsKey("contentFeedSettings--feedURLForContentItem")) {
			rssUrl = context.parentViewOptions.get("contentFeedSettings--feedURLForContentItem");
			setOption("contentFeedSettings--feedURL", rssUrl);
			setOption("tableHeadlineFeedSettings--feedURL", rssUrl);
			setOption("contentFeedSettings--feedGetNumberOfRows", "");
			setOption("tableHeadlineFeedSettings--feedGetNumberOfRows", "");
		}
	}
	
	@Override
	protected ArrayList<Element> doInBackground(String... params) {		
		return getRssItems();
	}
	
	@Override
	public void onPostExecute(ArrayList<Element> rssItems) {		
		// Entries are stored first because the adapter's getCount reads rssItems. The pager is
		// then refilled with exactly one indicator per entry, each drawn at 16 by 20 dp.
		replaceRssItems(rssItems);
		
		final SliderViewAdapter sva = new SliderViewAdapter(context, this);	
		gallery.setAdapter(sva);
		pager.removeAllViews();
		for(int i=0; i<sva.getCount(); i++) {
			ImageView iv = new ImageView(context);
			iv.setImageBitmap(Toolbox.resizeImage(
				slidePagerInvisibleBitmap, 
				(int)(16 * context.displayMetrics.density), 
				(int)(20 * context.displayMetrics.density)
			));
			pager.addView(iv);
		}
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Last highlighted position; -1 means none, so the first selection always redraws the
			// indicators.
			private int selectedPosition = -1;

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View selectedView, int pos, long id) {		
				SliderViewSlide slide = sva.getSlide(pos);
    			// A slide dropped from the cache has no task to start here.
    			if(slide != null && !slide.isAlreadyExecuted()) {
    				onBeforeStartTask(slide);
    			}
    			
				// Neighbours are built and started in advance, and preloadSlide ignores positions
				// outside the list, so pos-1 at the first slide does nothing.
				sva.preloadSlide(pos-1);
    			sva.preloadSlide(pos+1);
    			// Indicators are redrawn only when the selection changes, and pager child i
    			// matches position i because the pager was filled with one indicator per adapter
    			// position.
    			if(selectedPosition != pos) {
    				for(int i=0; i<sva.getCount(); i++) {
    					ImageView iv = (ImageView)pager.getChildAt(i);
    					Bitmap b = slidePagerInvisibleBitmap;
    					if(i == pos) {
    						b = slidePagerVisibleBitmap;
    						selectedPosition = pos;
    					}
    					iv.setImageBitmap(Toolbox.resizeImage(
    						b, 
    						(int)(16 * context.displayMetrics.density), 
    						(int)(20 * context.displayMetrics.density)
    					));
    				}
    			}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Resetting to -1 forces the next selection to redraw, even when it is the same
				// position.
				selectedPosition = -1;
    			for(int i=0; i<sva.getCount(); i++) {
					ImageView iv = (ImageView)pager.getChildAt(i);
					Bitmap b = slidePagerInvisibleBitmap;
					iv.setImageBitmap(Toolbox.resizeImage(
						b, 
						(int)(16 * context.displayMetrics.density), 
						(int)(20 * context.displayMetrics.density)
					));
				}
			}
        });
		setOnItemClickListener(gallery);
		
		super.onPostExecute(rssItems);
	}
	
	@Override
	protected SliderViewAdapter getAdapter() {
		// Unwraps a WrapperListAdapter and casts directly on any exception; returns null while no
		// adapter is set.
		SliderViewAdapter adapter = null;
		try {
			// Header/footer GV item
			adapter = (SliderViewAdapter) ((WrapperListAdapter)gallery.getAdapter()).getWrappedAdapter();
		}
		catch(Exception e) {
			// No header/footer GV item
			if(gallery.getAdapter() != null) {
				adapter = (SliderViewAdapter) gallery.getAdapter();
			}
		}
		return adapter;
	}
	
	/**
	 * One string per entry, built from its guid, summary and image64 texts joined in that order; a
	 * missing child adds the text null.
	 */
	public static ArrayList<String> collectRssItemGuids(ArrayList<Element> rssItems) {
		ArrayList<String> guidList = new ArrayList<String>();
		if(rssItems != null) {
			for(int i=0; i<rssItems.size(); i++) {
				guidList.add(rssItems.get(i).getChildText("guid")+rssItems.get(i).getChildText("summary")+rssItems.get(i).getChildText("image64"));
			}
		}
		return guidList;
	}


	/**
	 * Returns every child of channel named item, ignoring case, in document order. A missing
	 * channel makes the chain throw NullPointerException.
	 */
	public static ArrayList<Element> getRssItems(BaseActivity context, String rssUrl) 
	throws MalformedURLException, JDOMException, IOException {
		ArrayList<Element> rssItems = new ArrayList<Element>();
		SAXBuilder parser = new SAXBuilder();
		// Never fetch external entities or DTDs referenced by the feed
		parser.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document rssDoc = parser.build(new URL(rssUrl));  
		List<?> itemsList = rssDoc.getRootElement().getChild("channel").getChildren();
		for(int i=0; i<itemsList.size(); i++) {
			Element item = (Element)itemsList.get(i);
			if(item.getName().equalsIgnoreCase("item")) {
				rssItems.add(item);
			}
		}
		return rssItems;
	}

	
	/*******************************
	 * Graphics
	 * ****************************/

	protected class SliderViewAdapter extends BaseAdapter {	
		private SliderView sliderView;	
		private BaseActivity context;
		/**
		 * Slides by position; the table holds at most eleven entries, see getView.
		 */
		private Hashtable<Integer, SliderViewSlide> loadedSlides;

		public SliderViewAdapter(BaseActivity _context, SliderView _sliderView) {
			context = _context;
			sliderView = _sliderView;
			init();
		}
		
		protected void init() {
			loadedSlides = new Hashtable<Integer, SliderViewSlide>();
		}
		
		public int getCount() {
			return rssItems.size();
		}
		
		public Element getItem(int position) {  
		    return rssItems.get(position);  
		}
		
		public long getItemId(int position) {  
		   return position;  
		}
		
		/**
		 * Returns null for a position that was never built or was dropped when getView cleared the
		 * cache.
		 */
		public SliderViewSlide getSlide(int position) {
			return loadedSlides.containsKey(position) ? loadedSlides.get(position) : null;
		}
		
		/**
		 * Bounds are checked first, so -1 or getCount() is ignored. getView builds and caches the
		 * slide with no parent, so getSlide always finds it, and the slide is executed with no
		 * arguments only if it has not run yet.
		 */
		public void preloadSlide(int position) {
			if(position < 0 || position > (getCount()-1)) {
				return;
			}
			getView(position, null, null);
			SliderViewSlide slide = getSlide(position);
			if(slide != null && !slide.isAlreadyExecuted()) {
				slide.execute(new String[]{});
			}
		}
		
	    /**
	     * The passed convertView is never reused, and each position keeps its own SliderViewSlide.
	     * The cache is emptied when it already holds more than ten slides: with eleven cached, a
	     * request for a new position clears all of them and leaves only the new one, so earlier
	     * slides are rebuilt when revisited.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {	
	    	RelativeLayout layout;
	    	
	    	if(loadedSlides.containsKey(position)) {
	    		layout = loadedSlides.get(position).getLayout();
	    	}
	    	else {
	    		if(loadedSlides.size() > 10) {
	    			loadedSlides.clear();
	    		}
	    		Element rssItem = getItem(position);
	    		SliderViewSlide sliderViewSlide = new SliderViewSlide(context, sliderView, rssItem);
	    		layout = sliderViewSlide.getLayout();
	    		loadedSlides.put(position, sliderViewSlide);
	    	}
	    	
		    return layout;  
	    }
	    
	    /**
	     * Drops every cached slide so that slides are rebuilt from the current rssItems.
	     */
	    public void notifyDataSetChanged() {
	    	super.notifyDataSetChanged();
	    	init();
	    	loadedSlides.clear();
	    }

	}
	

	
}
