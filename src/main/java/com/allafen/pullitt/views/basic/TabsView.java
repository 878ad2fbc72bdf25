/*
 * Manages the tab bar found by id in the activity's device view. A click closes every other tab
 * and opens the chosen one, with the layout and tab lists kept in step as in the segmented
 * controller. getContentView finds the content area of the active tab, or returns a view stored
 * earlier with setContentView.
 */
package com.allafen.pullitt.views.basic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.R;
import com.allafen.pullitt.layout.IPhoneTabs;
import com.allafen.pullitt.views.BaseView;

import java.util.ArrayList;

public class TabsView extends BaseView {
	public ArrayList<RelativeLayout> tabLayouts = new ArrayList<RelativeLayout>();
	public ArrayList<TabsViewTab> tabs = new ArrayList<TabsViewTab>();
	public IPhoneTabs tabMembers;
	protected ViewGroup contentView; 
	
	/**
	 * Empty, so showing this view does not start the AsyncTask.
	 */
	public void onShow() {}
	
	public TabsView(BaseActivity context) {
		this.context = context;
		this.tabMembers = (IPhoneTabs)context.deviceView.findViewById(R.id.Tabs);
		this.setOnTabClickListener(getDefaultOnTabClickListener());
	}
	
	
	public IPhoneTabs.OnTabClickListener getDefaultOnTabClickListener() {
		IPhoneTabs.OnTabClickListener listener = new IPhoneTabs.OnTabClickListener() {
			public void onTabClick(int tabId) {
				for (int i=0;i<tabLayouts.size();i++) {
					if (i!=tabId) {
						tabs.get(i).close();
					}
				}
				tabs.get(tabId).open();
			}
		};
		return listener;
	}
	
	public void setOnTabClickListener(IPhoneTabs.OnTabClickListener listener) {
		this.tabMembers.setOnTabClickListener(listener);
	}
	
	public TabsView add(TabsViewTab tab) {
		this.tabs.add(tab);
		return this;
	}
	
	/**
	 * Only marks the tab on the bar; the tab's layout and listener are left untouched.
	 */
	public TabsView highlightTab(int tabId) {
		this.tabs.get(tabId).highlight();
		return this;
	}
	
	public TabsView init(int tabId) {
		tabMembers.mOnTabClickListener.onTabClick(tabId);
		return this;
	}
	
	//does the same as init but represents it a bit better when called from the outside
	public TabsView selectTab(int tabId) {
		return this.init(tabId);
	}
	
	/**
	 * A computed result is not stored, so only setContentView fills this cache.
	 */
	public ViewGroup getContentView() {
		if (contentView != null) {
			return this.contentView;
		}
		
		RelativeLayout activeTabLayout = (tabLayouts.get(context.activeTabNr));
		
		ViewGroup shadowView = (ViewGroup)activeTabLayout.getChildAt(0);
		
		View titleBarView = activeTabLayout.findViewWithTag("titleBar"); 
		
		// The content sits after the title bar when one exists, so it is child 1 of the first
		// child with a title bar and child 0 without one.
		int siblingNr = 1;
		if (titleBarView == null) {siblingNr = 0;}
		ViewGroup contentView = (ViewGroup)shadowView.getChildAt(siblingNr);
		
		ViewGroup segmentedControllerLayout = (ViewGroup)contentView.findViewWithTag("segmentedControllerLayout"); 
		
		// Inside a segmented page the content is the first child of the active segment; for
		// example, activeSegmentNr 2 gives child 0 of segment 2.
		if (segmentedControllerLayout != null) {
			LinearLayout ll = (LinearLayout)segmentedControllerLayout.getChildAt(context.activeSegmentNr);
			contentView = (ViewGroup)ll.getChildAt(0);
		}
		
		return contentView;
	}
	
	public void setContentView(ViewGroup contentView) {
		this.contentView = contentView;
	}
	

	
}
