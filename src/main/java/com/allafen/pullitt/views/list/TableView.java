/*
 * Builds a feed-driven list screen on a pull-to-refresh Android list, configured by a table of
 * string options. Loading runs as a task: onPreExecute may swap the feed URL using the parent
 * screen's options, doInBackground filters the loaded feed elements, and onPostExecute restyles
 * the list, binds the nested adapter and installs click and refresh listeners. Restyling moves the
 * sibling views around the list's container into the list as header and footer rows, adds rounded
 * corner strips and optional fixed or scrolling web views, and attaches scroll and touch listeners
 * that drag a search box in and out. Each header row added here lowers itemPositionCorrection by
 * one, so list positions can be mapped back to feed item indexes.
 */
package com.allafen.pullitt.views.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.app.Application;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.layout.PullToRefreshListView;
import com.allafen.pullitt.layout.StreamPlayerController;
import com.allafen.pullitt.layout.WebView;
import com.allafen.pullitt.views.BaseListView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class TableView extends BaseListView {
	
	/**
	 * The list that receives the adapter, the moved header and footer rows, and the scroll and
	 * touch listeners; its parent must be a RelativeLayout whose own parent holds the sibling
	 * views.
	 */
	protected PullToRefreshListView table;
	protected RelativeLayout searchBoxLayout;
	protected View roundedHeaderView;
	protected TextView tableHeaderView;
	/**
	 * Cached visibility flags, recomputed on every scroll while a rounded header strip exists; the
	 * getters of the same names also fall back to option and tag checks.
	 */
	protected boolean isSearchBoxVisible = false;
	protected boolean isStreamPlayerVisible = false;
	protected boolean isSectionHeaderVisible = false;
	/**
	 * Index of the stream player among the list's header views, or -1 until it is added; onScroll
	 * compares the first visible position against it.
	 */
	protected int streamPlayerPosition = -1;
	protected StreamPlayerController streamPlayerController = null;	
	/**
	 * Set when the feed URL comes from the selected parent item; getRssItems then hides the
	 * selected guid while loading.
	 */
	protected boolean isRssUrlReplacedByParentUrl = false;
	/**
	 * Index of the search box among the list's header views, or -1 until it is added.
	 */
	protected int searchBoxPosition = -1;
	/**
	 * True only after the box was pulled fully open (margin 0); it keeps hideSearchBox from
	 * collapsing the box again while scrolling.
	 */
	protected boolean isSearchBoxOpenedByUser = false;
	protected boolean isSearchBoxHidden = false;
	/**
	 * Feed elements named html_top and html_bottom, picked out by getRssItems and rendered by the
	 * header and footer web view builders.
	 */
	protected Element headerWebviewItem;
	protected Element footerWebviewItem = null;
	protected View roundedFooterView = null;	
	
	/**
	 * View ids used only as anchors for RelativeLayout BELOW and ABOVE rules among the views added
	 * to the list's parent.
	 */
	protected int ROUNDED_HEADER_VIEW_ID = 0;
	protected int ROUNDED_FOOTER_VIEW_ID = 1;
	protected int HEADER_VIEW_ID = 2;
	protected int FOOTER_VIEW_ID = 3;
	
	public TableView(BaseActivity context, PullToRefreshListView listView, String rssUrl) {
		// The list's parent is handed to the base class as the container, so the list must already
		// be attached to a parent.
		super(context, (ViewGroup)listView.getParent(), rssUrl);
		table = listView;
		// The option table is replaced first, so the following setOption calls write into the
		// fresh table.
		viewOptions = getInitialViewOptions();				
		setOption("viewType", "table");
		setOption("contentFeedSettings--feedURL", rssUrl);
		setOption("tableFeedSettings--feedURL", rssUrl);
		// The correction starts one below the base value before any header row is added here.
		itemPositionCorrection--;
	}
	
	public TableView setOption(String key, String value) {
		return setOption(key, value, true);
	}
	/**
	 * With overwrite false only a missing key is filled. Any key containing "FeedSettings--" also
	 * seeds its "content" twin when that twin is missing, e.g. "tableFeedSettings--feedURL" also
	 * fills "contentFeedSettings--feedURL"; a key already starting with "content" maps to itself
	 * and is left as written.
	 */
	public TableView setOption(String key, String value, boolean overwrite) {
		if (overwrite || !viewOptions.containsKey(key)) {			
			viewOptions.put(key, value);
			if (key.contains("FeedSettings--")) {
				String contentKey = "content" + key.substring(key.indexOf("FeedSettings--"));
				if (!viewOptions.containsKey(contentKey)) {
					viewOptions.put(contentKey, value);
				}
			}
		}		
		return this;
	}
	public TableView setOptions(Hashtable<String, String> options) {
		// The given table is kept by reference, so later setOption calls also change the caller's
		// table.
		viewOptions = options;
		return this;
	}
	
	/**
	 * Option is in dp with a default of 80, scaled by density and truncated; at density 1.5 the
	 * default gives 120 px.
	 */
	public int getCellHeightOption() {
		Integer option = getOptionAsInteger("tableCellHeight");
		if (option == null) option = 80;
		return (int)(option * context.displayMetrics.density);
	}

	/**
	 * Only the two accepted style names pass through; any other or missing value yields the
	 * default style.
	 */
	public String getCellStyleOption() {
		String option = getOption("tableCellStyle");
		String defaultStyle = "UITableViewCellStyleDefault";
		if (option == null) option = defaultStyle;
		if (!option.contentEquals(defaultStyle) && !option.contentEquals("UITableViewCellStyleSubtitle")) {
			option = defaultStyle;
		}
		return option;
	}
	
	public String getCellTextLabelTargetOption() { 
		String option = getOption("tableCellTextLabelTarget");
		if (option == null) option = "title";
		return option; 
	}
	public String getCellDetailLabelTargetOption() { 
		String option = getOption("tableCellDetailLabelTarget"); 
		if (option == null) option = "summary";
		return option; 
	}
	/**
	 * Parses "w,h" in dp into pixels, e.g. "4,6" at density 2 gives {8, 12}; a value without a
	 * comma leaves both at 0, and a non-numeric part makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public int[] getCellThumbEdgeSizeOption() { 
		int[] returnValue = {0, 0};
		String option = getOption("tableCellThumbEdgeSize");
		if (option != null) {
			String[] options = {"0", "0"};
			if (option.contains(",")) {
				options = option.split(",");
			}
			returnValue[0] = (int)(Integer.valueOf(options[0]) * context.displayMetrics.density);
			returnValue[1] = (int)(Integer.valueOf(options[1]) * context.displayMetrics.density);
		}
		return returnValue; 
	}
	public int getCellThumbHeightOption() {
		Integer option = getOptionAsInteger("tableCellThumbSize");
		if (option == null) option = 55;
		return (int)(option * context.displayMetrics.density);
	}
	/**
	 * Parses "w,h" (default "200,150") and multiplies both parts by 100, so "4,3" becomes {400,
	 * 300}; the scaling keeps precision when the ratio is later converted to pixels and back.
	 */
	public int[] getCellThumbRatioOption() {
		String optionStr = getOption("tableCellThumbRatio");
		if (optionStr == null) {
			optionStr = "200,150";
		}
		String[] option = optionStr.split(",");
		Integer[] intOption = {200, 150};
		intOption[0] = Integer.valueOf(option[0]);
		intOption[1] = Integer.valueOf(option[1]);
		
		int returnOption[] = {200, 150};
		if (intOption[0] != null) {
			returnOption[0] = (int)intOption[0];
		}
		if (intOption[1] != null) {
			returnOption[1] = (int)intOption[1];
		}
		
		returnOption[0] = returnOption[0] * 100;
		returnOption[1] = returnOption[1] * 100;
		
		return returnOption;
	}
	public int getCellThumbRatioHeightOption() {
		int option = getCellThumbRatioOption()[1];
		return (int)(option * context.displayMetrics.density); 
	}
	public int getCellThumbRatioWidthOption() { 
		int option = getCellThumbRatioOption()[0];
		return (int)(option * context.displayMetrics.density);
	}
	public String getCellThumbTargetOption() {
		String option = getOption("tableCellThumbTarget");
		if (option == null) option = "image64";
		return option; 
	}
	/**
	 * Width follows the configured aspect ratio at the configured thumb height; density is divided
	 * out and reapplied at the end. With defaults 20000:15000 and 55 dp, width is 20000 / (15000 /
	 * 55) = 73.33 dp, which at density 2 rounds to 147 px.
	 */
	public int getCellThumbWidthOption() {
		float refWidth = (float)getCellThumbRatioWidthOption() / context.displayMetrics.density;
		float refHeight = (float)getCellThumbRatioHeightOption() / context.displayMetrics.density;
		float height = (float)getCellThumbHeightOption() / context.displayMetrics.density;
		float width = refWidth / (refHeight / height);		
		return Math.round(width * context.displayMetrics.density);
	}
	/**
	 * Only the text "true", in any case, hides the thumb; a missing option keeps it.
	 */
	public boolean getCellhideThumbOption() {
		String option = getOption("tableCellhideThumb");
		return (option == null) ? false : option.equalsIgnoreCase("true");
	}
	public String getCellThumbViewOption() {
		String option = getOption("tableCellThumbView");
		if (option == null) option = "";
		return option;
	}
	public String getCellAccessoryDisclosureIndicatorColorOption() {
		String option = getOption("tableCellAccessoryDisclosureIndicatorColor");
		if (option == null) option = "#ccc";
		return option;
	}
	/**
	 * Returns true only for the exact disclosure-indicator value; the "false" default and any
	 * other text disable the accessory.
	 */
	public boolean getCellAccessoryEnabledOption() {
		String option = getOption("tableCellAccessory");
		if (option == null) option = "false";
		return option.contentEquals("UITableViewCellAccessoryDisclosureIndicator");
	}	
	public int getFooterHeightOption() { 
		Integer option = getOptionAsInteger("tableFooterHeight");
		if (option == null) option = 0;
		return (int)(option * context.displayMetrics.density);
	}
	public int getHeaderHeightOption() { 
		Integer option = getOptionAsInteger("tableHeaderHeight");
		if (option == null) option = 0;
		return (int)(option * context.displayMetrics.density);
	}
	@Override
	public int getNumberOfRowsOption() { 
		Integer option = getOptionAsInteger("tableFeedSettings--feedGetNumberOfRows");
		return (option == null) ? -1 : option; }
	public boolean getSearchOption() {
		String option = getOption("tableSearch");
		return (option == null) ? false : option.equalsIgnoreCase("true");
	}
	public boolean getSearchVisibleOnLoadOption() {
		String option = getOption("tableSearchVisibleOnLoad");
		return (option == null) ? false : option.equalsIgnoreCase("true");
	}
	public boolean getSectionHeaderOption() {
		String option = getOption("tableSectionHeader");
		return (option == null) ? false : option.equalsIgnoreCase("true");		
	}
	public String getSectionHeaderTargetOption() { 
		String option = getOption("tableSectionHeaderTarget");
		if (option == null) option = "";
		return option;
	}
	public String getSectionHeaderBackgroundColorOption() {
		String option = getOption("tableSectionHeaderBackgroundColor");
		if (option == null) option = "#000000";
		return option;
	}
	/**
	 * Adds 8 dp to the configured height before scaling, e.g. 20 at density 1.5 gives 42 px;
	 * missing means WRAP_CONTENT.
	 */
	public int getSectionHeaderHeightOption() {
		Integer option = getOptionAsInteger("tableSectionHeaderHeight");
		return (option == null) ? LinearLayout.LayoutParams.WRAP_CONTENT : (int)((option + 8) * context.displayMetrics.density);		
	}
	/**
	 * A missing option gives 2 dp, while a configured value is reduced by 2 dp, so 6 gives 4 dp.
	 */
	public int getSectionHeaderPaddingOption() {
		Integer option = getOptionAsInteger("tableSectionHeaderPadding");
		return (int)(((option == null) ? 2 : option - 2) * context.displayMetrics.density);
	}
	/**
	 * Horizontal padding adds 3 dp and vertical padding removes 2 dp from the base; with the
	 * option missing at density 1 this gives 5 px and 0 px.
	 */
	public int getSectionHeaderPaddingHorizontalOption() {
		return getSectionHeaderPaddingOption() + (int)(3*context.displayMetrics.density);
	}
	public int getSectionHeaderPaddingVerticalOption() {
		return getSectionHeaderPaddingOption() - (int)(2*context.displayMetrics.density);
	}
	@Override
	public boolean getCanMakeSelectionOption() {
		boolean canMakeSelection = false;
		if (getUseStreamPlayerOption()) {
			canMakeSelection = true;
		} else {
			String option = getOption("tableCanMakeSelection");
			canMakeSelection = (option == null) ? false : option.equalsIgnoreCase("true");
		}
		return canMakeSelection;
	}
	public boolean getHasParentOption() {
		String option = getOption("tableFeedSettings--feedHasParent");
		return (option == null) ? false : (option.equalsIgnoreCase("true")) ? true : false;
	}	
	/**
	 * Static form reading a plain map; a missing key or a null value gives false.
	 */
	public static boolean getHasParentOption(HashMap<String, String> viewOptions) {
		String key = "tableFeedSettings--feedHasParent";
		boolean option = false;
		if (viewOptions.containsKey(key)) {
			String optionStr = viewOptions.get(key);
			option = (optionStr == null) ? false : optionStr.equalsIgnoreCase("true");
		}
		return option;
	}
	public boolean getHasSeperatorOption() {
		String option = getOption("tableSeperatorStyle");
		return (option == null || !option.equalsIgnoreCase("UITableViewCellSeparatorStyleNone"));
	}
	public String getParentUrlOption() {
		String option = getOption("tableFeedSettings--feedParentURL");		
        if (option == null) option = "link";		
		return option;
	}
	/**
	 * Unlike the instance form, a missing key gives null; a present key with a null value gives
	 * "link".
	 */
	public static String getParentUrlOption(HashMap<String, String> viewOptions) {
		String key = "tableFeedSettings--feedParentURL";
		String returnValue = null;
		if (viewOptions.containsKey(key)) {
			String optionStr = viewOptions.get(key);
			returnValue = (optionStr == null) ? "link" : optionStr;
		}
		return returnValue;
	}
	public String getStyleOption() {
		// Any value other than "rounded", in any case, gives "normal".
		return (getOption("tableStyle").equalsIgnoreCase("rounded")) ? "rounded" : "normal";
	}
	public boolean getPullToRefreshEnabledOption() {
		String option = getOption("tableViewPullToRefresh");
		return (option == null) ? false : option.equalsIgnoreCase("true");
	}	
	/**
	 * The box is treated as visible only when it is not pushed off by its margin, and either the
	 * cached flag is set or it is enabled by option and already present in the list.
	 */
	public boolean isSearchBoxVisible() {
		return !isSearchBoxHidden && (isSearchBoxVisible || getSearchOption() && table.findViewWithTag("searchBox")!=null);
	}
	public boolean isStreamPlayerVisible() {
		// Visible when the cached flag is set, or when the player is enabled and its tagged view
		// is already in the list.
		return (isStreamPlayerVisible || getUseStreamPlayerOption() && table.findViewWithTag("streamPlayer")!=null);
	}
	public boolean isSectionHeaderVisible() {
		// Once the option is on this is always true; onScroll narrows the cached flag to whether
		// the top row actually shows a section header.
		return (isSectionHeaderVisible) ? true : getSectionHeaderOption();
	}	
	/**
	 * Picks the colour of whatever is topmost, in priority order: search box, then stream player,
	 * then section header, then a row; the first colour of a space-separated gradient is used.
	 * With no flag set and isRowVisible false it returns 0.
	 */
	public int getCellBackgroundTopColor(boolean isSearchBoxVisible, boolean isStreamPlayerVisible, boolean isSectionHeaderVisible, boolean isRowVisible) {
		int returnValue = 0;
		if (isSearchBoxVisible) {
			returnValue = Toolbox.hexStringToInt(getSectionHeaderBackgroundColorOption());
		} else if (isStreamPlayerVisible) {
			String cellGradientColorsString = getOption("tableStreamPlayerBackgroundGradients");
			if (cellGradientColorsString != null) {
				String[] cellGradientColorsStrings = cellGradientColorsString.split(" ");        			
				returnValue = Toolbox.hexStringToInt(cellGradientColorsStrings[0]); 
			} else {
				returnValue = Color.BLACK;
			}
		} else if (isSectionHeaderVisible) {
			returnValue = Toolbox.hexStringToInt(getSectionHeaderBackgroundColorOption());			
		} else if (isRowVisible) {        		
			String cellGradientColorsString = getOption("tableCellGradientColors");				
			if (cellGradientColorsString != null) {
				String[] cellGradientColorsStrings = cellGradientColorsString.split(" ");        			
				returnValue = Toolbox.hexStringToInt(cellGradientColorsStrings[0]); 
			} else {
				returnValue = Toolbox.hexStringToInt(getOption("tableCellBackgroundColor"));
			}
		}
		return returnValue;
	}
	public int getCellBackgroundTopColor() {
		return getCellBackgroundTopColor(isSearchBoxVisible(), isStreamPlayerVisible(), isSectionHeaderVisible(), true);
	}
	/**
	 * Uses the last colour of the cell gradient, or the solid background colour; onScroll paints
	 * the rounded footer strip with it.
	 */
	public int getCellBackgroundBottomColor() {
		String cellGradientColorsString = getOption("tableCellGradientColors");
		int bottomColor = 0;
		if (cellGradientColorsString != null) {
			String[] cellGradientColorsStrings = cellGradientColorsString.split(" ");				
			bottomColor = Toolbox.hexStringToInt(cellGradientColorsStrings[(cellGradientColorsStrings.length - 1)]);
		} else {
			bottomColor = Toolbox.hexStringToInt(getOption("tableCellBackgroundColor")); 
		}
		return bottomColor;
	}	
	/**
	 * Space-separated colours form a top-to-bottom gradient, e.g. "#fff #ccc" fades from the first
	 * colour to the second; without them a solid colour from tableCellBackgroundColor is used.
	 */
	public Drawable getCellBackgroundDrawable() {
		Drawable drawable = null;
		String cellGradientColorsString = getOption("tableCellGradientColors");
		if (cellGradientColorsString != null) {
			String[] cellGradientColorsStrings = cellGradientColorsString.split(" ");
			int[] cellGradientColors = new int[cellGradientColorsStrings.length];
			for(int i=0; i<cellGradientColorsStrings.length; i++) {
				cellGradientColors[i] = Toolbox.hexStringToInt(cellGradientColorsStrings[i]);
			}						
			drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cellGradientColors);
		} else {
			drawable = new ColorDrawable(Toolbox.hexStringToInt(getOption("tableCellBackgroundColor"))); 
		}
		return drawable;
	}   
	/**
	 * Without a selected gradient the selection background is transparent.
	 */
	public Drawable getCellSelectedBackgroundDrawable() {
		Drawable drawable = null;
		String cellGradientColorsString = getOption("tableCellSelectedGradientColors");
		if (cellGradientColorsString != null) {
			String[] cellGradientColorsStrings = cellGradientColorsString.split(" ");
			int[] cellGradientColors = new int[cellGradientColorsStrings.length];
			for(int i=0; i<cellGradientColorsStrings.length; i++) {
				cellGradientColors[i] = Toolbox.hexStringToInt(cellGradientColorsStrings[i]);
			}						
			drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cellGradientColors);
		} else {
			drawable = new ColorDrawable(Color.TRANSPARENT); 
		}
		return drawable;
	}
	public boolean getUseStreamPlayerOption() {
		String option = getOption("tableUseStreamPlayer");		
		return (option == null) ? false : option.equalsIgnoreCase("true");
	}
	public Drawable getStreamPlayerBackgroundDrawable() {
		Drawable drawable = null;
		String cellGradientColorsString = getOption("tableStreamPlayerBackgroundGradients");
		if (cellGradientColorsString != null) {
			String[] cellGradientColorsStrings = cellGradientColorsString.split(" ");
			int[] cellGradientColors = new int[cellGradientColorsStrings.length];
			for(int i=0; i<cellGradientColorsStrings.length; i++) {
				cellGradientColors[i] = Toolbox.hexStringToInt(cellGradientColorsStrings[i]);
			}						
			drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cellGradientColors);
		} else {
			drawable = new ColorDrawable(Color.BLACK); 
		}
		return drawable;
	}
	protected void addStreamPlayer() {
		// The tag check stops a second player from being added when initTableStyle runs again
		// after a later load.
		if (getUseStreamPlayerOption() && table.findViewWithTag("streamPlayer")==null) {
			streamPlayerController = new StreamPlayerController(context, this);
			LinearLayout streamPlayerControllerLayout = streamPlayerController.getLayout();
			streamPlayerControllerLayout.setBackgroundDrawable(getStreamPlayerBackgroundDrawable());
			table.addHeaderView(streamPlayerControllerLayout);
			itemPositionCorrection--;
			// The player is the last header added at this point, so its index is the header count
			// minus one.
			streamPlayerPosition = table.getHeaderViewsCount() - 1;
		}
	}	
	protected void setStreamPlayerItemClickListener() {
		table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	// Shifts the list position by the header correction to get the track index; with a
		    	// correction of -3, position 5 selects track 2.
		    	streamPlayerController.selectAndPlayTrack(position + itemPositionCorrection);
		    }
		});
	}	
	protected void alterFeedUrlBasedOnSettings() {		
		
		// First case: the parent screen was a table and this view is marked as a child, so the
		// selected item's property named by feedParentURL (default "link") becomes the feed URL. A
		// missing property leaves the URL unchanged.
		if ((context.selectedContentItemProperties != null) && 
			(context.parentViewOptions !=null) && 
			(context.parentViewOptions.get("viewType").contentEquals("table")) &&
			getHasParentOption()
		) {			
			String parentUrlElementName = getParentUrlOption();			
			String newRssUrl = (context.selectedContentItemProperties.containsKey(parentUrlElementName))		            	
	        	? context.selectedContentItemProperties.get(parentUrlElementName)          	
	            : null;            
			if (newRssUrl != null) {
				rssUrl = newRssUrl;
				setOption("contentFeedSettings--feedURL", rssUrl);
				setOption("tableFeedSettings--feedURL", rssUrl);
				isRssUrlReplacedByParentUrl = true;				
	        }
		} else if ((context.parentViewOptions !=null &&
					!context.parentViewOptions.get("viewType").contentEquals("table") &&
					context.parentViewOptions.containsKey("contentFeedSettings--feedURLForContentItem")
		)) {
			rssUrl = context.parentViewOptions.get("contentFeedSettings--feedURLForContentItem");
			setOption("contentFeedSettings--feedURL", rssUrl);
			setOption("tableFeedSettings--feedURL", rssUrl);
			setOption("contentFeedSettings--feedGetNumberOfRows","");
			setOption("tableFeedSettings--feedGetNumberOfRows","");
		}
	}
	protected void addSearchBox() {		
		// Runs only when search is enabled and the tagged text field is not already in the list,
		// so reloads keep a single box.
		if (getSearchOption() && table.findViewWithTag("searchBox")==null) {
        	LinearLayout searchBoxLayoutWrapper = new LinearLayout(context);
        	// The wrapper is the list row; the inner layout's top margin is what
        	// setSearchBoxTopMargin moves to show or hide the box.
        	searchBoxLayoutWrapper.setLayoutParams(new AbsListView.LayoutParams(
		    		AbsListView.LayoutParams.MATCH_PARENT,
		    		0
			));        	
        	searchBoxLayout = new RelativeLayout(context);
        	searchBoxLayout.setGravity(Gravity.BOTTOM);
        	MarginLayoutParams searchBoxLayoutLp = new MarginLayoutParams(
	    		RelativeLayout.LayoutParams.FILL_PARENT,
	    		RelativeLayout.LayoutParams.WRAP_CONTENT
	        );        	
	        searchBoxLayout.setLayoutParams(searchBoxLayoutLp);
	        searchBoxLayout.setBackgroundColor(Toolbox.hexStringToInt(getSectionHeaderBackgroundColorOption()));
	        int paddingX = (int)(3*context.displayMetrics.density);
	        int paddingY = (int)(4*context.displayMetrics.density);
	        searchBoxLayout.setPadding(paddingX, paddingY, paddingX, paddingY); 
	        EditText textField = new EditText(context);
	        textField.setBackgroundColor(Color.WHITE);
	        textField.setTextColor(Color.BLACK);	       
	        // This tag is what isSearchBoxVisible and the duplicate guard look for.
	        textField.setTag("searchBox");
	        // Prefilled with the current query so the text survives a reload of the list.
	        textField.setText(queryText);
	        textField.setLayoutParams(new ViewGroup.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT,
	    		ViewGroup.LayoutParams.WRAP_CONTENT
	        ));	        
	        textField.setTextSize(14);
	        textField.setMaxLines(1);
	        textField.setHint("Search...");
	        textField.setOnKeyListener(new View.OnKeyListener() {
	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
	                boolean consumed = false;
	            	// Enter runs the search with the field's text, hides the soft keyboard and
	            	// drops focus; Back only drops focus and is consumed, so it does not reach
	            	// other listeners while the field has focus.
	            	if (keyCode == KeyEvent.KEYCODE_ENTER) {
	                	EditText ev = (EditText)v;
	                	performSearch(ev.getText().toString());
	                	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	            	    imm.hideSoftInputFromWindow(ev.getWindowToken(), 0);	            	    
	            	    v.clearFocus();
	                    consumed = true;	                    
	                } else if (keyCode == KeyEvent.KEYCODE_BACK) {	                	
	                	v.clearFocus();
	                	consumed = true;
	                }
	                return consumed;
	            }
	        });
	        searchBoxLayout.addView(textField);
	        searchBoxLayoutWrapper.addView(searchBoxLayout);
	        table.addHeaderView(searchBoxLayoutWrapper);
			itemPositionCorrection--;
			// The box is the last header added at this point, so its index is the header count
			// minus one.
			searchBoxPosition = table.getHeaderViewsCount() - 1;
		}
	}
	public void hideSearchBox() {		
		// Collapses only a box that is laid out (height not 0), not already hidden, not opened by
		// the user and not required visible on load; onScroll calls it on each scroll.
		if (!isSearchBoxOpenedByUser && !isSearchBoxHidden && !getSearchVisibleOnLoadOption() && searchBoxLayout.getHeight() != 0) {
			setSearchBoxTopMargin(-searchBoxLayout.getHeight());
		}
	}
	/**
	 * Clamps the margin to the range from minus the box height to 0 and returns the clamped value
	 * so callers track it. With height 50, -70 becomes -50 (hidden) and 10 becomes 0 (opened by
	 * the user); values in between leave both flags false.
	 */
	public int setSearchBoxTopMargin(int topMargin) {
		boolean isOpenedByUser = true;
		int h = searchBoxLayout.getHeight();
		if (topMargin < -h) topMargin = -h;
		if (topMargin > 0) topMargin = 0;
    	MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)searchBoxLayout.getLayoutParams();
		lp.topMargin = topMargin;
		((View)searchBoxLayout.getParent()).requestLayout();
		isSearchBoxHidden = (topMargin == -h);
		isSearchBoxOpenedByUser = (topMargin != 0) ? false : isOpenedByUser;
		return topMargin;
	}
	/**
	 * Returns the siblings of the list's container that precede it in the grandparent, in order;
	 * it is empty when the container comes first.
	 */
	protected ArrayList<View> getHeaderViews() {		
		ViewGroup parentLayout = (ViewGroup)table.getParent(); 
		ViewGroup parentParentLayout = (ViewGroup)parentLayout.getParent();
		ArrayList<View> headerViews = new ArrayList<View>();
		for(int i=0; i<parentParentLayout.getChildCount(); i++) {			
			View siblingView = parentParentLayout.getChildAt(i);
			if (siblingView.equals(parentLayout)) {
				break;
			} else {
				headerViews.add(siblingView);
			}
		}
		return headerViews;
	}
	/**
	 * Collects siblings after the container in the grandparent. The extra increment on a match,
	 * added to the loop's own, passes over the sibling right after the container, so collection
	 * starts two positions later.
	 */
	protected ArrayList<View> getFooterViews() {
		ViewGroup parentLayout = (ViewGroup)table.getParent(); 
		ViewGroup parentParentLayout = (ViewGroup)parentLayout.getParent();
		boolean tableFound = false;
		ArrayList<View> footerViews = new ArrayList<View>();
		for(int i=0; i<parentParentLayout.getChildCount(); i++) {			
			View siblingView = parentParentLayout.getChildAt(i);
			if (siblingView.equals(parentLayout)) {
				i++;
				tableFound = true;
			} else if (tableFound) {
				footerViews.add(siblingView);
			}
		}
		return footerViews;
	}
	/**
	 * Added only for the rounded style when no sibling headers exist. The strip is radius pixels
	 * tall, sits at the container top below the header height, has only its two top corners
	 * rounded, and stays transparent until onScroll colours it; the list is placed below it and
	 * its top padding grows by radius plus the margin.
	 */
	protected View addRoundedHeaderView(ArrayList<View> headerViews, RelativeLayout.LayoutParams tableLp, int radius) {
		View roundedHeaderView;
		if (getStyleOption().contentEquals("rounded") && headerViews.size()==0){
			ViewGroup parentLayout = (ViewGroup)table.getParent();
			roundedHeaderView = new View(context);
			roundedHeaderView.setId(ROUNDED_HEADER_VIEW_ID);			
			tableLp.addRule(RelativeLayout.BELOW, roundedHeaderView.getId());
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, radius);      	      
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.topMargin = getHeaderHeightOption();
			roundedHeaderView.setLayoutParams(lp);			
			GradientDrawable d = new GradientDrawable();
			d.setColor(Color.TRANSPARENT);
			d.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
			roundedHeaderView.setBackgroundDrawable(d);
			table.setPadding(table.getPaddingLeft(), table.getPaddingTop()+radius+lp.topMargin, table.getPaddingRight(), table.getPaddingBottom());
			parentLayout.addView(roundedHeaderView);	        
		} else {
			roundedHeaderView = null;
		}
		return roundedHeaderView;
	}
	/**
	 * Added for the rounded style regardless of footer siblings; the strip sits at the container
	 * bottom above the footer height with its two bottom corners rounded, and the list's bottom
	 * padding grows by radius plus that margin.
	 */
	protected View addRoundedFooterView(RelativeLayout.LayoutParams tableLp, int radius) {
		View roundedFooterView;
		if (getStyleOption().contentEquals("rounded")){
			ViewGroup parentLayout = (ViewGroup)table.getParent();
			roundedFooterView = new View(context);
			roundedFooterView.setId(ROUNDED_FOOTER_VIEW_ID);			
			tableLp.addRule(RelativeLayout.ABOVE, roundedFooterView.getId());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, radius);      	      
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.bottomMargin = getFooterHeightOption();
			roundedFooterView.setLayoutParams(lp);			
			GradientDrawable d = new GradientDrawable();
			d.setColor(Color.TRANSPARENT);			
			d.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
			roundedFooterView.setBackgroundDrawable(d);
			table.setPadding(table.getPaddingLeft(), table.getPaddingTop(), table.getPaddingRight(), table.getPaddingBottom()+radius+lp.bottomMargin);
			parentLayout.addView(roundedFooterView);
		} else {			
			roundedFooterView = null;
		}	
		return roundedFooterView;
	}
	protected void addHeaderWebview(RelativeLayout.LayoutParams tableLp) {
		// A missing or blank html_top element adds nothing.
		String headerWebviewContent = (headerWebviewItem != null) ? headerWebviewItem.getTextTrim() : "";
		if (!headerWebviewContent.equalsIgnoreCase("")) {            			
			ViewGroup parentLayout = (ViewGroup)table.getParent();
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// The optional height attribute is in dp; without it the view wraps its content.
			String heightString = headerWebviewItem.getAttributeValue("height");
			if (heightString!=null && !heightString.equalsIgnoreCase("")) {
				height = (int)(Integer.parseInt(heightString) * context.displayMetrics.density);
			}			
			WebView headerWebview = new WebView(context, this, null);			
			headerWebview.setLayoutParams(new AbsListView.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT, 
	    		height
		    ));			
			headerWebview.init(); 
			headerWebview.loadData(headerWebviewContent);			
			String position = headerWebviewItem.getAttributeValue("position");
			// Only "fixed", in any case, pins the view; anything else or no attribute makes it
			// scroll with the list.
			position = (position != null && position.equalsIgnoreCase("fixed")) ? position : "scroll";
			if (position.equalsIgnoreCase("scroll")) {
				// A scrolling web view is a list header, so the position correction drops by one.
				table.addHeaderView(headerWebview);
				itemPositionCorrection--;
			} else {
				headerWebview.setId(HEADER_VIEW_ID);
				// A pinned view sits at the container top; the rounded strip, or the list when
				// there is no strip, is placed below it, which is why the strip must be created
				// first.
				if (roundedHeaderView != null) {
					RelativeLayout.LayoutParams roundedHeaderViewLp = ((RelativeLayout.LayoutParams)roundedHeaderView.getLayoutParams());
					roundedHeaderViewLp.addRule(RelativeLayout.BELOW, headerWebview.getId());					
				} else {						
					tableLp.addRule(RelativeLayout.BELOW, headerWebview.getId());
				}
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);      	      
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				headerWebview.setLayoutParams(lp);			
				table.setPadding(table.getPaddingLeft(), table.getPaddingTop()+height+lp.topMargin, table.getPaddingRight(), table.getPaddingBottom());
				parentLayout.addView(headerWebview);
			}
		}
	}
	protected void addFooterWebview(RelativeLayout.LayoutParams tableLp) {
		// Mirrors the header web view from the bottom; a scrolling footer does not touch the
		// correction, as footers come after the items.
		String footerWebviewContent = (footerWebviewItem != null) ? footerWebviewItem.getTextTrim() : "";
		if (!footerWebviewContent.equalsIgnoreCase("")) {            			
			ViewGroup parentLayout = (ViewGroup)table.getParent();
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			String heightString = footerWebviewItem.getAttributeValue("height");
			if (heightString!=null && !heightString.equalsIgnoreCase("")) {
				height = (int)(Integer.parseInt(heightString) * context.displayMetrics.density);
			}			
			WebView footerWebview = new WebView(context, this, null);			
			footerWebview.setLayoutParams(new AbsListView.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT, 
	    		height
		    ));			
			footerWebview.init(); 
			footerWebview.loadData(footerWebviewContent);			
			String position = footerWebviewItem.getAttributeValue("position");
			position = (position != null && position.equalsIgnoreCase("fixed")) ? position : "scroll";
			if (position.equalsIgnoreCase("scroll")) {
				table.addFooterView(footerWebview);
			} else {
				footerWebview.setId(FOOTER_VIEW_ID);
				// A pinned footer sits at the container bottom with the rounded strip, or the
				// list, placed above it.
				if (roundedFooterView != null) {
					RelativeLayout.LayoutParams roundedFooterViewLp = ((RelativeLayout.LayoutParams)roundedFooterView.getLayoutParams());
					roundedFooterViewLp.addRule(RelativeLayout.ABOVE, footerWebview.getId());					
				} else {						
					tableLp.addRule(RelativeLayout.ABOVE, footerWebview.getId());
				}
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);      	      
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				footerWebview.setLayoutParams(lp);			
				table.setPadding(table.getPaddingLeft(), table.getPaddingTop(), table.getPaddingRight(), table.getPaddingBottom()+height+lp.bottomMargin);
				parentLayout.addView(footerWebview);
			}
		}
	}

	protected void initTableStyle() {
		//Firstly, pull up original table view and all its header/footer views
		ArrayList<View> headerViews = getHeaderViews();
		// Both sibling lists are read before any view is added to or removed from the layout.
		ArrayList<View> footerViews = getFooterViews();
		// Corner radius of 5 dp, e.g. 10 px at density 2; the rounded style also insets the
		// container by this much on the left and right.
		int radius = (int)(5*context.displayMetrics.density);
		RelativeLayout tableParent = (RelativeLayout)table.getParent();
		LinearLayout.LayoutParams tableParentLp = new LinearLayout.LayoutParams(tableParent.getLayoutParams());  
		if (getStyleOption().contentEquals("rounded")) {			
			tableParentLp.leftMargin = radius;
			tableParentLp.rightMargin = radius; 
		}

		RelativeLayout.LayoutParams tableLp = new RelativeLayout.LayoutParams(table.getLayoutParams());
		
		//Add a view to handle the top border radius
		
		roundedHeaderView = addRoundedHeaderView(headerViews, tableLp, radius);
        // Without a rounded strip the header height becomes the container's top margin and the
        // list is pinned to the container top.
        if (roundedHeaderView == null) {
        	tableParentLp.topMargin = getHeaderHeightOption();
        	tableLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        
        //Add header webview

        addHeaderWebview(tableLp);
               		
        //Move the sibling views above the table into the list as header views
        
        for(int i=0; i<headerViews.size(); i++) {
        	// List rows need AbsListView layout params, and a view must leave its old parent
        	// before it can be added to another.
        	View headerView = headerViews.get(i);        	
        	headerView.setLayoutParams(new AbsListView.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT
        	));
        	((ViewGroup)headerView.getParent()).removeView(headerView);
            table.addHeaderView(headerView);
            // Each moved header row lowers the correction by one so click positions still map to
            // items.
            itemPositionCorrection--;
        }
        
        //Move the sibling views below the table into the list as footer views
        
        for(int i=0; i<footerViews.size(); i++) {
        	View footerView = footerViews.get(i);
        	footerView.setLayoutParams(new AbsListView.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT
        	));
        	((ViewGroup)footerView.getParent()).removeView(footerView);
            table.addFooterView(footerView);
        }
        
        //Add rounded footer view
      
        roundedFooterView = addRoundedFooterView(tableLp, radius);
        // Without a rounded strip the footer height becomes the container's bottom margin and the
        // list is pinned to the container bottom.
        if (roundedFooterView == null) {
        	tableParentLp.bottomMargin = getFooterHeightOption();
        	tableLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        
        //Add footer webview
        
        addFooterWebview(tableLp);
        // New layout params are applied only after all rules and margins are set.
        tableParent.setLayoutParams(tableParentLp);
        table.setLayoutParams(tableLp);
                
        table.setOnScrollListener(new AbsListView.OnScrollListener() {
        	
        	// Lets the footer strip colour be set once per listener.
        	protected boolean isRoundedFooterViewColorSet = false;
			public void onScrollStateChanged(AbsListView view, int scrollState) {
	        }
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Each scroll tries to collapse the search box, unless the user opened it.
				if (searchBoxLayout != null) {
					hideSearchBox();
				}
				
				if (totalItemCount != 0) {
					if (roundedHeaderView != null) {							
						// Each flag holds only while its header row is at or above the first
						// visible position, so the strip colour follows what is actually on top.
						isSearchBoxVisible = (isSearchBoxVisible()) ? (firstVisibleItem <= searchBoxPosition) : false;
						isStreamPlayerVisible = (isStreamPlayerVisible()) ? (firstVisibleItem <= streamPlayerPosition) : false;
						// child views are indexed relative to the first visible row
						View firstVisibleView = view.getChildAt(0);
						// The top row counts as a section header only when it contains a view
						// tagged "sectionHeaderLabel".
						isSectionHeaderVisible = (isSectionHeaderVisible() && firstVisibleView != null && firstVisibleView.findViewWithTag("sectionHeaderLabel")!=null) ? true : false;
						((GradientDrawable)roundedHeaderView.getBackground()).setColor(getCellBackgroundTopColor(isSearchBoxVisible, isStreamPlayerVisible, isSectionHeaderVisible, true));
					}					
					if (roundedFooterView != null) {
						// The footer strip is coloured once, and only when the list is longer than
						// the visible rows.
						if (!isRoundedFooterViewColorSet && totalItemCount>visibleItemCount) {
							((GradientDrawable)roundedFooterView.getBackground()).setColor(getCellBackgroundBottomColor());
							isRoundedFooterViewColorSet = true;
						}
					}					
				}
			}				
        });	
        table.setOnTouchListener(new View.OnTouchListener() {
        	
        	// Drag state: whether an opening gesture is in progress, the last Y (-1 when the drag
        	// is ignored) and the tracked top margin.
        	protected boolean isOpeningSearchBox = false;
        	protected float previousY;
        	protected int searchBoxLayoutTopMargin;
        	public boolean onTouch(View v, MotionEvent event) {
        		boolean handled = false;
        		// Pull-to-refresh is allowed by default and blocked only while the search box
        		// gesture is handled.
        		table.setAllowRefresh(true);
        		if (isOpeningSearchBox || (searchBoxLayout != null && isSearchBoxHidden)) {  
        			table.setAllowRefresh(false);
        		    switch (event.getAction()) {
        		        case MotionEvent.ACTION_DOWN:
        		        	// Dragging starts only when the list is scrolled to its first row;
        		        	// otherwise -1 makes the move and up steps do nothing.
        		        	previousY = (table.getFirstVisiblePosition() == 0) ? event.getY() : -1;
        		        	if (isSearchBoxHidden) searchBoxLayoutTopMargin = -searchBoxLayout.getHeight();
        		        	isOpeningSearchBox = true;
        		        	break;
        		        case MotionEvent.ACTION_MOVE:
        	        		if (previousY != -1) {
        	        			float y = event.getY();
        	        			float diff = y - previousY;
        	        			// Downward motion is damped by 1.7, so a 34 px pull opens the box
        	        			// by 20 px; upward motion is applied as is.
        	        			diff = (diff > 0) ? diff/1.7f : diff;
        	        			previousY = y;
        	        			int newSearchBoxMargin = Math.max(searchBoxLayoutTopMargin + Math.round(diff), -searchBoxLayout.getHeight());
        	        			searchBoxLayoutTopMargin = setSearchBoxTopMargin(newSearchBoxMargin);
        	        		}
        	        		break;
        		        case MotionEvent.ACTION_UP:
        		        	if (previousY != -1) {
        		        		// On release at the top, any partly shown box snaps fully open; a
        		        		// fully hidden one stays hidden and the gesture stays marked as
        		        		// opening.
        		        		if (table.getFirstVisiblePosition() == 0) {	
	    		        			int h = searchBoxLayout.getHeight();
	        	        			if (searchBoxLayoutTopMargin > -h) {
	        	        				searchBoxLayoutTopMargin = setSearchBoxTopMargin(0);
	    		        				isOpeningSearchBox = false;
	        	        			}
        		        		}        		        		
	        	        	}
        		        	break;
        		    }
        		    // The touch is consumed while the box shows, so the list does not scroll
        		    // during the drag.
        		    handled = (isSearchBoxVisible()) ? true : false;
        		}
        		return handled;
        	}
        });
		//Add the search box and the stream player when they are enabled and not present yet
		addSearchBox();
		addStreamPlayer();		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The URL must be swapped before the background load reads it.
		alterFeedUrlBasedOnSettings();
	}
	@Override
	protected ArrayList<Element> doInBackground(String... params) {
		return getRssItems();
	}
	@Override
	public void onPostExecute(ArrayList<Element> result) {
		// Items, and the html_top and html_bottom elements picked out during loading, must be in
		// place before initTableStyle builds the header and footer web views.
		replaceRssItems(result);
		initTableStyle();
		TableViewAdapter adapter = new TableViewAdapter(context, this);
		
		// The adapter is set after the header and footer rows are added; the list then wraps it,
		// which getAdapter undoes.
		table.setAdapter(adapter);
		// With a stream player, row clicks play tracks instead of using the base click handling.
		if (streamPlayerController != null) {
			setStreamPlayerItemClickListener();
		} else {
			setOnItemClickListener(table);
		}
		
		if (getPullToRefreshEnabledOption()) {
			// The refresh header takes the colour of the top row.
			table.headerContainer.setBackgroundColor(getCellBackgroundTopColor(false, false, false, true));
			table.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					new AsyncTask<String, Void, ArrayList<Element>>() {
						@Override
						protected void onPreExecute() {
							((Application)context.getApplicationContext()).setProgressDialogForceHide(true);
						}						
						@Override
						protected ArrayList<Element> doInBackground(String... params) {							
							// A refresh reloads from the first page.
							currentPage = 1;						
							return getRssItems();
						}
						@Override
						protected void onPostExecute(ArrayList<Element> result) {
							((Application)context.getApplicationContext()).setProgressDialogForceHide(false);
							replaceRssItems(result);
							// A null result (load failed) is not announced to the adapter, so the
							// rows already shown stay.
							if (result != null) notifyRssItemsChanged();
							table.onRefreshComplete();
						}
					}.execute();
				}
			});
		} else {
			table.headerContainer.setVisibility(LinearLayout.GONE);
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected TableViewAdapter getAdapter() {
        TableViewAdapter adapter = null;
        try {
    		// With header or footer rows the list holds a wrapper around the adapter; when it does
    		// not, the cast fails and the adapter is read directly. With no adapter set the result
    		// is null.
    		adapter = (TableViewAdapter) ((WrapperListAdapter) table.getAdapter()).getWrappedAdapter();
    	} catch (Exception ignore) {
    		if (table.getAdapter() != null) {
    			adapter = (TableViewAdapter) table.getAdapter();
    		}        		
    	}
        return adapter;
	}	
	
	/**
	 * Builds one key per item by joining its guid, summary and image64 texts; a missing child is
	 * joined as "null", and a null list gives an empty result.
	 */
	public static ArrayList<String> collectRssItemGuids(ArrayList<Element> rssItems) {
		ArrayList<String> list = new ArrayList<String>();
		
		if(rssItems != null) {
			for(int i=0; i<rssItems.size(); i++) {
				list.add(rssItems.get(i).getChildText("guid") + rssItems.get(i).getChildText("summary") + rssItems.get(i).getChildText("image64"));
			}
		}
		
		return list;
	}
	
	// Keeps the rows and the total items element; html_top/html_bottom become the header/footer webviews
	@Override
	public ArrayList<Element> getRssItems() {
		// The selected item's guid is moved under "__guid" during the load so that guid-based
		// filtering, such as in the static loader below, does not narrow a feed that came from the
		// parent item; it is restored afterwards.
		if (isRssUrlReplacedByParentUrl) {    	    
			context.selectedContentItemProperties.put("__guid", context.selectedContentItemProperties.get("guid"));
			context.selectedContentItemProperties.remove("guid");
		}
		ArrayList<Element> rssItemsRaw = super.getRssItems();
		// Null (offline, or no location) stays null, so that the loaded rows are kept.
		ArrayList<Element> rssItems = (rssItemsRaw == null) ? null : new ArrayList<Element>();
		for(int i=0; rssItemsRaw != null && i<rssItemsRaw.size(); i++) {
			Element rssItem = rssItemsRaw.get(i);
			String rssItemName = rssItem.getName();
			// Rows and the total-items element are kept in feed order; for html_top and
			// html_bottom the last one seen is kept, and any other element is dropped.
			if (rssItemName.equalsIgnoreCase("item") || isTotalItemsElement(rssItem)) {
				rssItems.add(rssItem);
			} else if (rssItemName.equalsIgnoreCase("html_top")) {
				headerWebviewItem = rssItem;
			} else if (rssItemName.equalsIgnoreCase("html_bottom")) {
				footerWebviewItem = rssItem;
			}
		}
		if (isRssUrlReplacedByParentUrl) {    	    
			context.selectedContentItemProperties.put("guid", context.selectedContentItemProperties.get("__guid"));
			context.selectedContentItemProperties.remove("__guid");
		}
		return rssItems;
	}
	
	/**
	 * Parses the feed at the URL with external entities disabled and returns the channel's item,
	 * html_top and html_bottom children; the total-items element is moved to the end, the last one
	 * found winning. Parse and network errors reach the caller as the declared exceptions.
	 */
	public static ArrayList<Element> getRssItems(
			BaseActivity context,
			String rssUrl) 
					throws 
					MalformedURLException, 
					JDOMException, 
					IOException {
		ArrayList<Element> items = new ArrayList<Element>();
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document rssDoc = builder.build(new URL(rssUrl));
		List<?> children = rssDoc.getRootElement().getChild("channel").getChildren();
		Element totalItemsRow = null;
		String selectedContentItemGuid = null;
		
		// if we are viewing the children of a table/list/grid item
		if(context.selectedContentItemProperties != null) {
			if (context.selectedContentItemProperties.containsKey("guid")) {
				selectedContentItemGuid = context.selectedContentItemProperties.get("guid");
			}	
		}
		for(int i=0; i<children.size(); i++) {			
			Element item = (Element)children.get(i);
			if (isTotalItemsElement(item)) {
				totalItemsRow = item;
			} else {
				String itemName = item.getName();
				if (itemName.equalsIgnoreCase("item") || itemName.equalsIgnoreCase("html_top") || itemName.equalsIgnoreCase("html_bottom")) {					
					if (selectedContentItemGuid == null || selectedContentItemGuid.equals(item.getChildText("guid"))) {	
						items.add(item);
					}
				}
			}
		}
		if (totalItemsRow != null) items.add(totalItemsRow);
		return items;
	}
	
	/**
	 * Drops the last row, where the loader places the total-items element, and refreshes the list;
	 * an empty list makes the removal throw.
	 */
	public void onReachedEndOfList() {
		rssItems.remove((rssItems.size()-1));
		replaceRssItems(rssItems);
		notifyRssItemsChanged();
		//TODO: recompute sectionHeaders if there are any
	}
	
	/**
	 * Supplies one row per loaded element and implements SectionIndexer for section headers; its
	 * section tables are rebuilt on each data change.
	 */
	public class TableViewAdapter extends BaseAdapter implements SectionIndexer {
		private BaseActivity context;
		private TableView tableView;
		public Hashtable<String, Integer> usedHeaderTexts;
		protected Integer[] sectionHeaderPositions;
		protected String[] sectionHeaderStrings;
		
		public TableViewAdapter(BaseActivity context, TableView tableView) {
			this.context = context;
			this.tableView = tableView;
			init();
		}
		
		/**
		 * Records the first position of each run of the same section header text. Texts A, A, B, A
		 * at positions 0 to 3 give positions [0, 2, 3] and strings [A, B, A], while
		 * usedHeaderTexts maps A to 3 and B to 2.
		 */
		protected void init() {
			usedHeaderTexts = new Hashtable<String, Integer>();
			String sectionHeaderTargetOption = getSectionHeaderTargetOption();
			ArrayList<Integer> sectionPositions = new ArrayList<Integer>();
			ArrayList<String> sectionStrings = new ArrayList<String>();
			for (int i = 0; i<rssItems.size(); i++) {
				if(TableViewRow.getRowHasSectionHeader(rssItems.get(i), tableView)) {
					String sectionHeaderText = TableViewRow.getSectionHeaderText(rssItems.get(i), tableView, sectionHeaderTargetOption);
					if (sectionHeaderText != null && !sectionHeaderText.contentEquals("")) {
						if (!(sectionStrings.size() > 0) || !sectionStrings.get(sectionStrings.size()-1).contentEquals(sectionHeaderText)) {							
							usedHeaderTexts.put(sectionHeaderText, i);						
							sectionPositions.add(i);
							sectionStrings.add(sectionHeaderText);
						}
					}
				}
			}
			sectionHeaderPositions = new Integer[sectionPositions.size()];
			sectionHeaderStrings = new String[sectionStrings.size()];
			if (sectionPositions.size() > 0) {
				sectionPositions.toArray(sectionHeaderPositions);
				sectionStrings.toArray(sectionHeaderStrings);
			}
		}
		
		@Override
		public boolean isEnabled(int position) {
		    // Every row shares the one selection option.
		    return tableView.getCanMakeSelectionOption();
		}
		@Override
	    public int getCount() {
			return rssItems.size();
	    }
		@Override
		public Element getItem(int position) {
			return (rssItems.size() > position) ? rssItems.get(position) : null;
		}
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {    	
	    	Element element = getItem(position);
	    	// A new row wrapper is built on every call; the recycled view is handed to it.
	    	TableViewRow row = new TableViewRow(context, tableView, element);
	    	FrameLayout rowLayout;	        
	        if (isTotalItemsElement(element)) {
				// The element's text is the feed's total item count; more remain when it exceeds
				// the row count, e.g. 50 against 21 rows, and the row then starts the next task.
				int totalItems = Integer.parseInt(element.getTextTrim());
				boolean hasMoreItems = (totalItems > getCount());
				rowLayout = row.getLayout(convertView, this, position, hasMoreItems);
				if (hasMoreItems) {
					tableView.onBeforeStartTask(row);
				}
			} else {
				View rowView = row.getLayout(convertView, this, position);				
				// A row without a loaded bitmap starts a task to fetch it.
				if (row.bitmap == null) tableView.onBeforeStartTask(row);				
				rowLayout = (FrameLayout)rowView;
			}
	        return rowLayout;
	    }
	    @Override
		public int getPositionForSection(int section) {
			return sectionHeaderPositions[section];
		}
	    @Override
		public int getSectionForPosition(int position) {
			// Returns the last section whose start is at or before the position; with starts [0,
			// 2, 3], position 2 gives section 1.
			for (int i=0; i<getSections().length; i++) {
                if ((i+1) >= getSections().length || getPositionForSection(i+1) > position) {
                	return i;
                }
            }
			return getPositionForSection(getSections().length-1);
		}
	    @Override
		public Object[] getSections() {
			return sectionHeaderStrings;
		}	    
	    @Override
	    public void notifyDataSetChanged() {
	    	// Sections are rebuilt and cached bitmaps dropped so rows match the changed items.
	    	super.notifyDataSetChanged();	        
	        init();
	        loadedBitmaps.clear();
	    }
	}	
	/**
	 * Bitmaps loaded for rows, emptied by the adapter on every data change.
	 */
	public Hashtable<Integer, Bitmap> loadedBitmaps = new Hashtable<Integer, Bitmap>();
}
