package com.allafen.pullitt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void startShowsSplashThenNews() {
		MainActivity activity = startApp();
		settle(activity);
		System.out.println(texts(activity.deviceView));
		assertTrue(texts(activity.deviceView).contains("News item 1"));
	}
}
