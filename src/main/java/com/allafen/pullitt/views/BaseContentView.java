/*
 * Provides the shared base for views that load an RSS-style feed as JDOM elements and show it. A
 * load builds the feed URL from the stored base URL plus app, device, search, paging and optional
 * location parameters. It then fetches items through a public getRssItems(BaseActivity, String)
 * method, found by reflection on the runtime class, and retries on failure. Results pass through
 * replaceRssItems and notifyRssItemsChanged. The static loadingMainViewsCount is shared by every
 * instance: each load start increments it, each finish decrements it, and the application's
 * progress dialog is dismissed only when it is back at zero.
 */
package com.allafen.pullitt.views;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.DetailActivity;
import com.allafen.pullitt.app.Application;
import com.allafen.pullitt.app.Toolbox;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

public abstract class BaseContentView extends BaseView {

	/**
	 * Page number sent as the p parameter; ReExecuteTask resets it to 1 and list subclasses
	 * advance it for further pages.
	 */
	public int currentPage = 1;
	/**
	 * Search text sent URL-encoded as q; while it is empty, an empty q is still appended unless
	 * the base URL already contains one.
	 */
	public String queryText = "";
    /**
     * Counts retries within one load only; each non-retry call of getRssItems sets it back to 0.
     */
    protected int retryCounter = 0;
    
	protected OnOpenDetailActivityListener onOpenDetailActivityListener;
	
	/**
	 * Holds the last accepted items; replaceRssItems never overwrites it with null, so a failed
	 * load keeps the old list.
	 */
	protected ArrayList<Element> rssItems;

	public static interface OnOpenDetailActivityListener extends Serializable {
		public void onOpenDetailActivity(BaseActivity parentActivity);	
	}
		
	protected String rssUrl;

	/**
	 * Static, so it counts loads across all content views, and the one progress dialog closes only
	 * when every counted load has finished.
	 */
	public static int loadingMainViewsCount = 0;

	protected ViewGroup mainElement;
	
	public BaseContentView(BaseActivity context, ViewGroup mainElement, String rssUrl) {
		this.context = context;
		this.mainElement = mainElement;
		this.rssUrl = rssUrl;
	}
	
	public ViewGroup getMainElement() {
		return mainElement;
	}

    /**
     * Reloads from page 1 on an AsyncTask, so the fetch runs off the UI thread and the result is
     * applied in onPostExecute.
     */
    public void reExecute() {
        (new ReExecuteTask()).execute();
    }

    /**
     * Unlike the outer onPreExecute, this task is not registered with the application's running
     * tasks; it only moves the shared counter.
     */
    protected class ReExecuteTask extends AsyncTask<String, Void, ArrayList<Element>> {

        @Override
        protected void onPreExecute() {
            loadingMainViewsCount++;
        }

        @Override
        protected ArrayList<Element> doInBackground(String... params) {
            // Reset before fetching so the URL asks for the first page again, for example after a
            // new search.
            currentPage = 1;
            return getRssItems();
        }

        protected void onPostExecute(ArrayList<Element> rssItems) {
            loadingMainViewsCount--;
            // A null result, from being offline or GPS failing to start, leaves the old items and
            // skips the change notification.
            replaceRssItems(rssItems);
            if (rssItems != null) {
                notifyRssItemsChanged();
            }
            if (loadingMainViewsCount == 0) {
                Application app = (Application)context.getApplicationContext();
                app.dismissProgressDialog();
            }
        }

    }
	
	public String getDateFormatOption() {
		String dateFormat = getOption("contentFeedSettings--feedDateFormat");
		// When the option is absent, falls back to a java.text.SimpleDateFormat pattern for RFC
		// 822 style dates.
		if (dateFormat == null) {
			dateFormat = "EEE, dd MMM yyyy HH:mm:ss Z";
		}
		return dateFormat;
	}

    /**
     * -1 means no row limit: the m parameter, here and on item clicks, is added only when a
     * subclass returns 0 or more.
     */
    protected int getNumberOfRowsOption() {
        return -1;
    }
	
	public boolean getFeedSendGPSDataOption() {
		String feedSendGPSData = getOption("contentFeedSettings--feedSendGPSData");
		if (feedSendGPSData == null) {
			return false;
		}
		// Any value other than "true", ignoring case, counts as off.
		return feedSendGPSData.equalsIgnoreCase("true");
	}

	public String getOnDeviceNamedOption() {
		return getOption("contentOnDeviceNamed");
	}
	
	public boolean getOpenLinkOption() {
        String openLink = getOption("contentOpenLink");
        if (openLink == null) {
        	openLink = "false";
        }
        return openLink.equalsIgnoreCase("true");
	}

	/**
	 * Defaults to 6; the integer form is read only when the raw option exists, and a null integer
	 * result keeps 6.
	 */
	public int getPostDataTimeOutOption() {
        String sTimeOut = getOption("contentPostDataTimeOut");
    	int timeOut = 6;

        if (sTimeOut != null) {
        	Integer optionValue = getOptionAsInteger("contentPostDataTimeOut");
        	if (optionValue != null) {
            	timeOut = optionValue.intValue();
        	}
        }
        
        return timeOut;
	}
	
	public boolean getShareButtonOption() {
    	boolean shareButton = false;
    	// A view with the on-device option set never gets a share button, whatever
    	// contentShareButton says.
    	if (this.getOnDeviceNamedOption() == null) {
	    	String option = getOption("contentShareButton");
	        if (option != null) {
	        	shareButton = option.equalsIgnoreCase("true");
	        }
    	}
    	return shareButton;
	}
	
	public static void initShareButton(BaseContentView view, final ArrayList<Element> rssItems, final View mainElement) {
		// The button is shown only when the option is on and exactly one item is loaded; zero or
		// several items leave it untouched.
		if (view.getShareButtonOption() && rssItems.size() == 1) {
        	final ImageView shareButtonView = getShareButtonView(mainElement);
        	if (shareButtonView != null) {
				final BaseActivity context = view.context;
				shareButtonView.setVisibility(View.VISIBLE);
    			shareButtonView.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Interessante link");
								// The link is read from the first item at tap time, using the list
								// passed in at setup.
								sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Ik wil graag de volgende link delen: " + rssItems.get(0).getChildTextTrim("link"));
								context.startActivity(Intent.createChooser(sharingIntent, "Inhoud delen"));
							}
						}
					);
        	}
		}
	}

	/**
	 * Starts a main load: sets the dialog text, registers this object as a running task and counts
	 * it, all undone in onPostExecute.
	 */
	@Override protected void onPreExecute() {
        Application app = (Application)context.getApplicationContext();
        app.getProgressDialog(context).setMessage("Retrieving content...");
        app.putRunningTask(this);
        loadingMainViewsCount++;
    }

	/**
	 * Child tasks are only registered with the application; they never change
	 * loadingMainViewsCount, so they cannot keep the dialog open.
	 */
	protected void onPreExecuteChildTask(AsyncTask<String, Void, ArrayList<Element>> childTask) {
        Application app = (Application)context.getApplicationContext();
        app.putRunningTask(childTask);
    }

	protected void onPostExecuteChildTask(AsyncTask<String, Void, ArrayList<Element>> childTask) {
        Application app = (Application)context.getApplicationContext();
        app.removeRunningTask(childTask);
    }
	
	/**
	 * Only undoes the bookkeeping from onPreExecute; the loaded items are not stored here.
	 */
	public void onPostExecute(ArrayList<Element> rssItems) {
        loadingMainViewsCount--;
        Application app = (Application)context.getApplicationContext();
        app.removeRunningTask(this);
        if (loadingMainViewsCount == 0) {
            app.dismissProgressDialog();
        }
	}

    /**
     * Returns true when location is not requested or GPS starts. On failure it returns false and,
     * on the UI thread, closes the dialog if no load is counted and shows a location-services
     * dialog whose callback calls onShow.
     */
    protected boolean getGpsData() {
        boolean result = true;

        if (getFeedSendGPSDataOption()) {
            boolean gpsStarted = Toolbox.initGps(context);
            if (!gpsStarted) {
                context.runOnUiThread(new Runnable() { 
                    public void run() {
                        final Application app = (Application)context.getApplicationContext();
                        if (loadingMainViewsCount == 0) {
                            app.dismissProgressDialog();
                        }
                        Toolbox.showLocationServicesUnavailableDialog(context, new Runnable() {
                            @Override
                            public void run() {
                                onShow();
                            }
                        });
                    }
                });
                result = false;
            }


        }

        return result;
    }

    /**
     * Runs on a background thread and posts all UI work through runOnUiThread. Returns the fetched
     * list, an empty list, or null when offline or GPS is unavailable.
     */
    public ArrayList<Element> getRssItems(boolean isRetry) {
		ArrayList<Element> rssItems = new ArrayList<Element>();
        
        // With on-device content configured, no network or GPS access happens and a one-element
        // list is returned.
        if (getOnDeviceNamedOption() != null) {
        	// Replace with on-device content
       		rssItems.add(new Element("dummy"));
       	} else {

            // Only the first attempt updates the dialog text and starts GPS; retries go straight
            // to the fetch.
            if (!isRetry) {
                retryCounter = 0;
                context.runOnUiThread(new Runnable() { 
                    public void run() {
                        final Application app = (Application)context.getApplicationContext();
                        app.getProgressDialog(context).setMessage("Retrieving location...");
                    }
                });

                boolean gpsInitialized = getGpsData();
                if (!gpsInitialized) {
                    // null makes callers such as ReExecuteTask keep the previous items.
                    return null;
                }

                context.runOnUiThread(new Runnable() { 
                    public void run() {
                        final Application app = (Application)context.getApplicationContext();
                        app.getProgressDialog(context).setMessage("Retrieving content...");
                    }
                });
            }

            try {
                if (Toolbox.getIsDeviceOnline(context)) {
                    // getMethod sees only public methods, inherited ones included; a class without
                    // getRssItems(BaseActivity, String) throws here and lands in the retry branch
                    // like any fetch failure.
                    Method m = getClass().getMethod("getRssItems", BaseActivity.class, String.class);
                    // The URL includes the page number and any row limit; the cast expects the
                    // invoked method to return an ArrayList of Element.
                    rssItems = (ArrayList<Element>)m.invoke(this, context, getRssUrlWithAppendedParams(this.rssUrl));
                    // An empty result still counts as success: a toast is shown and the empty list
                    // is returned, replacing the previous items.
                    if (rssItems.size() == 0) {
                        context.runOnUiThread(new Runnable() { 
                            public void run() {
                                Toast.makeText(context, "No results found.", Toast.LENGTH_SHORT).show();
                            }
                        });	
                    }
                } else {
                    // Offline yields null at once, with no retry and no message.
                    rssItems = null;
                }
            } catch (Exception e) {
                // Each failure retries recursively with isRetry true, which skips the GPS step.
                // Once retryCounter reaches 5 the method gives up and returns the empty list it
                // started with. The counter starts again at each load that is not a retry.
                if (retryCounter < 5) {
                    retryCounter++;
                    context.runOnUiThread(new Runnable() { 
                        public void run() {
                            Application app = (Application)context.getApplicationContext();
                            app.getProgressDialog(context).setMessage("Error while retrieving data. Retry " + retryCounter + "...");
                        }
                    });
                    // The nested call's result, possibly after further retries, becomes this
                    // call's result.
                    rssItems = getRssItems(true);
                } else {
                    context.runOnUiThread(new Runnable() { 
                        public void run() {
                            Toast.makeText(context, "Sorry, giving up. :(", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }
        
        return rssItems;
    }
    
    public ArrayList<Element> getRssItems() {
        return getRssItems(false);
    }
	
	public void replaceRssItems(ArrayList<Element> rssItems) {
		if (rssItems != null) {
			this.rssItems = rssItems;
		}
	}

    public static String cleanUrl(String url) {
        // getRssUrlWithAppendedParams on a URL without '?' produces "?&appid=...", which this
        // collapses.
        String cleanedUrl = url.replace("?&", "?");
        if (cleanedUrl.indexOf("?") >= 0) {
            String[] querystringSplit = cleanedUrl.substring(cleanedUrl.indexOf("?") + 1).split("&");
            String querystring = "";
            for (int i = 0; i < querystringSplit.length; i++) {
                // These parameters are dropped by prefix whatever their value, while q= and
                // location= are dropped only when empty, so a real search term survives.
                if (!querystringSplit[i].contentEquals("")
                    && !querystringSplit[i].startsWith("appid=")
                    && !querystringSplit[i].startsWith("appname=")  
                    && !querystringSplit[i].startsWith("appversion=") 
                    && !querystringSplit[i].startsWith("deviceid=") 
                    && !querystringSplit[i].startsWith("devicemodel=") 
                    && !querystringSplit[i].startsWith("deviceVersion=") 
                    && !querystringSplit[i].startsWith("p=") 
                    && !querystringSplit[i].startsWith("m=") 
                    && !querystringSplit[i].contentEquals("q=")
                    && !querystringSplit[i].contentEquals("location=")
                ) {
                    querystring += "&" + querystringSplit[i];
                }
            }
            // When no parameter survives, the '?' is removed as well.
            if (querystring.contentEquals("")) {
                cleanedUrl = cleanedUrl.substring(0, cleanedUrl.indexOf("?"));
            } else {
                cleanedUrl = cleanedUrl.substring(0, cleanedUrl.indexOf("?") + 1) + querystring.substring(1);
            }
        }
        return cleanedUrl;
    }

    /**
     * Appends each parameter only when the base URL lacks it, URL-encoding the text values. The
     * page number and row limit can each be left out; with no row option (-1) m is never added.
     */
    protected String getRssUrlWithAppendedParams(String rssUrl, boolean includeCurrentPageNumber, boolean includePageLimit) {
		String res = null;
		
        String appId = context.getPackageName();
        
        Resources resources = context.getResources();
        CharSequence appNameCharSequence = resources.getText(resources.getIdentifier("app_name", "string", appId));
        String appName = (String)appNameCharSequence;
        String appVersion = Toolbox.getApplicationVersion(context);
		String deviceId = Toolbox.getDeviceUniqueIdentifier(context);
		String deviceModel = Toolbox.getDeviceModelIdentifier(context);
        String deviceVersion = String.valueOf(Build.VERSION.SDK_INT);

        // Null device values become empty strings so URLEncoder.encode gets a non-null argument.
        deviceId = (deviceId == null) ? "" : deviceId;
        deviceModel = (deviceModel == null) ? "" : deviceModel;
        deviceVersion = (deviceVersion == null) ? "" : deviceVersion;

		String paramsToAppend = "";
		
		try {
			if (!rssUrl.contains("?")) {
				paramsToAppend += "?";
			}
			if (!rssUrl.contains("&appid=")) {
				paramsToAppend += "&appid=" + URLEncoder.encode(appId, "UTF-8"); 
			}
			if (!rssUrl.contains("&appname=")) {
				paramsToAppend += "&appname=" + URLEncoder.encode(appName, "UTF-8"); 
			}
			if (!rssUrl.contains("&appversion=")) {
				paramsToAppend += "&appversion=" + URLEncoder.encode(appVersion, "UTF-8"); 
			}
			if (!rssUrl.contains("&deviceid=")) {
				paramsToAppend += "&deviceid=" + URLEncoder.encode(deviceId, "UTF-8");
			}
			if (!rssUrl.contains("&devicemodel=")) {
				paramsToAppend += "&devicemodel=" + URLEncoder.encode(deviceModel, "UTF-8");
			}
			if (!rssUrl.contains("&deviceVersion=")) {
				paramsToAppend += "&deviceVersion=" + URLEncoder.encode(deviceVersion, "UTF-8");
			}
			if (!rssUrl.contains("&q=")) {
				paramsToAppend += "&q=" + URLEncoder.encode(queryText, "UTF-8");
			}
			if (includeCurrentPageNumber) {
				if (!rssUrl.contains("&p=")) {
					paramsToAppend += "&p=" + currentPage; 
				}
			}
			if (includePageLimit) {
                if (getNumberOfRowsOption() > -1) {
                    if (!rssUrl.contains("&m=")) {
                        paramsToAppend += "&m=" + getNumberOfRowsOption();
                    }
                }
			}
            // Location is appended without encoding and without checking for an existing location
            // parameter.
            if (getFeedSendGPSDataOption()) {
	            paramsToAppend += "&location=" + Toolbox.getLngLat(context);
            }
			res = rssUrl + paramsToAppend;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        return res;
	}

    protected String getRssUrlWithAppendedParams(String rssUrl, boolean includeCurrentPageNumber) {
        return getRssUrlWithAppendedParams(rssUrl, includeCurrentPageNumber, true);
    }

    protected String getRssUrlWithAppendedParams(String rssUrl) {
        return getRssUrlWithAppendedParams(rssUrl, true);
    }

    public String getRssUrl(boolean includeCurrentPageNumber, boolean includePageLimit) {
		return getRssUrlWithAppendedParams(this.rssUrl, includeCurrentPageNumber, includePageLimit);
	}

    public String getRssUrl(boolean includeCurrentPageNumber) {
        return getRssUrl(includeCurrentPageNumber, true);
    }
	
	public String getRssUrl() {
		return getRssUrl(true);
	}

    /**
     * Maps each direct child's name to its trimmed text; a repeated child name keeps the last
     * value.
     */
    protected HashMap<String, String> getRssItemProperties(Element rssItem) {
        List<Element> rssItemPropertyElements = rssItem.getChildren();

        HashMap<String, String> rssItemProperties = new HashMap<String, String>();
        for (int i = 0; i < rssItemPropertyElements.size(); i++) {
            Element propertyElement = rssItemPropertyElements.get(i);
            rssItemProperties.put(propertyElement.getName(), propertyElement.getTextTrim());
        }

        return rssItemProperties;
    }

	/**
	 * The listener goes to the application, keyed by the view's id, not to the field; the detail
	 * bundle carries that same id as mainElementId.
	 */
	public BaseContentView setOnOpenDetailActivityListener(View mainElement, OnOpenDetailActivityListener onOpenDetailActivityListener) {
        Application app = (Application)context.getApplicationContext();
        app.putCallback(mainElement.getId(), onOpenDetailActivityListener);
        return this;
	}

	protected Intent getIntentForDetailActivity(Class<?> targetActivityClass) {
        Intent i = new Intent();
        i.setClass(context, targetActivityClass);

        return i;
	}

	/**
	 * The parent's options are serialized into the bundle, so they must be changed before this is
	 * called.
	 */
	protected Bundle getBundleForDetailActivity(View mainElement) {
        Bundle b = new Bundle();
        b.putInt("activeTabNr", context.activeTabNr);
        b.putInt("mainElementId", mainElement.getId());
        b.putSerializable("parentViewOptions", viewOptions);
        
        return b;
	}
	
	protected void startDetailActivity(Intent i, Bundle b) {
        i.putExtras(b);

        context.startActivity(i);
	}

    public void startDetailActivity(View mainElement, String contentItemUrl) {
        // Written before the bundle is built so the detail activity receives this URL; the entry
        // also stays in this view's options.
        viewOptions.put("contentFeedSettings--feedURLForContentItem", contentItemUrl);

    	Intent i = getIntentForDetailActivity(DetailActivity.class);

        Bundle b = getBundleForDetailActivity(mainElement);

        startDetailActivity(i, b);
    }

    public void startDetailActivity(String contentItemUrl) {
        startDetailActivity(mainElement, contentItemUrl);
    }
	
	public abstract void notifyRssItemsChanged();
}
