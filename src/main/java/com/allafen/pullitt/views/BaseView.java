/*
 * Base for the app's screen views. Each holds its activity and a string option table, and shares
 * helpers that read options, style text and find views. A view's table starts from the activity's
 * title bar options, with the parent options laid over them, and applyFontSettings turns prefixed
 * options into TextView styling. The tree helpers climb from a view towards the ancestor tagged
 * "tabsLayout". onShow starts the AsyncTask, and the base doInBackground yields null.
 */
package com.allafen.pullitt.views;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.app.Toolbox;

import java.util.ArrayList;
import java.util.Hashtable;

import org.jdom.Element;

public abstract class BaseView extends AsyncTask<String, Void, ArrayList<Element>> {
	protected BaseActivity context;
	public Hashtable<String, String> viewOptions;
	
	/**
	 * Copies the title bar's table so later puts leave it unchanged, then writes each parent
	 * option over the copy, so on a duplicate key the parent value wins.
	 */
	protected Hashtable<String, String> getInitialViewOptions() {
		Hashtable<String, String> viewOptions = new Hashtable<String, String>();
		
		if (context.titleBarView != null) {
			viewOptions = (Hashtable<String, String>)context.titleBarView.viewOptions.clone();
		}
		if (context.parentViewOptions != null) {
			String[] keys = new String[context.parentViewOptions.keySet().size()]; 
			context.parentViewOptions.keySet().toArray(keys);
			for (int i=0; i < keys.length; i++) {
				viewOptions.put(keys[i], context.parentViewOptions.get(keys[i]));
			}
		}
		return viewOptions;
	}
	
	@Override
	protected ArrayList<Element> doInBackground(String... params) {
		return null;
	}
	
	public void onShow() {
		// A second execute of an AsyncTask throws, which passes control to reExecute; the base
		// version of reExecute does nothing.
		try {
			//AsyncTask
			this.execute();
		}
		catch (Exception e) {
			reExecute();
		}
	}
	
	public void reExecute() {
		
	}
	
	/**
	 * Returns null both for a missing key and for an empty value, so callers only need a null
	 * check.
	 */
	public String getOption(String key) {
		String option = viewOptions.get(key);
		if (option != null) {
			if (option.contentEquals("")) {
				option = null;
			}
		}
	
		return option;
	}

	/**
	 * A value without a dot parses as an integer; a value with a dot is rounded, so "7" gives 7
	 * and "12.6" gives 13.
	 */
	public Integer getOptionAsInteger(String key) {
		Integer option = null;
		String stringOption = getOption(key);
		
		if (stringOption != null) {
			int indexOfDot = stringOption.indexOf(".");
			if (indexOfDot < 0) {
				option = Integer.valueOf(stringOption);
			} else {
				double optionDouble = Double.valueOf(stringOption).doubleValue();
				option = (int)Math.round(optionDouble);
			}
		}
		return option;
	}

	/**
	 * Every option is read as the prefix plus a suffix such as "TextColor" or "ShadowOffset".
	 */
	public void applyFontSettings(TextView tv, String settingsPrefix) {
		tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
		tv.setTextColor(Toolbox.hexStringToInt(getOption(settingsPrefix + "TextColor")));
		
		String textAlignment = getOption(settingsPrefix + "TextAlignment");
		// Any value other than center or right, including no value at all, aligns the text left;
		// vertical centering is always added.
		if (textAlignment == null) {textAlignment = "left";}
		int alignLeftOrRight = Gravity.LEFT;
		if (textAlignment.equalsIgnoreCase("center")) {alignLeftOrRight = Gravity.CENTER_HORIZONTAL;}
		if (textAlignment.equalsIgnoreCase("right")) {alignLeftOrRight = Gravity.RIGHT;}
		tv.setGravity(alignLeftOrRight | Gravity.CENTER_VERTICAL);
	
		Integer textSize = getOptionAsInteger(settingsPrefix + "Size");
		if (textSize != null) {tv.setTextSize(textSize);}
		
		String shadowOffsetValue = getOption(settingsPrefix + "ShadowOffset");
		// A single number sets both offsets, while "2,3" gives x 2 and y 3. The blur radius is 1
		// only when the two offsets sum above zero.
		if (shadowOffsetValue != null) {
			int shadowOffsetX = 0;
			int shadowOffsetY = 0;
			if (!shadowOffsetValue.contains(",")){
			    shadowOffsetX = Integer.parseInt(shadowOffsetValue);
			    shadowOffsetY = Integer.parseInt(shadowOffsetValue);
			} else {
			    shadowOffsetX = Integer.parseInt(shadowOffsetValue.split(",")[0]);
			    shadowOffsetY = Integer.parseInt(shadowOffsetValue.split(",")[1]);
			}
			tv.setShadowLayer((shadowOffsetX + shadowOffsetY) > 0 ? 1.0f : 0.0f, shadowOffsetX, shadowOffsetY, Toolbox.hexStringToInt(getOption(settingsPrefix + "ShadowColor")));
		}
	
		Integer NumberOfLines = getOptionAsInteger(settingsPrefix + "NumberOfLines");
		// Null or zero both fall back to a single line.
		if (NumberOfLines == null || NumberOfLines == 0){NumberOfLines = 1;}
		tv.setMaxLines(NumberOfLines);
	}
	
	/**
	 * Returns the tab page holding sourceView, which is the ancestor just below the one tagged
	 * "tabsLayout". It is null when the direct parent is already that ancestor.
	 */
	public ViewGroup getTabLayoutView(View sourceView) {
		ViewGroup parentView = (ViewGroup)sourceView.getParent();
		ViewGroup lastParentView = null;
		boolean isTabView = parentView.getTag() != null && ((String)parentView.getTag()).contentEquals("tabsLayout");
		while (!isTabView) {
			lastParentView = parentView;
			parentView = (ViewGroup)parentView.getParent();
			if (parentView.getTag() != null) {
				isTabView = ((String)parentView.getTag()).contentEquals("tabsLayout");
			}
		}
		
		return lastParentView;
	}
	
	/**
	 * At each ancestor level below "tabsLayout", scans the children for one tagged "titleBar",
	 * ignoring case, and returns the first found. The children of the "tabsLayout" view itself are
	 * never scanned, and reaching that view gives null.
	 */
	public static ViewGroup getTitleBarView(View sourceView) {
		ViewGroup parentView = (ViewGroup)sourceView.getParent();
		boolean isTabView = parentView.getTag() != null && ((String)parentView.getTag()).contentEquals("tabsLayout");
		while (!isTabView) {
			for (int i=0; i < parentView.getChildCount(); i++) {
				View siblingView = parentView.getChildAt(i);
				String viewTag = (String)siblingView.getTag();
				if (viewTag != null) {
					if (viewTag.equalsIgnoreCase("titleBar")) {
						return (ViewGroup)siblingView;
					}
				}
			}
			parentView = (ViewGroup)parentView.getParent();
			if (parentView.getTag() != null) {
				isTabView = ((String)parentView.getTag()).contentEquals("tabsLayout");
			}
		}
		return null;
	}
	
	/**
	 * Each call restyles the found label: it becomes bold, gets the navigation bar title settings
	 * and is made visible.
	 */
	public TextView getTitleBarLabelView(View sourceView) {
		TextView titleLabelView = null;
		
		ViewGroup titleBarView = getTitleBarView(sourceView);
		if (titleBarView == null) {
		} else {
			titleLabelView = (TextView)titleBarView.findViewWithTag("titleLabel");
			titleLabelView.setTypeface(Typeface.DEFAULT_BOLD);
			applyFontSettings(titleLabelView, "pageNavigationBarTitleLabelSettings--label");
			titleLabelView.setVisibility(View.VISIBLE);
		}
		
		return titleLabelView;
	}
	

	public void setTitleBarLabel(View sourceView, String newLabel) {
		TextView titleBarLabelView = getTitleBarLabelView(sourceView);
		
		if (titleBarLabelView != null) {
			titleBarLabelView.setText(newLabel);
		}
	}
	
	public static ImageView getShareButtonView(View sourceView) {
		ImageView shareButtonView = null;
		
		ViewGroup titleBarView = getTitleBarView(sourceView);
		if (titleBarView == null) {
		} else {
			View v = titleBarView.findViewWithTag("shareButton");
			if (v != null) {
				shareButtonView = (ImageView)v;
			}
		}
		
		return shareButtonView;
	}

}
