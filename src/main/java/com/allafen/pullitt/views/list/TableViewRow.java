/*
 * Builds, recycles and fills one list row for an RSS element, and loads the row's thumbnail. Each
 * row is a FrameLayout built once and cached in a Holder stored as its tag. It has three children:
 * a plain row (0), a row under a section header (1) and a spinner (2). getLayout shows the one
 * that fits the item. A "total items" element either shows the spinner or marks the end of the
 * list. The background hook loads the next page for that element; for a normal row it loads a
 * thumbnail, resizes it and caches it in tableView.loadedBitmaps by adapter position. getLayout
 * must run first, since it sets the position and the thumbnail views that the hooks use.
 */
package com.allafen.pullitt.views.list;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.R;
import com.allafen.pullitt.app.Application;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.layout.RoundedImageView;
import com.allafen.pullitt.views.BaseListItemView;

import java.util.ArrayList;

import org.jdom.Element;

public class TableViewRow extends BaseListItemView
{
	/**
	 * Stored as the view tag, so a recycled convertView hands back the FrameLayout already built
	 * for it.
	 */
	public static class Holder
	{
		FrameLayout defaultLayout = null;
	}
	
	protected BaseActivity context;

	protected TableView tableView;
	protected Element rssItem;

	/**
	 * Key into tableView.loadedBitmaps, both when reading a cached thumbnail and when storing a
	 * new one.
	 */
	protected int adapterPosition;

	protected String titleLabel;
	protected String detailLabel;

	public Bitmap bitmap = null;
	protected String imageUrl;
	/**
	 * progressBar and imageView point into the holder's current row and are set by getLayout only
	 * when the row body has a thumbnail; they stay null otherwise.
	 */
	protected LinearLayout progressBar = null;
	protected LinearLayout imageView = null;

	protected Holder holder;
	/**
	 * Set to true when getLayout receives a convertView; this class never sets it back to false.
	 */
	public boolean wasLoadedBefore = false;

	public TableViewRow(final BaseActivity allafenActivity, final TableView tableView,
			final Element rssItem)
	{
		this.context = allafenActivity;

		// set image url
		this.imageUrl = rssItem.getChildTextTrim(tableView.getCellThumbTargetOption());
		// title label
		this.titleLabel = rssItem.getChildTextTrim(tableView
				.getCellTextLabelTargetOption());
		// detail label (only subtitle style)
		this.detailLabel = rssItem.getChildTextTrim(tableView
				.getCellDetailLabelTargetOption());
		// A missing detail child becomes "", so the contentEquals check in getLayout gets a string
		// and hides the empty label.
		if (this.detailLabel == null)
			this.detailLabel = "";

		this.tableView = tableView;
		this.rssItem = rssItem;
	}

	/**
	 * Returns the list item background drawable.
	 * 
	 * @param cd Solid background color drawable for normal state
	 * @return Returns the background drawable.
	 */
	protected StateListDrawable getListItemBackgroundDrawable(final ColorDrawable cd)
	{
		final StateListDrawable states = new StateListDrawable();

		final int attr_state_focused = android.R.attr.state_focused;
		final int attr_state_pressed = android.R.attr.state_pressed;
		final int attr_state_selected = android.R.attr.state_selected;

		// order matters
		states.addState(new int[] { -attr_state_pressed }, tableView.getCellBackgroundDrawable());
		states.addState(new int[] { attr_state_selected },
				tableView.getCellSelectedBackgroundDrawable());
		states.addState(new int[] { attr_state_pressed },
				tableView.getCellSelectedBackgroundDrawable());
		states.addState(new int[] { attr_state_focused },
				tableView.getCellSelectedBackgroundDrawable());

		return states;
	}

	/**
	 * Returns the "rowHasSectionHeader" option value.
	 * 
	 * @return Returns the "rowHasSectionHeader" option value.
	 */
	protected boolean getRowHasSectionHeader()
	{
		return getRowHasSectionHeader(this.rssItem, this.tableView);
	}

	/**
	 * True only when section headers are enabled and the item yields a non-null, non-empty header
	 * text.
	 */
	public static boolean getRowHasSectionHeader(final Element rssItem, final TableView tableView)
	{
		boolean rowHasSectionHeader = false;

		if (tableView.getSectionHeaderOption())
		{
			// get title
			String targetTagName = tableView.getSectionHeaderTargetOption();
			String headerTitle = getSectionHeaderText(rssItem, tableView, targetTagName);
			if (headerTitle != null && !headerTitle.contentEquals(""))
				rowHasSectionHeader = true;
		}

		return rowHasSectionHeader;
	}

	/**
	 * Determines the section header text value depending on rss item and option.
	 * 
	 * @param targetTagName The section header target option. "__FIRSTLETTER__" is a special value.
	 * @return Returns the section header text.
	 */
	protected String getSectionHeaderText(final String targetTagName)
	{
		return getSectionHeaderText(this.rssItem, this.tableView, targetTagName);
	}

	/**
	 * Determines the section header text value depending on rss item and option.
	 * 
	 * @param rssItem
	 * @param tableView
	 * @param targetTagName The section header target option. "__FIRSTLETTER__" is a special value.
	 * @return Returns the section header text.
	 */
	public static String getSectionHeaderText(final Element rssItem, final TableView tableView,
			final String targetTagName)
	{
		String headerText;
		// "__FIRSTLETTER__" uses the first character of the title, upper-cased; e.g. "apple pie"
		// gives "A". A missing or empty title gives null, so the row gets no header.
		if (targetTagName.contentEquals("__FIRSTLETTER__"))
		{
			String tempTitle = rssItem.getChildTextTrim(tableView
					.getCellTextLabelTargetOption());
			headerText = (tempTitle == null || tempTitle.length() == 0) ? null : tempTitle.substring(0, 1)
					.toUpperCase();
		}
		else
		{
			// Any other value names the child element whose trimmed text becomes the header.
			headerText = rssItem.getChildTextTrim(targetTagName);
		}

		return headerText;
	}

	public FrameLayout getLayout(final View convertView, final TableView.TableViewAdapter adapter,
			final int adapterPosition)
	{
		// Defaults hasMoreItems to true, so a total-items element shows its spinner instead of
		// ending the list.
		return getLayout(convertView, adapter, adapterPosition, true);
	}

	public FrameLayout getLayout(final View convertView, final TableView.TableViewAdapter adapter,
			final int adapterPosition, final boolean hasMoreItems)
	{
		this.adapterPosition = adapterPosition;

		// A cached bitmap for this position skips reloading; null makes doInBackground fetch one.
		this.bitmap = (this.tableView.loadedBitmaps.containsKey(adapterPosition)) ? this.tableView.loadedBitmaps
				.get(adapterPosition) : null;

		// get holder
		this.holder = (convertView != null && convertView.getTag() != null) ? (Holder) convertView
				.getTag() : new Holder();

		// layout
		if (convertView != null)
			this.wasLoadedBefore = true;
		FrameLayout layout = this.holder.defaultLayout;
		if (layout == null)
		{
			// create holder layout
			layout = new FrameLayout(this.context);
			// The add order fixes the child indexes used below: 0 is the plain row, 1 is the row
			// with header, 2 is the spinner.
			layout.addView(getRowLayout());
			layout.addView(getRowWithSectionHeaderLayout());
			layout.addView(getProgressLayout());

			// set tag (holder)
			this.holder.defaultLayout = layout;
			layout.setTag(this.holder);
		}

		// make sure all layouts are invisible
		layout.getChildAt(0).setVisibility(View.GONE);
		layout.getChildAt(1).setVisibility(View.GONE);
		layout.getChildAt(2).setVisibility(View.GONE);

		// total items element
		if (TableView.isTotalItemsElement(this.rssItem))
		{
			// does has more items?
			if (!hasMoreItems)
			{
				// With no more items, the table is told the end was reached, and an empty untagged
				// FrameLayout is returned instead of the spinner.
				this.tableView.onReachedEndOfList();
				// return blank layout
				layout = new FrameLayout(this.context);
			}
			else
			{
				layout.getChildAt(2).setVisibility(View.VISIBLE);
			}
		}
		else
		// another item (normal)
		{
			// with section header?
			ViewGroup rowHolderLayout;
			if (getRowHasSectionHeader())
			{
				// Child 1 is a vertical layout: the header label at index 0 and the actual row at
				// index 1.
				rowHolderLayout = (ViewGroup) layout.getChildAt(1);
				rowHolderLayout.setVisibility(View.VISIBLE);
				final TextView headerLabel = (TextView) rowHolderLayout.getChildAt(0);
				rowHolderLayout = (ViewGroup) rowHolderLayout.getChildAt(1);

				final String targetTagName = this.tableView.getSectionHeaderTargetOption();
				final String headerText = getSectionHeaderText(targetTagName);

				// set value
				headerLabel.setText(headerText);

				// custom height?
				if (this.tableView.getSectionHeaderHeightOption() > 0)
					headerLabel.setHeight(this.tableView.getSectionHeaderHeightOption());

				// title already has been used?
				if (adapter.usedHeaderTexts.containsKey(headerText)
						&& adapter.usedHeaderTexts.get(headerText).intValue() != adapterPosition)
				{
					headerLabel.setVisibility(View.GONE);
				}
				else
				{
					headerLabel.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				rowHolderLayout = (ViewGroup) layout.getChildAt(0);
				rowHolderLayout.setVisibility(View.VISIBLE);
			}

			// get view container layout
			LinearLayout layoutContainer;
			// Child 1 of a row is mainView, after the accessory view. It has three children only
			// when a thumbnail was built and placed as "imageView" or "accessoryView"; otherwise
			// it holds just the label.
			final ViewGroup body = (ViewGroup) rowHolderLayout.getChildAt(1);
			if (body.getChildCount() == 3)
			{
				// with thumb
				if (this.tableView.getCellThumbViewOption().equalsIgnoreCase("imageView"))
				{
					// These indexes follow the add order in getRowLayout: spinner, image, label
					// for "imageView"; label, spinner, image for "accessoryView".
					this.progressBar = (LinearLayout) body.getChildAt(0);
					this.imageView = (LinearLayout) body.getChildAt(1);
					layoutContainer = (LinearLayout) body.getChildAt(2);
				}
				else if (this.tableView.getCellThumbViewOption().equalsIgnoreCase("accessoryView"))
				{
					layoutContainer = (LinearLayout) body.getChildAt(0);
					this.progressBar = (LinearLayout) body.getChildAt(1);
					this.imageView = (LinearLayout) body.getChildAt(2);
				}
				else
				{
					layoutContainer = (LinearLayout) body.getChildAt(0);
				}

				// reset
				if (progressBar != null)
					this.progressBar.setVisibility(View.VISIBLE);
				if (imageView != null)
					this.imageView.setVisibility(View.GONE);

				// load image from ram?
				if (this.bitmap != null)
				{
					renderImageBitmap();
				}
			}
			else
			{
				// without thumb
				layoutContainer = (LinearLayout) body.getChildAt(0);
			}

			// set title
			((TextView) layoutContainer.getChildAt(0)).setText(this.titleLabel);

			// detail label?
			if (layoutContainer.getChildCount() > 1)
			{
				final TextView detailLabelView = (TextView) layoutContainer
						.getChildAt(1);
				detailLabelView.setVisibility(View.VISIBLE);
				detailLabelView.setText(this.detailLabel);

				// hide detail label?
				if (this.detailLabel.contentEquals(""))
					detailLabelView.setVisibility(View.GONE);
			}
		}

		return layout;
	}

	/**
	 * Returns the progress layout.
	 * 
	 * @return Returns the progress layout.
	 */
	protected RelativeLayout getProgressLayout()
	{
		// A cell-height layout with a centred spinner, shown for the total-items element.
		RelativeLayout layout = getViewLayout();
		layout.setGravity(Gravity.CENTER);

		ProgressBar progressBar = new ProgressBar(this.context);
		layout.addView(progressBar);

		return layout;
	}

	/**
	 * Returns the section header with layout.
	 * 
	 * @return Returns the section header with layout.
	 */
	protected LinearLayout getRowWithSectionHeaderLayout()
	{
		// Stacks the header label above a full row, so one item can carry both.
		LinearLayout layout = new LinearLayout(this.context);
		layout.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		// header label
		TextView headerLabel = new TextView(this.context);
		headerLabel.setBackgroundColor(Toolbox.hexStringToInt(this.tableView
				.getSectionHeaderBackgroundColorOption()));
		headerLabel.setTag("sectionHeaderLabel");
		headerLabel.setTypeface(Typeface.DEFAULT_BOLD);
		this.tableView.applyFontSettings(headerLabel,
				"tableSectionHeaderLabelSettings--label");
		// padding
		int paddingHorizontal = this.tableView.getSectionHeaderPaddingHorizontalOption();
		int paddingVertical = this.tableView.getSectionHeaderPaddingVerticalOption();
		headerLabel.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal,
				paddingVertical);

		layout.addView(headerLabel);

		// row
		RelativeLayout rowLayout = getRowLayout();
		// Replaces the list-style params from getViewLayout with plain ones of cell height, since
		// this row sits inside a LinearLayout.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, this.tableView.getCellHeightOption());
		rowLayout.setLayoutParams(params);
		layout.addView(rowLayout);

		return layout;
	}

	/**
	 * Returns the default layout.
	 * 
	 * @return Returns the default layout.
	 */
	protected RelativeLayout getRowLayout()
	{
		// main layout
		final RelativeLayout layout = getViewLayout();

		// accessory view
		final FrameLayout accessoryView = getAccessoryView();
		// The accessory is always added so child indexes stay fixed; when disabled it is only
		// hidden.
		if (!this.tableView.getCellAccessoryEnabledOption())
			accessoryView.setVisibility(View.GONE);

		// text + image
		final RelativeLayout mainView = new RelativeLayout(this.context);
		ViewGroup.LayoutParams lpMainView = new ViewGroup.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mainView.setLayoutParams(lpMainView);
		mainView.setGravity(Gravity.CENTER_VERTICAL);
		// Leaves room for the indicator: twice the accessory's right padding, e.g. 24 px at
		// density 2 gives 48 px.
		if (this.tableView.getCellAccessoryEnabledOption())
			mainView.setPadding(0, 0, accessoryView.getPaddingRight() * 2, 0);

		// padding
		int paddingLeft = (int) (12 * this.context.displayMetrics.density);
		final int paddingRight = (int) (12 * this.context.displayMetrics.density);

		// images
		final LinearLayout imageView = getImageView();
		final LinearLayout labelView = getLabelView();
		final LinearLayout progressBar = getProgressBar(imageView);
		if (imageView != null)
		{
			// set "wait" view visible
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			// take padding left from image for label
			mainView.setPadding(imageView.getPaddingLeft(),
					mainView.getPaddingTop(), mainView.getPaddingRight(),
					mainView.getPaddingBottom());
			imageView.setPadding(0, 0, 0, 0);

			if (this.tableView.getCellThumbViewOption().equalsIgnoreCase(
					"imageView"))
			{
				// image at left, label at right

				// label is next to image
				paddingLeft += this.tableView.getCellThumbWidthOption();

				mainView.addView(progressBar);
				mainView.addView(imageView);
				mainView.addView(labelView);
			}
			else if (this.tableView.getCellThumbViewOption().equalsIgnoreCase(
					"accessoryView"))
			{
				// label at left, image at right
				mainView.setPadding(mainView.getPaddingLeft(),
						mainView.getPaddingTop(),
						(int) (12 * this.context.displayMetrics.density),
						mainView.getPaddingBottom());

				// set image view position/size,
				// same for progress bar
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						this.tableView.getCellThumbWidthOption(),
						this.tableView.getCellThumbHeightOption());
				// The image and spinner share one params object: thumb width by thumb height,
				// pinned to the right edge.
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageView.setLayoutParams(lp);
				progressBar.setLayoutParams(lp);

				mainView.addView(labelView);
				mainView.addView(progressBar);
				mainView.addView(imageView);
			}
			else
			{
				// label view at left
				mainView.addView(labelView);
			}
		}
		else
		{
			// label view at left
			mainView.addView(labelView);
		}

		// label padding
		labelView.setPadding(paddingLeft, 0, paddingRight, 0);

		// layout
		layout.addView(accessoryView);
		layout.addView(mainView);

		// seperator
		if (this.tableView.getHasSeperatorOption())
		{
			// A 1-pixel-high view drawn with the list's own divider drawable, added after
			// mainView.
			final View seperatorView = new View(this.context);
			seperatorView.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.FILL_PARENT, 1));
			seperatorView.setBackgroundDrawable(this.tableView.table.getDivider());
			layout.addView(seperatorView);
		}

		return layout;
	}

	/**
	 * Returns the main item layout.
	 * 
	 * @return Returns the main item layout.
	 */
	protected RelativeLayout getViewLayout()
	{
		final RelativeLayout layout = new RelativeLayout(this.context);
		// Every row shell is cell height with the pressed-state background from
		// getListItemBackgroundDrawable.
		layout.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.FILL_PARENT, this.tableView.getCellHeightOption()));
		layout.setBackgroundDrawable(getListItemBackgroundDrawable(new ColorDrawable(Toolbox
				.hexStringToInt(this.tableView.getOption("tableCellBackgroundColor")))));

		return layout;
	}

	/**
	 * Returns the image view.
	 * 
	 * @return Returns the image view.
	 */
	protected LinearLayout getImageView()
	{
		LinearLayout layout = null;
		// With thumbnails hidden this returns null, and getProgressBar then returns null too;
		// getRowLayout checks for this.
		if (!this.tableView.getCellhideThumbOption())
		{
			layout = new LinearLayout(this.context);
			layout.setLayoutParams(new ViewGroup.LayoutParams(
					this.tableView.getCellThumbWidthOption(),
					LayoutParams.FILL_PARENT));
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);

			// create view
			RoundedImageView imageView = new RoundedImageView(this.context);
			ViewGroup.LayoutParams lpView = new ViewGroup.LayoutParams(
					LayoutParams.FILL_PARENT,
					this.tableView.getCellThumbHeightOption());
			imageView.setLayoutParams(lpView);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setDrawingCacheEnabled(true);

			// The edge-size option holds the x radius at index 0 and the y radius at index 1.
			imageView.setBorderRadiusX(tableView.getCellThumbEdgeSizeOption()[0]);
			imageView.setBorderRadiusY(tableView.getCellThumbEdgeSizeOption()[1]);

			// image alignments
			int cellHeight = this.tableView.getCellHeightOption();
			int thumbHeight = this.tableView.getCellThumbHeightOption();
			// The spare height is split into left and right padding; e.g. cell 80 and thumb 60
			// give 10 px on each side.
			int remaining = cellHeight - thumbHeight;
			if (remaining > 0)
			{
				int paddingHorizontal = remaining / 2;
				layout.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
			}

			layout.addView(imageView);
		}

		return layout;
	}

	/**
	 * Returns the default accessory view.
	 * 
	 * @return Returns the default accessory view.
	 */
	protected FrameLayout getAccessoryView()
	{
		FrameLayout layout = new FrameLayout(this.context);

		if (this.tableView.getCellAccessoryEnabledOption())
		{
			// Height is the cell height minus 32 × 0.25 × density; e.g. at density 2 that is 16 px
			// less.
			layout.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.FILL_PARENT, this.tableView.getCellHeightOption()
							- (int) (32 * 0.25 * this.context.displayMetrics.density)));
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setPadding(0, 0, (int) (12 * this.context.displayMetrics.density), 0);

			// add the "disclosure indicator"
			final TextView tv = new TextView(this.context);
			tv.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			tv.setBackgroundColor(Color.TRANSPARENT);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			// Unicode: SINGLE RIGHT-POINTING ANGLE QUOTATION MARK
			tv.setText("\u203A");

			tv.setTextSize(32);
			tv.setTypeface(null, Typeface.NORMAL);

			tv.setTextColor(Toolbox.hexStringToInt(tableView
					.getCellAccessoryDisclosureIndicatorColorOption()));
			layout.addView(tv);
		}

		return layout;
	}

	/**
	 * Returns the label view.
	 * 
	 * @return Returns the label view.
	 */
	protected LinearLayout getLabelView()
	{
		LinearLayout layout = new LinearLayout(this.context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		final TextView labelTitle = new TextView(this.context);
		labelTitle.setTypeface(Typeface.DEFAULT_BOLD);
		tableView.applyFontSettings(labelTitle, "tableCellTextLabelSettings--label");
		layout.addView(labelTitle);

		// label detail text
		if (this.tableView.getCellStyleOption().contentEquals(
				"UITableViewCellStyleSubtitle"))
		{
			final TextView labelDetail = new TextView(this.context);
			tableView.applyFontSettings(labelDetail, "tableCellDetailLabelSettings--label");
			layout.addView(labelDetail);
		}

		return layout;
	}

	/**
	 * Returns the progress bar element.
	 * 
	 * @param imageView
	 * @return Returns the progress bar element.
	 */
	protected LinearLayout getProgressBar(final LinearLayout imageView)
	{
		LinearLayout linearLayout = null;

		if (imageView != null)
		{
			linearLayout = new LinearLayout(this.context);
			// Shares the image wrapper's params so the spinner fills the same box.
			linearLayout.setLayoutParams(imageView.getLayoutParams());
			linearLayout.setGravity(Gravity.CENTER);
			ProgressBar progressBar = new ProgressBar(this.context);
			linearLayout.addView(progressBar);
		}

		return linearLayout;
	}

	/**
	 * Attach the bitmap to view.
	 */
	protected void renderImageBitmap()
	{
		// Rows without a thumbnail have no spinner and nothing to render. A null bitmap shows the
		// broken icon.
		if (progressBar == null)
			return;

		this.progressBar.setVisibility(View.GONE);
		this.imageView.setVisibility(View.VISIBLE);
		if (this.bitmap != null)
		{
			((ImageView) this.imageView.getChildAt(0)).setImageBitmap(this.bitmap);
		}
		else
		{
			// broken icon
			((ImageView) this.imageView.getChildAt(0))
					.setImageResource(R.drawable.sliderview_broken);
		}
	}

	@Override
	protected void onPreExecute()
	{
		((Application) this.context.getApplicationContext()).setProgressDialogForceHide(true);
		super.onPreExecute();
	}

	@Override
	protected ArrayList<Element> doInBackground(final String... args)
	{
		if (TableView.isTotalItemsElement(this.rssItem))
		{
			// load and append next pages
			this.tableView.appendRssItems(this.tableView.getNextPageRssItems());
		}
		else if (progressBar != null)
		{
			// if bitmap has not been loaded before
			if (this.bitmap == null)
			{
				this.bitmap = Toolbox.getBitmapFromUrl(this.context,
						this.imageUrl);
				this.bitmap = Toolbox.resizeImage(this.bitmap,
						this.tableView.getCellThumbWidthOption(),
						this.tableView.getCellThumbHeightOption());
				// Cached under the adapter position, so a later getLayout for that position
				// renders from memory instead of reloading.
				this.tableView.loadedBitmaps.put(this.adapterPosition, this.bitmap);
			}
		}
		return null;
	}

	@Override
	public void onPostExecute(final ArrayList<Element> rssItems)
	{
		((Application) this.context.getApplicationContext()).setProgressDialogForceHide(false);
		super.onPostExecute(rssItems);

		// The table is told the task ended before the row or list is refreshed.
		this.tableView.onEndTask(this);

		// total items element
		if (TableView.isTotalItemsElement(this.rssItem))
		{
			// After a page was appended, the table refreshes its items instead of rendering a
			// thumbnail.
			this.tableView.notifyRssItemsChanged();
		}
		else
		{
			// render bitmap into view
			renderImageBitmap();
		}
	}
}
