package com.allafen.pullitt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
	public void startServer() throws Exception {
		if (server == null) {
			server = new ContentServer(RuntimeEnvironment.getApplication().getString(R.string.feed_base_url));
		}
	}

	/** The launcher's start of the app, with the splash let pass and the first tab loaded. */
	protected MainActivity startApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> !activity.isSplashScreenVisible());
		return activity;
	}

	/** Runs the main looper and lets background tasks work until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the app's running feed and image tasks finish. */
	protected static void settle(Activity activity) {
		waitUntil(() -> !((com.allafen.pullitt.app.Application)activity.getApplication()).hasRunningTasks());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Launches the activity that the app last started, its extras sent through a Parcel as Android does. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launchNext(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent parceled = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		try {
			Class<T> type = (Class<T>)Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, parceled).setup();
			settle(controller.get());
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts of the shown text views under the view. */
	protected static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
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
