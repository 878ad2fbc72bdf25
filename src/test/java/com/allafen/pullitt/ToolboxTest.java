/*
 * Checks the static helpers of Toolbox and BaseContentView, plus DetailView's option parsing and
 * the news list's section indexing, against an app started by AppTestCase's startApp and the local
 * content server reached through server.baseUrl(). Most tests call a helper directly with literal
 * input and compare exact results. The URL, identifier, download and cache tests need the running
 * app for its cache directory, device identifier and feed URLs. The image-cache test swaps the
 * cache directory for a plain file, so every write into it fails while the network read still has
 * to succeed.
 */
package com.allafen.pullitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a_vcard.android.syncml.pim.VNode;

import android.graphics.Bitmap;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.views.BaseContentView;
import com.allafen.pullitt.views.content.DetailView;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The helpers' rules, through the code that the screens use. */
public class ToolboxTest extends AppTestCase {

	@Test
	public void cleanUrlDropsTheAppendedParametersWhichAreAddedOnlyOnce() {
		// Expected: appid, the empty q and p with its value are all removed while x=1 between them
		// stays, and the leftover "?&" collapses to "?".
		assertEquals("h/f?x=1", BaseContentView.cleanUrl("h/f?&appid=a&q=&x=1&p=2"));
		// When nothing is left after the removal, the question mark goes too.
		assertEquals("h/f", BaseContentView.cleanUrl("h/f?&q="));
		// A q that has a value is kept, while m and the empty location are removed.
		assertEquals("h/f?q=word", BaseContentView.cleanUrl("h/f?q=word&m=10&location="));

		MainActivity activity = startApp();
		String feed = server.baseUrl() + "/news.xml";
		// getRssUrl(false, false) appends the app's fixed parameter set to the feed, with deviceid
		// taken from getDeviceUniqueIdentifier and ending in an empty q.
		String once = new DetailView(activity, new LinearLayout(activity), feed).getRssUrl(false, false);
		assertEquals(feed + "?&appid=com.allafen.pullitt&appname=Pullitt&appversion=1.0&deviceid="
			+ Toolbox.getDeviceUniqueIdentifier(activity) + "&devicemodel=android_phone&deviceVersion=35&q=", once);
		// Feeding the already-parameterised URL back in gives the same string, so the parameters
		// are never added a second time.
		assertEquals(once, new DetailView(activity, new LinearLayout(activity), once).getRssUrl(false, false));
		// The no-argument form also adds the page parameter, here p=1, after the same set.
		assertEquals(once + "&p=1", new DetailView(activity, new LinearLayout(activity), feed).getRssUrl());
		// cleanUrl strips the whole appended set plus the page, which gets back the bare feed URL.
		assertEquals(feed, BaseContentView.cleanUrl(once + "&p=1"));
		// compareFeedUrls treats the bare and the parameterised URL as the same feed.
		assertTrue(Toolbox.compareFeedUrls(feed, once));
	}

	@Test
	public void optionsRoundDecimalNumbers() {
		MainActivity activity = startApp();
		DetailView view = new DetailView(activity, new LinearLayout(activity), "")
			.setOption("a", "12.5").setOption("b", "12.4").setOption("c", "7").setOption("d", "");
		// Options are stored as strings; "12.5" is expected to round up to 13 and "12.4" down to
		// 12.
		assertEquals(Integer.valueOf(13), view.getOptionAsInteger("a"));
		assertEquals(Integer.valueOf(12), view.getOptionAsInteger("b"));
		assertEquals(Integer.valueOf(7), view.getOptionAsInteger("c"));
		// An empty value and a missing key both give null rather than 0.
		assertNull(view.getOptionAsInteger("d"));
		assertNull(view.getOptionAsInteger("unset"));
	}

	@Test
	public void resizeImageCropsToTheNewRatioOrScales() {
		Bitmap wide = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
		// 1600x900 (16:9) to 400x400 (1:1) changes the ratio, so the image is cropped to the new
		// ratio and then sized exactly to the target.
		Bitmap square = Toolbox.resizeImage(wide, 400, 400);
		assertEquals(400, square.getWidth());
		assertEquals(400, square.getHeight());
		// Portrait 90x160 from a landscape source still yields exactly the requested size.
		Bitmap tall = Toolbox.resizeImage(wide, 90, 160);
		assertEquals(90, tall.getWidth());
		assertEquals(160, tall.getHeight());
		// 160x90 keeps the 16:9 ratio, so this case is a plain scale.
		Bitmap scaled = Toolbox.resizeImage(wide, 160, 90);
		assertEquals(160, scaled.getWidth());
		assertEquals(90, scaled.getHeight());
		// A zero dimension returns the very same Bitmap object, untouched.
		assertSame(wide, Toolbox.resizeImage(wide, 0, 90));
		assertNull(Toolbox.resizeImage(null, 10, 10));
	}

	@Test
	public void aVCardMapsItsPropertiesInOrderAndTheCompanyBeforeTheSemicolon() {
		// Lines end in CRLF, and ORG carries two semicolon-separated parts.
		VNode card = Toolbox.getVCardContacts("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jan Smit\r\nORG:Example;Sales\r\n"
			+ "EMAIL:first@example.com\r\nEMAIL:second@example.com\r\nTEL:1\r\nEND:VCARD\r\n").get(0);
		Hashtable<String, String> contact = Toolbox.mapVCardContact(card);
		assertEquals("Jan Smit", contact.get("name"));
		// Only the text before the first semicolon of ORG becomes the company.
		assertEquals("Example", contact.get("company"));
		// Repeated EMAIL properties fill email, then secondary_email, in the order they appear.
		assertEquals("first@example.com", contact.get("email"));
		assertEquals("second@example.com", contact.get("secondary_email"));
		assertEquals("1", contact.get("phone"));
		// With only two emails there is no tertiary entry at all, not an empty string.
		assertNull(contact.get("tertiary_email"));
		// Text with no card gives null rather than an empty list.
		assertNull(Toolbox.getVCardContacts("no card"));
	}

	@Test
	public void theDeviceIdentifierIsKeptAndColoursParse() {
		MainActivity activity = startApp();
		String id = Toolbox.getDeviceUniqueIdentifier(activity);
		assertEquals(36, id.length());
		// A second call returns the same identifier, so it is kept rather than generated per call.
		assertEquals(id, Toolbox.getDeviceUniqueIdentifier(activity));
		// null gives 0, while unparseable text at the next line gives 0xFF000000, so the two
		// failures differ.
		assertEquals(0, Toolbox.hexStringToInt(null));
		assertEquals(0xFF000000, Toolbox.hexStringToInt("not a colour"));
		// A six-digit "#RRGGBB" colour gets full alpha added, giving 0xFFFF0000.
		assertEquals(0xFFFF0000, Toolbox.hexStringToInt("#FF0000"));
	}

	@Test
	public void downloadsAndStringsAreCachedEachInTheirOwnPlace() throws Exception {
		MainActivity activity = startApp();
		String card = server.baseUrl() + "/organiser.vcf";
		File file = new File(activity.getCacheDir(), "card.vcf");
		// On success, downloadFile returns the very File object it was given.
		assertSame(file, Toolbox.downloadFile(card, file));
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("FN:Anna de Vries"));
		// The server answers 404 for a missing file, and downloadFile then returns null.
		assertNull(Toolbox.downloadFile(server.baseUrl() + "/missing.vcf", new File(activity.getCacheDir(), "missing.vcf")));

		String urlPath = Toolbox.getCachedPathForUrl(activity, card);
		String stringPath = Toolbox.getCachedPathForString(activity, card, "saved text");
		// The same key gives different paths for a cached URL and a cached string.
		assertNotEquals(urlPath, stringPath);
		assertEquals("saved text", new String(Files.readAllBytes(new File(stringPath).toPath()), "UTF-8"));
		// A second call with the same key and different text still returns the same path.
		assertEquals(stringPath, Toolbox.getCachedPathForString(activity, card, "other text"));
	}

	@Test
	public void anImageThatCannotBeCachedIsReadFromTheNetwork() throws Exception {
		MainActivity activity = startApp();
		File cache = activity.getCacheDir();
		for (File file : cache.listFiles()) {
			file.delete();
		}
		// Replaces the cache directory with a plain file of the same name, so nothing can be
		// created inside it.
		assertTrue(cache.delete() && cache.createNewFile());
		Bitmap image = Toolbox.getBitmapFromUrl(activity, server.baseUrl() + "/img/photo1.png");
		// Robolectric's shadow describes how a bitmap was made; the image must not be the
		// sliderview_broken fallback.
		assertFalse(shadowOf(image).getDescription().contains("sliderview_broken"));
	}

	@Test
	public void aScreenUnder1024By768dpIsAPhone() {
		// 600x960 dp is below 1024x768 in both orientations, so the expected model is the phone
		// one.
		RuntimeEnvironment.setQualifiers("w600dp-h960dp");
		assertEquals("android_phone", Toolbox.getDeviceModelIdentifier(startApp()));
	}

	@Test
	public void sectionsStartWhereTheHeaderTextChanges() {
		MainActivity activity = startApp();
		ListView news = (ListView)activity.findViewById(R.id.TableView_0);
		// The list has header views, so its adapter is a HeaderViewListAdapter, and the section
		// indexer is the adapter it wraps.
		SectionIndexer sections = (SectionIndexer)((HeaderViewListAdapter)news.getAdapter()).getWrappedAdapter();
		assertEquals(2, sections.getSections().length);
		assertEquals("City", sections.getSections()[0]);
		assertEquals("Sports", sections.getSections()[1]);
		assertEquals(0, sections.getPositionForSection(0));
		// Sports begins at position 8, so positions 0 to 7 belong to City; positions count in the
		// wrapped adapter, without headers.
		assertEquals(8, sections.getPositionForSection(1));
		assertEquals(0, sections.getSectionForPosition(7));
		// Position 9 falls after Sports begins at 8, so it maps to section 1.
		assertEquals(1, sections.getSectionForPosition(9));
	}
}
