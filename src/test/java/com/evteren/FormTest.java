/*
 * Robolectric tests that drive the form screen through AppHost. Each test launches the app, logs
 * in, picks an app id and opens a list entry, then fills rows found by name in the items table and
 * clicks views found by their exact text. It checks the rows' JSON data, the dialogs shown and the
 * backend's request log. The log is read by mark: its length is taken before an action and
 * requests() keeps only later lines. File picks reuse the last intent the host recorded as started
 * and feed it a result through the shadow activity, so every helper needs the host field set
 * first.
 */
package com.evteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The qualifiers fix one screen size and density bucket, so layouts and list positions are the
 * same on each run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FormTest {

	/**
	 * Replaced on every launch, by open() or directly in the tab test; each helper that touches
	 * host requires a launch to have happened first.
	 */
	private AppHost host;

	/** The fields show their defaults; pickers, boxes, picked media and a recording take their values. */
	@Test
	public void formShowsDefaultsAndTakesEachValue() throws Exception {
		// openForm returns only once a "Send data" view exists, so all rows below are already
		// built.
		Activity form = openForm("1", 14, AppsBuilderForm.class);
		View root = form.getWindow().getDecorView();
		// The expected defaults come from the loaded form definition; interests and days are JSON
		// arrays, so they are compared as their toString text.
		assertEquals("http://", row(root, "website").getJSONData().getString("website"));
		assertEquals("30", row(root, "age").getJSONData().getString("age"));
		assertEquals("[\"sport\"]", row(root, "interests").getJSONData().get("interests").toString());
		assertEquals("m", row(root, "size").getJSONData().getString("size"));
		assertEquals("Italy", ((Spinner) AppHost.find(row(root, "country"), Spinner.class)).getSelectedItem());
		assertEquals("[\"1\"]", row(root, "days").getJSONData().get("days").toString());

		// updateDate takes a zero-based month, so (2024, 0, 15) must come back as "2024/1/15": the
		// stored text adds one to the month and pads nothing.
		click(row(root, "date"), "Set Date");
		DatePickerDialog date = (DatePickerDialog) host.dialog();
		date.updateDate(2024, 0, 15);
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2024/1/15", row(root, "date").getJSONData().getString("date"));
		// This row opens a date dialog and then a time dialog, each after the previous positive
		// press; month 1 becomes February, giving "2024/2/29" joined to "10:30" by a newline.
		click(row(root, "appointment"), "Set Date/Time");
		((DatePickerDialog) host.dialog()).updateDate(2024, 1, 29);
		host.press(DialogInterface.BUTTON_POSITIVE);
		((TimePickerDialog) host.dialog()).updateTime(10, 30);
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2024/2/29\n10:30", row(root, "appointment").getJSONData().getString("appointment"));
		// The hour is not zero-padded, so 8:45 stays "8:45".
		click(row(root, "time"), "Set Time");
		((TimePickerDialog) host.dialog()).updateTime(8, 45);
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("8:45", row(root, "time").getJSONData().getString("time"));

		click(row(root, "interests"), "Music");
		click(row(root, "size"), "Large");
		((Spinner) AppHost.find(row(root, "country"), Spinner.class)).setSelection(1);
		// Spinner selection is delivered through a posted callback, so the looper is pumped before
		// the values are read.
		host.pump(100);
		// The expected array puts the newly ticked music ahead of the default sport.
		assertEquals("[\"music\",\"sport\"]", row(root, "interests").getJSONData().get("interests").toString());
		assertEquals("l", row(root, "size").getJSONData().getString("size"));
		// The stored value is the option's code, not the label the spinner shows.
		assertEquals("fr", row(root, "country").getJSONData().getString("country"));

		pick(form, "photo", "Select Image", image("pick.png"));
		pick(form, "video", "Select Video", video("clip.mp4"));
		// the player keeps to the platform's states: a start while stopped is refused
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
		record(form, true);
		// System properties are global to the JVM, so the stricter player check is removed here to
		// keep it out of later tests.
		System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		// thumbnailOf gives a name only when the row's ImageView actually holds a drawable.
		assertEquals("pick.png", thumbnailOf(row(root, "photo")));
		assertEquals("clip.mp4", thumbnailOf(row(root, "video")));
		// (?s) lets .* cross the newlines of the row text, so the recorded name may sit on any
		// line.
		assertTrue(texts(row(root, "voice")), texts(row(root, "voice")).matches("(?s).*Recorded_\\d+\\.3gp.*"));
		assertTrue(row(root, "voice").getAudioPath().endsWith(".3gp"));
		// The first ImageButton in the voice row is the play toggle the loop below clicks.
		ImageButton play = AppHost.find(row(root, "voice"), ImageButton.class);
		for (int i = 0; i < 4; i++) play.performClick(); // play, stop, play again, stop
	}

	/** A required field left empty stops the sending and is named. */
	@Test
	public void requiredFieldEmptyIsNamedAndNothingSent() throws Exception {
		Activity form = openForm("1", 14, AppsBuilderForm.class);
		View root = form.getWindow().getDecorView();
		type(row(root, "message"), "Hello");
		// Taken before the click, so only requests caused by this send are looked at below.
		int mark = AppHost.backendLog().length();
		click(root, "Send data");
		String shown = texts(host.dialog().getWindow().getDecorView());
		assertTrue(shown, shown.contains("I can not send the form information"));
		// The missing required field is listed as "> Name" on its own line; message was typed, so
		// it must not be listed.
		assertTrue(shown, shown.contains("> Name\n"));
		assertTrue(shown, !shown.contains("> Message"));
		// Gives any background send a second to reach the backend before the log is checked for
		// absence.
		host.pump(1000);
		// requests() returns an empty string when no logged line after the mark starts with the
		// prefix.
		assertEquals("", requests(mark, "POST /form/post/"));
	}

	/** The filled form goes out as multipart with its files and location; the answer is kept for next time. */
	@Test
	public void filledFormIsSentWithFilesAndItsAnswerFillsItAgain() throws Exception {
		Activity form = openForm("1", 14, AppsBuilderForm.class);
		View root = form.getWindow().getDecorView();
		Location here = new Location("gps");
		here.setLatitude(45.4642);
		here.setLongitude(9.19);
		here.setTime(System.currentTimeMillis());
		// Without the granted permission the form cannot read the last known location and no
		// lat/lng would be sent.
		shadowOf(form.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", here);
		type(row(root, "name"), "Ann");
		// Non-ASCII text checks that the value survives both the multipart post and the cached
		// answer.
		type(row(root, "message"), "Gr\u00fc\u00dfe");
		((Spinner) AppHost.find(row(root, "country"), Spinner.class)).setSelection(1);
		pick(form, "photo", "Select Image", image("pick.png"));
		pick(form, "video", "Select Video", video("clip.mp4"));
		record(form, true);
		// Overwrites the recording with exactly six bytes so the posted part's size can be
		// asserted as "6 bytes".
		Files.write(new File(row(root, "voice").getAudioPath()).toPath(), new byte[] { '#', '!', 'A', 'M', 'R', '\n' });
		int mark = AppHost.backendLog().length();
		click(root, "Send data");
		// Waits for the success dialog, which appears only after the backend has answered.
		host.until(() -> host.dialog() != null && texts(host.dialog().getWindow().getDecorView()).contains("Thank you"), 20000);
		// The trailing space makes the prefix match form 1 only, not ids such as 14 that also
		// start with 1.
		String post = requests(mark, "POST /form/post/1 ");
		assertTrue(post, post.contains("formdatas={\"name\":\"Ann\""));
		assertTrue(post, post.contains(" lat=45.4642") && post.contains(" lng=9.19"));
		assertTrue(post, post.contains("file:photo=pick.png (image/png, "));
		assertTrue(post, post.contains("file:video=clip.mp4 (video/mp4, "));
		assertTrue(post, post.matches("(?s).*file:voice=Recorded_\\d+\\.3gp \\(audio/3gpp, 6 bytes\\).*"));
		host.press(DialogInterface.BUTTON_POSITIVE);
		// The answer is cached under ("form", "1"); its video value names a file in the
		// form_videos cache, which gets a frame because the reopened form thumbnails that copy.
		JSONObject kept = new JSONObject(JSONManager.readFromCacheFile(JSONManager.getCacheFile(form, "form", "1")));
		frame(JSONManager.getCacheFile(form, "form_videos", kept.getString("video")));
		host.back();
		AppsBuilderCategory home = host.until(AppsBuilderCategory.class, 5000);
		((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 14, 14);
		Activity again = host.until(AppsBuilderForm.class, 20000);
		View root2 = again.getWindow().getDecorView();
		// The photo thumbnail loads after the rows, so both the button and the drawable are waited
		// for.
		host.until(() -> find(root2, "Send data") != null && thumbnailOf(row(root2, "photo")) != null, 20000);
		host.until(() -> !host.screenTexts().contains("Loading form..."), 5000);
		assertEquals("Ann", row(root2, "name").getJSONData().getString("name"));
		assertEquals("Gr\u00fc\u00dfe", row(root2, "message").getJSONData().getString("message"));
		assertEquals("France", ((Spinner) AppHost.find(row(root2, "country"), Spinner.class)).getSelectedItem());
		// The reopened video row shows the cached copy's name, "video-" plus the original file
		// name.
		assertEquals("video-clip.mp4", thumbnailOf(row(root2, "video")));
	}

	/** A filter form opens the feed with just the matching items; a feed's add form goes back to the feed. */
	@Test
	public void filterFormShowsMatchesAndAddFormReturnsToFeed() throws Exception {
		// Entry 15 of app 1 is the filter form used by this test.
		Activity filter = openForm("1", 15, AppsBuilderForm.class);
		type(row(filter.getWindow().getDecorView(), "keyword"), "market");
		int mark = AppHost.backendLog().length();
		click(filter.getWindow().getDecorView(), "Send data");
		// Sending a filter form starts a feed screen instead of posting to the form endpoint.
		AppsBuilderFeed found = host.until(AppsBuilderFeed.class, 20000);
		ListView items = (ListView) found.findViewById(android.R.id.list);
		host.until(() -> items.getCount() > 0, 10000);
		assertEquals(1, items.getCount());
		assertTrue(host.screenTexts(), host.screenTexts().contains("Weekend market"));
		// The filter values go to /feed/convert as the same formdatas field a normal send uses.
		assertTrue(requests(mark, "POST /feed/convert ").contains("formdatas={\"keyword\":\"market\"}"));

		host.back();
		// Back must return to the very same filter instance, with no send progress left over.
		host.until(() -> host.top() == filter, 5000);
		assertTrue(host.screenTexts(), !host.screenTexts().contains("Sending form data..."));
		host.back();
		AppsBuilderCategory home = host.until(AppsBuilderCategory.class, 5000);
		((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		AppsBuilderFeed news = host.until(AppsBuilderFeed.class, 20000);
		// The feed's add menu item opens that feed's own form.
		shadowOf(news).clickMenuItem(R.id.add);
		Activity add = host.until(AppsBuilderForm.class, 20000);
		host.until(() -> find(add.getWindow().getDecorView(), "Send data") != null, 20000);
		type(row(add.getWindow().getDecorView(), "title"), "Street party");
		mark = AppHost.backendLog().length();
		click(add.getWindow().getDecorView(), "Send data");
		AppsBuilderFeed back = host.until(AppsBuilderFeed.class, 20000);
		ListView all = (ListView) back.findViewById(android.R.id.list);
		// After the add form is sent the feed screen is shown again and reloads; five items are
		// expected then.
		host.until(() -> all.getCount() == 5, 10000);
		// The addform extra carries the id the add form posted to, matching /form/post/3 below.
		assertEquals("3", back.getIntent().getStringExtra("addform"));
		assertTrue(requests(mark, "POST /form/post/3 ").contains("formdatas={\"title\":\"Street party\""));
	}

	/** What was typed is kept when the form goes and is back when it opens again without firstopen. */
	@Test
	public void unfinishedInputComesBack() throws Exception {
		Activity form = openForm("1", 14, AppsBuilderForm.class);
		View root = form.getWindow().getDecorView();
		type(row(root, "name"), "Bob");
		click(row(root, "interests"), "Travel");
		((Spinner) AppHost.find(row(root, "country"), Spinner.class)).setSelection(2);
		pick(form, "photo", "Select Image", image("kept.png"));
		// recreate() destroys this instance and builds a new one, so the typed values must come
		// back from saved state.
		form.recreate();
		// A different top activity with its "Send data" view proves the new instance finished
		// loading.
		host.until(() -> host.top() != form && find(host.top().getWindow().getDecorView(), "Send data") != null, 20000);
		View again = host.top().getWindow().getDecorView();
		assertEquals("Bob", row(again, "name").getJSONData().getString("name"));
		// Travel is added after the default sport, giving a two-element array.
		assertEquals("[\"sport\",\"travel\"]", row(again, "interests").getJSONData().get("interests").toString());
		assertEquals("United Kingdom", ((Spinner) AppHost.find(row(again, "country"), Spinner.class)).getSelectedItem());
		assertEquals("kept.png", thumbnailOf(row(again, "photo")));
	}

	/** The form as a fragment in the tab host (app 2, More > Sign up): loads, takes a picture, sends. */
	@Test
	public void fragmentFormInTabHostLoadsAndSends() throws Exception {
		// This test does not go through open(), so it sets host itself.
		host = AppHost.launch(null);
		host.login("test", "test");
		host.appId("2");
		AppsBuilderTabView tabs = host.until(AppsBuilderTabView.class, 30000);
		((ViewGroup) tabs.findViewById(R.id.tabscontainer)).getChildAt(4).performClick();
		host.until(() -> AppHost.find(tabs.findViewById(R.id.realtabcontent), ListView.class) != null, 20000);
		ListView more = (ListView) AppHost.find(tabs.findViewById(R.id.realtabcontent), ListView.class);
		host.until(() -> more.getCount() > 1, 10000);
		more.performItemClick(null, 1, 1);
		// The form is a fragment here, so its rows live in the tab activity's window, not in one
		// of their own.
		View root = tabs.getWindow().getDecorView();
		host.until(() -> find(root, "Send data") != null, 20000);
		assertEquals("http://", row(root, "website").getJSONData().getString("website"));
		type(row(root, "name"), "Cleo");
		type(row(root, "message"), "From the tabs");
		// The pick result goes to the tab activity, which hosts the fragment that started the
		// chooser.
		pick(tabs, "photo", "Select Image", image("tab.png"));
		assertEquals("tab.png", thumbnailOf(row(root, "photo")));
		int mark = AppHost.backendLog().length();
		click(root, "Send data");
		host.until(() -> host.dialog() != null && texts(host.dialog().getWindow().getDecorView()).contains("Thank you"), 20000);
		String post = requests(mark, "POST /form/post/1 ");
		assertTrue(post, post.contains("formdatas={\"name\":\"Cleo\"") && post.contains("file:photo=tab.png (image/png, "));
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.back();
		// Back removes the form fragment; its "Send data" view disappearing proves that.
		host.until(() -> find(root, "Send data") == null, 5000);
		((ListView) AppHost.find(tabs.findViewById(R.id.realtabcontent), ListView.class)).performItemClick(null, 1, 1);
		host.until(() -> find(root, "Send data") != null, 20000);
		host.until(() -> !host.screenTexts().contains("Loading form..."), 5000);
		assertEquals("Cleo", row(root, "name").getJSONData().getString("name"));
		// Checks the spinner also clears in the fragment when the server gives no usable answer.
		sendUnanswered(root);

		// the filter form of the Home tab shows its feed over it; back, the form is free again
		host.back();
		((ViewGroup) tabs.findViewById(R.id.tabscontainer)).getChildAt(0).performClick();
		host.until(() -> AppHost.find(tabs.findViewById(R.id.realtabcontent), ListView.class) != null
				&& ((ListView) AppHost.find(tabs.findViewById(R.id.realtabcontent), ListView.class)).getCount() > 9, 20000);
		((ListView) AppHost.find(tabs.findViewById(R.id.realtabcontent), ListView.class)).performItemClick(null, 9, 9);
		host.until(() -> find(root, "Send data") != null, 20000);
		type(row(root, "keyword"), "market");
		click(root, "Send data");
		host.until(() -> host.screenTexts().contains("Weekend market"), 20000);
		host.back();
		// After back the feed is gone and the form must not still show its sending progress.
		host.until(() -> !host.screenTexts().contains("Weekend market"), 5000);
		assertTrue(!host.screenTexts().contains("Sending form data..."));
	}

	/** The refusals: a file of the wrong kind or a recorder left without recording sets nothing; a refused form says so. */
	@Test
	public void refusedInputShowsItsError() throws Exception {
		Activity form = openForm("1", 14, AppsBuilderForm.class);
		View root = form.getWindow().getDecorView();
		File text = new File(form.getCacheDir(), "notes.txt");
		// A text file is picked as a photo so the form's image check refuses it.
		Files.write(text.toPath(), "not a picture".getBytes());
		pick(form, "photo", "Select Image", text);
		assertTrue(texts(host.dialog().getWindow().getDecorView()).contains("No image file found"));
		// Counted before the press, because confirming the error starts the chooser again, adding
		// exactly one intent.
		int started = host.external.size();
		host.press(DialogInterface.BUTTON_POSITIVE);
		// The refused file leaves the photo path unset.
		assertEquals(null, row(root, "photo").getImagePath());
		assertEquals(started + 1, host.external.size());
		assertEquals(Intent.ACTION_CHOOSER, host.external.get(started).getAction());
		// a pick that gives no path shows no Delete; a file that can't be read is taken without a thumbnail
		pick(form, "video", "Select Video", Uri.parse("content://com.example.documents/document/7"));
		// A content Uri yields no file path, so the row keeps its Delete button hidden.
		assertEquals(View.GONE, find(row(root, "video"), "Delete").getVisibility());
		// Files that don't exist are still taken by name; the rows show the names without
		// thumbnails.
		pick(form, "video", "Select Video", new File(form.getCacheDir(), "gone.mp4"));
		pick(form, "photo", "Select Image", new File(form.getCacheDir(), "gone.png"));
		assertTrue(texts(row(root, "video")).contains("gone.mp4") && texts(row(root, "photo")).contains("gone.png"));
		// Finishing the recorder without starting it leaves the voice row empty.
		record(form, false);
		assertTrue(texts(row(root, "voice")).contains("No audio file chosen"));
		assertEquals(null, row(root, "voice").getAudioPath());

		// A single space counts as filled for the required check, but the backend refuses the
		// send.
		type(row(root, "name"), " ");
		type(row(root, "message"), " ");
		int mark = AppHost.backendLog().length();
		click(root, "Send data");
		host.until(() -> host.dialog() != null && texts(host.dialog().getWindow().getDecorView()).contains("Form data were not sent. Try again!"), 20000);
		// The refused send still went out, carrying the space as the name.
		assertTrue(requests(mark, "POST /form/post/1 ").contains("formdatas={\"name\":\" \""));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(!host.screenTexts().contains("Sending form data..."));
	}

	/** No usable answer leaves no spinner up: a form the server lost, a success without message, a reply that is none. */
	@Test
	public void spinnersGoWithoutUsableAnswer() throws Exception {
		// Started before the definition is deleted, so the backend data folder exists.
		AppHost.startBackend();
		Path def = new File(AppHost.backendData, "forms/1.json").toPath();
		byte[] kept = Files.readAllBytes(def);
		// With form 1's definition gone, loading fails; the wait below checks the loading message
		// is cleared anyway.
		Files.delete(def);
		try {
			Activity lost = open("1", 14, AppsBuilderForm.class);
			host.until(() -> lost.findViewById(R.id.items) != null && !host.screenTexts().contains("Loading form..."), 20000);
		} finally {
			// Restored in finally so later steps and tests find the definition again.
			Files.write(def, kept);
		}
		host.back();
		((ListView) host.until(AppsBuilderCategory.class, 5000).findViewById(android.R.id.list)).performItemClick(null, 14, 14);
		View root = host.until(AppsBuilderForm.class, 20000).getWindow().getDecorView();
		host.until(() -> find(root, "Send data") != null, 20000);
		type(row(root, "name"), "Dan");
		type(row(root, "message"), "Hi");
		sendUnanswered(root);
	}

	// ---- helpers

	/** Sends while the server answers a success without message, then while it no longer has the form. */
	private void sendUnanswered(View root) throws Exception {
		Path def = new File(AppHost.backendData, "forms/1.json").toPath();
		byte[] kept = Files.readAllBytes(def);
		try {
			// Adds an empty "message" key at the start of the definition's top-level object, so
			// the next send succeeds without a message to show.
			Files.write(def, new String(kept, "UTF-8").replaceFirst("\\{", "{\"message\": \"\",").getBytes("UTF-8"));
			click(root, "Send data");
			// With no message there is no dialog, so the only check is that the sending spinner
			// goes away.
			host.until(() -> !host.screenTexts().contains("Sending form data..."), 20000);
			// Without the definition the next post fails and must end in an error dialog.
			Files.delete(def);
			click(root, "Send data");
			host.until(() -> host.dialog() != null && texts(host.dialog().getWindow().getDecorView()).contains("form data were not sent"), 20000);
			host.press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(!host.screenTexts().contains("Sending form data..."));
		} finally {
			// The saved bytes are written back even if an assertion above fails.
			Files.write(def, kept);
		}
	}

	/** The requests starting with start that the backend logged after mark (the log's length then), one a line. */
	private static String requests(int mark, String start) throws Exception {
		StringBuilder found = new StringBuilder();
		// Only text after the mark is split into lines, so mark must not exceed the log's current
		// length.
		for (String line : AppHost.backendLog().substring(mark).split("\n")) {
			if (line.startsWith(start)) found.append(line).append('\n');
		}
		return found.toString();
	}

	/**
	 * Types into the first EditText found in the row.
	 */
	private void type(RowItem row, String text) {
		((EditText) AppHost.find(row, EditText.class)).setText(text);
	}

	private Activity openForm(String appId, int position, Class<? extends Activity> screen) throws Exception {
		Activity form = open(appId, position, screen);
		host.until(() -> find(form.getWindow().getDecorView(), "Send data") != null, 20000);
		return form;
	}

	/**
	 * Used alone when the form is expected to fail loading; openForm adds the wait for "Send
	 * data".
	 */
	private Activity open(String appId, int position, Class<? extends Activity> screen) throws Exception {
		host = AppHost.launch(null);
		host.login("test", "test");
		host.appId(appId);
		AppsBuilderCategory home = host.until(AppsBuilderCategory.class, 30000);
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// The category list fills asynchronously, so the entry must exist before it is clicked.
		host.until(() -> list.getCount() > position, 20000);
		// The position is passed as the item id as well.
		list.performItemClick(null, position, position);
		return host.until(screen, 20000);
	}

	/** The picker's answer: the chooser started by the button gets a content/file Uri back. */
	private void pick(Activity form, String name, String button, File file) {
		// Uri.fromFile gives a file scheme Uri that carries the file's path.
		pick(form, name, button, Uri.fromFile(file));
	}

	private void pick(Activity form, String name, String button, Uri uri) {
		click(row(form.getWindow().getDecorView(), name), button);
		// The button must have started a chooser, which is the last intent the host recorded.
		Intent chooser = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Feeds RESULT_OK with the Uri back to the activity that started the chooser; pumping lets
		// the form handle it.
		shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		host.pump(100);
	}

	/** "Record new audio file" runs AudioRecorder: start, stop (when speaking), finish. */
	private void record(Activity form, boolean speak) {
		// Select Audio opens a list dialog; item 1 starts the recorder screen.
		click(row(form.getWindow().getDecorView(), "voice"), "Select Audio");
		((AlertDialog) host.dialog()).getListView().performItemClick(null, 1, 1);
		// Robolectric's player plays no file: it needs to be told the recording's length
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The recorder is a separate activity, awaited before its buttons are used.
		AudioRecorder recorder = host.until(AudioRecorder.class, 5000);
		if (speak) {
			recorder.findViewById(R.id.StartRecording).performClick();
			recorder.findViewById(R.id.StopRecording).performClick();
		}
		recorder.findViewById(R.id.FinishButton).performClick();
		// Finish returns to the form, which must be on top again before the row is read.
		host.until(() -> host.top() == form, 5000);
	}

	private File image(String name) throws Exception {
		File f = new File(host.top().getCacheDir(), name);
		// A 40x30 bitmap written as PNG gives a real image file the form can decode.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private File video(String name) throws Exception {
		File f = new File(host.top().getCacheDir(), name);
		// Writes twelve bytes as the video file, then registers a frame since Robolectric cannot
		// decode it.
		Files.write(f.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
		frame(f);
		return f;
	}

	/** Robolectric decodes no video: gives the platform's thumbnailer a frame for the file. */
	private static void frame(File f) {
		String path = f.getAbsolutePath();
		// Metadata and frame are keyed by the absolute path, so they only apply when the app opens
		// this exact path.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		frame.eraseColor(0xFFCC6633);
		// The frame is registered at time 0, where the thumbnailer reads it.
		ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
	}

	/** The file name shown beside a visible thumbnail, null without one. */
	private String thumbnailOf(RowItem row) {
		ImageView thumb = (ImageView) AppHost.find(row, ImageView.class);
		if (thumb == null || thumb.getDrawable() == null) return null;
		// The file name is taken as the last line of the row's text.
		return texts(row).split("\n")[texts(row).split("\n").length - 1];
	}

	private RowItem row(View root, String name) {
		// Only direct children of the items table are scanned, so rows nested deeper are not
		// found.
		TableLayout table = (TableLayout) root.findViewById(R.id.items);
		for (int i = 0; i < table.getChildCount(); i++) {
			View v = table.getChildAt(i);
			if (v instanceof RowItem && name.equals(((RowItem) v).getName())) return (RowItem) v;
		}
		// Fails the test naming the missing field instead of returning null.
		throw new AssertionError("no field " + name);
	}

	private void click(View root, String text) {
		View v = find(root, text);
		// The message of a failed lookup is the text that was searched for.
		assertNotNull(text, v);
		v.performClick();
		// Lets the click's posted work run before the caller checks results.
		host.pump(50);
	}

	private static String texts(View root) {
		// Gathers the texts shown under the view, using AppHost's helper.
		return AppHost.texts(root);
	}

	private static View find(View root, String text) {
		// Matches only the whole text exactly, never a part of it.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			// Depth-first in child order; the first match found is returned.
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = find(g.getChildAt(i), text);
				if (v != null) return v;
			}
		}
		return null;
	}
}
