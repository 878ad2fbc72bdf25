/*
 * Checks the slider on the News tab, the photo grid and its full-screen pages through the shared
 * app start, feed server and view helpers. Each test starts the app afresh, opens what it needs by
 * tab touches, item clicks and launchNext, then reads views, shadow bitmaps, toasts and the
 * server's request log.
 */
package com.allafen.pullitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allafen.pullitt.layout.HorizontalListView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GalleryTest extends AppTestCase {

	protected static String bitmapOf(ImageView image) {
		// The checks search the description Robolectric keeps for the bitmap for resource names.
		return shadowOf(((BitmapDrawable)image.getDrawable()).getBitmap()).getDescription();
	}

	/** Which pager dots are marked. */
	protected static String dots(ViewGroup pager) {
		// One mark per dot: "*" for the visible one, "." otherwise, so four headlines with the
		// first shown give "*...".
		String marks = "";
		for (int i = 0; i < pager.getChildCount(); i++) {
			marks += bitmapOf((ImageView)pager.getChildAt(i)).contains("slidepager_visible") ? "*" : ".";
		}
		return marks;
	}

	protected static void swipeLeft(HorizontalListView list) {
		// The event positions are only for form; HorizontalListView.onFling reads just the sign of
		// the velocity, and -2000 means next.
		MotionEvent from = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0);
		MotionEvent to = MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, 50, 0);
		int next = list.getSelectedItemPosition() + 1;
		list.onFling(from, to, -2000, 0);
		// next is taken before the fling, so the wait ends once exactly one slide has moved.
		waitUntil(() -> list.getSelectedItemPosition() == next);
		settle((android.app.Activity)list.getContext());
	}

	@Test
	public void theSliderShowsOneSlideAndDotPerHeadlineFollowsTheSwipeAndOpensTheDetail() {
		MainActivity activity = startApp();
		settle(activity);
		HorizontalListView slider = (HorizontalListView)activity.findViewById(R.id.SliderView_0);
		ViewGroup pager = (ViewGroup)activity.findViewById(R.id.SliderView_0_Pager);
		assertEquals(4, slider.getAdapter().getCount());
		assertEquals("*...", dots(pager));
		assertTrue(texts(slider.getSelectedView()).contains("Boats, music and food along the quay all weekend."));
		assertFalse(bitmapOf(find(slider.getSelectedView(), ImageView.class).get(0)).contains("sliderview_broken"));
		// Neighbours preload outside the task queue, so their requests are waited for.
		waitUntil(() -> requests("/img/headline2.png") == 1);
		// With slide 0 shown, its own image and the next one's are fetched, the one after is not.
		assertEquals(1, requests("/img/headline1.png"));
		assertEquals(0, requests("/img/headline3.png"));

		swipeLeft(slider);
		assertEquals(".*..", dots(pager));
		waitUntil(() -> requests("/img/headline3.png") == 1);

		// Position 1 is the second headline, the one selected after one swipe.
		slider.performItemClick(slider.getSelectedView(), 1, 1);
		DetailActivity detail = launchNext(activity);
		assertTrue(page(detail.findViewById(R.id.DetailView_0)).contains("<h1>New bridge for cyclists</h1>"));
		// Opening the detail did not fetch the headlines feed again.
		assertEquals(1, requests("/headlines.xml"));

		// A headline without an image shows the broken image.
		swipeLeft(slider);
		swipeLeft(slider);
		// Two more swipes reach the last of four headlines.
		assertEquals("...*", dots(pager));
		assertTrue(texts(slider.getSelectedView()).contains("Fresh food on the square every Saturday."));
		assertTrue(bitmapOf(find(slider.getSelectedView(), ImageView.class).get(0)).contains("sliderview_broken"));
	}

	@Test
	public void slidesAndCellsDroppedFromTheirCacheAreBuiltAgainWhenAskedFor() {
		MainActivity activity = startApp();
		settle(activity);
		HorizontalListView slider = (HorizontalListView)activity.findViewById(R.id.SliderView_0);
		((BaseAdapter)slider.getAdapter()).notifyDataSetChanged();
		slider.getOnItemSelectedListener().onItemSelected(slider, slider.getSelectedView(), 0, 0);

		openTab(activity, 2);
		GridView grid = (GridView)activity.findViewById(R.id.GalleryView_0);
		BaseAdapter cells = (BaseAdapter)grid.getAdapter();
		cells.notifyDataSetChanged();
		// After the change, asking twice for cell 4 gives the same view, while cell 0 is another
		// view.
		View last = cells.getView(4, null, grid);
		assertSame(last, cells.getView(4, null, grid));
		assertNotSame(last, cells.getView(0, null, grid));
	}

	/** The row of download and comments buttons laid over the full-screen photos. */
	protected static ViewGroup footerButtons(HorizontalListView photos) {
		// Depends on the child order of the full-screen layout: the parent's third child is the
		// footer and its second child holds the buttons.
		ViewGroup footer = (ViewGroup)((ViewGroup)photos.getParent()).getChildAt(2);
		return (ViewGroup)footer.getChildAt(1);
	}

	/** Opens the Photos tab and taps the gallery's second image. */
	protected DetailActivity openPhoto() {
		MainActivity activity = startApp();
		openTab(activity, 2);
		GridView grid = (GridView)activity.findViewById(R.id.GalleryView_0);
		// Three columns from galleryNumberOfItemsPerRow and five images in the gallery feed.
		assertEquals(3, grid.getNumColumns());
		assertEquals(5, grid.getAdapter().getCount());
		// Position 1 is the second image, so the full-screen list should open at 1.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		return launchNext(activity);
	}

	@Test
	public void aTappedPhotoOpensFullScreenWithItsTextsAndSwipesToTheNext() {
		DetailActivity detail = openPhoto();
		HorizontalListView photos = (HorizontalListView)detail.findViewById(R.id.GalleryDetailView_0);
		View titleBar = detail.findViewById(R.id.TitleBarView_2);
		assertEquals(1, photos.getSelectedItemPosition());
		// The tab bar is hidden on the full-screen page and the title is the photo's.
		assertEquals(View.GONE, detail.findViewById(R.id.Tabs).getVisibility());
		assertEquals("Market", ((TextView)titleBar.findViewWithTag("titleLabel")).getText().toString());
		List<String> shown = texts((View)photos.getParent());
		assertTrue(shown.containsAll(List.of("Photo 2: market seen from above", "3")));

		// A tap on the photo hides the title bar and a second tap shows it again.
		photos.performItemClick(photos.getSelectedView(), 1, 1);
		assertEquals(View.INVISIBLE, titleBar.getVisibility());
		photos.performItemClick(photos.getSelectedView(), 1, 1);
		assertEquals(View.VISIBLE, titleBar.getVisibility());

		swipeLeft(photos);
		// After a swipe, title, caption and count follow the next photo.
		assertEquals("Harbour", ((TextView)titleBar.findViewWithTag("titleLabel")).getText().toString());
		assertTrue(texts((View)photos.getParent()).containsAll(List.of("Photo 3: harbour seen from above", "4")));
	}

	@Test
	public void theDownloadButtonSavesTheShownImageOrSaysItIsStillComing() throws Exception {
		DetailActivity detail = openPhoto();
		HorizontalListView photos = (HorizontalListView)detail.findViewById(R.id.GalleryDetailView_0);
		ImageView download = (ImageView)footerButtons(photos).getChildAt(0);
		download.performClick();
		assertEquals("Image has been added to your Gallery.", ShadowToast.getTextOfLatestToast());
		String url = server.baseUrl() + "/img/photo2.png";
		File saved = new File(Environment.getExternalStorageDirectory(), "Pullitt/" + url.replace('/', '-').replace(":", "") + ".jpg");
		assertTrue(saved.length() > 0);
		// The first broadcast the app sent asks the media scanner to pick up the file.
		Intent scan = shadowOf(detail.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

		// A slide whose image has not come yet.
		Object adapter = photos.getAdapter();
		// getView for position 4 is called first so the adapter has a slide at 4 that getSlide can
		// return.
		adapter.getClass().getMethod("getView", int.class, View.class, ViewGroup.class).invoke(adapter, 4, null, photos);
		Method getSlide = adapter.getClass().getMethod("getSlide", int.class);
		getSlide.setAccessible(true);
		Object slide = getSlide.invoke(adapter, 4);
		Method listener = slide.getClass().getMethod("getDownloadButtonClickListener");
		((View.OnClickListener)listener.invoke(slide)).onClick(download);
		assertEquals("Image is being downloaded...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCommentsButtonOpensTheImagesLinkInPlaceOfTheGallery() {
		DetailActivity detail = openPhoto();
		HorizontalListView photos = (HorizontalListView)detail.findViewById(R.id.GalleryDetailView_0);
		// The third button carries the comment count as its text.
		TextView comments = (TextView)footerButtons(photos).getChildAt(2);
		assertEquals("3", comments.getText().toString());
		comments.performClick();
		WebViewActivity web = launchNext(detail);
		assertEquals(View.GONE, web.findViewById(R.id.Tabs).getVisibility());
		assertEquals(View.VISIBLE, web.findViewById(R.id.TabLayout_2).getVisibility());
		// The link opens in a WebViewActivity, inside the Photos tab's layout, with the tab bar
		// hidden and no segmented controller.
		assertEquals(server.baseUrl() + "/comments.html?photo=2", shadowOf(webView(web.findViewById(R.id.TabLayout_2))).getLastLoadedUrl());
		assertTrue(webView(web.findViewById(R.id.TabLayout_2)).isShown());
		assertFalse(web.findViewById(R.id.TabLayout_2).findViewWithTag("segmentedControllerLayout") != null);
	}
}
