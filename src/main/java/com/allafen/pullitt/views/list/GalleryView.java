/*
 * Shows feed images in a GridView. The constructor seeds the option table, and onPreExecute may
 * point the feed at the selected content item and sizes the grid. doInBackground loads entries
 * through the inherited getRssItems(), and onPostExecute stores them and installs a
 * GalleryViewAdapter. The adapter reads the inherited rssItems list and caches one GalleryViewItem
 * layout per position.
 */
package com.allafen.pullitt.views.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.WrapperListAdapter;

import com.allafen.pullitt.BaseActivity;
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

public class GalleryView extends BaseListView {
	
	/** View components */
	protected GridView gallery;
	
	/**
	 * The content feed URL is set before the gallery one, so when setOption mirrors the gallery
	 * key to contentFeedSettings--feedURL that key already exists and is kept.
	 */
	public GalleryView(BaseActivity _context, GridView _gallery, String _rssUrl) {
		super(_context, (ViewGroup)_gallery.getParent(), _rssUrl);
		
		gallery = _gallery;		
		viewOptions = getInitialViewOptions();
		setOption("viewType", "gallery");
		setOption("contentFeedSettings--feedURL", _rssUrl);
		setOption("galleryFeedSettings--feedURL", _rssUrl);
	}
	
	public GalleryView setOption(String _option, String _optionValue) {
		return setOption(_option, _optionValue, true);
	}
	
	/**
	 * A key containing FeedSettings-- is mirrored to content plus the same suffix only if that key
	 * is absent, so galleryFeedSettings--feedURL=X also sets contentFeedSettings--feedURL=X. With
	 * _override false an existing key is left as is and nothing is mirrored.
	 */
	public GalleryView setOption(String _option, String _optionValue, boolean _override) {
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
	public GalleryView setOptions(Hashtable<String, String> _viewOptions) {
		viewOptions = _viewOptions;
		return this;
	}
	
	/**
	 * Converts galleryOffset, default 1, to pixels: 3 at density 2.0 gives 6.
	 */
	public int getOffsetOption() {
		Integer offset = getOptionAsInteger("galleryOffset");
		if(offset == null) {
			offset = 1;
		}
		return (int)(offset * context.displayMetrics.density);
	}
	
	/**
	 * Accepts one number or a portrait,landscape pair. With 3,5 it yields 5 when width exceeds
	 * height and 3 otherwise, so a square screen counts as portrait. A missing option gives 4, and
	 * text that is not an integer makes Integer.valueOf throw NumberFormatException.
	 */
	public int getNumberOfItemsPerRowOption() {
		String numberOfItemsPerRow = getOption("galleryNumberOfItemsPerRow");
		if(numberOfItemsPerRow == null) {
			numberOfItemsPerRow = "4";
		}
		else if(numberOfItemsPerRow.contains(",")) {
			if(context.displayMetrics.widthPixels > context.displayMetrics.heightPixels) {
				// Landscape
				numberOfItemsPerRow = numberOfItemsPerRow.split(",")[1];
			}
			else {
				// Portrait
				numberOfItemsPerRow = numberOfItemsPerRow.split(",")[0];
			}
		}
		Integer count = Integer.valueOf(numberOfItemsPerRow);
		if(count == null) {
			count = 4;
		}
		return count;
	}

	
	/*******************************
	 * AsyncTask
	 * ****************************/
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// When the selected item has a guid, the feed becomes the parent's item URL plus &id= and
		// the guid, and both row-count options are blanked.
		if(context.selectedContentItemProperties != null && 
				context.selectedContentItemProperties.containsKey("guid")) {
			rssUrl = context.parentViewOptions.get("contentFeedSettings--feedURLForContentItem") + 
					"&id=" + context.selectedContentItemProperties.get("guid");
			setOption("contentFeedSettings--feedURL", rssUrl);
			setOption("galleryFeedSettings--feedURL", rssUrl);
			setOption("contentFeedSettings--feedGetNumberOfRows", "");
			setOption("galleryFeedSettings--feedGetNumberOfRows", "");
		}
		
		// Dividing by density undoes the scaling in getOffsetOption: 3 at density 2.0 becomes 6
		// and then 3 again, used for both spacings and all four paddings.
		int gridSpacing = (int) (getOffsetOption() / context.displayMetrics.density);
		gallery.setNumColumns(getNumberOfItemsPerRowOption());
		gallery.setHorizontalSpacing(gridSpacing);
		gallery.setVerticalSpacing(gridSpacing);
		gallery.setPadding(gridSpacing, gridSpacing, gridSpacing, gridSpacing);
	}
	
	@Override
	protected ArrayList<Element> doInBackground(String... params) {		
		return getRssItems();
	}
	
	@Override
	public void onPostExecute(ArrayList<Element> rssItems) {		
		// Entries are stored before the adapter is built, because its getCount and getItem read
		// rssItems directly.
		replaceRssItems(rssItems);
		
		GalleryViewAdapter adapter = new GalleryViewAdapter(context, this);		
		gallery.setAdapter(adapter);
		setOnItemClickListener(gallery);
		
		super.onPostExecute(rssItems);
	}
	
	@Override
	protected GalleryViewAdapter getAdapter() {
		// Unwraps a WrapperListAdapter, and any exception, such as a ClassCastException, falls
		// back to a direct cast. Returns null while no adapter is set.
		GalleryViewAdapter adapter = null;
		try {
			// Header/footer GV item
			adapter = (GalleryViewAdapter) ((WrapperListAdapter)gallery.getAdapter()).getWrappedAdapter();
		}
		catch(Exception e) {
			// No header/footer GV item
			if(gallery.getAdapter() != null) {
				adapter = (GalleryViewAdapter) gallery.getAdapter();
			}
		}
		return adapter;
	}
	
	/**
	 * Joins the texts of seven child elements in a fixed order, one string per entry, and a
	 * missing child adds the text null. A null list gives an empty result.
	 */
	public static ArrayList<String> collectRssItemGuids(ArrayList<Element> rssItems) {
		ArrayList<String> guidList = new ArrayList<String>();
		if(rssItems != null) {
			for(int i=0; i<rssItems.size(); i++) {
				guidList.add(
					rssItems.get(i).getChildText("small")+
					rssItems.get(i).getChildText("normal")+
					rssItems.get(i).getChildText("big")+	
					rssItems.get(i).getChildText("header")+
					rssItems.get(i).getChildText("tekst")+
					rssItems.get(i).getChildText("aantal")+
					rssItems.get(i).getChildText("link"));
			}
		}
		return guidList;
	}


	/**
	 * Only the first item under channel is read, and the children of its images element named
	 * image, in any case, are returned in document order. A missing channel, item or images
	 * element makes the chain throw NullPointerException.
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
		List<?> itemsList = rssDoc.getRootElement().getChild("channel").getChild("item").getChild("images").getChildren();
		for(int i=0; i<itemsList.size(); i++) {
			Element item = (Element)itemsList.get(i);
			if(item.getName().equalsIgnoreCase("image")) {
				rssItems.add(item);
			}
		}
		return rssItems;
	}

	
	/*******************************
	 * Graphics
	 * ****************************/

	protected class GalleryViewAdapter extends BaseAdapter {	
		private GalleryView galleryView;	
		private BaseActivity context;
		/**
		 * Cell layouts by position; null marks a position not shown since the last reset.
		 */
		private ArrayList<View> loadedViews;

		public GalleryViewAdapter(BaseActivity _context, GalleryView _galleryView) {
			context = _context;
			galleryView = _galleryView;
			init();
		}
		
		protected void init() {
			loadedViews = new ArrayList<View>(getCount());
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
	     * A cached cell is returned even when the grid offers a convertView, so each position's
	     * GalleryViewItem is built only once. A first request for position 5 on an empty list adds
	     * six nulls and then sets index 5.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {	
	    	if(loadedViews.size() > position && loadedViews.get(position) != null) {
	    		convertView = loadedViews.get(position);
	    	}
	    	else {
	    		Element rssItem = getItem(position);
	    		GalleryViewItem galleryViewItem = new GalleryViewItem(context, galleryView, rssItem);
	    		convertView = galleryViewItem.getLayout();
	    		// Cells not asked for yet, e.g. after a jump, stay empty slots until they are.
	    		while(loadedViews.size() <= position) {
	    			loadedViews.add(null);
	    		}
	    		loadedViews.set(position, convertView);
	    	}
		    return convertView;  
	    }
	    
	    /**
	     * Empties the cache so that cells are rebuilt from the current rssItems.
	     */
	    public void notifyDataSetChanged() {
	    	super.notifyDataSetChanged();
	    	init();
			loadedViews.clear();
			loadedViews.ensureCapacity(getCount());
	    }

	}
	

	
}
