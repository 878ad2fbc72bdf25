/*
 * One page of the tab bar. It is built hidden and registered with its label and image, then opened
 * or closed by TabsView. Its listener is called only when the open state actually changes.
 */
package com.allafen.pullitt.views.basic;

import android.view.View;
import android.widget.RelativeLayout;

import com.allafen.pullitt.layout.IPhoneTabs;

import java.util.ArrayList;

public class TabsViewTab {
	protected int tabNr;
	public Boolean isOpen = false;
	public Listener listener;
	public RelativeLayout layout;
	protected IPhoneTabs tabMembers;
	
	public interface Listener {
		public void onTabOpen();
		public void onTabClose();
	}
	
	public TabsViewTab(IPhoneTabs tabMembers, ArrayList<RelativeLayout> tabLayouts, int i, String label, int imageSrc, RelativeLayout layout, Listener stateListener) {
		this.listener = stateListener;
		this.layout = layout;
		this.tabMembers = tabMembers;
		this.tabNr = i;
		this.setVisibility(View.GONE);
		
		//add this to the tab members
		tabLayouts.add(this.layout);
		tabMembers.addTabMember(new IPhoneTabs.TabMember(i, label, imageSrc));
	}
	
	public void setVisibility(int visibility) {
		this.layout.setVisibility(visibility);
	}
	
	public void close() {
		this.setVisibility(View.GONE);

		if (this.isOpen) {
			this.listener.onTabClose();
		}
		this.isOpen = false;
	}
	
	public void open() {
		this.setVisibility(View.VISIBLE);
		// Shares this step with highlightTab, which marks the tab without opening it.
		this.highlight();
		
		if (!this.isOpen) {
			this.listener.onTabOpen();
		}
		this.isOpen = true;
	}
	
	/**
	 * Sets the active tab on the bar and forces the bar to redraw.
	 */
	public void highlight() {
		this.tabMembers.setActiveTab(tabNr);
		this.tabMembers.invalidate();
	}
}
