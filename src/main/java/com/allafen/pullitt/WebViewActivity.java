package com.allafen.pullitt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allafen.pullitt.app.Application;
import com.allafen.pullitt.views.BaseView;
import com.allafen.pullitt.views.basic.TabsView;
import com.allafen.pullitt.views.basic.TitleBarView;
import com.allafen.pullitt.views.content.WebView;

import java.util.HashMap;

/**
 * Detail screen that moves the main element out of any segmented controller layout into the tabs
 * layout and loads a web view into it.
 */
public class WebViewActivity extends DetailActivity {
	
	protected boolean showSplashScreen = false;

	@Override
	protected void run(BaseActivity baseActivity) {
		// initialize
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The string map is stored in the extras under a null key; the feed URL is read from it
        // below.
        HashMap<String, String> extrasMap = (HashMap<String, String>) extras.getSerializable(null);
        baseActivity.deviceView = (LinearLayout) baseActivity.findViewById(extras.getInt("deviceElementId"));
        baseActivity.deviceView.setVisibility(LinearLayout.VISIBLE);
        // load background image
        Application application = (Application)baseActivity.getApplication();
        initBackgroundImage(baseActivity, application.deviceBackgroundImageResId);
        // get tabs layout
		TabsView tabsView = new TabsView(baseActivity);
		baseActivity.tabsView = tabsView;
		// hide tab members
		tabsView.tabMembers.setVisibility(LinearLayout.GONE);
		// get tab layouts parent
		final ViewGroup tabLayoutsParent = (ViewGroup)tabsView.tabMembers.getParent();
		// hide all tabs
		for(int tabNr=0; tabNr < tabLayoutsParent.getChildCount(); tabNr++) {
			View tab = tabLayoutsParent.getChildAt(tabNr);
			tab.setVisibility(LinearLayout.GONE);
		}
		// show active tab layout
		View tab = tabLayoutsParent.getChildAt(activeTabNr);
		// Only the child at activeTabNr is shown again; the loop above hid all its siblings.
		tab.setVisibility(LinearLayout.VISIBLE);
		// get main view
		View mainElement = baseActivity.deviceView.findViewById(extras.getInt("mainElementId"));
		// walk up to the nearest LinearLayout
		while(! (mainElement instanceof LinearLayout) && mainElement != null) {
			// Stops at the first LinearLayout ancestor, or at null if there is none.
			mainElement = (View)mainElement.getParent();
		}
		// move main element from segmented controller layout to tabs layout
		// get tab layouts parent
		ViewGroup iteratedTabLayoutsParent = (ViewGroup)mainElement.getParent();
		// loop through parents till tab layouts parent
		while(iteratedTabLayoutsParent != null) {
			// Reaching the tabs layout ends the walk with nothing moved; only a segmented
			// controller layout below it is replaced.
			if(iteratedTabLayoutsParent.getTag() != null && ((String)iteratedTabLayoutsParent.getTag()).contentEquals("tabsLayout")) {
				break;
			}
			else if(iteratedTabLayoutsParent.getTag() != null && ((String)iteratedTabLayoutsParent.getTag()).contentEquals("segmentedControllerLayout")) {
				// replace segmented controller layout with main element
				ViewGroup mainElementParentGroup = (ViewGroup)mainElement.getParent();
				// The element must be detached before addView, because a view can have only one
				// parent.
				mainElementParentGroup.removeView(mainElement);
				ViewGroup iteratedTabLayoutsGrantParentGroup = (ViewGroup)iteratedTabLayoutsParent.getParent();
				iteratedTabLayoutsGrantParentGroup.addView(mainElement);
				// The main element is appended to the end of the grandparent's children, not
				// placed where the removed layout was.
				iteratedTabLayoutsGrantParentGroup.removeView(iteratedTabLayoutsParent);
				break;
			}
			iteratedTabLayoutsParent = (ViewGroup)iteratedTabLayoutsParent.getParent();
		}
		// get title bar view
		TitleBarView titleBarView = new TitleBarView(baseActivity, (LinearLayout)BaseView.getTitleBarView(mainElement));
		// read layout options and show
		titleBarView.readOptionsFromLayout().onShow();
		// get webview
		WebView webView = new WebView(baseActivity, (LinearLayout)mainElement, extrasMap.get("webviewFeedSettings--feedURL"));
		// onShow
		webView.onShow();
	}

}
