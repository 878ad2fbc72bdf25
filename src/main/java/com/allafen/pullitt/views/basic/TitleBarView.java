/*
 * Keeps the title bar's option table and mirrors it into a Bundle stored as a tag on the bar's
 * layout, so readOptionsFromLayout can load the options back into the table. The options start
 * from the activity's current title bar and parent options. onShow then sets the label from
 * "pageNavigationBarTitle".
 */
package com.allafen.pullitt.views.basic;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.R;
import com.allafen.pullitt.views.BaseView;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class TitleBarView extends BaseView {
	protected LinearLayout layout;
	/**
	 * A resource id used as the tag key for the options Bundle on the layout.
	 */
	protected int LAYOUT_TAGID = R.string.app_name;
	
	
	public TitleBarView(BaseActivity context, LinearLayout layout) {
		this.context = context;
		this.layout = layout;
		this.viewOptions = getInitialViewOptions();


		LinearLayout titleBarGradient = (LinearLayout)layout.findViewWithTag("titleBarGradient");
		int[] titleBarColors = new int[2];
        // White that fades from partly opaque to fully transparent, top to bottom.
        titleBarColors[0] = Color.argb (100, 255, 255, 255);
        titleBarColors[1] = Color.argb (0, 255, 255, 255);
        
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,titleBarColors);
		titleBarGradient.setBackgroundDrawable(gd);

		
	}
	
	public void onShow() {
		String pageNavigationBarTitleOption = getOption("pageNavigationBarTitle");
		if (pageNavigationBarTitleOption != null) {
			if (!pageNavigationBarTitleOption.contentEquals("")) {
				setTitleBarLabel(layout, pageNavigationBarTitleOption);
			} 
		}
	}
	
	public TitleBarView setOption(String key, String val) {
		return setOption(key, val, true);
	}
	
	
	/**
	 * With override false an existing key is kept. The tag is set again after each put because the
	 * Bundle may have just been created.
	 */
	public TitleBarView setOption(String key, String val, boolean override) {
		if (override || (!viewOptions.containsKey(key))) {
			Bundle layoutBundle  = (Bundle)layout.getTag(LAYOUT_TAGID);
			if (layoutBundle == null) {
				layoutBundle = new Bundle();
			}
			this.viewOptions.put(key, val);
			layoutBundle.putString(key, val);
			this.layout.setTag(LAYOUT_TAGID, layoutBundle);
			
			// Copies a feed setting to a "content" key once; for example, "listFeedSettings--rows"
			// also fills "contentFeedSettings--rows" unless that key is already set.
			if (key.contains("FeedSettings--")) {
				String contentKey = "content" + key.substring(key.indexOf("FeedSettings--"));
				if (!viewOptions.containsKey(contentKey)) {
					this.viewOptions.put(contentKey, val);
					layoutBundle.putString(contentKey, val);
					this.layout.setTag(LAYOUT_TAGID, layoutBundle);
				}
			}
		}
		return this;
	}
	
	/**
	 * Keeps the given table itself rather than a copy, and rebuilds the Bundle from scratch, which
	 * drops any keys not in that table.
	 */
	public TitleBarView setOptions(Hashtable<String, String> viewOptions) {
		this.viewOptions = viewOptions;
		
		Bundle layoutBundle = new Bundle();
		Iterator<Map.Entry<String, String>> it = this.viewOptions.entrySet().iterator();
		while (it.hasNext()) {
			String key;
			String val;
		    Map.Entry<String,String> e = it.next();
	    	key = e.getKey();
	    	val = e.getValue();
			layoutBundle.putString(key, val);
		}
		this.layout.setTag(LAYOUT_TAGID, layoutBundle);

		return this;
	}
	
	public TitleBarView readOptionsFromLayout() {
		Bundle layoutBundle  = (Bundle)layout.getTag(LAYOUT_TAGID);
		if (layoutBundle != null) {
			if ((layoutBundle.keySet() != null) && (layoutBundle.keySet().size() != 0)) {
				String[] keys = new String[layoutBundle.keySet().size()];
				layoutBundle.keySet().toArray(keys);
				// Each stored value is reapplied with override, so values from the Bundle replace
				// those already in the table.
				for (int i=0; i < keys.length; i++) {
					setOption(keys[i], layoutBundle.getString(keys[i]));
				}
			}
		}
		return this;
	}
	
}
