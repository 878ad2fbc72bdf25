/*
 * Drives a segmented control: each click hides the title bar's share button, closes every other
 * tab and opens the clicked one. Tabs are appended with add, while each tab's constructor appends
 * its layout to segmentedControllerLayouts. Both lists must therefore hold the same tabs in the
 * same order for their indexes to match.
 */
package com.allafen.pullitt.views.basic;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.layout.IPhoneSegmentedController;
import com.allafen.pullitt.views.BaseView;

import java.util.ArrayList;

public class TabsSegmentedControllerView extends BaseView {
	public ArrayList<LinearLayout> segmentedControllerLayouts = new ArrayList<LinearLayout>();
	public ArrayList<TabsSegmentedControllerViewTab> segmentedControllerTabs = new ArrayList<TabsSegmentedControllerViewTab>();
	public IPhoneSegmentedController segmentedControllerTabMembers;
	
	public TabsSegmentedControllerView(BaseActivity context, IPhoneSegmentedController segmentedControllerTabMembers) {
		this.context = context;
		this.segmentedControllerTabMembers = segmentedControllerTabMembers;
		this.setOnTabClickListener(getDefaultOnTabClickListener());
	}
	
	/**
	 * Replaces the base onShow, so no AsyncTask runs here; the only effect is hiding the share
	 * button.
	 */
	@Override
	public void onShow() {
		ImageView shareButtonView = getShareButtonView(segmentedControllerTabMembers); 
		if (shareButtonView != null) {
			shareButtonView.setVisibility(View.INVISIBLE);
		}
	}
	
	public IPhoneSegmentedController.OnTabClickListener getDefaultOnTabClickListener() {
		IPhoneSegmentedController.OnTabClickListener listener = new IPhoneSegmentedController.OnTabClickListener() {
			public void onTabClick(int tabId) {
				
				ImageView shareButtonView = BaseView.getShareButtonView(segmentedControllerTabMembers);
				if (shareButtonView != null) {
					shareButtonView.setVisibility(View.INVISIBLE);
				}
				// Loops over the layout list but indexes into the tab list, so a tab id must be
				// valid in both.
				for (int i=0;i<segmentedControllerLayouts.size();i++) {
					if (i!=tabId) {
						segmentedControllerTabs.get(i).close();
					}
				}
				segmentedControllerTabs.get(tabId).open();
			}
		};
		return listener;
	}
	
	public void setOnTabClickListener(IPhoneSegmentedController.OnTabClickListener listener) {
		this.segmentedControllerTabMembers.setOnTabClickListener(listener);
	}
	
	public TabsSegmentedControllerView add(TabsSegmentedControllerViewTab tab) {
		this.segmentedControllerTabs.add(tab);
		return this;
	}
	
	/**
	 * Picks a starting tab by calling the controller's current listener directly, as if that tab
	 * had been clicked.
	 */
	public TabsSegmentedControllerView init(int tabId) {
		segmentedControllerTabMembers.mOnTabClickListener.onTabClick(tabId);
		return this;
	}
	
}
