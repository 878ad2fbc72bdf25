/*
 * Exercises the radio tab's stream player and the nearby tab's location lookup through Robolectric
 * shadows. Before each test the shadow media player learns the three stub-server tracks, so the
 * app can open them. The helpers find the strip's buttons, map the started player's data source
 * back to a track name and read the buffering listener that the app set on the framework
 * MediaPlayer. Tests press buttons or tap rows and then check StreamPlayer's current and next
 * instance and the artist and track texts on MainActivity. For location they check the request
 * sent and the toast, or the dialog when no provider is enabled.
 */
package com.allafen.pullitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;

import com.allafen.pullitt.layout.StreamPlayer;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlayerLocationTest extends AppTestCase {

	/** The device plays the podcast's three tracks. */
	@Before
	public void knowTheTracks() {
		for (int track = 1; track <= 3; track++) {
			// MediaInfo(1000, 0) gives each track a 1000 ms duration and no preparation delay, so
			// preparing finishes at once and positions such as 500 later fall inside the track.
			ShadowMediaPlayer.addMediaInfo(track(track), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	/** The player strip's buttons: previous, pause, play, next. */
	protected static ViewGroup buttons(MainActivity activity) {
		ViewGroup strip = (ViewGroup)activity.findViewById(R.id.TableView_2).findViewWithTag("streamPlayer");
		// The strip's third child holds the four buttons, so getChildAt(0) to getChildAt(3) on the
		// result are previous, pause, play and next.
		return (ViewGroup)strip.getChildAt(2);
	}

	protected static DataSource track(int track) {
		// The same DataSource the app gets from this URL, so the equals check in playing() matches
		// on the track's URL.
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(server.baseUrl() + "/audio/track" + track + ".wav"));
	}

	/** The track that the player plays. */
	protected static String playing() {
		MediaPlayer player = StreamPlayer.getInstance().getPlayer();
		// Fails the calling test unless the current player is started, so a paused or missing
		// player never yields a track name.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		for (int track = 1; track <= 3; track++) {
			if (track(track).equals(shadowOf(player).getDataSource())) {
				return "track" + track;
			}
		}
		// Reached only when the started player holds a source other than track1 to track3.
		return null;
	}

	/** The listener that the app gave the player for its buffering. */
	protected static MediaPlayer.OnBufferingUpdateListener buffering(MediaPlayer player) {
		// MediaPlayer has no getter for this listener, so it is read from the private field; tests
		// then call it with a percentage to simulate buffering.
		return ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
	}

	/** The device's geocoder knows the place of its last fix. */
	@Implements(Geocoder.class)
	public static class ShadowDeviceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.ENGLISH);
			// Exact double comparison: only the fix 52.37, 4.89 yields Amsterdam and anything else
			// yields Elsewhere, so the toast proves the app passed the fix on unchanged.
			address.setLocality(latitude == 52.37 && longitude == 4.89 ? "Amsterdam" : "Elsewhere");
			address.setCountryName("Netherlands");
			return List.of(address);
		}
	}

	@Test
	public void playPauseNextPreviousAndARowTapPlayTheEnclosures() {
		MainActivity activity = startApp();
		openTab(activity, 3);
		ListView table = (ListView)activity.findViewById(R.id.TableView_2);
		// The player strip must be the last header row: its list position equals the header count
		// minus one.
		assertEquals(table.getHeaderViewsCount() - 1, table.getPositionForView(table.findViewWithTag("streamPlayer")));
		buttons(activity).getChildAt(2).performClick();
		assertEquals("track1", playing());
		assertTrue(texts((ViewGroup)buttons(activity).getParent()).containsAll(List.of("Morning show", "The news of the day")));

		buttons(activity).getChildAt(1).performClick();
		MediaPlayer paused = StreamPlayer.getInstance().getPlayer();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(paused).getState());
		// Next ends the paused player, which reaches END, and a new player takes over with track2.
		buttons(activity).getChildAt(3).performClick();
		assertEquals("track2", playing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
		assertEquals("City talk", activity.streamPlayerArtistText);
		buttons(activity).getChildAt(0).performClick();
		assertEquals("track1", playing());
		// At 500 of 1000 ms, previous restarts track1 at 0 instead of stepping back. The press
		// before, made from track2 at position 0, went to track1.
		shadowOf(StreamPlayer.getInstance().getPlayer()).setCurrentPosition(500);
		buttons(activity).getChildAt(0).performClick();
		idle();
		assertEquals("track1", playing());
		assertEquals(0, StreamPlayer.getInstance().getPlayer().getCurrentPosition());

		// Row positions start after the headers, so header count + 2 is the third item, track3.
		table.performItemClick(null, table.getHeaderViewsCount() + 2, 2);
		assertEquals("track3", playing());
		assertEquals("Night music", activity.streamPlayerArtistText);
		assertEquals("Quiet songs", activity.streamPlayerTrackText);

		// An item without a description shows no track line.
		table.performItemClick(null, table.getHeaderViewsCount() + 3, 3);
		assertEquals("Weekend special", activity.streamPlayerArtistText);
		assertEquals("", activity.streamPlayerTrackText);
		assertFalse(texts((ViewGroup)buttons(activity).getParent()).contains("null"));
	}

	@Test
	public void aTrackThatCannotBeOpenedPlaysNothingAndNextGoesOn() {
		// The shadow throws this IOException when the app sets track2 as the source, so both
		// preloading and opening track2 fail.
		ShadowMediaPlayer.addException(track(2), new IOException("unreachable"));
		MainActivity activity = startApp();
		openTab(activity, 3);
		buttons(activity).getChildAt(2).performClick();
		MediaPlayer first = StreamPlayer.getInstance().getPlayer();
		// Buffering track1 to 95 percent makes the app try to preload track2, so the failing
		// source is met on the preload path as well.
		buffering(first).onBufferingUpdate(first, 95);

		buttons(activity).getChildAt(3).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// After the failure no player is left, yet the artist text has moved to the second item,
		// so the next press goes on to track3.
		assertNull(StreamPlayer.getInstance().getPlayer());
		assertEquals("City talk", activity.streamPlayerArtistText);
		buttons(activity).getChildAt(3).performClick();
		assertEquals("track3", playing());
	}

	@Test
	public void atNinetyFivePercentTheNextTrackIsPreparedMutedAndTheEndOfATrackGoesOn() {
		MainActivity activity = startApp();
		openTab(activity, 3);
		buttons(activity).getChildAt(2).performClick();
		MediaPlayer first = StreamPlayer.getInstance().getPlayer();
		MediaPlayer.OnBufferingUpdateListener buffering = buffering(first);
		buffering.onBufferingUpdate(first, 50);
		// At 50 percent nothing is preloaded; the 95 percent update below starts the next
		// instance.
		assertFalse(StreamPlayer.getInstance().isNextInstancePrepared());
		buffering.onBufferingUpdate(first, 95);
		MediaPlayer preloaded = StreamPlayer.getNextInstance().getPlayer();
		// The preloaded player already plays, but at volume 0. The next press swaps it in as the
		// current player and sets its volume to 1.
		assertEquals(0f, shadowOf(preloaded).getLeftVolume(), 0);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preloaded).getState());

		buttons(activity).getChildAt(3).performClick();
		assertSame(preloaded, StreamPlayer.getInstance().getPlayer());
		assertEquals("track2", playing());
		assertEquals(1f, shadowOf(preloaded).getLeftVolume(), 0);

		shadowOf(preloaded).invokeCompletionListener();
		// On completion of track2 the app moves on with a new player for track3.
		assertNotSame(preloaded, StreamPlayer.getInstance().getPlayer());
		assertEquals("track3", playing());
	}

	@Test
	@Config(shadows = ShadowDeviceGeocoder.class)
	public void nearbySendsTheLocationAndToastsTheLocality() {
		MainActivity activity = startApp();
		openTab(activity, 4);
		// The query ends with the fix as longitude then latitude.
		assertTrue(requestLog().stream().anyMatch(r -> r.startsWith("GET /places.xml") && r.endsWith("&location=4.89,52.37")));
		assertEquals("Your location: Amsterdam, Netherlands", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(activity.findViewById(R.id.TableView_3)).containsAll(List.of("Restaurants", "Museums")));
	}

	@Test
	public void withoutAProviderTheDialogShowsAndTheTableKeepsItsRows() {
		MainActivity activity = startApp();
		openTab(activity, 4);
		LocationManager lm = activity.getSystemService(LocationManager.class);
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		int loads = requests("/places.xml");
		openTab(activity, 0);
		openTab(activity, 4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No location services available.", shadowOf(dialog).getMessage().toString());
		// With every provider off, reopening the tab sends no new places request and keeps the
		// rows loaded before.
		assertEquals(loads, requests("/places.xml"));
		assertTrue(texts(activity.findViewById(R.id.TableView_3)).containsAll(List.of("Restaurants", "Museums")));

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// The neutral button opens the location source settings. Settling afterwards brings back a
		// new dialog, because no provider is enabled yet.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		settle(activity);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != dialog && again.isShowing());
	}
}
