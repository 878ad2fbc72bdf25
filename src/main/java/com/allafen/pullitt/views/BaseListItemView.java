/*
 * Base for per-item background tasks: it records when execution starts, since an AsyncTask can run
 * only once, and does no background work unless a subclass overrides doInBackground.
 */
package com.allafen.pullitt.views;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.jdom.Element;

public abstract class BaseListItemView extends AsyncTask<String, Void, ArrayList<Element>> {

	protected boolean isAlreadyExecuted = false;

	public BaseListItemView() {
	}
	
	public boolean isAlreadyExecuted() {
		return isAlreadyExecuted;
	}
	
	@Override
    protected void onPreExecute() {
		isAlreadyExecuted = true;
		super.onPreExecute();
    }
	
	protected ArrayList<Element> doInBackground(String... rssUrl) {
		return null;
	}
	
}
