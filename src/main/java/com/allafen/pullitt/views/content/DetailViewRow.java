/*
 * Wraps one feed element in a web view from the layout package and returns it inside a full-size
 * LinearLayout for DetailView to add to its container. The constructor tags the web view with its
 * future index, and getLayout must run before the web view is initialised and loaded.
 */
package com.allafen.pullitt.views.content;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allafen.pullitt.BaseActivity;

import org.jdom.Element;

public class DetailViewRow
{
	//*
	//* Properties
	//* 
	protected BaseActivity context;	

	protected com.allafen.pullitt.layout.WebView webView;
	
	//*
	//* Constructors
	//* 
	public DetailViewRow(BaseActivity context, DetailView dv, Element rssItem)
	{
		this.context = context;
		// A "dummy" item means the web view has no RSS item bound to it
		this.webView = new com.allafen.pullitt.layout.WebView(context, dv, (rssItem.getName().contentEquals("dummy") ? null : rssItem));
		// Read before the layout is added, so the tag equals this row's index in mainElement;
		// DetailView finds web views by this tag.
		this.webView.setTag("webView-"+dv.getMainElement().getChildCount());
	}


	//*
	//* - Layout methods
	//* 
	public ViewGroup getLayout()
	{
		// Container element
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));		
		// init runs before loadData.
		webView.init();
		webView.loadData();
		
		layout.addView(webView);
						
		return layout;
	}
}
