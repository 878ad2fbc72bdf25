/*
 * Extends the content view for list displays. It adds search, paging by appending the next page
 * onto the loaded items, and item clicks that open a detail activity with the chosen item's
 * properties. Per-item tasks run one at a time from a queue: a task is queued through
 * onBeforeStartTask and must report back through onEndTask before the next one starts.
 */
package com.allafen.pullitt.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.DetailActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.jdom.Element;

public abstract class BaseListView extends BaseContentView {

	/**
	 * Added to the adapter position to get the item index; clicks where the sum is negative are
	 * ignored.
	 */
	protected int itemPositionCorrection = 0;
	
	/**
	 * Pending item tasks; taskRunning is true while one of them is running.
	 */
	public Queue<BaseListItemView> taskQueue = new LinkedList<BaseListItemView>();
	protected boolean taskRunning = false;

	public BaseListView(BaseActivity context, ViewGroup mainElement, String rssUrl) {
		super(context, mainElement, rssUrl);
	}

    public boolean getCanMakeSelectionOption() {
    	return true;
    }

    /**
     * null is ignored and the text is trimmed, so repeating the current search, even with added
     * spaces, does not reload; a change reloads from page 1.
     */
    public void performSearch(String queryText) {
		if (queryText != null) {
			queryText = queryText.trim();
			if (!queryText.contentEquals(this.queryText)) {
				this.queryText = queryText;
				new ReExecuteTask().execute();
			}
		}
    }
    
	public void appendRssItems(ArrayList<Element> appendItems) {
		// Drops the current last element before appending, so the list must not be empty or this
		// throws.
		rssItems.remove(rssItems.size() - 1);
		for (int i = 0; i < appendItems.size(); i++) {
			rssItems.add(appendItems.get(i));
		}
	}
	
	public ArrayList<Element> getLoadedRssItems() {
		return rssItems;
	}
	
	/**
	 * Advances the page before fetching, so after page 1 this asks for p=2. It fetches on the
	 * calling thread and does not append; pass the result to appendRssItems.
	 */
	public ArrayList<Element> getNextPageRssItems() {
        currentPage++;
        return getRssItems();
	}
	
	public void notifyRssItemsChanged() {
		getAdapter().notifyDataSetChanged();
	}
	
	public static boolean isTotalItemsElement(Element rssSourceElement) {
        return rssSourceElement.getName().equalsIgnoreCase("totalitems");
	}
	
	/**
	 * Returns the sibling that follows mainElement's parent inside the grandparent. Gives null
	 * when the parent is the last child, since getChildAt is then out of range, and throws if that
	 * sibling is not a LinearLayout.
	 */
	public static LinearLayout getBodyView(View mainElement) {
		ViewGroup mainElementParent = (ViewGroup)mainElement.getParent();
		ViewGroup mainElementParentParent = (ViewGroup)mainElementParent.getParent();
		int i = 0;
		LinearLayout result = null;
		while (i < mainElementParentParent.getChildCount() && result == null) {
			View viewChild = mainElementParentParent.getChildAt(i);
			if (mainElementParent.equals(viewChild)) {
				result = (LinearLayout)mainElementParentParent.getChildAt(i + 1);
			}
			i++;
		}
		return result;
	}
	
    protected void setOnItemClickListener(AdapterView<?> mainElement, final Class<?> targetActivityClass) {
    	if (getCanMakeSelectionOption()) {
			final AdapterView<?> finalMainElement = mainElement;
			mainElement.setOnItemClickListener(
		    	new AdapterView.OnItemClickListener() {
				    public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				    	if (itemPositionCorrection + position >= 0) {
					    	// URL kernel ophalen
							String rssUrlForContentItem = getRssUrl(false, false);
					        if (getNumberOfRowsOption() > -1) {
								// Asks for enough rows to include the item: correction 0 and
								// position 2 give "&m=7&p=1".
								rssUrlForContentItem = rssUrlForContentItem + "&m=" + (itemPositionCorrection + position + 5) + "&p=1";
							}
							viewOptions.put("contentFeedSettings--feedURLForContentItem", rssUrlForContentItem);
					    	
					    	Intent i = getIntentForDetailActivity(targetActivityClass);
	
					        Bundle b = getBundleForDetailActivity(finalMainElement);
	
					        b.putLong("selectedContentItemKey", Long.valueOf(itemPositionCorrection + position));
					        // Properties are looked up by the row id, not the position.
					        b.putSerializable("selectedContentItemProperties", getRssItemProperties(rssItems.get((int)id)));
					        
					        startDetailActivity(i, b);
				    	}
				    }
		    	}
			);
    	}
    }

    protected void setOnItemClickListener(AdapterView<?> mainElement) {
   		setOnItemClickListener(mainElement, DetailActivity.class);
    }

    protected abstract BaseAdapter getAdapter();
    
	/**
	 * A task already queued is not added twice; it starts at once only when nothing is running.
	 */
	public void onBeforeStartTask(BaseListItemView task) {
		if (!taskQueue.contains(task)) {
			taskQueue.add(task);
		}
		if (!taskRunning) {
			executeNextTask();
		}
    }
	
	/**
	 * Each finished task must call this, otherwise taskRunning stays true and the queue stalls.
	 */
	public void onEndTask(BaseListItemView task) {
		onPostExecuteChildTask(task);
		executeNextTask();
	}
	
	/**
	 * Clears taskRunning when the queue is empty; otherwise registers the next task with the
	 * application and starts it.
	 */
	public void executeNextTask() {
		if (taskQueue.isEmpty()) {
			taskRunning = false;
		} else {
			BaseListItemView task = taskQueue.remove();
			onPreExecuteChildTask(task);
			task.execute();
			taskRunning = true;
		}
	}
}
