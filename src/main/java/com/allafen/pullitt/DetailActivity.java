/*
 * Detail screen built on MainActivity that reads a main element id, parent view options, selected
 * item properties and a selected item key from saved state or intent extras, and saves them beside
 * the base keys. onCreate passes false upward and then calls run itself. Tapping a tab other than
 * the one the activity opened on starts MainActivity on that tab. Tapping the initial tab moves
 * the main element's body children into that tab's content area on the first tap, fires the
 * application callback, then shows and highlights the tab.
 */
package com.allafen.pullitt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allafen.pullitt.app.Application;
import com.allafen.pullitt.layout.IPhoneTabs;
import com.allafen.pullitt.views.BaseListView;
import com.allafen.pullitt.views.basic.TabsView;
import com.allafen.pullitt.views.basic.TabsViewTab;
import com.allafen.pullitt.views.basic.TitleBarView;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailActivity extends MainActivity {
	
	/**
	 * Id of the view in deviceView whose body children are moved into the initial tab.
	 */
	protected int				mainElementId = 0;
	/**
	 * Tab the activity opened on; tapping any other tab leaves this screen.
	 */
	protected int				initialTabNr = 0;
	/**
	 * Cleared after the first tap on the initial tab, so the content move happens only once.
	 */
	protected boolean			isFirstClick = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState, boolean run) {

		super.onCreate(savedInstanceState, false);
		
		if (run) {			
			run(this);
		}

	}
	
	/**
	 * activeTabNr falls back to 0 and the serializable maps to null when their keys are absent.
	 */
	@Override
	protected boolean restoreInstanceState(Bundle savedInstanceState) {
		
		if (savedInstanceState == null && this.getIntent() != null) {
			savedInstanceState = this.getIntent().getExtras();
		}
		
		if (savedInstanceState != null) {
			activeTabNr = savedInstanceState.getInt("activeTabNr");
			initialTabNr = activeTabNr;
			mainElementId = savedInstanceState.getInt("mainElementId");
			parentViewOptions = (HashMap<String, String>)savedInstanceState.getSerializable("parentViewOptions");
			selectedContentItemProperties = (HashMap<String, String>)savedInstanceState.getSerializable("selectedContentItemProperties");
			selectedContentItemKey = savedInstanceState.getLong("selectedContentItemKey");
		}
		
		// An empty bundle is passed instead of null, so the base method always returns true and
		// base onCreate never shows the splash for this activity.
		return super.restoreInstanceState(savedInstanceState == null ? new Bundle() : savedInstanceState);

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
        outState.putInt("mainElementId", mainElementId);
        outState.putSerializable("parentViewOptions", parentViewOptions);
        outState.putSerializable("selectedContentItemProperties", selectedContentItemProperties);
        outState.putLong("selectedContentItemKey", selectedContentItemKey);
	}
	
	@Override
	protected void onBeforeInitTabsView(final TabsView view) {
		
		final DetailActivity activity = this;
		
		view.setOnTabClickListener(new IPhoneTabs.OnTabClickListener() {
			
			public void onTabClick(final int tabId) {
				
				// The activity keeps its own tab number; the tapped tab travels to the new
				// MainActivity as the "activeTabNr" extra, which its restore reads.
				activeTabNr = initialTabNr;				
				if (tabId != initialTabNr) {
					Intent i = new Intent();
					i.setClass(activity, MainActivity.class);
					Bundle b = new Bundle();
					b.putInt("activeTabNr", tabId);
					i.putExtras(b);
					activity.startActivity(i);
				}
				else {
					TabsViewTab activeTab = view.tabs.get(tabId);
					// The tab content sits inside the first child of the tab layout.
					LinearLayout activeTabLayout = (LinearLayout)activeTab.layout.getChildAt(0);
					View mainElement = activity.deviceView.findViewById(mainElementId);
					// Children are copied to a list first, because removing them from the body
					// while indexing it would shift the positions.
					if (isFirstClick) {
						// Move the main element's body content into the active tab on first click
						ViewGroup mainElementBody = BaseListView.getBodyView(mainElement);
						ArrayList<View> mainElementBodyChildren = new ArrayList<View>();
						for (int i=0; i < mainElementBody.getChildCount(); i++) {
							View childView = mainElementBody.getChildAt(i);
							mainElementBodyChildren.add(childView);
						}
						mainElementBody.invalidate();						
						ViewGroup activeTabLayoutContentView = null;
						for (int i=0; i < activeTabLayout.getChildCount(); i++) {
							View childView = activeTabLayout.getChildAt(i);
							// Untagged children give the string "null" and so never match
							// "titleBar".
							String childViewTag = String.valueOf(childView.getTag());
							if (childViewTag != null && childViewTag.equals("titleBar")) {
								new TitleBarView(activity, (LinearLayout)childView).readOptionsFromLayout().onShow();
								// The title bar is shown and the index advanced, so the view right
								// after it becomes the target and is not hidden. For example,
								// children titleBar, content and extra give content as the target
								// and hide extra; children content and extra give the same result.
								i++;
								activeTabLayoutContentView = (ViewGroup)activeTabLayout.getChildAt(i);
							}
							else {
								if (i == 0) {
									activeTabLayoutContentView = (ViewGroup)childView;
								}
								else {
									childView.setVisibility(View.GONE);
								}
							}
						}
						// Existing content is hidden so only the moved children are visible.
						for (int i=0; i < activeTabLayoutContentView.getChildCount(); i++) {
							View childView = activeTabLayoutContentView.getChildAt(i);
							childView.setVisibility(View.GONE);
						}	
						for (int i=0; i < mainElementBodyChildren.size(); i++) {
							View childView = mainElementBodyChildren.get(i);
							mainElementBody.removeView(childView);
							activeTabLayoutContentView.addView(childView);
						}
						activeTabLayout.invalidate();

						Application app = (Application)activity.getApplicationContext();
						// Runs the application callback registered under the main element's id,
						// after the move is complete.
						app.triggerCallback(mainElement.getId(), activity);
					}
					// Runs on every tap of the initial tab, not just the first.
					activeTab.setVisibility(View.VISIBLE);
					activeTab.highlight();
					isFirstClick = false;
				}

			}
				
		});			
			
	}
	
}
