/*
 * Tests the feed tables: news rows with their section headers and thumbnails, paging on scroll,
 * search, pull to refresh, detail pages opened from rows, child feeds from nearby places, retries
 * of a failing feed and a page built on the device. Helpers translate adapter positions into list
 * positions, which count the header rows, and read a row's visible thumbnail. Tests assert on the
 * stub server's request log to show when a feed is fetched, refetched or left alone.
 */
package com.allafen.pullitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.allafen.pullitt.layout.PullToRefreshListView;
import com.allafen.pullitt.layout.RoundedImageView;
import com.allafen.pullitt.views.content.DetailView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class TableTest extends AppTestCase {

	/** Scrolls the list to the row of the given adapter position and lets it load. */
	protected static void scrollTo(ListView table, int position) {
		// setSelection takes list positions, which include the header rows, so the adapter
		// position is offset by the header count.
		table.setSelection(table.getHeaderViewsCount() + position);
		settle((Activity)table.getContext());
	}

	protected static void tapRow(ListView table, int position) {
		// The list position includes the headers, while the id passed is the plain adapter
		// position.
		table.performItemClick(null, table.getHeaderViewsCount() + position, position);
	}

	protected static String thumbnail(View row) {
		ImageView image = find(row, RoundedImageView.class).stream().filter(View::isShown).findFirst().get();
		// The shadow bitmap's description names the source the bitmap came from, so tests can tell
		// a loaded thumbnail from the sliderview_broken fallback.
		return shadowOf(((android.graphics.drawable.BitmapDrawable)image.getDrawable()).getBitmap()).getDescription();
	}

	@Test
	public void newsRowsShowTextsThumbnailsArrowsSectionHeadersAndTheFeedsHtml() {
		MainActivity activity = startApp();
		settle(activity);
		ListView table = (ListView)activity.findViewById(R.id.TableView_0);
		assertTrue(page(table).contains("<p><b>Today in the city</b></p>"));
		ViewGroup.MarginLayoutParams rounded = (ViewGroup.MarginLayoutParams)((View)table.getParent()).getLayoutParams();
		// Both side margins are 5 dp turned into pixels and truncated; for example, density 1.5
		// gives 7.
		assertEquals((int)(5 * activity.displayMetrics.density), rounded.leftMargin);
		assertEquals((int)(5 * activity.displayMetrics.density), rounded.rightMargin);
		View first = row(table, "News item 1");
		assertTrue(texts(first).containsAll(List.of("City", "News item 1", "Summary of news item 1", "\u203A")));
		// The section label shows only on the first row of its section, so the second City item
		// has none.
		assertFalse(texts(row(table, "News item 2")).contains("City"));
		assertFalse(thumbnail(first).contains("sliderview_broken"));

		scrollTo(table, 4);
		// Item 5's thumbnail cannot be loaded, so the row shows the fallback image.
		assertTrue(thumbnail(row(table, "News item 5")).contains("sliderview_broken"));
		scrollTo(table, 8);
		assertTrue(texts(row(table, "News item 9")).contains("Sports"));
		scrollTo(table, 0);
		// After scrolling away and back, thumb1 has still been requested only once.
		assertEquals(1, requests("/img/thumb1.png"));
	}

	@Test
	public void scrollingToTheEndLoadsPageTwoAndThreeThenTheMoreRowGoes() {
		MainActivity activity = startApp();
		settle(activity);
		ListView table = (ListView)activity.findViewById(R.id.TableView_0);
		scrollTo(table, 10);
		// Page 1 is fetched exactly once, even after scrolling; page 2 follows when row 10 comes
		// into view.
		assertEquals(1, requestLog().stream().filter(r -> r.contains("news.xml") && r.contains("&p=1&m=10")).count());
		assertTrue(requestLog().stream().anyMatch(r -> r.contains("news.xml") && r.contains("&p=2&m=10")));
		scrollTo(table, 20);
		assertTrue(requestLog().stream().anyMatch(r -> r.contains("news.xml") && r.contains("&p=3&m=10")));
		scrollTo(table, 24);
		scrollTo(table, 25);
		// Pages of 10 give 10 + 10 + 5 = 25 items. With only header and footer views besides them,
		// no more row is left.
		assertEquals(25, table.getAdapter().getCount() - table.getHeaderViewsCount() - table.getFooterViewsCount());
		assertTrue(texts(table).contains("News item 25"));
	}

	@Test
	public void enterInTheSearchBoxReloadsTheMatchingRowsFromPageOneOnce() {
		MainActivity activity = startApp();
		settle(activity);
		ListView table = (ListView)activity.findViewById(R.id.TableView_0);
		EditText searchBox = (EditText)table.findViewWithTag("searchBox");
		searchBox.setText("sports");
		searchBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle(activity);
		assertTrue(requestLog().stream().anyMatch(r -> r.contains("news.xml") && r.contains("&q=sports&p=1&m=10")));
		assertTrue(texts(table).containsAll(List.of("Sports", "News item 9")));
		assertFalse(texts(table).contains("News item 1"));
		int loads = requests("/news.xml");
		searchBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle(activity);
		// A second Enter with the same query sends no new request.
		assertEquals(loads, requests("/news.xml"));
	}

	@Test
	public void pullingPastTheHeaderRefreshesWithoutTheProgressDialogAndClosesTheHeader() {
		MainActivity activity = startApp();
		settle(activity);
		PullToRefreshListView table = (PullToRefreshListView)activity.findViewById(R.id.TableView_0);
		int loads = requests("/news.xml");
		int closed = table.headerContainer.getPaddingTop();
		table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// A 30 px pull shows the pull text; the later pull to y = 200 shows the release text.
		table.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 40, 0));
		assertTrue(texts(table.headerContainer).contains(activity.getString(R.string.ptr_pull_to_refresh)));
		table.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
		assertTrue(texts(table.headerContainer).contains(activity.getString(R.string.ptr_release_to_refresh)));
		table.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 200, 0));
		// Releasing past the threshold opens the header fully (top padding 0) while it refreshes.
		// After the load it returns to its closed padding, with exactly one more news request and
		// no progress dialog.
		assertEquals(0, table.headerContainer.getPaddingTop());
		assertTrue(texts(table.headerContainer).contains(activity.getString(R.string.ptr_refreshing)));
		settle(activity);
		assertEquals(loads + 1, requests("/news.xml"));
		assertEquals(closed, table.headerContainer.getPaddingTop());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	@Test
	public void aRowOpensItsDetailPageWithoutFetchingTheFeedAndSharesItsLink() {
		MainActivity activity = startApp();
		settle(activity);
		int loads = requests("/news.xml");
		tapRow((ListView)activity.findViewById(R.id.TableView_0), 1);
		DetailActivity detail = launchNext(activity);
		assertEquals(0, detail.activeTabNr);
		// The key is the tapped adapter position, 1, which is the second news item.
		assertEquals(1, detail.selectedContentItemKey);
		assertEquals(loads, requests("/news.xml"));
		String page = page(detail.findViewById(R.id.DetailView_1));
		assertTrue(page.contains("<h1>News item 2</h1><p><i>City</i></p><p>Full story of news item 2 in the city section.</p>"));
		assertTrue(page.contains("a { color: #6fb7ff; }"));

		// The page is drawn again when the item has changed at the next load.
		DetailView view = ReflectionHelpers.getField(webView(detail.findViewById(R.id.DetailView_1)), "baseView");
		detail.selectedContentItemProperties.put("title", "News item 2, updated");
		view.reExecute();
		settle(detail);
		assertTrue(page(detail.findViewById(R.id.DetailView_1)).contains("<h1>News item 2, updated</h1>"));

		View share = detail.findViewById(R.id.TitleBarView_0).findViewWithTag("shareButton");
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		Intent sharing = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share button starts a chooser whose EXTRA_INTENT holds the send intent; its text
		// ends with the item's website link.
		assertTrue(sharing.getStringExtra(Intent.EXTRA_TEXT).endsWith(server.baseUrl() + "/website.html?news=2"));
	}

	@Test
	public void aNearbyRowOpensTheChildFeedWhoseRowOpensItsDetailPage() {
		MainActivity activity = startApp();
		openTab(activity, 4);
		tapRow((ListView)activity.findViewById(R.id.TableView_3), 0);
		DetailActivity children = launchNext(activity);
		ListView childTable = (ListView)children.findViewById(R.id.TableView_4);
		assertTrue(texts(childTable).containsAll(List.of("The Anchor", "Green Kitchen")));
		// The child feed of the first place is fetched exactly once.
		assertEquals(1, requests("/restaurants.xml"));

		tapRow(childTable, 1);
		DetailActivity detail = launchNext(children);
		assertTrue(page(detail.findViewById(R.id.DetailView_6)).contains("<h1>Green Kitchen</h1>"));

		// A place without a child feed shows itself, picked by its guid among entries that may lack one.
		tapRow((ListView)activity.findViewById(R.id.TableView_3), 2);
		DetailActivity place = launchNext(activity);
		assertTrue(texts(place.findViewById(R.id.TableView_4)).contains("Town hall"));
		assertFalse(texts(place.findViewById(R.id.TableView_4)).contains("Museums"));
	}

	@Test
	public void aFeedThatFailsIsTriedFiveTimesMoreAtEveryLoad() throws Exception {
		MainActivity activity = startApp();
		openTab(activity, 3);
		File feed = new File("stubs/server/data/podcast.xml");
		File away = new File("target/podcast.xml");
		// Moving the stub file away makes the server fail podcast.xml. REPLACE_EXISTING lets the
		// move go through when a copy is already in target.
		Files.move(feed.toPath(), away.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			for (int load = 0; load < 2; load++) {
				int before = requests("/podcast.xml");
				openTab(activity, 0);
				openTab(activity, 3);
				// Each reload makes 6 requests, the first try and five more, and this holds again
				// on the second reload.
				assertEquals(6, requests("/podcast.xml") - before);
			}
		} finally {
			// The finally block puts the feed back even when an assertion fails, so the closing
			// reload and other tests find it.
			Files.move(away.toPath(), feed.toPath());
		}
		openTab(activity, 0);
		openTab(activity, 3);
		assertTrue(texts(activity.findViewById(R.id.TableView_2)).contains("Morning show"));
	}

	@Test
	public void theOnDevicePageShowsTheRawDetailWithoutARequest() {
		MainActivity activity = startApp();
		int before = requestLog().size();
		openTab(activity, 1);
		assertTrue(page(activity.findViewById(R.id.DetailView_3)).contains("<h1>About Pullitt</h1>"));
		// The on-device page is built from the stored detail without any request to the server.
		assertEquals(before, requestLog().size());
	}
}
