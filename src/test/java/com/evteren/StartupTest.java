/*
 * Robolectric tests that start the app from its first screen and check the preview login
 * (test/test plus an app id) and a user's own login, the home layouts they lead to, and what
 * follows a start: the md5 cache check, device and push registration, push messages, the GPS
 * question, style images and the home menu. Each test starts one or more runs through AppHost and
 * waits with until() for a screen class, a dialog or a text on screen. Requests are checked by
 * reading the backend's log from a position taken beforehand, so that earlier runs cannot satisfy
 * a check. The private helpers at the end build the touch gestures, menu clicks, GCM deliveries
 * and log lookups that the tests share.
 */
package com.evteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evteren.SlideTabLibrary.TabPageIndicator;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** The start, the preview login, the home screens, registration and push (AppsBuilderSplash and its services). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartupTest {

	/**
	 * The Robolectric application of the running test. The tests cast it to AppsBuilderApplication
	 * to read or reset the app definition it holds.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// ---- preview login test/test, then the app id; the home follows the app's layout

	@Test
	public void previewLoginOpensListHome() throws Exception {
		// The log length is taken first so that line() only searches the requests sent from this
		// start on.
		int from = AppHost.backendLog().length();
		AppHost host = preview("1");
		host.until(AppsBuilderCategory.class, 30000);
		host.until(() -> host.screenTexts().contains("Town Guide") && host.screenTexts().contains("News"), 20000);
		// Backend.log prints field values after one form-decoding. A url that still reads
		// http%3A%2F%2F... therefore shows that the app encoded the target once more before
		// sending it (see Backend.targetUrl).
		assertNotNull(line(from, "/json/get", "url=http%3A%2F%2Flocalhost%3A8080%2Fdemo%2F1%2Finfos"));
	}

	@Test
	public void lowpanelHomeHasFiveTabsTheLastHoldingTheRest() throws Exception {
		AppHost host = preview("2");
		AppsBuilderTabView home = host.until(AppsBuilderTabView.class, 30000);
		LinearLayout tabs = (LinearLayout) home.findViewById(R.id.tabscontainer);
		// Five slots are expected, and the fifth is the more tab. Clicking it opens the remaining
		// categories, which here hold Opening hours and Sign up.
		assertEquals(5, tabs.getChildCount());
		assertEquals("more", ((TextView) tabs.getChildAt(4).findViewById(R.id.title)).getText().toString());
		tabs.getChildAt(4).performClick();
		host.until(() -> host.screenTexts().contains("Opening hours"), 20000);
		assertTrue(host.screenTexts().contains("Sign up"));
	}

	@Test
	public void tabslideHomeTitlesAreCategoriesAndChangePages() throws Exception {
		// a tab-slide home shown before leaves its tabs in the activity's static lists; a new home builds its own
		ReflectionHelpers.<List<String>>getStaticField(AppsBuilderTabSlideActivity.class, "names").add("Old tab");
		// Both static lists are seeded first. The later title check has no Old tab, so it shows
		// that the new home replaced the lists rather than adding to them.
		ReflectionHelpers.<List<Bundle>>getStaticField(AppsBuilderTabSlideActivity.class, "bundles").add(new Bundle());
		AppHost host = preview("3");
		AppsBuilderTabSlideActivity home = host.until(AppsBuilderTabSlideActivity.class, 30000);
		TabPageIndicator indicator = (TabPageIndicator) home.findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		LinearLayout titles = (LinearLayout) indicator.getChildAt(0);
		List<String> names = new ArrayList<String>();
		// Reads each tab title, in order, from the indicator's first child, which is the row of
		// title views.
		for (int i = 0; i < titles.getChildCount(); i++) names.add(((TextView) titles.getChildAt(i)).getText().toString());
		// every category but the action (Call), which has no page
		assertEquals(List.of("News", "Photos", "Podcast", "Videos", "Video night", "Map", "Contact", "More"), names);
		// A title click must move the pager and the activity's private curr field (read in curr())
		// to the same index, here 1.
		titles.getChildAt(1).performClick();
		host.pump(300);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, curr(home));
		// The swipe covers most of the pager's width and is expected to advance exactly one page,
		// from 1 to 2.
		swipeLeft(host, pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, curr(home));
		// the map page is made anew when it is reached (tabIsChanged), while its neighbours are still being made
		titles.getChildAt(5).performClick();
		// The wait is 1000 ms, longer than the others, which leaves time for the map page to be
		// built when it is reached.
		host.pump(1000);
		assertEquals(5, pager.getCurrentItem());
		assertEquals(5, curr(home));

		// an app definition without categories, or none at all (nothing cached for app 99): a home with no tabs
		AppsBuilderApplication a = (AppsBuilderApplication) app;
		a.setInfos(new JSONObject().put("nome", "Slide Town"));
		// The definition holds only a name, so the title shows Slide Town and no categories can
		// make tabs.
		AppsBuilderTabSlideActivity empty = Robolectric.setupActivity(AppsBuilderTabSlideActivity.class);
		assertEquals("Slide Town", ((TextView) empty.findViewById(R.id.title)).getText().toString());
		a.setInfos(null);
		// With the infos cleared and app 99 chosen, for which nothing is cached, the test expects
		// a pager adapter with no pages.
		a.setIDApp(home, 99);
		empty = Robolectric.setupActivity(AppsBuilderTabSlideActivity.class);
		assertEquals(0, ((ViewPager) empty.findViewById(R.id.pager)).getAdapter().getCount());
	}

	// ---- a user's own login lists the user's apps; the errors of the login and the app id

	@Test
	public void userLoginListsTheUsersAppsAndLoadsThePickedOne() throws Exception {
		AppHost host = AppHost.launch(null);
		host.login("demo", "demo123");
		host.until(() -> host.screenTexts().contains("Choose the app:"), 20000);
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		// Waits until the list has laid out all five rows, because getChildAt below needs the row
		// views to exist.
		host.until(() -> list.getChildCount() == 5, 5000);
		assertTrue(host.screenTexts().contains("Grid Town"));
		// Row 3, the fourth app, is expected to load Grid Town.
		list.performItemClick(list.getChildAt(3), 3, 3);
		host.until(AppsBuilderCategory.class, 30000);
		host.until(() -> host.screenTexts().contains("Grid Town"), 20000);
	}

	@Test
	public void loginErrors() throws Exception {
		AppHost host = AppHost.launch(null);
		host.until(() -> host.dialog() != null, 20000);
		Dialog login = host.dialog();
		// Pressing OK with both fields empty must set an error on each field.
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("This field is required", ((EditText) login.findViewById(R.id.username)).getError().toString());
		assertEquals("This field is required", ((EditText) login.findViewById(R.id.password)).getError().toString());

		AppHost again = AppHost.launch(null);
		// A wrong password makes Backend.userApps answer {"error":"login"}, and the app must show
		// this as Failed loading apps list.
		again.login("demo", "wrong");
		again.until(() -> again.dialog() != null && again.screenTexts().contains("Failed loading apps list"), 20000);
		again.press(DialogInterface.BUTTON_POSITIVE);
		// After the error is confirmed, the test expects a depth of 0 on the host.
		assertEquals(0, again.depth());
	}

	@Test
	public void appIdErrors() throws Exception {
		// App id 0 must give the invalid id message within 5 s.
		AppHost host = preview("0");
		host.until(() -> host.dialog() != null && host.screenTexts().contains("Please insert a valid App ID."), 5000);

		// The backend has no data for app 99, so its proxy answers 404. The splash must stay on
		// top and show the loading error.
		AppHost again = preview("99");
		again.until(() -> again.dialog() != null && again.screenTexts().contains("Error Loading the App"), 30000);
		assertTrue(again.top() instanceof AppsBuilderSplash);
	}

	// ---- a second start sends the md5 of the cached copy, gets "" back and keeps the cache

	@Test
	public void secondStartSendsMd5OfCacheAndUsesIt() throws Exception {
		AppHost host = preview("1");
		AppsBuilderCategory home = host.until(AppsBuilderCategory.class, 30000);
		// The cache file is keyed by the same address the app requested: the baseurl resource
		// followed by /demo/1/infos.
		File cache = JSONManager.getCacheFile(home, "json", app.getString(R.string.baseurl) + "/demo/1/infos");
		assertTrue(cache.exists());
		// Setting the time to 0 marks the file. If the second start rewrote it, the check at the
		// end would see a newer time.
		cache.setLastModified(0);
		int from = AppHost.backendLog().length();

		AppHost again = preview("1");
		again.until(AppsBuilderCategory.class, 30000);
		again.until(() -> again.screenTexts().contains("Town Guide") && again.screenTexts().contains("News"), 20000);
		// The expected md5 is taken over the backend's own data file. These are the same bytes
		// Backend.fetch reads for a localhost target, so they match what the app cached.
		String md5 = md5(new File(AppHost.backendData, "apps/1/infos.json"));
		// The log slice is the failure message, so a failure shows what was sent instead.
		assertNotNull(log(from), line(from, "/json/get", "md5=" + md5));
		assertEquals(0, cache.lastModified());
		// once the app's process is gone, the definition comes from the cache
		((AppsBuilderApplication) app).setInfos(null);
		// getInfos must now read the definition from the cache file and return its nome.
		assertEquals("Town Guide Café", ((AppsBuilderApplication) app).getInfos(again.top()).optString("nome"));
	}

	// ---- device and GCM registration; a GCM message opens the push dialog

	@Test
	public void startRegistersDeviceAndPushId() throws Exception {
		int from = AppHost.backendLog().length();
		AppHost host = AppHost.launch(null);
		// The registrar keeps the id in preferences and returns "" until it has one, so a
		// non-empty value means register() has run.
		host.until(() -> GCMRegistrar.getRegistrationId(app).length() > 0, 10000);
		String regId = GCMRegistrar.getRegistrationId(app);
		host.until(() -> line(from, "/push/register", "regid=" + regId) != null && line(from, "/device/register", "") != null, 20000);
		// both for the configured app (R.string.id_app), though no app is chosen yet
		assertTrue(line(from, "/push/register", "regid=" + regId).contains(" id=1"));
		assertTrue(line(from, "/device/register", "").contains(" id=1"));
		// a second start sends the kept id again
		int second = AppHost.backendLog().length();
		AppHost again = AppHost.launch(null);
		again.until(() -> line(second, "/push/register", "regid=" + regId) != null, 20000);
	}

	@Test
	public void gcmMessageNotificationOpensPushDialog() throws Exception {
		AppHost host = AppHost.launch(null);
		host.until(() -> host.dialog() != null, 20000);
		// push() waits until the notification with this text is posted. Its content intent is then
		// sent, as a tap on the notification would.
		Notification n = push(host, "Market moved to Sunday");
		n.contentIntent.send();
		host.until(() -> host.dialog() != null && host.screenTexts().contains("Push Notification"), 5000);
		assertTrue(host.screenTexts().contains("Market moved to Sunday"));
		int depth = host.depth();
		// OK on the push dialog must open one more screen, and that screen shows the login dialog.
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.until(() -> host.depth() == depth + 1 && host.dialog() != null, 5000);
		assertTrue(host.screenTexts(), host.screenTexts().contains("Appsbuilder Login"));

		push(host, "Concert tonight").contentIntent.send();
		host.until(() -> host.dialog() != null && host.screenTexts().contains("Push Notification"), 5000);
		assertTrue(host.screenTexts().contains("Concert tonight"));
		// Cancel must only close the dialog, so the depth stays as it was.
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(depth + 1, host.depth());
	}

	// ---- the GPS question

	@Test
	public void gpsQuestionNoLoadsTheAppAndIsNotAskedAgain() throws Exception {
		// Turns off the GPS provider in Robolectric's location manager, so the start must ask
		// about GPS first.
		gpsOff();
		AppHost host = preview("1");
		host.until(() -> host.dialog() != null && host.screenTexts().contains("GPS Disabled"), 10000);
		host.press(DialogInterface.BUTTON_NEGATIVE);
		host.until(AppsBuilderCategory.class, 30000);

		AppHost again = preview("1");
		again.until(AppsBuilderCategory.class, 30000);
		// Counts the GPS dialogs shown over both starts. Exactly 1 means the second start did not
		// ask again after the first answer was No.
		int asked = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && "GPS Disabled".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) asked++;
		}
		assertEquals(1, asked);
	}

	@Test
	public void gpsQuestionYesOpensLocationSettings() throws Exception {
		gpsOff();
		AppHost host = preview("1");
		host.until(() -> host.dialog() != null && host.screenTexts().contains("GPS Disabled"), 10000);
		host.press(DialogInterface.BUTTON_POSITIVE);
		// The newest entry of host.external must carry the location settings action.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.get(host.external.size() - 1).getAction());
		assertEquals(0, host.depth());
	}

	// ---- the style images are fetched into the image cache

	@Test
	public void styleImagesAreFetchedIntoTheImageCache() throws Exception {
		AppHost host = preview("1");
		AppsBuilderCategory home = host.until(AppsBuilderCategory.class, 30000);
		// Every name in the images array of the styles must end up as a non-empty file at the path
		// that getImagePath gives for it.
		JSONArray images = new JSONObject(read("apps/1/styles.json")).getJSONArray("images");
		for (int i = 0; i < images.length(); i++) {
			File f = new File(((AppsBuilderApplication) app).getImagePath(home, images.getString(i)));
			host.until(() -> f.length() > 0, 10000);
		}
	}

	// ---- the home menu: info, reload, logout

	@Test
	public void homeMenuInfoReloadAndLogout() throws Exception {
		AppHost host = preview("5");
		// The newlines make this match a screen text that is exactly Login, not the Appsbuilder
		// Login title.
		host.until(() -> host.dialog() != null && host.screenTexts().contains("\nLogin\n"), 20000);
		host.type(host.dialog(), "member", "secret");
		host.press(DialogInterface.BUTTON_POSITIVE);
		AppsBuilderCategory home = menuHome(host);
		menu(R.id.info);
		host.until(() -> host.dialog() != null, 5000);
		// The info item must show the definition's info text as the dialog message.
		assertEquals(new JSONObject(read("apps/5/infos.json")).getString("info"), String.valueOf(shadowOf((AlertDialog) host.dialog()).getMessage()));
		host.dialog().dismiss();

		menu(R.id.reload);
		// Reload is expected to go back to a single screen with the login dialog, so the preview
		// login and the app id are entered again.
		host.until(() -> host.depth() == 1 && host.dialog() != null && host.screenTexts().contains("Appsbuilder Login"), 10000);
		host.login("test", "test");
		host.appId("5");
		// the login is kept: no login dialog this time
		home = menuHome(host);
		int from = AppHost.backendLog().length();
		// Logout must be enabled while a member is logged in, and it must post the member's name
		// to /auth/logout.
		assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.logout).isEnabled());
		menu(R.id.logout);
		host.until(() -> host.depth() == 1, 5000);
		host.until(() -> line(from, "/auth/logout", "username=member") != null, 5000);

		AppHost again = preview("5");
		// The next start of app 5 must ask for the login again, which shows that logout forgot the
		// member.
		again.until(() -> again.dialog() != null && again.screenTexts().contains("\nLogin\n"), 20000);
	}

	// ---- helpers

	/** Back from the category app 5 opens by itself (autoopen) to its home, whose header button shows the home menu. */
	private static AppsBuilderCategory menuHome(AppHost host) {
		host.until(AppsBuilderFeed.class, 30000);
		host.back();
		AppsBuilderCategory home = host.until(AppsBuilderCategory.class, 5000);
		// The click shows the popup that menu() later reads as the latest popup menu.
		home.findViewById(R.id.right_btn).performClick();
		return home;
	}

	private static void menu(int item) {
		// Calls the item listener of the latest popup directly, with the item found by its id.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	private static String read(String file) throws Exception {
		// Backend data files are read as UTF-8 so they can be compared with what the app shows.
		return new String(Files.readAllBytes(new File(AppHost.backendData, file).toPath()), "UTF-8");
	}

	private AppHost preview(String id) throws Exception {
		// Every preview start uses the test/test login and then the given app id.
		AppHost host = AppHost.launch(null);
		host.login("test", "test");
		host.appId(id);
		return host;
	}

	private static int curr(AppsBuilderTabSlideActivity a) throws Exception {
		// curr is private in the activity, so it is read by reflection.
		Field f = AppsBuilderTabSlideActivity.class.getDeclaredField("curr");
		f.setAccessible(true);
		return f.getInt(a);
	}

	/** Drags the pager from right to left over two thirds of its width, as a finger does. */
	private static void swipeLeft(AppHost host, ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		// Worked example for a pager 1000 px wide: the finger goes down at x 850, moves in ten
		// steps of 70 px, 20 ms apart, and lifts at x 150 at 220 ms.
		float y = pager.getHeight() / 2f, x = pager.getWidth() * 0.85f, to = pager.getWidth() * 0.15f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + (to - x) * i / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
		// Pumps 500 ms so the pager can settle on its new page.
		host.pump(500);
	}

	private void gpsOff() {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
	}

	/** Delivers a GCM message to GCMIntentService and returns the notification it posts. */
	private Notification push(AppHost host, String message) {
		// The intent names GCMIntentService directly and carries the RECEIVE action and the
		// message extra that the service reads.
		app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, "com.evteren.GCMIntentService")
				.putExtra("message", message));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait ends only when the first notification's text equals this message, so a
		// notification from an earlier push cannot end it.
		host.until(() -> shadowOf(nm).size() > 0 && message.equals(String.valueOf(shown(nm).extras.getCharSequence(Notification.EXTRA_TEXT))), 10000);
		return shown(nm);
	}

	private static Notification shown(NotificationManager nm) {
		return shadowOf(nm).getAllNotifications().get(0);
	}

	private static String log(int from) {
		try {
			// Returns the log text from offset from. backendLog throws checked exceptions, which
			// are wrapped here so that lambdas can call it.
			return AppHost.backendLog().substring(from);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The first request to path after from (a position in the backend's log) that holds part. */
	private static String line(int from, String path, String part) {
		// Lines are matched as Backend.log writes them: the method, then the path, then the
		// fields. The space after the path keeps a longer path with the same start from matching.
		for (String l : log(from).split("\n")) {
			if (l.startsWith("POST " + path + " ") && l.contains(part)) return l;
		}
		return null;
	}

	private static String md5(File f) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
		// BigInteger(1, d) reads the digest as a positive number, and %032x pads the leading
		// zeros. A digest starting with the byte 0x0a therefore gives 0a..., as the backend's
		// per-byte hex does.
		return String.format("%032x", new BigInteger(1, d));
	}
}
