/*
 * Runs the app under Robolectric with native graphics, touches one tab and dumps that screen's
 * texts and a rendered PNG for viewing by hand.
 */
package com.allafen.pullitt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): starts the app as the launcher would,
 * opens the tab given by -Dtab (default 0), prints what the screen shows and writes
 * target/StartApp.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		MainActivity activity = startApp();
		settle(activity);
		int tab = Integer.parseInt(System.getProperty("tab", "0"));
		View tabs = activity.findViewById(R.id.Tabs);
		// A down touch in the middle of slot tab of five equal slots; for example, tab 2 on a 500
		// px bar lands at x = 250.
		tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (tab + 0.5f) * tabs.getWidth() / 5, 10, 0));
		settle(activity);
		System.out.println("Tab " + tab + " shows: " + texts(activity.deviceView));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream throws if the target directory does not exist, so the run needs it in
		// place.
		try (FileOutputStream out = new FileOutputStream("target/StartApp.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
