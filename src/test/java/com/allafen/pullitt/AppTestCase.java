/*
 * Base for the app's Robolectric tests: @Before resets the app's static state and the server's
 * request log, the start and launch helpers drive activities, and waitUntil and settle advance the
 * main looper in steps while background work runs on real threads. Helpers that look at views,
 * such as find, row and texts, walk the view tree recursively.
 */
package com.allafen.pullitt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.layout.StreamPlayer;
import com.allafen.pullitt.views.BaseContentView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import contentserver.ContentServer;

/**
 * Starts the content server stand-in once and does the host's part: it runs the main looper,
 * waits for the app's background work and launches the activities that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static ContentServer server;

	@Before
	public void startAsANewProcess() throws Exception {
		if (server == null) {
			server = new ContentServer(RuntimeEnvironment.getApplication().getString(R.string.feed_base_url));
		}
		resetStatics(Toolbox.class);
		resetStatics(StreamPlayer.class);
		// Zeroed by hand because settle waits for this counter to reach 0.
		BaseContentView.loadingMainViewsCount = 0;
		// Cleared under the same lock that requestLog takes, so counts start at zero for each
		// test.
		synchronized (server.requests) {
			server.requests.clear();
		}
		// The device's last fix, on the provider that the app picks.
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// Built on the provider Toolbox.getGpsProvider picks, so the app finds this fix where it
		// looks.
		Location location = new Location(Toolbox.getGpsProvider(lm));
		location.setLatitude(52.37);
		location.setLongitude(4.89);
		shadowOf(lm).simulateLocation(location);
	}

	/**
	 * The app keeps caches, dialogs and the player in static fields, which outlive a test; each
	 * test starts as a new process would.
	 */
	protected static void resetStatics(Class<?> type) throws Exception {
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				// Maps are cleared in place, other object fields set to null, primitives left as
				// they are; final fields are skipped.
				if (field.get(null) instanceof Map) {
					((Map<?, ?>)field.get(null)).clear();
				} else if (!field.getType().isPrimitive()) {
					field.set(null, null);
				}
			}
		}
	}

	/** The request lines that the content server logged in this test. */
	protected static List<String> requestLog() {
		synchronized (server.requests) {
			return new ArrayList<String>(server.requests);
		}
	}

	/** How many requests the content server had whose path starts with the given one. */
	protected static int requests(String path) {
		// Prefix match on "GET " plus the path, so requests("/img/headline2.png") also counts the
		// same path with a query.
		return (int)requestLog().stream().filter(r -> r.startsWith("GET " + path)).count();
	}

	/** Runs what the main looper has due, e.g. a dialog button's click. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher's start of the app, with the splash let pass and the first tab loaded. */
	protected MainActivity startApp() {
		// setup takes the activity through create, start and resume, then the splash is waited
		// out.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> !activity.isSplashScreenVisible());
		return activity;
	}

	/** Runs the main looper and lets background tasks work until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		waitUntil(condition, 100);
	}

	/** The same, with the clock moved on by the given milliseconds each round. */
	protected static void waitUntil(BooleanSupplier condition, long clockStep) {
		// Fails after 20 seconds of real time. Each round runs what the main looper has due within
		// clockStep of its clock, then sleeps 10 ms so other threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStep));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the app's running feed and image tasks finish. */
	protected static void settle(Activity activity) {
		waitUntil(() -> !((com.allafen.pullitt.app.Application)activity.getApplication()).hasRunningTasks() && BaseContentView.loadingMainViewsCount == 0);
		// A further 200 ms of looper time runs what the finished tasks posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Launches the activity that the app last started, its extras sent through a Parcel as Android does. */
	protected static <T extends Activity> T launchNext(Activity from) {
		return AppTestCase.<T>launchNextController(from).get();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> launchNextController(Activity from) {
		// The intent is read from the shadow of the starting activity; it is written to a Parcel
		// and read back, so extras that cannot be parceled fail here as on a device.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent parceled = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		try {
			// The activity class comes from the intent's component, so the caller's T must match
			// it.
			Class<T> type = (Class<T>)Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, parceled).setup();
			settle(controller.get());
			return controller;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** A touch on a tab bar or segmented controller at the place of item nr of count. */
	protected static void touch(View bar, int nr, int count) {
		// x is the middle of slot nr: on a bar 500 wide with 5 slots, nr 2 gives 250. Only the
		// down event is sent.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (nr + 0.5f) * bar.getWidth() / count, bar.getHeight() / 2f, 0));
		settle((Activity)bar.getContext());
	}

	protected static void openTab(Activity activity, int tabNr) {
		// 5 is the number of tabs MainActivity adds.
		touch(activity.findViewById(R.id.Tabs), tabNr, 5);
	}

	/** The views of the given type under the view, shown or not. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> result = new ArrayList<T>();
		// The view itself counts, then its children depth first, visible or not.
		if (type.isInstance(view)) {
			result.add((T)view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				result.addAll(find(((ViewGroup)view).getChildAt(i), type));
			}
		}
		return result;
	}

	/** The shown row of a list whose texts hold the given text. */
	protected static View row(ListView list, String text) {
		// Only rows that are laid out as children are searched; the failure lists every shown text
		// of the list.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** The app's first web view under the view. */
	protected static com.allafen.pullitt.layout.WebView webView(View view) {
		return find(view, com.allafen.pullitt.layout.WebView.class).get(0);
	}

	/** The page that the app's web view under the view was last given. */
	protected static String page(View view) {
		return shadowOf(webView(view)).getLastLoadDataWithBaseURL().data;
	}

	/** The texts of the shown text views under the view. */
	protected static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		// A hidden view hides its whole subtree, unlike find.
		if (view.getVisibility() != View.VISIBLE) {
			return result;
		}
		if (view instanceof TextView) {
			result.add(((TextView)view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				result.addAll(texts(((ViewGroup)view).getChildAt(i)));
			}
		}
		return result;
	}
}
