/*
 * Drives the app's web views through Robolectric shadows. Each test starts the app, opens a tab or
 * list item, and takes the WebView out of a detail view. It then calls the WebViewClient and
 * WebChromeClient the app installed, or the page's script interface, as the web engine would. Link
 * handling is judged by the intents that shouldOverrideUrlLoading starts, by toasts and by the
 * last loaded URL, and progress by the ProgressDialog the chrome client opens and closes. Work
 * that reaches the local content server off the UI thread is awaited with waitUntil.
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
import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.allafen.pullitt.layout.WebView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WebTest extends AppTestCase {

	protected static ProgressDialog progressDialog() {
		// Scans every dialog shown during the test and returns the first ProgressDialog still
		// showing, so null means every progress dialog the app opened has been dismissed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return (ProgressDialog)dialog;
			}
		}
		return null;
	}

	/** The script interface's method, as the page's script calls it. */
	protected static Object script(WebView webView, String name, Object... args) throws Exception {
		// The app registers its script interface under the name ANDROID; the method is matched by
		// name only, and setAccessible lets a non-public one be called.
		Object javascriptInterface = shadowOf(webView).getJavascriptInterface("ANDROID");
		for (Method method : javascriptInterface.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(javascriptInterface, args);
			}
		}
		// An unknown method name fails the test, with the name as the message.
		throw new AssertionError(name);
	}

	/** The agenda's first event in its detail screen. */
	protected DetailActivity openEvent() {
		MainActivity activity = startApp();
		openTab(activity, 2);
		touch(activity.findViewById(R.id.TabsSegmentedController_1), 1, 2);
		((ListView)activity.findViewById(R.id.TableView_1)).performItemClick(null, 1, 0);
		// The item click started a DetailActivity, which launchNext brings up and returns.
		return launchNext(activity);
	}

	@Test
	public void theWebsiteLoadsItsUrlWithTheProgressCountingUpAndClosingAtTheEnd() {
		MainActivity activity = startApp();
		openTab(activity, 1);
		touch(activity.findViewById(R.id.TabsSegmentedController_0), 1, 2);
		WebView webView = webView(activity.findViewById(R.id.DetailView_4));
		// The website tab loads the URL given by the sample data, with {base} replaced by the
		// server's base URL.
		assertEquals(server.baseUrl() + "/website.html", shadowOf(webView).getLastLoadedUrl());
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		chrome.onProgressChanged(webView, 40);
		// Below 100 the dialog stays open and shows the percentage in its message.
		assertEquals("Loading page (40%)", shadowOf(progressDialog()).getMessage().toString());
		chrome.onProgressChanged(webView, 100);
		// At 100 the dialog is dismissed, so no progress dialog remains showing.
		assertNull(progressDialog());
	}

	@Test
	public void anEventLinkOpensTheCalendarWithTheItem() throws Exception {
		DetailActivity detail = openEvent();
		WebView webView = webView(detail.findViewById(R.id.DetailView_5));
		// The event page holds the custom event:add link and keeps a remote script tag as written.
		assertTrue(page(webView).contains("<a href=\"event:add\">"));
		assertTrue(page(webView).contains("<script src=\"https://ajax.googleapis.com/"));
		// true means the app handled the link itself rather than letting the web view load it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "event:add"));
		Intent intent = shadowOf(detail).getNextStartedActivity();
		// English locale with a zone offset, so the expected times parse the same on any machine.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		assertEquals("vnd.android.cursor.item/event", intent.getType());
		assertEquals("Open air concert", intent.getStringExtra("title"));
		assertEquals("Open air concert with friends.", intent.getStringExtra("description"));
		// beginTime and endTime are milliseconds since the epoch; the end is three hours after the
		// start.
		assertEquals(format.parse("Mon, 07 Jun 2027 20:00:00 +0200").getTime(), intent.getLongExtra("beginTime", 0));
		assertEquals(format.parse("Mon, 07 Jun 2027 23:00:00 +0200").getTime(), intent.getLongExtra("endTime", 0));
		// The default passed is true, so false proves the app set allDay itself.
		assertFalse(intent.getBooleanExtra("allDay", true));
		assertEquals("City park", intent.getStringExtra("eventLocation"));
	}

	@Test
	public void aVcfLinkDownloadsTheCardAndOpensInsertContact() {
		DetailActivity detail = openEvent();
		WebView webView = webView(detail.findViewById(R.id.DetailView_5));
		assertTrue(page(webView).contains("<a href=\"" + server.baseUrl() + "/organiser.vcf\">"));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.baseUrl() + "/organiser.vcf"));
		// The card downloads off the UI thread, so the link returns before the contact opens.
		assertNull(shadowOf(detail).peekNextStartedActivity());
		// Polls until the download thread has started the contact intent.
		waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals("android.intent.action.INSERT", intent.getAction());
		assertEquals("vnd.android.cursor.dir/contact", intent.getType());
		assertEquals("Anna de Vries", intent.getStringExtra("name"));
		assertEquals("Pullitt Events", intent.getStringExtra("company"));
		assertEquals("Organiser", intent.getStringExtra("job_title"));
		assertEquals("anna@example.com", intent.getStringExtra("email"));
		assertEquals("+31 20 555 0100", intent.getStringExtra("phone"));

		// A card that can't be had loads as a page, as the web view does with any other link.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.baseUrl() + "/missing.vcf"));
		// The fallback load also happens after the failed download, so it is awaited too.
		waitUntil(() -> (server.baseUrl() + "/missing.vcf").equals(shadowOf(webView).getLastLoadedUrl()));
		assertNull(shadowOf(detail).peekNextStartedActivity());
	}

	@Test
	public void outsideLinksGoToTheSystemAndAnEventWithoutItemIsNotSupported() {
		DetailActivity detail = openEvent();
		WebView webView = webView(detail.findViewById(R.id.DetailView_5));
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A mailto link is handed to the system as ACTION_VIEW with the link as its data.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:anna@example.com"));
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("mailto:anna@example.com"), intent.getData());
		// A plain http link returns false, so the web view loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, server.baseUrl() + "/website.html"));
		// checkActivities(true) makes Robolectric throw when no activity resolves the intent,
		// which the app turns into a toast.
		shadowOf(detail.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:anna@example.com"));
		assertEquals("No app found for this link.", ShadowToast.getTextOfLatestToast());
		// Switched back off so later startActivity calls in this test resolve again.
		shadowOf(detail.getApplication()).checkActivities(false);

		MainActivity activity = startApp();
		WebView header = webView(activity.findViewById(R.id.TableView_0));
		// The main list's header page has no event item, so event:add is still consumed but only
		// shows a toast.
		assertTrue(shadowOf(header).getWebViewClient().shouldOverrideUrlLoading(header, "event:add"));
		assertEquals("Not supported.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anOpenControllerLinkOpensADetailScreenShowingThatUrl() {
		MainActivity activity = startApp();
		((ListView)activity.findViewById(R.id.TableView_0)).performItemClick(null, ((ListView)activity.findViewById(R.id.TableView_0)).getHeaderViewsCount(), 0);
		DetailActivity detail = launchNext(activity);
		WebView webView = webView(detail.findViewById(R.id.DetailView_1));
		String link = server.baseUrl() + "/website.html?story=1&opencontroller=yes";
		// In the HTML source the ampersand is escaped as &amp;.
		assertTrue(page(webView).contains("<a href=\"" + server.baseUrl() + "/website.html?story=1&amp;opencontroller=yes\">"));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
		DetailActivity page = launchNext(detail);
		// The new screen loads the link without its opencontroller parameter.
		assertEquals(server.baseUrl() + "/website.html?story=1", shadowOf(webView(page.findViewById(R.id.DetailView_2))).getLastLoadedUrl());
	}

	@Test
	public void scriptsPostFormsShowConsoleMessagesWhenDebuggingAndReadVimeoThumbnails() throws Exception {
		DetailActivity detail = openEvent();
		WebView webView = webView(detail.findViewById(R.id.DetailView_5));
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

		chrome.onConsoleMessage(new ConsoleMessage("quiet", "page.js", 1, ConsoleMessage.MessageLevel.ERROR));
		// The latest alert may come from earlier, so only its title is checked, and no error alert
		// may exist before debug mode is on.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && "Caught Javascript error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// Turned on through the script interface, as a page would do it.
		script(webView, "setDebugMode", true);
		chrome.onConsoleMessage(new ConsoleMessage("boom", "page.js", 3, ConsoleMessage.MessageLevel.ERROR));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Caught Javascript error", shadowOf(dialog).getTitle().toString());

		// The thumbnail URL is read from the oEmbed XML on the server, with {base} already
		// replaced.
		assertEquals(server.baseUrl() + "/img/photo3.png", script(webView, "getVimeoThumbnailUrl", server.baseUrl() + "/vimeo-oembed.xml"));

		// The object recorded for the last loadDataWithBaseURL call, kept so its identity can be
		// compared.
		Object page = shadowOf(webView).getLastLoadDataWithBaseURL();
		script(webView, "processFormData", "comment=hello");
		chrome.onProgressChanged(webView, 50);
		// During form processing the dialog shows a different message from page loading.
		assertEquals("Processing data (50%)", shadowOf(progressDialog()).getMessage().toString());
		chrome.onProgressChanged(webView, 100);
		assertNull(progressDialog());
		// Reference comparison: no new page has been loaded synchronously by the time progress
		// reaches 100.
		assertTrue(page == shadowOf(webView).getLastLoadDataWithBaseURL());
		// The page with the processed form arrives later, from the background work.
		waitUntil(() -> page != shadowOf(webView).getLastLoadDataWithBaseURL());
	}

	@Test
	public void thePickedFileReachesThePagesCallbackOnce() {
		DetailActivity detail = openEvent();
		WebView webView = webView(detail.findViewById(R.id.DetailView_5));
		List<Uri> received = new ArrayList<Uri>();
		ValueCallback<Uri> callback = received::add;
		try {
			// getMethod finds public methods only, so openFileChooser must be public on the app's
			// chrome client class.
			Method open = shadowOf(webView).getWebChromeClient().getClass().getMethod("openFileChooser", ValueCallback.class);
			open.invoke(shadowOf(webView).getWebChromeClient(), callback);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// The file picker is opened through a chooser intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri picked = Uri.parse("content://media/external/images/1");
		shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// The result is delivered twice on purpose; the callback must receive only the first.
		shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(List.of(picked), received);
	}

	@Test
	public void aFollowedPageComesBackWhenTheActivityIsRecreated() {
		MainActivity activity = startApp();
		((ListView)activity.findViewById(R.id.TableView_0)).performItemClick(null, ((ListView)activity.findViewById(R.id.TableView_0)).getHeaderViewsCount(), 0);
		// A controller is kept so the detail activity can be recreated later.
		ActivityController<DetailActivity> controller = launchNextController(activity);
		WebView webView = webView(controller.get().findViewById(R.id.DetailView_1));
		String link = server.baseUrl() + "/website.html?news=1";
		// An ordinary link on the same server is not intercepted, so the web view would load it.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
		// Robolectric does not navigate by itself, so the test pushes the history entry and
		// reports the finished page as the engine would.
		shadowOf(webView).pushEntryToHistory(link);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, link);

		// recreate destroys the activity and builds a new one from its saved state; settle lets
		// the new one finish loading.
		DetailActivity restarted = controller.recreate().get();
		settle(restarted);
		// The restored web view shows the followed page, not the story's original URL.
		assertEquals(link, webView(restarted.findViewById(R.id.DetailView_1)).getUrl());
	}
}
