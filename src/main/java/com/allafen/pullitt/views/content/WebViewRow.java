/*
 * Row for WebView that shows a web page by URL. It passes the view's first item to DetailViewRow,
 * which gives the web view its tag and, for an element named "dummy", no bound item; getLayout
 * then loads the stored URL instead of item data.
 */
package com.allafen.pullitt.views.content;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allafen.pullitt.BaseActivity;

public class WebViewRow extends DetailViewRow
{
	//*
	//* Properties
	//* 
	protected String url;

	
	//*
	//* Constructors
	//* 
	public WebViewRow(BaseActivity context, WebView dv, String url)
	{
		//Forwarding the Dummy Element
		super(context, dv, dv.getRssItems().get(0));
		
		// Assigned after super returns; the superclass constructor does not read it.
		this.url = url;
	}
	
	
	//*
	//* - Layout methods
	//* 
	@Override
	public ViewGroup getLayout()
	{
		// Container element
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));		
		webView.init();
		// Loads the page address in place of DetailViewRow's loadData call.
		webView.loadUrl(url);
		
		layout.addView(webView);
						
		return layout;
	}
}
