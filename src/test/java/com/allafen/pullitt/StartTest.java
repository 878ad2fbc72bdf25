/*
 * Tests MainActivity's start and navigation: splash timing, the offline dialog and its retry, tab
 * and segment switching by touch, and touches that slide past a bar's end. It also covers state
 * kept across recreation and the tab bar inside a DetailActivity. Tests that watch the splash or
 * connectivity build the activity themselves; the others use startApp. Time moves only when the
 * main looper is driven with idleFor, idle or settle, so the splash timings are measured on the
 * looper's fake clock.
 */
package com.allafen.pullitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allafen.pullitt.app.Application;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.layout.IPhoneSegmentedController;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestCase {

	@Test
	public void startShowsSplashUntilThreeSecondsAndNoFeedTaskThenTheNews() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Application app = (Application)activity.getApplication();
		assertTrue(activity.isSplashScreenVisible());
		// Waits until the application reports no running tasks, then checks that no progress
		// dialog was showing during the start.
		waitUntil(() -> !app.hasRunningTasks(), 0);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
		// After 2800 ms the splash is still up and after 3100 ms it is gone, so it ends between
		// those two points of fake time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
		assertTrue(activity.isSplashScreenVisible());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(activity.isSplashScreenVisible());
		assertEquals(View.VISIBLE, activity.deviceView.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TabLayout_0).getVisibility());
		assertTrue(texts(activity.deviceView).contains("News item 1"));
	}

	@Test
	public void offlineStartShowsTheDialogAndRetryBuildsTheStartOnceOnline() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Kept so the real network can be restored once the offline dialog has been checked.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No internet connection available.", shadowOf(dialog).getMessage().toString());
		// While offline, deviceView stays null: the main layout is never built.
		assertNull(activity.deviceView);

		// Settings opens the wireless settings, then retries: still offline, so the dialog comes again.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != dialog && again.isShowing());
		assertNull(activity.deviceView);

		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online, the positive button retries, and this time the start goes through to the
		// splash and the news.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitUntil(() -> !activity.isSplashScreenVisible());
		settle(activity);
		assertEquals(View.VISIBLE, activity.deviceView.getVisibility());
		assertTrue(texts(activity.deviceView).contains("News item 1"));
	}

	@Test
	public void touchingEachTabShowsItAndItsTitle() {
		MainActivity activity = startApp();
		String[] titles = {"News", "Info", "Photos", "Radio", "Nearby"};
		int[] layouts = {R.id.TabLayout_0, R.id.TabLayout_1, R.id.TabLayout_2, R.id.TabLayout_3, R.id.TabLayout_4};
		// Counting down from 4 makes every openTab switch away from another tab, ending on the
		// start tab.
		for (int tab = 4; tab >= 0; tab--) {
			openTab(activity, tab);
			assertEquals(tab, activity.activeTabNr);
			for (int other = 0; other < 5; other++) {
				assertEquals(other == tab ? View.VISIBLE : View.GONE, activity.findViewById(layouts[other]).getVisibility());
			}
			TextView title = (TextView)activity.findViewById(layouts[tab]).findViewWithTag("titleLabel");
			assertEquals(titles[tab], title.getText().toString());
			assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
			assertEquals(titles[tab], activity.titleBarView.viewOptions.get("pageNavigationBarTitle"));
		}
		assertTrue(texts(activity.findViewById(R.id.TabLayout_0)).contains("News item 1"));
		assertTrue(page(activity.findViewById(R.id.DetailView_3)).contains("About Pullitt"));
		// The photo grid's adapter holds five items.
		assertEquals(5, ((android.widget.GridView)activity.findViewById(R.id.GalleryView_0)).getAdapter().getCount());
		assertTrue(texts(activity.findViewById(R.id.TableView_2)).contains("Morning show"));
		assertTrue(texts(activity.findViewById(R.id.TableView_3)).contains("Restaurants"));
	}

	@Test
	public void touchingASegmentShowsItsViewsAndHidesTheShareButton() {
		MainActivity activity = startApp();
		openTab(activity, 1);
		View about = activity.findViewById(R.id.TabsSegmentedController_0_Tab_0);
		View website = activity.findViewById(R.id.TabsSegmentedController_0_Tab_1);
		assertEquals(View.VISIBLE, about.getVisibility());
		assertEquals(View.GONE, website.getVisibility());
		View share = activity.findViewById(R.id.TitleBarView_1).findViewWithTag("shareButton");
		// The share button is forced visible first, so that hiding it on a segment change can be
		// seen.
		share.setVisibility(View.VISIBLE);

		// Touches the second of two equal segments.
		touch(activity.findViewById(R.id.TabsSegmentedController_0), 1, 2);
		assertEquals(1, activity.activeSegmentNr);
		assertEquals(View.GONE, about.getVisibility());
		assertEquals(View.VISIBLE, website.getVisibility());
		// INVISIBLE rather than GONE: the button is hidden but still takes its place in the title
		// bar.
		assertEquals(View.INVISIBLE, share.getVisibility());

		touch(activity.findViewById(R.id.TabsSegmentedController_0), 0, 2);
		assertEquals(0, activity.activeSegmentNr);
		assertEquals(View.VISIBLE, about.getVisibility());
		assertEquals(View.GONE, website.getVisibility());
		assertTrue(page(activity.findViewById(R.id.DetailView_3)).contains("About Pullitt"));
	}

	/** A finger that slides from the given item of the bar to x, e.g. beyond its edge. */
	protected static void drag(View bar, int nr, int count, float x) {
		// The down lands in the middle of item nr of count equal slots; for example, nr 4 of 5 on
		// a 500 px bar is x = 450.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (nr + 0.5f) * bar.getWidth() / count, bar.getHeight() / 2f, 0));
		// The move goes to x, which may lie outside 0 to the bar's width; the bar must then keep
		// the nearest item rather than drop the touch.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f, 0));
		settle((Activity)bar.getContext());
	}

	@Test
	public void aTouchPastTheEndOfATabBarOrSegmentedControllerCountsForTheNearestItem() {
		MainActivity activity = startApp();
		View tabs = activity.findViewById(R.id.Tabs);
		// The slide past the right edge keeps tab 4, and the slide to -20 from tab 0 keeps tab 0.
		drag(tabs, 4, 5, tabs.getWidth() + 20);
		assertEquals(4, activity.activeTabNr);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TabLayout_4).getVisibility());
		drag(tabs, 0, 5, -20);
		assertEquals(0, activity.activeTabNr);

		openTab(activity, 1);
		View segments = activity.findViewById(R.id.TabsSegmentedController_0);
		drag(segments, 1, 2, segments.getWidth() + 20);
		assertEquals(1, activity.activeSegmentNr);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TabsSegmentedController_0_Tab_1).getVisibility());

		// A controller whose segments are not added yet.
		IPhoneSegmentedController empty = new IPhoneSegmentedController(activity, null);
		empty.setOnTabClickListener(id -> { throw new AssertionError("no segment " + id); });
		empty.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void restartBringsBackTabSegmentAndPlayerTextsWithoutSplashOrDialogs() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitUntil(() -> !activity.isSplashScreenVisible());
		openTab(activity, 2);
		touch(activity.findViewById(R.id.TabsSegmentedController_1), 1, 2);
		// Player texts and a text dialog are set up before recreation, so the test can check that
		// the texts come back and the dialog does not.
		activity.streamPlayerArtistText = "Morning show";
		activity.streamPlayerTrackText = "The news of the day";
		Toolbox.showTextDialog(activity, "Note", "text", false);
		AlertDialog textDialog = ShadowAlertDialog.getLatestAlertDialog();

		// recreate destroys this activity and builds a new one from its saved instance state.
		MainActivity restarted = controller.recreate().get();
		settle(restarted);
		assertFalse(textDialog.isShowing());
		assertFalse(restarted.isSplashScreenVisible());
		assertEquals(2, restarted.activeTabNr);
		assertEquals(1, restarted.activeSegmentNr);
		assertEquals(View.VISIBLE, restarted.findViewById(R.id.TabLayout_2).getVisibility());
		assertEquals(View.VISIBLE, restarted.findViewById(R.id.TabsSegmentedController_1_Tab_1).getVisibility());
		assertEquals(View.GONE, restarted.findViewById(R.id.TabsSegmentedController_1_Tab_0).getVisibility());

		openTab(restarted, 3);
		assertTrue(texts(restarted.findViewById(R.id.TableView_2)).containsAll(java.util.Arrays.asList("Morning show", "The news of the day")));
	}

	@Test
	public void inADetailItsOwnTabKeepsTheDetailAndAnotherTabReturnsToTheStartThere() {
		MainActivity activity = startApp();
		ListView news = (ListView)activity.findViewById(R.id.TableView_0);
		// The first news item: its list position follows the headers and its id is 0.
		news.performItemClick(null, news.getHeaderViewsCount(), 0);
		DetailActivity detail = launchNext(activity);
		View detailPage = detail.findViewById(R.id.DetailView_1);
		// Goes three levels up from the detail page to the container whose child count shows
		// whether another page was stacked.
		ViewGroup content = (ViewGroup)((View)detailPage.getParent()).getParent().getParent();
		int children = content.getChildCount();
		// The detail activity's news body stays empty, so opening the detail loads no news rows.
		assertEquals(0, ((ViewGroup)detail.findViewById(R.id.TableView_0_Body)).getChildCount());

		touch(detail.findViewById(R.id.Tabs), 0, 5);
		assertEquals(children, content.getChildCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.TabLayout_0).getVisibility());
		assertTrue(page(detailPage).contains("<h1>News item 1</h1>"));
		// Touching the detail's own tab starts no activity and keeps the detail page.
		assertNull(shadowOf(detail).peekNextStartedActivity());

		touch(detail.findViewById(R.id.Tabs), 3, 5);
		// Another tab leaves the detail on tab 0 and instead starts MainActivity on that tab,
		// without the splash.
		assertEquals(0, detail.activeTabNr);
		MainActivity main = launchNext(detail);
		assertFalse(main.isSplashScreenVisible());
		assertEquals(3, main.activeTabNr);
		assertEquals(View.VISIBLE, main.findViewById(R.id.TabLayout_3).getVisibility());
		assertTrue(texts(main.findViewById(R.id.TableView_2)).contains("Morning show"));
	}
}
