/*
 * Robolectric tests that drive the app through AppHost. Each test logs in with the preview
 * credentials, picks an app id, waits for a screen class, and acts as a user would: it finds views
 * by their exact visible text, taps or swipes them, and pumps the looper. It then checks what the
 * app did through the intents it started, its notifications, content-resolver inserts, toasts,
 * dialogs, the shadow media player and the screen texts. The Geocoder is replaced by
 * PlaceGeocoder, and audio URLs must be registered with tracks() before anything plays.
 */
package com.evteren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Gallery and slider, audio player, contact and maps, as activities (app 1) and tab fragments (apps 2, 3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = MediaTest.PlaceGeocoder.class)
public class MediaTest {
	/**
	 * Both URLs are registered as 60-second media in tracks(). The activity test expects TONE_B
	 * for "Evening tone" and the tab test expects TONE_A for "Morning tone".
	 */
	private static final String TONE_A = "http://localhost:8080/media/tone-a.wav";
	private static final String TONE_B = "http://localhost:8080/media/tone-b.wav";

	/** The device's geocoder for the address maps (the framework's own asks a location service). */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * Last name passed to the geocoder. The maps test compares it with the contact address
		 * string.
		 */
		static String asked;
		/**
		 * Records whether the lookup ran on the main looper. The maps test asserts false, so the
		 * app has to geocode off the main thread.
		 */
		static boolean onMainThread;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			asked = name;
			// Looper.myLooper() is null on a thread without a looper, so that case also records
			// false.
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			Address a = new Address(Locale.ITALY);
			a.setLatitude(45.4641);
			a.setLongitude(9.1919);
			return Collections.singletonList(a);
		}
	}

	/**
	 * The id selects the app configuration the tests expect. "1" gives activities, "2" a bottom
	 * tab bar and "3" sliding tabs.
	 */
	private AppHost start(String id) throws Exception {
		AppHost host = AppHost.launch(null);
		host.login("test", "test");
		host.appId(id);
		return host;
	}

	/**
	 * Uses the decor view so that searches cover the whole window of the top activity, not only
	 * its content view.
	 */
	private static View screen(AppHost host) {
		return host.top().getWindow().getDecorView();
	}

	/**
	 * Builds a fresh row view from the adapter and passes pos as both position and id. The row
	 * therefore need not be laid out or on screen. The pump lets the click's follow-up work run.
	 */
	private void tapRow(AppHost host, int pos) {
		ListView l = AppHost.find(screen(host), ListView.class);
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		host.pump(300);
	}

	/**
	 * Depth-first search that returns the first shown TextView whose whole text equals text.
	 * Multi-line labels must be given with their "\n", as in "Station\n45.486, 9.204". Views
	 * hidden themselves or through an ancestor are skipped.
	 */
	private static View findText(View root, String text) {
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = findText(g.getChildAt(i), text);
				if (v != null) return v;
			}
		}
		return null;
	}

	/**
	 * Polls for up to 20 s, then searches once more and returns that view.
	 */
	private View waitText(AppHost host, String text) {
		host.until(() -> findText(screen(host), text) != null, 20000);
		return findText(screen(host), text);
	}

	/** Taps the text as a finger does: its clickable view, or its row of a list. */
	private void tap(AppHost host, String text) {
		View v = waitText(host, text);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			AdapterView<?> a = (AdapterView<?>) v.getParent();
			// The position comes from the row view itself, so it is right even when the list is
			// scrolled.
			int pos = a.getPositionForView(v);
			a.performItemClick(v, pos, a.getItemIdAtPosition(pos));
		}
		host.pump(300);
	}

	/** Taps the header's right button and picks the popup menu's item with that title. */
	private void menu(AppHost host, View screen, String title) {
		// The header button opens a popup. The newest popup's listener is called directly with the
		// matching item, and the test fails if no item has that title.
		screen.findViewById(R.id.right_btn).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (title.equals(item.getTitle().toString())) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
				host.pump(300);
				return;
			}
		}
		fail("no menu item " + title);
	}

	/** Draws the screen for a second of the app's clock, as the display does, so that a pager's scroll settles. */
	private void frames(AppHost host) {
		View root = screen(host);
		// Off-screen bitmap with the root's current size. It is only a target, so that draw() runs
		// the views' drawing and scroll computation.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		long end = SystemClock.uptimeMillis() + 1000;
		// Draws on each poll until the app clock passes end. Drawing lets a ViewPager's scroller
		// advance. The 30 s is the outer limit of the wait.
		host.until(() -> {
			root.draw(canvas);
			return SystemClock.uptimeMillis() > end;
		}, 30000);
	}

	private void touch(View v, long down, long at, int action, float x) {
		// Every event is at the view's vertical middle, with meta state 0.
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, v.getHeight() / 2f, 0));
	}

	private void swipe(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, from);
		// Ten moves, 20 ms apart and evenly spaced. From 300 to 40 the x values are 274, 248, …
		// 40, with a step of (40-300)/10 = -26, and the up event follows at 220 ms.
		for (int i = 1; i <= 10; i++) touch(v, t, t + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10);
		touch(v, t, t + 220, MotionEvent.ACTION_UP, to);
	}

	/**
	 * Two taps at the centre, with the second down 100 ms after the first up, close enough to
	 * count as a double tap.
	 */
	private void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		touch(v, t, t, MotionEvent.ACTION_DOWN, x);
		touch(v, t, t + 50, MotionEvent.ACTION_UP, x);
		touch(v, t + 150, t + 150, MotionEvent.ACTION_DOWN, x);
		touch(v, t + 150, t + 200, MotionEvent.ACTION_UP, x);
	}

	/** The image of the slider's page on screen. */
	private static ImageView shownImage(ViewPager pager) {
		// After the scroll has settled, the page whose left edge equals the pager's scroll x is
		// the one filling the screen. The method returns null while a scroll is still in progress.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX()) return (ImageView) page.findViewById(R.id.image);
		}
		return null;
	}

	/**
	 * Horizontal scale of the image matrix. The gallery test expects 1 before the double tap and 2
	 * after it.
	 */
	private static float scale(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	private static int[] at(View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		return xy;
	}

	/**
	 * Registers both URLs with the shadow player, each with a 60000 ms duration and no preparation
	 * delay. Setting them as data sources can then prepare and play.
	 */
	private static void tracks() {
		for (String u : new String[] {TONE_A, TONE_B}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(u)),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	/** The media controller's button (pause/play) in its own window, as shown over the screen. */
	private static View controllerButton() {
		// The controller's play/pause button has a framework id, so it is looked up by name. All
		// window roots are searched because the controller lives in its own window, and only a
		// shown button is returned.
		int id = Resources.getSystem().getIdentifier("pause", "id", "android");
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			View b = root.findViewById(id);
			if (b != null && b.isShown()) return b;
		}
		return null;
	}

	/**
	 * Returns null once the audio notification is cancelled, which the tests use to check that
	 * pausing or stopping removes it.
	 */
	private static Notification playing(AppHost host) {
		NotificationManager nm = (NotificationManager) host.top().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO);
	}

	private static Uri lastView(AppHost host) {
		// The last external intent must be a VIEW intent, and its data is returned, such as a tel:
		// or mailto: URI.
		Intent i = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getData();
	}

	private static String mapState(AppHost host) {
		// First screen-text line that starts with "Map: ", for example "Map: hybrid, traffic".
		for (String line : host.screenTexts().split("\n")) {
			if (line.startsWith("Map: ")) return line;
		}
		return null;
	}

	/** Gallery as an activity: a 3-column grid; a tap opens the slider there; swipe, double-tap zoom; the menu acts on the image shown. */
	@Test
	public void gallery() throws Exception {
		AppHost host = start("1");
		host.until(AppsBuilderCategory.class, 30000);
		// Row 5 of app 1's home list opens the gallery.
		tapRow(host, 5);
		// Red, blue and green sit left to right on the first grid row, and yellow starts the
		// second row below red, which proves three columns.
		int[] red = at(waitText(host, "Red roofs")), blue = at(findText(screen(host), "Blue lake"));
		int[] green = at(findText(screen(host), "Green hills")), yellow = at(waitText(host, "Yellow fields"));
		assertTrue(red[0] < blue[0] && blue[0] < green[0]);
		assertTrue(yellow[0] == red[0] && yellow[1] > red[1]);
		tap(host, "Blue lake");
		AppsBuilderGallerySlider slider = host.until(AppsBuilderGallerySlider.class, 10000);
		ViewPager pager = (ViewPager) slider.findViewById(R.id.view_pager);
		// Tapping "Blue lake", the second image, opens the slider at index 1.
		assertEquals(1, pager.getCurrentItem());
		// A leftward swipe moves to index 2, "Green hills".
		swipe(pager, 300, 40);
		assertEquals(2, pager.getCurrentItem());
		// The scroll must settle before shownImage can match a page.
		frames(host);
		ImageView image = shownImage(pager);
		host.until(() -> image.getDrawable() != null, 10000);
		assertEquals(1f, scale(image), 0.01f);
		doubleTap(pager);
		host.until(() -> scale(image) > 1.99f, 10000);
		// After reaching 2x, a further pump checks that the zoom holds and does not animate back.
		host.pump(100);
		assertEquals(2f, scale(image), 0.01f);

		// Taken once, because the menus below all act on the image now shown, "Green hills".
		View screen = screen(host);
		menu(host, screen, "Info");
		assertTrue(AppHost.texts(host.dialog().getWindow().getDecorView()).contains("Green hills"));
		host.dialog().dismiss();
		menu(host, screen, "Share");
		// Share starts a chooser, so the SEND intent is inside EXTRA_INTENT. Its text is Spanned,
		// with a URLSpan to the full image.
		Intent send = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		Spanned text = (Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertEquals("Green hills", text.toString());
		assertEquals("http://localhost:8080/images/photos/p3.png", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
		menu(host, screen, "Save");
		// Save inserts into MediaStore. The last insert carries the image title, and a "saved"
		// toast follows.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(slider.getContentResolver()).getInsertStatements();
		ContentValues saved = inserts.get(inserts.size() - 1).getContentValues();
		assertEquals("Green hills", saved.getAsString(MediaStore.Images.Media.TITLE));
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
	}

	/** Gallery as a fragment in the bottom tab bar (app 2): the grid loads and a tap opens the slider at that image, which
	 * loads also when the user leaves before it came; a slider category left before its feed came closes quietly. */
	@Test
	public void galleryTab() throws Exception {
		AppHost host = start("2");
		host.until(AppsBuilderTabView.class, 30000);
		tap(host, "Photos");
		// While the override is active, AsyncTasks are held instead of run. The slider's image
		// load is therefore still pending when the user leaves and returns, and runAll in finally
		// releases it after the executor is restored.
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		try {
			tap(host, "Green hills");
			host.until(AppsBuilderGallerySlider.class, 10000);
			host.leaveAndReturn();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			held.runAll();
		}
		AppsBuilderGallerySlider slider = host.until(AppsBuilderGallerySlider.class, 10000);
		ViewPager pager = (ViewPager) slider.findViewById(R.id.view_pager);
		// "Green hills" is the third grid item, so the slider opens at index 2.
		assertEquals(2, pager.getCurrentItem());
		host.until(() -> shownImage(pager).getDrawable() != null, 10000);

		// Two backs return from the slider to the tab bar.
		host.back();
		host.back();
		AppsBuilderTabView tabs = host.until(AppsBuilderTabView.class, 10000);
		((AppsBuilderApplication) tabs.getApplication()).getCategory(tabs, new ArrayList<>(List.of(0, 1))).put("layout", "slider");
		ShadowPausedAsyncTask.overrideExecutor(held);
		try {
			tap(host, "Photos");
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			held.runAll();
		}
		// The fragment is popped before the looper is pumped. The tab activity must stay on top,
		// so the late feed opens no slider.
		tabs.getSupportFragmentManager().popBackStackImmediate();
		host.pump(300);
		assertSame(tabs, host.top());
	}

	/** Audio as an activity: a tap plays the track with the notification; the controller pauses and plays; the notification stops it. */
	@Test
	public void audio() throws Exception {
		tracks();
		AppHost host = start("1");
		host.until(AppsBuilderCategory.class, 30000);
		// Row 4 of app 1's home list opens the audio screen.
		tapRow(host, 4);
		AppsBuilderAudio audio = host.until(AppsBuilderAudio.class, 10000);
		// The player belongs to the application, so it is the one the screen and the notification
		// both control.
		MediaPlayer player = ((AppsBuilderApplication) audio.getApplication()).getPlayer();
		tap(host, "Evening tone");
		host.until(() -> player.isPlaying(), 10000);
		assertEquals(DataSource.toDataSource(audio, Uri.parse(TONE_B)), shadowOf(player).getDataSource());
		assertEquals("Now playing: Evening tone", shadowOf(playing(host)).getContentText());
		View pause = controllerButton();
		// The first click pauses and cancels the notification, and the second resumes playback.
		pause.performClick();
		assertFalse(player.isPlaying());
		assertNull(playing(host));
		pause.performClick();
		assertTrue(player.isPlaying());
		// Sending the notification's intent stops the player and clears the notification, while
		// the audio screen stays on top.
		playing(host).contentIntent.send();
		host.pump(500);
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		assertNull(playing(host));
		assertSame(audio, host.top());
	}

	/** Audio as a fragment in the sliding tabs (app 3): plays, and the controller shows over the screen and pauses. */
	@Test
	public void audioTab() throws Exception {
		tracks();
		AppHost host = start("3");
		host.until(AppsBuilderTabSlideActivity.class, 30000);
		tap(host, "Podcast");
		// Lets the sliding-tab pager settle on "Podcast" before its rows are tapped.
		frames(host);
		MediaPlayer player = ((AppsBuilderApplication) host.top().getApplication()).getPlayer();
		tap(host, "Morning tone");
		host.until(() -> player.isPlaying(), 10000);
		assertEquals(DataSource.toDataSource(host.top(), Uri.parse(TONE_A)), shadowOf(player).getDataSource());
		assertEquals("Now playing: Morning tone", shadowOf(playing(host)).getContentText());
		View pause = controllerButton();
		// The controller's window is as wide as the screen.
		assertEquals(screen(host).getWidth(), pause.getRootView().getWidth());
		pause.performClick();
		assertFalse(player.isPlaying());
		assertNull(playing(host));
	}

	/** Contact as an activity: each value starts its tel:, sms:, mailto: or maps view. */
	@Test
	public void contact() throws Exception {
		AppHost host = start("1");
		host.until(AppsBuilderCategory.class, 30000);
		tapRow(host, 13);
		host.until(AppsBuilderContact.class, 10000);
		tap(host, "Call the office");
		assertEquals("tel:+390212345678", lastView(host).toString());
		tap(host, "Text us");
		assertEquals("sms:+390212345679", lastView(host).toString());
		tap(host, "Write to us");
		assertEquals("mailto:info@example.com", lastView(host).toString());
		tap(host, "Find us");
		// The address is percent-encoded in the query, with spaces as %20 and the comma as %2C.
		assertEquals("http://maps.google.com/?q=Piazza%20del%20Duomo%2C%20Milano", lastView(host).toString());
		// no app on the device for the action: the screen stays
		shadowOf(host.top().getApplication()).checkActivities(true);
		tap(host, "Write to us");
		assertNotNull(host.top().findViewById(android.R.id.list));
	}

	/** Contact as a fragment in the sliding tabs (app 3). */
	@Test
	public void contactTab() throws Exception {
		AppHost host = start("3");
		host.until(AppsBuilderTabSlideActivity.class, 30000);
		tap(host, "Contact");
		frames(host);
		tap(host, "Write to us");
		assertEquals("mailto:info@example.com", lastView(host).toString());
		tap(host, "Find us");
		assertEquals("http://maps.google.com/?q=Piazza%20del%20Duomo%2C%20Milano", lastView(host).toString());
		// no app on the device for the action: the screen stays
		shadowOf(host.top().getApplication()).checkActivities(true);
		tap(host, "Write to us");
		assertNotNull(host.top().findViewById(android.R.id.list));
	}

	/**
	 * Maps as activities: KML markers with icon, bounds and info window opening the description; the menu's map
	 * types, traffic and location, which the next map keeps; the address map at the geocoded place; the feed map.
	 */
	@Test
	public void maps() throws Exception {
		AppHost host = start("1");
		host.until(AppsBuilderCategory.class, 30000);
		tapRow(host, 16);
		tap(host, "Places");
		host.until(AppsBuilderMapActivity.class, 10000);
		// Marker labels are the title and coordinates, and the left compound drawable is the
		// marker icon.
		TextView station = (TextView) waitText(host, "Station\n45.486, 9.204");
		assertNotNull(station.getCompoundDrawables()[0]);
		assertTrue(host.screenTexts().contains("Town hall\n45.4642, 9.19"));
		// The camera fits the bounds of all markers, from the south-west to the north-east point,
		// with padding 50.
		assertTrue(host.screenTexts().contains("Camera: (45.4642, 9.19) - (45.486, 9.204), padding 50"));
		// Clicking a marker shows its info window with the title, snippet and description. Tapping
		// that window opens the description in a web view.
		station.performClick();
		host.pump(100);
		assertTrue(host.screenTexts().contains("Station\nRailway station\nTrains to the city every 30 minutes."));
		tap(host, "Railway station\nTrains to the city every 30 minutes.");
		host.until(AppsBuilderWebView.class, 10000);
		WebView web = AppHost.find(screen(host), WebView.class);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Trains to the city every 30 minutes."));
		host.back();

		View screen = screen(host);
		// Each pair is a menu title and the expected state line. Traffic and my location add to
		// the current type rather than replacing it.
		String[][] switches = {{"Satellite", "Map: satellite"}, {"Terrain", "Map: terrain"}, {"Normal", "Map: normal"},
				{"Hybrid", "Map: hybrid"}, {"Traffic", "Map: hybrid, traffic"}, {"My location", "Map: hybrid, traffic, my location"}};
		for (String[] s : switches) {
			menu(host, screen, s[0]);
			assertEquals(s[1], mapState(host));
		}
		// The next map must start with the last state, "hybrid, traffic, my location".
		host.back();

		tap(host, "Town hall");
		host.until(AppsBuilderMapActivity.class, 10000);
		waitText(host, "Piazza del Duomo, Milano\n45.4641, 9.1919");
		assertEquals("Piazza del Duomo, Milano", PlaceGeocoder.asked);
		// The geocoding ran off the main thread.
		assertFalse(PlaceGeocoder.onMainThread);
		assertTrue(host.screenTexts().contains("Camera: 45.4641, 9.1919, zoom 19.0"));
		assertEquals("Map: hybrid, traffic, my location", mapState(host));
		// "Normal" sets the type, and "Traffic" and "My location" toggle their flags off again,
		// leaving "Map: normal".
		for (String s : new String[] {"Normal", "Traffic", "My location"}) menu(host, screen(host), s);
		assertEquals("Map: normal", mapState(host));
		host.back();

		tap(host, "News places");
		host.until(AppsBuilderMapActivity.class, 10000);
		waitText(host, "Park & Pond\n45.472, 9.1795");
		assertTrue(host.screenTexts().contains("Library\n45.4654, 9.1859"));
	}

	/** Maps as fragments in the bottom tab bar (app 2): the KML map with its menu and info window, also after the screen
	 * is recreated; the feed map. */
	@Test
	public void mapTab() throws Exception {
		AppHost host = start("2");
		host.until(AppsBuilderTabView.class, 30000);
		// Row 8 opens the feed map. The KML map is reached through the "more" tab.
		tapRow(host, 8);
		waitText(host, "Library\n45.4654, 9.1859");
		tap(host, "more");
		tap(host, "Map");
		waitText(host, "Station\n45.486, 9.204");
		assertTrue(host.screenTexts().contains("Camera: (45.4642, 9.19) - (45.486, 9.204), padding 50"));
		menu(host, screen(host), "Satellite");
		assertTrue(mapState(host).startsWith("Map: satellite"));
		menu(host, screen(host), "Normal");
		assertTrue(mapState(host).startsWith("Map: normal"));
		tap(host, "Town hall\n45.4642, 9.19");
		tap(host, "Town hall\nOpen Monday to Friday, 9 am to 5 pm. The registry office is on the first floor.");
		host.until(AppsBuilderWebView.class, 10000);
		WebView web = AppHost.find(screen(host), WebView.class);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Open Monday to Friday"));
		host.back();
		host.until(AppsBuilderTabView.class, 10000);
		host.recreate();
		waitText(host, "Station\n45.486, 9.204");
		// Counts "Station\n" occurrences. The split of "…Station\n45.486…" gives 2 parts, so 2 - 1
		// = 1 marker, with no duplicate after recreation.
		assertEquals(1, host.screenTexts().split("Station\n").length - 1);
	}
}
