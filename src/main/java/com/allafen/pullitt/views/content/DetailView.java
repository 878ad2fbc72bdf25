/*
 * Shows feed items as a stack of web views inside mainElement, run as a background task.
 * onPreExecute styles the container and, when a content item is selected, switches the feed URL;
 * doInBackground fetches the elements; onPostExecute hands them to replaceRssItems, which decides
 * whether the content changed. notifyRssItemsChanged then either reloads the existing web views or
 * rebuilds one DetailViewRow per element. Options live in the shared viewOptions table that the
 * accessors read during styling, and the static getRssItems either rebuilds the selected item from
 * its stored properties or downloads and filters the feed.
 */
package com.allafen.pullitt.views.content;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.views.BaseContentView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class DetailView extends BaseContentView
{
	/**
	 * Set by replaceRssItems and read by notifyRssItemsChanged to choose between reloading the web
	 * views and rebuilding them, so it must be updated before the notify call.
	 */
	protected boolean dataModified;
	
	//*
	//* Constructors
	//* 
	public DetailView(BaseActivity context, LinearLayout table, String rssUrl)
	{
		super(context, table, rssUrl);

		// Replaces whatever table the superclass set up, so the two setOption calls below must
		// come after this line or their values would be lost.
		viewOptions = getInitialViewOptions();
		
		this.setOption("viewType", "detail");
		this.setOption("contentFeedSettings--feedURL", rssUrl);
		
		// Clears the container's existing views without requesting a new layout pass.
		table.removeAllViewsInLayout();		
	}
	
	public DetailView setOption(String key, String value)
	{
		viewOptions.put(key, value);
		return this;
	}

	public DetailView setOptions(Hashtable<String, String> options)
	{
		// Stores the caller's table itself, so later setOption calls write into that same table.
		viewOptions = options;
		return this;
	}

	//*
	//* Accessors
	//*
	@Override
	public int getNumberOfRowsOption()
	{
		Integer option = getOptionAsInteger("contentFeedSettings--feedGetNumberOfRows");
		
		// -1 stands for an absent option.
		return option == null ? -1 : option;
	}
	
	
	public String getBackgroundColorOption()
	{
		String option = getOption("contentBackgroundColor");

		if (option == null) {
			option = "#00000000";
		}
		
		return option;
	}
	
	
	public int getBackgroundCornerRadiusOption()
	{
		Integer option = getOptionAsInteger("contentBackgroundCornerRadius");
		
		if (option == null) {
			option = 0;
		}
		
		// Options are given in dp, scaled by screen density and truncated toward zero: a radius of
		// 5 at density 1.5 gives 7 pixels.
		return (int)(option*context.displayMetrics.density);
	}
	
	public int getBackgroundPaddingOption()
	{
		Integer option = getOptionAsInteger("contentBackgroundPadding");
		
		if (option == null) {
			option = 0;
		}

		return (int)(option*context.displayMetrics.density);
	}
	
	//*
	//* - Styling methods
	//*
	protected void styleView()
	{
		RelativeLayout.LayoutParams cvLp;
		int color, padding, radius;
				

		// Apply a padding
		padding = getBackgroundPaddingOption();
		
		// The cast below requires mainElement to sit in a RelativeLayout; with no padding the
		// existing margins are kept.
		if (padding > 0) {
			cvLp = (RelativeLayout.LayoutParams) mainElement.getLayoutParams();
			cvLp.setMargins(padding, padding, padding, padding);
			mainElement.setLayoutParams(cvLp);
		}

			
		// Apply a background color
		color = Toolbox.hexStringToInt(getBackgroundColorOption());
		
		// A parsed color of 0 leaves the current background untouched and no drawable is created.
		if (color != 0) {
			// Define corner radius
			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(color);
			
			radius = getBackgroundCornerRadiusOption();

			drawable.setCornerRadius(radius);
			
			
			mainElement.setBackgroundDrawable(drawable);
		}
	}


	//*
	//* - Content manipulation methods
	//*
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		this.styleView();

		// When an item was selected in a parent view, the feed switches to the parent's per-item
		// URL and the row-count option is set to an empty string.
		if (context.selectedContentItemProperties != null)
		{
			this.rssUrl = context.parentViewOptions.get("contentFeedSettings--feedURLForContentItem");
			this.setOption("contentFeedSettings--feedURL", this.rssUrl);
			this.setOption("contentFeedSettings--feedGetNumberOfRows", "");
		}

	}
	
	@Override
	protected ArrayList<Element> doInBackground(String... params)
	{
		return this.getRssItems();
	}

    @Override
    public void onPostExecute(ArrayList<Element> result) {
    	this.replaceRssItems(result);
    	
    	// A null result leaves rssItems as it was and skips refreshing the views.
    	if (result != null) {							
			this.notifyRssItemsChanged();
		}

		super.onPostExecute(result);
    }
	
	protected DetailViewRow getDetailViewRow(Element rssItem)
	{
		return new DetailViewRow(context, this, rssItem);
	}
	
	
	//*
	//* Assignation method
	//*
	@Override
	public void notifyRssItemsChanged()
	{
		int i;
		com.allafen.pullitt.layout.WebView webView;
		
		this.initShareButton(this, rssItems, mainElement);
		
		
		// STEP 1: Notify each elements within mainElement
		for (i = 0; i < mainElement.getChildCount(); i++) {
			// Select the web view element
			webView = (com.allafen.pullitt.layout.WebView)mainElement.findViewWithTag("webView-"+i);

			
			if (!dataModified) {
				// Reload the data in the WebView
				webView.reload();
			}
			else {
				// Each web view sits in its row's LinearLayout rather than directly in
				// mainElement, so removing it keeps mainElement's child count steady for this
				// loop; step 2 removes the emptied wrappers.
				webView.clearState();
			    ((ViewGroup) webView.getParent()).removeView(webView);
			    webView.destroy();
			}
		}
		

		// STEP 2: if need be, then recreate the mainElement with new WebViews bound to the content
		if (dataModified) {
			// Delete all the content from mainElement
			mainElement.removeAllViews();
			
			// Re-create all the cells!
			for (i = 0; i < rssItems.size(); i++) {
				// The row is built before addView runs, so its tag uses the current child count:
				// the first row gets "webView-0" and the next "webView-1", which is what step 1
				// looks up.
				mainElement.addView(getDetailViewRow(rssItems.get(i)).getLayout());
			}
			
		}		
	}

	@Override
	public void replaceRssItems(ArrayList<Element> newItems)
	{
		dataModified = false;
		
		if (newItems != null) {
			// Compares the XML serialisation of the old and new lists, so any change in text or
			// attributes triggers a rebuild; the first non-null load always counts as modified.
			dataModified = (rssItems == null) ? true : !new XMLOutputter().outputString(rssItems).equals(new XMLOutputter().outputString(newItems));
			
			this.rssItems = newItems;
		}
	}

	

	//*
	//* - Retrieval Methods
	//*
	public static ArrayList<Element> getRssItems(BaseActivity context, String rssUrl) throws MalformedURLException, JDOMException, IOException
	{
		ArrayList<Element> result;

		
		// When the requested URL is the parent view's feed and an item is selected, the item is
		// rebuilt from its stored properties and the feed is not fetched.
		if (context.parentViewOptions != null && 
				context.selectedContentItemProperties != null &&
				Toolbox.compareFeedUrls(context.parentViewOptions.get("contentFeedSettings--feedURL"), rssUrl)) {
			
			result = Toolbox.convertRssItemPropertiesToRssItemset(context.selectedContentItemProperties);
		}
		else {
			result = new ArrayList<Element>();
			
			// Declaring required variables
	        SAXBuilder builder;
	        Document rssfile;
	        List<?> itemList;
			
	        // Retrieving a list of items
	        builder = new SAXBuilder();
	        // External general and parameter entities are switched off, so the parser does not
	        // load them while building the document.
	        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        rssfile = builder.build(new URL(rssUrl));
	        // A feed without a channel element makes getChild return null and this call throw;
	        // parse and network errors propagate to the caller.
	        itemList = rssfile.getRootElement().getChild("channel").getChildren();
	        
	        
	        // Selecting the right item - if any
	        String searchedGuid = null;
	        if (context.selectedContentItemProperties != null && context.selectedContentItemProperties.containsKey("guid")) {
	        	searchedGuid = context.selectedContentItemProperties.get("guid");
	        }
	        
	        // Fill in the array of elements
	        for (int i = 0; i < itemList.size(); i++) {
	        	Element item = (Element)itemList.get(i);
	        	
	        	if (item.getName().equalsIgnoreCase("item")) {
	        		// With a selected guid, only items whose guid text equals it are kept, so a
	        		// guid that matches nothing yields an empty list.
	        		if (searchedGuid == null || searchedGuid.equals(item.getChildText("guid"))) {
	        			result.add(item);
	        		}
	        	}
	        	else {
	        		continue;
	        	}
	        }
		}
    
		return result;
	}
}
