/*
 * Base activity that hides the title bar, registers itself with the application object, and
 * restores tab, segment, player text and per-web-view state from a saved bundle or from the
 * launching intent's extras. onCreate works in a fixed order: restore state, show the splash
 * dialog only if nothing was restored, measure the display, inflate the main layout, then call the
 * run hook unless the caller passes false. onSaveInstanceState writes the same keys that
 * restoreInstanceState reads, with web view states stored as indexed identifier entries.
 * Subclasses customise through run, the two onBeforeInit hooks and overrides of
 * restoreInstanceState.
 */
package com.allafen.pullitt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.allafen.pullitt.app.Application;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.views.basic.TabsSegmentedControllerView;
import com.allafen.pullitt.views.basic.TabsView;
import com.allafen.pullitt.views.basic.TitleBarView;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {

	/**
	 * Request code for the file chooser; onActivityResult ignores results for any other code.
	 */
	public static final int 	FILECHOOSER_RESULTCODE = 1; 
	
	/**
	 * Read in onCreate only when no state was restored, so clearing it before onCreate skips the
	 * splash dialog.
	 */
	protected boolean 			showSplashScreen = true;
	protected Dialog 			splashDialog; 
	
	public Display				display;
	public DisplayMetrics		displayMetrics;	
	/**
	 * Pending file-pick callback; onActivityResult answers it once and then clears it.
	 */
	public ValueCallback<Uri> 	mUploadMessage;
	
	public int					activeTabNr = 0;
	public int					activeSegmentNr = 0;
	public String				streamPlayerArtistText = "";
	public String				streamPlayerTrackText = "";
	public HashMap<String, String>
								parentViewOptions = null;
	public HashMap<String, String>
								selectedContentItemProperties = null;
	public long					selectedContentItemKey = 0;
	public LinearLayout			deviceView = null;
	public TabsView				tabsView = null;
	public TitleBarView			titleBarView = null;
	public int					visibleWebViewsCount = 0;	
	/**
	 * Keyed by web view identifier; saved as "webviewIdentifier" plus an index and "webviewState:"
	 * plus the identifier.
	 */
	public HashMap<String, Bundle>
								webViewStates = new HashMap<String, Bundle>();	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, true);
	}
	
	/**
	 * Passing run as false lets a subclass finish its own setup and call run itself, so the hook
	 * does not run twice.
	 */
	public void onCreate(Bundle savedInstanceState, boolean run) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Application app = (Application)this.getApplicationContext();
		app.pushActivity(this);
		
		// restoreInstanceState is virtual, so a subclass override decides whether the splash
		// appears.
		if (!restoreInstanceState(savedInstanceState) && showSplashScreen) {
			showSplashScreen();
		}
				
		displayMetrics = new DisplayMetrics();
		display = getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		
		setContentView(R.layout.main);
		
		if (run) {			
			run(this);
		}

	}
	
	/**
	 * Returns true whenever any bundle is found, either saved state or intent extras, even if it
	 * holds none of the keys; each optional key overwrites its default only when present.
	 */
	protected boolean restoreInstanceState(Bundle savedInstanceState) {
		
		if (savedInstanceState == null && this.getIntent() != null) {
			savedInstanceState = this.getIntent().getExtras();
		}
		
		if (savedInstanceState == null) {
			return false;
		}
		else {
			
			if (savedInstanceState.containsKey("activeTabNr")) {
				activeTabNr = savedInstanceState.getInt("activeTabNr");
			}
			
			if (savedInstanceState.containsKey("activeSegmentNr")) {
				activeSegmentNr = savedInstanceState.getInt("activeSegmentNr");
			}
			
			if (savedInstanceState.containsKey("streamPlayerArtistText")) {
				streamPlayerArtistText = savedInstanceState.getString("streamPlayerArtistText");
			}
			
			if (savedInstanceState.containsKey("streamPlayerTrackText")) {
				streamPlayerTrackText = savedInstanceState.getString("streamPlayerTrackText");
			}
			
			// A missing count reads as 0, so no web view states are loaded; with a count of 2 it
			// reads identifiers 0 and 1, then each state under "webviewState:" plus that
			// identifier.
			int webviewsSize = savedInstanceState.getInt("webviewsCount");
			
			for (int i = 0; i < webviewsSize; i++) {				
				String webviewIdentifier = savedInstanceState.getString("webviewIdentifier" + i);								
				webViewStates.put(webviewIdentifier, (Bundle)savedInstanceState.getParcelable("webviewState:" + webviewIdentifier));
			}
					
			return true;
		}
		
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		
		Application app = (Application)this.getApplicationContext();
		app.getProgressDialog(this).dismiss();
		Toolbox.getDeviceOfflineDialog(this).dismiss();
		Toolbox.getLocationServicesUnavailableDialog(this).dismiss();
		Toolbox.getTextDialog(this).dismiss();
		
		outState.putInt("activeTabNr", activeTabNr);
		outState.putInt("activeSegmentNr", activeSegmentNr);
		outState.putString("streamPlayerArtistText", streamPlayerArtistText);
		outState.putString("streamPlayerTrackText", streamPlayerTrackText);
		int webViewsCount = webViewStates.size();		
		outState.putInt("webviewsCount", webViewsCount);
		// Indices run from 0 to count minus 1 in map iteration order, matching the loop in
		// restoreInstanceState.
		int i = 0;
		for(Map.Entry<String, Bundle> entry : webViewStates.entrySet()) {
			String key   = entry.getKey();
			Bundle value = entry.getValue();
			outState.putString("webviewIdentifier" + i, key);
			outState.putParcelable("webviewState:" + key, value);		
			i++;		
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
	    // The callback gets null when the intent is missing or the result is not RESULT_OK.
	    if (requestCode == FILECHOOSER_RESULTCODE) {

	        if (null == mUploadMessage) {
	            return;
	        }

	        Uri result = null;

	        if (intent != null && resultCode == RESULT_OK) {
	            result = intent.getData();
	        }

	        mUploadMessage.onReceiveValue(result);
	        mUploadMessage = null;
	    }
	    
	}
	
	/**
	 * Empty hooks that subclasses override; DetailActivity uses the tabs hook to install its click
	 * listener.
	 */
	protected void onBeforeInitTabsView(final TabsView view) {
		
	}
	
	protected void onBeforeInitSegmentedControllerView(final TabsSegmentedControllerView view) {
		
	}
	
	
	/**
	 * The splash cannot be cancelled by the user; after 3000 ms it checks every 100 ms for running
	 * application tasks. If the tasks end at 3250 ms, the checks at 3000, 3100 and 3200 ms repost,
	 * and the one at 3300 ms removes the dialog.
	 */
	protected void showSplashScreen() {
		
		splashDialog = new Dialog(this, R.style.SplashScreen);
		splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		splashDialog.setContentView(R.layout.splashscreen);
		splashDialog.setCancelable(false);
		splashDialog.show();
		
		final Handler handler = new Handler();
		final Runnable r = new Runnable()
		{
		    public void run() 
		    {
			    Application app = (Application)getApplicationContext();
			    if (!app.hasRunningTasks()) {
			    	removeSplashScreen();
			    }
			    else {
			    	handler.postDelayed(this, 100);
			    }
		    }
		};
		
		handler.postDelayed(r, 3000);
		
	}
	
	/**
	 * Exceptions from dismiss are swallowed; splashDialog is cleared only after a successful
	 * dismiss.
	 */
	protected void removeSplashScreen() {
		
		if (splashDialog != null) {
			try {
				splashDialog.dismiss();
				splashDialog = null;
			}
			catch (Exception exc) { }
		}
		
	}
	
	public boolean isSplashScreenVisible() {
		return (splashDialog != null && splashDialog.isShowing());
	}
	
	/**
	 * Acts on the given activity rather than this one, and needs its deviceView set and holding a
	 * view tagged "backgroundImage". The window is switched to RGBA_8888 with dithering before the
	 * bitmap is decoded and center-cropped.
	 */
	public void initBackgroundImage(BaseActivity context, int resid) {
		Window w = context.getWindow(); 
		w.setFormat(PixelFormat.RGBA_8888);
	    w.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	  
		ImageView backgroundImageView = (ImageView)context.deviceView.findViewWithTag("backgroundImage");
		backgroundImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resid, Toolbox.getBitmapOptions()));
		backgroundImageView.setScaleType(ScaleType.CENTER_CROP);
		backgroundImageView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Empty hook called at the end of onCreate when run is true.
	 */
	protected void run(BaseActivity context) {
		
	}
	
}
