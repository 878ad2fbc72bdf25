/*
 * Turns DetailView into a single-page viewer. The options mark it as type "web" and disable the
 * row limit and the share button, and every row is a WebViewRow that loads the view's URL instead
 * of feed content. Its static getRssItems returns one element named "dummy", which DetailViewRow
 * turns into a web view with no item bound.
 */
package com.allafen.pullitt.views.content;

import android.widget.LinearLayout;

import com.allafen.pullitt.BaseActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jdom.Element;
import org.jdom.JDOMException;

public class WebView extends DetailView
{
	//*
	//* Constructor
	//* 
	public WebView(BaseActivity context, LinearLayout table, String url)
	{
		super(context, table, url);
		
		// Overwrites the "detail" value set by DetailView's constructor.
		this.setOption("viewType", "web");
	}

	
	//*
	//* Accessors
	//*
	@Override
	public WebView setOption(String key, String value)
	{
		// The covariant return keeps chained calls typed as WebView.
		super.setOption(key, value);
		return this;
	}

	@Override
	public WebView setOptions(Hashtable<String, String> options)
	{
		super.setOptions(options);
		return this;
	}

	@Override
	public int getNumberOfRowsOption()
	{
		return -1;
	}
	
	@Override
	public boolean getShareButtonOption()
	{
		return false;
	}
	
	//*
	//* - Content manipulation methods
	//*
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	

    @Override
    public void onPostExecute(ArrayList<Element> result) {
    	super.onPostExecute(result);
 	}
    
	@Override
	protected WebViewRow getDetailViewRow(Element rssItem)
	{
		// The element is ignored; the row loads rssUrl instead.
		return new WebViewRow(context, this, rssUrl);
	}

	//Creating mandatory dummy rssItems to validate the config (e.g. in onPostExecute)
    public static ArrayList<Element> getRssItems(BaseActivity context, String rssUrl) throws MalformedURLException, JDOMException, IOException
	{
		// Being static, this hides DetailView.getRssItems rather than overriding it, so which one
		// runs depends on the class named at the call.
		ArrayList<Element> result;
		Element dummy;
		
		result = new ArrayList<Element>();
		
		//Creating a dummy rssItem to validate the data supply
		dummy = new Element("dummy");
		result.add(dummy);
		
		return result;
	}
    
}
