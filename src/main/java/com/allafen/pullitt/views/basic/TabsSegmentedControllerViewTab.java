/*
 * One page of a segmented control. Its constructor hides the page's layout, appends it to the
 * shared layout list and registers a label with the controller. After that, close and open toggle
 * visibility and call the listener only when the open state actually changes.
 */
package com.allafen.pullitt.views.basic;

import android.view.View;
import android.widget.LinearLayout;

import com.allafen.pullitt.layout.IPhoneSegmentedController;

import java.util.ArrayList;

public class TabsSegmentedControllerViewTab {
	protected int tabNr;
	public Boolean isOpen = false;
	public Listener listener;
	protected LinearLayout layout;
	protected IPhoneSegmentedController tabMembers;
	
	public interface Listener {
		public void onTabOpen();
		public void onTabClose();
	}
	
	public TabsSegmentedControllerViewTab(IPhoneSegmentedController segmentedControllerTabMembers, ArrayList<LinearLayout> segmentedControllerLayouts, int i, String label, LinearLayout layout, Listener stateListener) {
		this.listener = stateListener;
		this.layout = layout;
		this.tabMembers = segmentedControllerTabMembers;
		this.tabNr = i;
		this.setVisibility(View.GONE);
		
		//add this to the tab members
		segmentedControllerLayouts.add(this.layout);
		segmentedControllerTabMembers.addTabMember(new IPhoneSegmentedController.TabMember(i, label));
	}
	
	public void setVisibility(int visibility) {
		this.layout.setVisibility(visibility);
	}
	
	public void close() {
		this.setVisibility(View.GONE);

		// Reporting only when the tab was open keeps repeated close calls from calling onTabClose
		// twice.
		if (this.isOpen) {
			this.listener.onTabClose();
		}
		this.isOpen = false;
	}
	
	public void open() {
		this.setVisibility(View.VISIBLE);
		// Marks this tab as active on the control and redraws the control.
		this.tabMembers.setActiveTab(tabNr);
		this.tabMembers.invalidate();
		
		if (!this.isOpen) {
			this.listener.onTabOpen();
		}
		this.isOpen = true;
	}
}
