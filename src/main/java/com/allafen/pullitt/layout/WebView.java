/*
 * Renders a feed item, or a raw resource named by an option, as a generated HTML page. It also
 * keeps each view's browsing history in a map shared by the whole activity, and decides where
 * tapped links go. The constructor builds a state key from the activity's active tab, segment and
 * a running view counter, and tries to restore a saved Bundle stored under that key. After that,
 * init() must be called to set up settings, the JavaScript bridge and both clients; loadData()
 * builds the page only if nothing was restored. Each finished page syncs cookies and saves state
 * back under the same key. A form post reported through the bridge pauses state saving until
 * TimeoutTask rebuilds the page.
 */
package com.allafen.pullitt.layout;

import a_vcard.android.syncml.pim.VNode;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.app.Application;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.views.BaseContentView;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.jdom.Element;

public class WebView extends android.webkit.WebView {

	protected BaseActivity context;
	protected BaseContentView baseView;
	protected Element rssItem;
	
	protected int tabNumber;
	protected int segmentNumber;
	/**
	 * Taken from the activity's counter after it is incremented, so it tells apart views created
	 * in the same tab and segment.
	 */
	protected int webviewNumber;
	
    /**
     * Static, so CookieSyncManager.createInstance runs once per process, whichever instance calls
     * init() first.
     */
    protected static boolean cookiesInitialized = false;
    /**
     * Non-null only while a restored, non-empty Bundle is in effect; loadData() does nothing while
     * it is set.
     */
    protected Bundle initialState = null;
    /**
     * The Bundle that saveState() fills and stores in the activity map; after a successful restore
     * it is the same object as initialState.
     */
    protected Bundle outState = null;
    
    protected CustomWebChromeClient customWebChromeClient = new CustomWebChromeClient();
    protected CustomWebViewClient customWebViewClient = new CustomWebViewClient();
	
    /**
     * Set through the bridge by onFormPost() and cleared by TimeoutTask; while true, saveState()
     * skips saving and progress 100 starts a TimeoutTask.
     */
    protected boolean isPosting;
    /**
     * Makes sure a restored page is reloaded at most once, on its first finished load.
     */
    protected boolean isInitialReloaded;
    
	
	public WebView(BaseActivity context, BaseContentView baseView, Element rssItem) {
		super(context);
		// This field is declared further down, near JavascriptInterface; scripts can change it
		// through setDebugMode.
		javascriptDebugging = false;
		isPosting = false;
		isInitialReloaded = false;
		
		// Basic initialization.
		this.context = context;	
		this.baseView = baseView;
		this.rssItem = rssItem;
		
		// State management.
		initialState = null;
		this.tabNumber = context.activeTabNr;
		this.segmentNumber = context.activeSegmentNr;
		// Incremented before it is read: with a counter of 2, this view gets number 3 and the key
		// "tab:segment:3".
		context.visibleWebViewsCount++;
		this.webviewNumber = context.visibleWebViewsCount;
			
		// State management #2.
		outState = new Bundle();
		// Must come after the three numbers are assigned, because getStateIdentifier() reads them.
		if (context.webViewStates.containsKey(getStateIdentifier())) {
			initialState = context.webViewStates.get( getStateIdentifier() );
		}
		if (initialState != null) {
			// An empty Bundle, or one that restoreState rejects by returning null, is dropped so
			// that loadData() will build the page. On success the restored Bundle becomes
			// outState, so later saves overwrite it.
			if (initialState.isEmpty()) initialState = null;
			else if (restoreState(initialState) != null) outState = initialState;
			else initialState = null;
		}
	}
	
	/**
	 * Key for the activity's webViewStates map, e.g. tab 0, segment 2, view 3 gives "0:2:3".
	 */
	public String getStateIdentifier() {
		return tabNumber + ":" + segmentNumber + ":" + webviewNumber;
	}
	
	/**
	 * Removes the stored entry and forgets initialState, so a later loadData() builds the page
	 * again instead of being skipped.
	 */
	public void clearState() {
		if (context.webViewStates.containsKey(getStateIdentifier())) { 
			context.webViewStates.remove(getStateIdentifier());
		}
		initialState = null;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public void init() {
		// Initialize cookies for this WebView.
		initCookies();
		
		// Set settings of this WebView.
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setPluginsEnabled(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        
        
        this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        
        // Add required Javascript interface.
        addJavascriptInterface(new JavascriptInterface(), "ANDROID");
        
        // Set Javascript chrome client.
		setWebChromeClient(customWebChromeClient);

		// Set Javascript browser client.
		setWebViewClient(customWebViewClient);
		
		// Set touch listener that requests focus on touch.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only asks for focus on down and up events; returning false leaves the event for
				// the WebView's own touch handling.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) v.requestFocus();
					break;
				}
				
				return false;
			}

		});

		// Set transparent background.
        setBackgroundColor(0x00000000);
        setBackgroundDrawable(null);
        
        // Switch to software rendering.
		Toolbox.switchViewToSoftwareRendering(this);
		
	}
	
	protected void initCookies() {
		if (!cookiesInitialized) {
	        CookieSyncManager.createInstance(context);
			cookiesInitialized = true;
		}
	}
	
	public void loadData() {
		// Skipped after a successful restore, so the restored history isn't replaced. The assets
		// base lets relative links resolve, and "about:blank" as the history URL is what reload()
		// looks for.
		if (initialState == null) {
			loadDataWithBaseURL(getAssetsUrl() + "/", getHtml(), "text/html", "UTF-8", "about:blank");
	        setBackgroundColor(0x00000000);
	        setBackgroundDrawable(null);
	        
			Toolbox.switchViewToSoftwareRendering(this);
		}
	}
	
	public void loadData(String htmlBody) {
		if (initialState == null) {
			// Same as loadData() but with a caller-supplied body and a null history URL.
			loadDataWithBaseURL(getAssetsUrl() + "/", getHtml(htmlBody), "text/html", "UTF-8", null);
	        setBackgroundColor(0x00000000);
	        setBackgroundDrawable(null);
	        
			Toolbox.switchViewToSoftwareRendering(this);
		}
	}
	
	@Override
	public void loadUrl(String url) {
		// Going to an explicit URL drops any saved state for this view's key first.
		clearState();
		super.loadUrl(url);
        setBackgroundColor(0x00000000);
        setBackgroundDrawable(null);
        
		Toolbox.switchViewToSoftwareRendering(this);
	}
	
	@Override
	public void reload() {
		// Pages built by loadData() report "about:blank" as their URL, so reload regenerates the
		// HTML instead of asking the WebView to reload.
		if (this.getUrl().equalsIgnoreCase("about:blank")) loadData();
		else super.reload();
	}
	
	protected String getAssetsUrl() {
		return "file:///android_asset";
	}
	
	protected String getHtml() {
		return getHtml(null);
	}
	
	/**
	 * With no body given and an on-device named option set, the whole page is that raw resource as
	 * is. Otherwise it is built from a template: base href, CSS from a raw resource, viewport,
	 * head script, body, and the scripts at the end of the body.
	 */
	protected String getHtml(String htmlBody) {
		// Return HTML.
		if (htmlBody == null && baseView.getOnDeviceNamedOption() != null) {
			return getHtmlFromOnDeviceNamedOption();
		} else {
			return "" +
				"<!DOCTYPE html>\r\n" +
				"<html><head><base href=\"" + getAssetsUrl() + "/\">" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
				"<style type=\"text/css\">" +
				getDetailCss() +
				"</style>" +
				"<meta name=\"viewport\" content=\"initial-scale=1.0\"> " +
				getHeadJavascript() +
				"</head>" +
				"<body>" +
				this.getHtmlBody(htmlBody) +
				this.getEndOfBodyJavascript(htmlBody) +
				"</body></html>"
			;
		}
	}
	
	protected String getHeadJavascript() {
		// The ".." steps back over the version segment, so the URL resolves to detailview.js at
		// the assets root while the version still appears in the requested path.
		return "<script src=\"" + getAssetsUrl() + "/" + Toolbox.getApplicationVersion(context) + "/../detailview.js\"></script>";
	}

	protected String getEndOfBodyJavascript(String unparsedHtmlBody) {
		// Add required scripts.
		String body = getHtmlBody(unparsedHtmlBody);
		if (body != null) {		
			// Add JQuery.
			if (!body.contains("jquery")) {
				return "<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.4.2/jquery.min.js\"></script>" +
					   "<script>" + "try { ANDROID_HELPERS.init(); } catch ( e ) {  }" + "</script> "
				;
			}
		}
		
		// Return empty string.
		return "";
	}

	/**
	 * The option names a raw resource, which is looked up by name in this package. The "\\A"
	 * delimiter makes Scanner return the whole stream as one token. On any failure the trace is
	 * printed and "" is returned.
	 */
	protected String getHtmlFromOnDeviceNamedOption() {
    	String option = baseView.getOnDeviceNamedOption();
		String s = "";
		if (option != null && !option.contentEquals("")) {
			try {
				InputStream i = context.getResources().openRawResource(
					context.getResources().getIdentifier(
						option,
						"raw",
						context.getPackageName()
					)
				);
				Scanner scanner = new Scanner(i).useDelimiter("\\A");
				s = scanner.next();
				scanner.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return s;
	}

    protected String getBaseUrl() {
    	// Null whenever the page comes from an on-device named option; otherwise the feed base URL
    	// option.
    	return (baseView.getOnDeviceNamedOption() != null) ? null : baseView.getOption("contentFeedSettings--feedBaseURL");
    }
    
	protected String getDetailCss() {
    	String option = baseView.getOption("contentCSSNamed");
		String s = "";
		// Read like the on-device page, but a failed read returns null instead of "", and an unset
		// or empty option returns "".
		if (option != null && !option.contentEquals("")) {
			try {
				InputStream i = context.getResources().openRawResource(
					context.getResources().getIdentifier(
						option,
						"raw",
						context.getPackageName()
					)
				);
				Scanner scanner = new Scanner(i).useDelimiter("\\A");
				s = scanner.next();
				scanner.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				s = null;
			}
		}
		return s;
	}
	
	/**
	 * Returns null only when the page comes from an on-device option; otherwise the caller's body,
	 * or the contentFormat option, with its placeholders filled in.
	 */
	protected String getHtmlBody(String body) {
		// Get content format.
		if (body == null && baseView.getOnDeviceNamedOption() != null) {
			return null;
		} else {
			if (body == null) body = baseView.getOption("contentFormat");
			
			// Replace items with xml equivalents.
			if (rssItem != null) {
		        List<?> nested = rssItem.getChildren();
		        for (int i = 0; i < nested.size(); i++) {
		        	Element item = (Element) nested.get(i);
		    		// Each "[name]" becomes the trimmed text of the item's child of that name,
		    		// e.g. "[title]" with <title> Hi </title> gives "Hi". Since replace() changes
		    		// every match, the first child with a given name wins and later duplicates
		    		// find nothing.
		    		body = body.replace("[" + item.getName() + "]", item.getTextTrim());
		        }
			}
			
			// Replace items with standard equivalents.
			body = body
				.replace("[uiappid]", Toolbox.getDeviceUniqueIdentifier(context))
				.replace("src=\"//", "src=\"http://")
				.replace("href=\"//", "href=\"http://")
			;
			// Return result.
			return body;
		}
	}

	protected void saveState() {
		String url = this.getUrl();
		// Only http and https pages are saved, and never while a form post is being processed.
		if (url != null && url.startsWith("http") && !isPosting) {
			if (initialState != null && !isInitialReloaded) {
				isInitialReloaded = true;
				// The first finished load after a restore reloads once instead of saving.
				// onProgressChanged keeps the dialog open until this reload is done.
				this.reload();
			} else if ( saveState(outState) != null) {
				// The map holds the outState object itself, so each later save refreshes the same
				// entry. A null result from saveState(Bundle) leaves the map untouched.
				context.webViewStates.put( getStateIdentifier(), outState );
			}
		}
	}
	
	protected class TimeoutTask extends AsyncTask<Void, Void, Void> {	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The option is in seconds, e.g. 5 gives a 5000 ms sleep on the background thread.
				Thread.sleep(baseView.getPostDataTimeOutOption() * 1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
    		isPosting = false;
    		// Runs on the UI thread: clears the posting flag, then rebuilds the generated page,
    		// but only if no restored state is in effect.
    		loadData();
		}
		
	}
	
	/**
	 * Shows "Downloading file..." on the shared progress dialog, fetches a local cached path for
	 * the URL in the background, then dismisses the dialog; the path is passed to onPostExecute.
	 */
	protected class DownloadTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			context.runOnUiThread(new Runnable(){
                public void run() {
            		Application app = (Application) context.getApplicationContext();
                	app.getProgressDialog(context).setMessage("Downloading file...");
                }
			});
		}
		
		@Override
		protected String doInBackground(String... params) {
		    return Toolbox.getCachedPathForUrl(context, params[0]);
		}
		
		@Override
		public void onPostExecute(String result) {
			context.runOnUiThread(new Runnable(){
                public void run() {
                	Application app = (Application) context.getApplicationContext();
                	app.dismissProgressDialog();
                }
			});
		}
		
	}
	
	protected boolean javascriptDebugging;
	
	protected class JavascriptInterface {

		@android.webkit.JavascriptInterface
		public void setDebugMode(boolean value) {
			javascriptDebugging = value;
		}

		@android.webkit.JavascriptInterface
		public void processFormData(String formData) {
			customWebViewClient.onFormPost(formData);
		}
		
		@android.webkit.JavascriptInterface
		public String getVimeoThumbnailUrl(String oEmbedUrl) {
			String s = null;
			String oEmbedFilePath;
			
			try {
				DownloadTask task = new DownloadTask();
				task.execute(oEmbedUrl);
				oEmbedFilePath = task.get();
			} catch (Exception ex) {
				ex.printStackTrace();
				return s;
			}
			    
		    String oEmbedXml = Toolbox.getFileContents(oEmbedFilePath);
		    if (oEmbedXml != null && oEmbedXml.contains("<thumbnail_url>") && oEmbedXml.contains("</thumbnail_url>")) {
		    	s = oEmbedXml.split("<thumbnail_url>")[1].split("</thumbnail_url>")[0];
		    }
			
			return s;
		}
	}
	
	protected class CustomWebChromeClient extends WebChromeClient {

		protected String progressMessage = null;

	    /**
	     * Keeps the callback in the activity's mUploadMessage so its result handler for
	     * FILECHOOSER_RESULTCODE can deliver the chosen file; the chooser offers images only,
	     * whatever acceptType asks for.
	     */
	    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
	        context.mUploadMessage = uploadFile;
	        
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	        i.addCategory(Intent.CATEGORY_OPENABLE);
	        i.setType("image/*");
	        context.startActivityForResult(Intent.createChooser(i, "File Chooser"), BaseActivity.FILECHOOSER_RESULTCODE);
	    }

	    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
	    	// The shorter overloads pass empty strings down to the three-argument form.
	    	this.openFileChooser(uploadFile, "", "");
	    }

	    public void openFileChooser(ValueCallback<Uri> uploadFile) {
	    	this.openFileChooser(uploadFile, "");
	    }
	    
		@Override
	    public void onConsoleMessage(String message, int lineNumber, String sourceID)  {
			// Basic operation.
			super.onConsoleMessage(message, lineNumber, sourceID);
			
			// Show debug dialog (if set).
			if (javascriptDebugging) {
				String m = 
					"<strong><u>URL:</u></strong> " + sourceID + "<br>" +
					"<strong><u>Line:</u></strong> " + lineNumber + "<br><br>" +
					message + "<br>";
				Toolbox.showTextDialog(context, "Caught Javascript error", m, true);
			}
			
		}
		
		@Override
		public void onProgressChanged(android.webkit.WebView view, int newProgress) {			
			super.onProgressChanged(view, newProgress);

			// Update progress dialog.
			Application app = (Application) context.getApplicationContext();
			// The message is chosen on the first progress callback and kept for this client's
			// lifetime, so it reflects isPosting only at that moment.
			if (progressMessage == null) progressMessage = (isPosting ? "Processing data" : "Loading page");
			app.getProgressDialog(context).setMessage(progressMessage + " (" + newProgress + "%)");			
			if (newProgress == 100) {
				// The dialog stays open only for a restored page that is still waiting for its one
				// reload. After a post it closes, and the timeout begins.
				if (isPosting || initialState == null || isInitialReloaded) app.dismissProgressDialog();
				if (isPosting) new TimeoutTask().execute();
			}
		} 

	}
    
	protected class CustomWebViewClient extends WebViewClient {

		/**
		 * Claims every "event:" URL. Without a feed item it shows a toast. Otherwise it opens a
		 * calendar edit screen filled from the item's children, and a toast appears if parsing
		 * fails or no app can take the intent.
		 */
		protected boolean handleEvent(String url) {
			boolean handled = false;
			if (url.startsWith("event:")) {
				if (rssItem == null) {
					Toast.makeText(context, "Not supported.", Toast.LENGTH_SHORT).show();
					handled = true;
				} else {
					try {
						String title = rssItem.getChildTextTrim("title");
						String description = rssItem.getChildTextTrim("description");
						// Both dates are parsed with the date format option in the English locale,
						// after the literal suffix is swapped. A missing child or a parse failure
						// lands in the catch below.
						Date startDate = new SimpleDateFormat(baseView.getDateFormatOption(), Locale.ENGLISH).parse(rssItem.getChildTextTrim("StartDatum").replace("00:00:00 +0200", "13:00:00 +0100")); 
						Date endDate = new SimpleDateFormat(baseView.getDateFormatOption(), Locale.ENGLISH).parse(rssItem.getChildTextTrim("EindDatum").replace("00:00:00 +0200", "13:00:00 +0100"));
						// True only for "Yes" in any letter case; a missing child means false.
						boolean allDay = (rssItem.getChildTextTrim("Heledag") != null) ? rssItem.getChildTextTrim("Heledag").equalsIgnoreCase("Yes") : false;
						String lokatie = rssItem.getChildTextTrim("lokatie");
						
						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						intent.putExtra("title", title);
						intent.putExtra("description", description);
						intent.putExtra("beginTime", startDate.getTime());
						intent.putExtra("endTime", endDate.getTime());
						intent.putExtra("allDay", allDay);
						intent.putExtra("eventLocation", lokatie);
						context.startActivity(intent);
					} catch (Exception ex) {
						Toast.makeText(context, "No calendar app found.", Toast.LENGTH_SHORT).show();
						ex.printStackTrace();
					}
					handled = true;
				}
			}
			return handled;
		}

		protected boolean handleOpenController(String url) {
			boolean handled;
			if (url.contains("&opencontroller=yes") || url.contains("?opencontroller=yes")) {
				baseView.startDetailActivity( url.replace("&opencontroller=yes", "").replace("?opencontroller=yes", "") );
				handled = true;
			} else {
				handled = false;
			}
			return handled;
		}
		
		protected boolean handleVcf(final String url) {
			boolean handled;
			// Returns true right away so the WebView doesn't load the file itself; the result is
			// handled later in onPostExecute.
			if (url.endsWith(".vcf")) {
				// The card downloads off the UI thread; a card that can't be had or read loads as a page.
				new DownloadTask() {
					@Override
					public void onPostExecute(String filePath) {
						super.onPostExecute(filePath);
						boolean handled;
						try {
							if (filePath != null) {
							    // Only the first contact in the file is used. An empty list
							    // throws, which the catch turns into loading the URL as a page.
							    VNode vcardContact = Toolbox.getVCardContacts( Toolbox.getFileContents(filePath) ).get(0);
							    if (vcardContact == null) { loadUrl(url); return; }
							    Hashtable<String, String> mappedValues = Toolbox.mapVCardContact(vcardContact);
							    
								Intent in = new Intent();
								in.setAction("android.intent.action.INSERT");
								in.setType("vnd.android.cursor.dir/contact");
								// Every key from mapVCardContact is copied as an extra of the
								// contact insert intent.
								for(Enumeration<String> e = mappedValues.keys(); e.hasMoreElements();){
								    String key = e.nextElement();
								    in.putExtra(key, mappedValues.get(key));
								}
								context.startActivity(in);
								handled = true;
							} else {
								handled = false;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							handled = false;
						}
						if (!handled) loadUrl(url);
					}
				}.execute(url);
				handled = true;
			} else {
				handled = false;
			}	
			
			return handled;
		}
		
		public boolean isUnsupportedUrl(String url) {
			String lowerCaseUrl = url.toLowerCase();
			return 
				!lowerCaseUrl.startsWith("http://")
				&& !lowerCaseUrl.startsWith("https://")
				&& !lowerCaseUrl.startsWith("file://")
				&& !lowerCaseUrl.contentEquals("about:blank")
			;
		}
		
		@Override
	    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {	
			// Handlers are tried in order: calendar event, open-controller flag, vCard, then asset
			// rewrite and hand-off to external apps. Returning false lets the WebView load the URL
			// itself.
			boolean handled = handleEvent(url);
			
			if (!handled) {
				handled = handleOpenController(url);
			}
			
			if (!handled) {
				handled = handleVcf(url);
				
				if (!handled) {
					// Point links to missing asset files at the feed base URL instead.
				    String baseUrl = getAssetsUrl() + "/";

				    if (url.startsWith(baseUrl)) {
				    	try {
				    		String scheme = url.substring(0, url.indexOf(":"));
				    		String schemeSpecificPart = url.substring(url.indexOf(":") + 1);
			    			if (schemeSpecificPart.indexOf("?") >= 0) {
			    				schemeSpecificPart = schemeSpecificPart.substring(0, schemeSpecificPart.indexOf("?"));
			    			}
			    			
			    			File file = new File(new URI(scheme, schemeSpecificPart, null));
							if (!file.exists()) url = baseView.getOption("contentFeedSettings--feedBaseURL") + "/" + url.substring(baseUrl.length());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
				    }

					// Let standard applications handle unsupported URL's / openLink option.
					if (isUnsupportedUrl(url) || baseView.getOpenLinkOption()) {
						try {
							view.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url))
							);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(context, "No app found for this link.", Toast.LENGTH_SHORT).show();
						}
						handled = true;
					} else {
						handled = false;
					}
				}
			}
			return handled;
		}
		
		/**
		 * Reached from ANDROID.processFormData; the form data isn't used, only the posting flag is
		 * set.
		 */
		public void onFormPost(String formData) {
			isPosting = true;
		}
		
		@Override
		public void onLoadResource(android.webkit.WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl)  {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onPageFinished(android.webkit.WebView view, String url) {
			// Cookies are flushed before state is saved for every finished page.
			CookieSyncManager.getInstance().sync();

			saveState();
		}
	}
		
}
