package com.evteren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Feeds, news, video and web pages, as activities (app 1) and fragments (apps 2 lowpanel, 3 tabslide). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FeedTest {

	private static final String[] NEWS = {"Town library opens", "Weekend market", "Concert in the park", "New bike lanes", "School holidays"};
	private static final String MARKET = "http://localhost:8080/pages/market.html";
	private static final String CSS = "<style type='text/css'>body{font-family:sans-serif;font-size:15px;color:#212121;margin:8px}"
			+ "img{max-width:100%}h1,h2,h3{color:#1565C0}</style>";
	private static final String WELCOME = "<html><body><h1>Welcome</h1><p>This page comes from the category option txt (Base64).</p></body></html>";

	/** The preview start with an app id; returns at the home screen. */
	private AppHost start(String id) throws Exception {
		AppHost host = AppHost.launch(null);
		host.login("test", "test");
		host.appId(id);
		host.until(() -> host.depth() > 1, 30000);
		host.pump(300);
		return host;
	}

	private View screen(AppHost host) {
		return host.top().getWindow().getDecorView();
	}

	private ListView list(View root) {
		return (ListView) root.findViewById(android.R.id.list);
	}

	private int rows(View root) {
		return list(root).getAdapter().getCount();
	}

	/** Scrolls to row position of the ListView under root and taps it. */
	private void tap(AppHost host, View root, int position) {
		host.until(() -> list(root) != null && list(root).getCount() > position, 10000);
		tap(host, list(root), position);
	}

	private void tap(AppHost host, ListView list, int position) {
		list.setSelection(position);
		host.until(() -> list.getLastVisiblePosition() >= position, 10000);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		host.pump(200);
	}

	/** The grid cell under root whose texts start with title (the adapter tags each cell with its position). */
	private View cell(View root, String title) {
		if (root.getTag() instanceof Integer && root.hasOnClickListeners() && root.isShown() && AppHost.texts(root).startsWith(title)) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = cell(((ViewGroup) root).getChildAt(i), title);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** The ListView under root that shows text. */
	private ListView listWith(View root, String text) {
		if (root instanceof ListView && AppHost.texts(root).contains(text)) return (ListView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView v = listWith(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		}
		return null;
	}

	private int newsCells(View root) {
		int n = 0;
		for (String t : NEWS) if (cell(root, t) != null) n++;
		return n;
	}

	/** Chooses itemId in the header's popup menu (R.id.right_btn under root). */
	private void menu(AppHost host, View root, int itemId) {
		root.findViewById(R.id.right_btn).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		host.pump(100);
	}

	private void search(AppHost host, View root, String text) {
		menu(host, root, R.id.search);
		host.type(host.dialog(), text);
		host.press(DialogInterface.BUTTON_POSITIVE);
	}

	private WebView web(AppHost host) {
		return (WebView) host.top().findViewById(R.id.content);
	}

	private String url(AppHost host) {
		return shadowOf(web(host)).getLastLoadedUrl();
	}

	private String loaded(AppHost host) {
		ShadowWebView.LoadDataWithBaseURL d = shadowOf(web(host)).getLastLoadDataWithBaseURL();
		return d == null ? null : d.data;
	}

	private void assertReader(AppHost host, String title) {
		assertTrue(loaded(host), loaded(host).startsWith("<h2>" + title + "</h2>"));
	}

	private Intent lastExternal(AppHost host) {
		return host.external.get(host.external.size() - 1);
	}

	private void assertViewsMarket(AppHost host) {
		assertEquals(Intent.ACTION_VIEW, lastExternal(host).getAction());
		assertEquals(MARKET, lastExternal(host).getDataString());
		assertEquals("text/html", lastExternal(host).getType());
	}

	private AppsBuilderApplication app(AppHost host) {
		return (AppsBuilderApplication) host.top().getApplication();
	}

	/** A converted feed with item 1 marked show "link" with a content type (the converter never marks one). */
	private String linkFeed(JSONObject feed) throws Exception {
		JSONObject f = new JSONObject(feed.toString());
		f.getJSONArray("items").getJSONObject(1).put("show", "link").put("content", "text/html");
		return f.toString();
	}

	/** The lowpanel host's R.id.realtabcontent. */
	private ViewGroup tabContent(AppHost host) {
		return (ViewGroup) host.top().findViewById(R.id.realtabcontent);
	}

	/** The screen added last into R.id.realtabcontent. */
	private View lastTab(AppHost host) {
		return tabContent(host).getChildAt(tabContent(host).getChildCount() - 1);
	}

	private void tab(AppHost host, int index) {
		((ViewGroup) host.top().findViewById(R.id.tabscontainer)).getChildAt(index).performClick();
		host.pump(200);
	}

	/** Opens the row of that name in the lowpanel host's "more" tab (the fifth), coming from the home tab. */
	private void openMore(AppHost host, String name) {
		tab(host, 0);
		tab(host, 4);
		host.until(() -> list(tabContent(host)) != null && list(tabContent(host)).getChildCount() > 0, 10000);
		ListView list = list(tabContent(host));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).startsWith(name)) {
				tap(host, tabContent(host), i);
				return;
			}
		}
		fail(name + " not in more");
	}

	// a news feed as a list (title, description, thumb); search, also after opening a found item; refresh;
	// the add form; the same feed as a grid
	@Test
	public void newsListAndGrid() throws Exception {
		AppHost host = start("1");
		tap(host, screen(host), 0);
		host.until(AppsBuilderFeed.class, 10000);
		host.until(() -> rows(screen(host)) == 5, 10000);
		assertTrue(host.screenTexts().contains("Town library opens\nThe new library opens on Saturday."));
		ImageView thumb = (ImageView) list(screen(host)).getChildAt(0).findViewById(R.id.image);
		host.until(() -> thumb.getDrawable() != null, 10000);

		search(host, screen(host), "MARKET");
		assertEquals(1, rows(screen(host)));
		assertTrue(host.screenTexts().contains("Weekend market"));
		search(host, screen(host), "");
		assertEquals(5, rows(screen(host)));
		search(host, screen(host), "band");
		tap(host, screen(host), 0);
		host.until(AppsBuilderWebView.class, 10000);
		assertReader(host, "Concert in the park");
		host.back();
		host.until(AppsBuilderFeed.class, 10000);
		search(host, screen(host), "");
		assertEquals(5, rows(screen(host)));

		search(host, screen(host), "library");
		int mark = AppHost.backendLog().length();
		menu(host, screen(host), R.id.refresh);
		host.until(() -> rows(screen(host)) == 5, 10000);
		assertTrue(AppHost.backendLog().substring(mark).contains("POST /feed/convert"));

		menu(host, screen(host), R.id.add);
		AppsBuilderForm form = host.until(AppsBuilderForm.class, 10000);
		assertEquals("3", form.getIntent().getStringExtra("formId"));
		host.until(() -> host.screenTexts().contains("Picture"), 10000);
		host.back();
		host.back();

		host.until(AppsBuilderCategory.class, 10000);
		tap(host, screen(host), 1);
		host.until(AppsBuilderFeed.class, 10000);
		host.until(() -> newsCells(screen(host)) == 5, 10000);
		ImageView image = (ImageView) cell(screen(host), "Concert in the park").findViewById(R.id.image);
		host.until(() -> image.getDrawable() != null, 10000);
		cell(screen(host), "Concert in the park").performClick();
		host.until(AppsBuilderWebView.class, 10000);
		assertReader(host, "Concert in the park");
	}

	// the news feed in the lowpanel host (app 2): list, search (also after opening a found item), refresh, add form
	@Test
	public void newsListFragment() throws Exception {
		AppHost host = start("2");
		host.until(AppsBuilderTabView.class, 10000);
		tab(host, 1);
		host.until(() -> list(tabContent(host)) != null && rows(tabContent(host)) == 5, 10000);
		assertTrue(host.screenTexts().contains("Weekend market\nFarmers and craftsmen fill the square on Sunday."));
		search(host, tabContent(host), "band");
		assertEquals(1, rows(tabContent(host)));
		tap(host, tabContent(host), 0);
		host.until(AppsBuilderWebView.class, 10000);
		assertReader(host, "Concert in the park");
		host.back();
		host.until(AppsBuilderTabView.class, 10000);
		search(host, tabContent(host), "");
		assertEquals(5, rows(tabContent(host)));

		search(host, tabContent(host), "library");
		menu(host, tabContent(host), R.id.refresh);
		host.until(() -> rows(tabContent(host)) == 5, 10000);
		menu(host, tabContent(host), R.id.add);
		host.until(() -> host.screenTexts().contains("Picture"), 10000);
	}

	// the news feed in the tabslide host (app 3): the news grid with thumbs, search (also after opening a found item)
	@Test
	public void newsGridTabSlide() throws Exception {
		AppHost host = start("3");
		host.until(AppsBuilderTabSlideActivity.class, 10000);
		host.until(() -> newsCells(screen(host)) == 5, 10000);
		ImageView image = (ImageView) cell(screen(host), "Weekend market").findViewById(R.id.image);
		host.until(() -> image.getDrawable() != null, 10000);
		search(host, screen(host), "band");
		assertEquals(1, newsCells(screen(host)));
		cell(screen(host), "Concert in the park").performClick();
		host.until(AppsBuilderWebView.class, 10000);
		assertReader(host, "Concert in the park");
		host.back();
		host.until(AppsBuilderTabSlideActivity.class, 10000);
		search(host, screen(host), "");
		assertEquals(5, newsCells(screen(host)));
	}

	// insidelink opens AppsBuilderWebView with the link; content opens the reader (content + css), prev/next,
	// share; a "link" item (the feed in the "feed" extra, as a filter form gives it) starts ACTION_VIEW of its link
	@Test
	public void openItems() throws Exception {
		AppHost host = start("1");
		tap(host, screen(host), 0);
		AppsBuilderFeed list = host.until(AppsBuilderFeed.class, 10000);
		tap(host, screen(host), 1);
		host.until(AppsBuilderWebView.class, 10000);
		assertEquals(MARKET, url(host));
		assertTrue(host.screenTexts().contains("Weekend market"));
		host.back();

		host.until(AppsBuilderFeed.class, 10000);
		tap(host, screen(host), 0);
		host.until(AppsBuilderWebView.class, 10000);
		assertReader(host, "Town library opens");
		assertTrue(loaded(host), loaded(host).endsWith(CSS));
		host.top().findViewById(R.id.next).performClick();
		assertEquals(MARKET, url(host));
		host.top().findViewById(R.id.next).performClick();
		assertReader(host, "Concert in the park");
		host.top().findViewById(R.id.prev).performClick();
		host.top().findViewById(R.id.prev).performClick();
		assertReader(host, "Town library opens");
		menu(host, screen(host), R.id.share);
		Intent share = lastExternal(host).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Look this: Town library opens", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://localhost:8080/pages/about.html", share.getStringExtra(Intent.EXTRA_TEXT));
		host.back();

		host.until(AppsBuilderFeed.class, 10000);
		list.startActivity(new Intent(list, AppsBuilderFeed.class).putExtra("category", new ArrayList<>(List.of(0)))
				.putExtra("feed", linkFeed(list.feed)));
		host.until(() -> host.top() != list && host.top() instanceof AppsBuilderFeed, 10000);
		tap(host, screen(host), 1);
		assertViewsMarket(host);

		// with the slider flag, the given feed opens its first item at once
		list.startActivity(new Intent(list, AppsBuilderFeed.class).putExtra("category", new ArrayList<>(List.of(0)))
				.putExtra("feed", linkFeed(list.feed)).putExtra("slider", true));
		host.until(AppsBuilderWebView.class, 10000);
		assertReader(host, "Town library opens");
	}

	// opening items in the lowpanel host: insidelink, content, and a "link" item of a feed given as the filter form gives it
	@Test
	public void openItemsFragment() throws Exception {
		AppHost host = start("2");
		AppsBuilderTabView tabs = host.until(AppsBuilderTabView.class, 10000);
		tab(host, 1);
		tap(host, tabContent(host), 1);
		host.until(AppsBuilderWebView.class, 10000);
		assertEquals(MARKET, url(host));
		host.back();
		host.until(AppsBuilderTabView.class, 10000);
		tap(host, tabContent(host), 4);
		host.until(AppsBuilderWebView.class, 10000);
		assertReader(host, "School holidays");
		host.back();

		host.until(AppsBuilderTabView.class, 10000);
		Bundle args = new Bundle();
		args.putString("feed", linkFeed(app(host).getFeed()));
		args.putIntegerArrayList("category", new ArrayList<>(List.of(1)));
		tabs.getSupportFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, Fragment.instantiate(tabs, AppsBuilderFragmentFeed.class.getName(), args))
				.addToBackStack("tag").commit();
		host.pump(200);
		tap(host, tabContent(host), 1);
		assertViewsMarket(host);
	}

	// opening items in the tabslide host: an insidelink cell, a content cell, a "link" item (feed given by replaceFragment)
	@Test
	public void openItemsTabSlide() throws Exception {
		AppHost host = start("3");
		AppsBuilderTabSlideActivity tabs = host.until(AppsBuilderTabSlideActivity.class, 10000);
		host.until(() -> newsCells(screen(host)) == 5, 10000);
		cell(screen(host), "Weekend market").performClick();
		host.until(AppsBuilderWebView.class, 10000);
		assertEquals(MARKET, url(host));
		host.back();
		host.until(AppsBuilderTabSlideActivity.class, 10000);
		cell(screen(host), "Town library opens").performClick();
		host.until(AppsBuilderWebView.class, 10000);
		assertReader(host, "Town library opens");
		host.back();

		// the tab list is static: its first tab is put back afterwards for the tests that follow
		List<Bundle> bundles = ReflectionHelpers.getStaticField(AppsBuilderTabSlideActivity.class, "bundles");
		Bundle news = bundles.get(0);
		Bundle args = new Bundle();
		args.putString("class", AppsBuilderFragmentFeed.class.getName());
		args.putString("feed", linkFeed(app(host).getFeed()));
		args.putIntegerArrayList("category", new ArrayList<>(List.of(0)));
		try {
			tabs.replaceFragment(args);
			host.until(() -> newsCells(screen(host)) == 5, 10000);
			cell(screen(host), "Weekend market").performClick();
			host.pump(100);
			assertViewsMarket(host);
		} finally {
			bundles.set(0, news);
		}
	}

	/** As VideoView does once its player is prepared: the controller gets its anchor (and so the full-screen button). */
	private View fullScreenButton(VideoView video) {
		MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
		controller.setAnchorView(video);
		return controller.getChildAt(controller.getChildCount() - 1);
	}

	private void prepared(VideoView video) {
		shadowOf(video).getOnPreparedListener().onPrepared(null);
	}

	/** On the video screen: the thumb shows, a tap plays the mp4 source with the h3 title; full screen and back keep
	 * the position, also the second time. */
	private void playAndFullScreen(AppHost host, String title, Class<? extends android.app.Activity> screen) {
		host.until(() -> host.top().findViewById(R.id.thumb) != null, 10000);
		ImageView thumb = (ImageView) host.top().findViewById(R.id.thumb);
		host.until(() -> thumb.getBackground() != null, 10000);
		thumb.performClick();
		AppsBuilderVideoView video = (AppsBuilderVideoView) host.top().findViewById(R.id.video);
		assertEquals("http://localhost:8080/media/clip.mp4", shadowOf(video).getVideoPath());
		assertEquals(title, ((TextView) host.top().findViewById(R.id.video_title)).getText().toString());
		prepared(video);
		assertTrue(video.isPlaying());
		for (int at : new int[] {4000, 9000}) {
			video.seekTo(at);
			fullScreenButton(video).performClick();
			AppsBuilderFullScreenVideoView full = host.until(AppsBuilderFullScreenVideoView.class, 10000);
			assertEquals("http://localhost:8080/media/clip.mp4", full.getIntent().getStringExtra("videoPath"));
			VideoView fullVideo = (VideoView) full.findViewById(R.id.fullvideoview);
			prepared(fullVideo);
			assertEquals(at, fullVideo.getCurrentPosition());
			fullVideo.seekTo(at + 3000);
			fullScreenButton(fullVideo).performClick();
			host.until(screen, 10000);
			prepared(video);
			assertEquals(at + 3000, video.getCurrentPosition());
		}
	}

	// a video feed opens the player of the tapped video (its sources list the 3gp first, the mp4 plays)
	@Test
	public void videoFeed() throws Exception {
		AppHost host = start("1");
		tap(host, screen(host), 3);
		host.until(AppsBuilderFeed.class, 10000);
		tap(host, screen(host), 1);
		host.until(AppsBuilderWebView.class, 10000);
		playAndFullScreen(host, "Market day", AppsBuilderWebView.class);

		// with no feed loaded (the app's process was started anew), the video and news screens open empty
		app(host).setFeed(null);
		for (String type : new String[] {"video", "news"}) {
			android.app.Activity before = host.top();
			before.startActivity(new Intent(before, AppsBuilderWebView.class).putExtra("feedType", type)
					.putExtra("category", new ArrayList<>(List.of(3))));
			host.until(() -> host.top() != before && host.top() instanceof AppsBuilderWebView, 10000);
		}
	}

	// video feed and slider as fragments (app 2): a video slider adds the player of its first video to the tab
	@Test
	public void videoSliderFragment() throws Exception {
		AppHost host = start("2");
		host.until(AppsBuilderTabView.class, 10000);
		openMore(host, "Video clips");
		playAndFullScreen(host, "Harbour at dawn", AppsBuilderTabView.class);
		host.back();
		host.back();
		openMore(host, "Video clips");
		host.until(() -> host.top().findViewById(R.id.thumb) != null, 10000);
		assertTrue(host.top().findViewById(R.id.holderplay).isShown());

		// with no feed loaded, the video fragment opens empty
		app(host).setFeed(null);
		Bundle args = new Bundle();
		args.putString("feedType", "video");
		args.putIntegerArrayList("category", new ArrayList<>(List.of(8)));
		AppsBuilderTabView tabs = (AppsBuilderTabView) host.top();
		tabs.getSupportFragmentManager().beginTransaction()
				.add(R.id.realtabcontent, Fragment.instantiate(tabs, AppsBuilderFragmentWebView.class.getName(), args))
				.addToBackStack("tag").commit();
		host.pump(300);
		assertSame(tabs, host.top());
	}

	// the video feed in the tabslide host (app 3): the video tab's list opens the player; opened again, it shows the thumb
	@Test
	public void videoTabSlide() throws Exception {
		AppHost host = start("3");
		host.until(AppsBuilderTabSlideActivity.class, 10000);
		pageTo(host, 3);
		host.until(() -> listWith(screen(host), "Harbour at dawn") != null, 10000);
		tap(host, listWith(screen(host), "Harbour at dawn"), 0);
		host.until(AppsBuilderWebView.class, 10000);
		playAndFullScreen(host, "Harbour at dawn", AppsBuilderWebView.class);
		host.back();
		host.until(AppsBuilderTabSlideActivity.class, 10000);
		tap(host, listWith(screen(host), "Harbour at dawn"), 0);
		host.until(() -> host.top().findViewById(R.id.thumb) != null, 10000);
		assertTrue(host.top().findViewById(R.id.holderplay).isShown());
	}

	/** Taps the title of page index in the tabslide indicator. */
	private void pageTo(AppHost host, int index) {
		((ViewGroup) ((ViewGroup) host.top().findViewById(R.id.indicator)).getChildAt(0)).getChildAt(index).performClick();
		host.pump(200);
	}

	private static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
	}

	private String cachedPage() throws Exception {
		return new String(Files.readAllBytes(new File(AppHost.backendData, "files/pages/cached.html").toPath()), StandardCharsets.UTF_8);
	}

	/** Since mark the page was asked for through /url/get twice: first without an md5, then with its md5. */
	private void assertCachedTwice(int mark) throws Exception {
		String log = AppHost.backendLog().substring(mark);
		List<String> asked = new ArrayList<>();
		for (String line : log.split("\n")) if (line.startsWith("POST /url/get") && line.contains("cached.html")) asked.add(line);
		assertEquals(log, 2, asked.size());
		assertFalse(asked.get(0).contains("md5="));
		assertTrue(asked.get(1).endsWith(" md5=" + md5(cachedPage())));
	}

	// a site loads its URL; a cached site loads through /url/get and the next open sends the md5 and uses the
	// cached copy; an html category shows its Base64 text decoded
	@Test
	public void webPages() throws Exception {
		AppHost host = start("1");
		tap(host, screen(host), 10);
		host.until(AppsBuilderWebView.class, 10000);
		assertEquals("http://localhost:8080/pages/about.html", url(host));
		host.back();

		int mark = AppHost.backendLog().length();
		for (int i = 0; i < 2; i++) {
			host.until(AppsBuilderCategory.class, 10000);
			tap(host, screen(host), 11);
			host.until(AppsBuilderWebView.class, 10000);
			host.until(() -> loaded(host) != null, 10000);
			assertEquals(cachedPage(), loaded(host));
			host.back();
		}
		assertCachedTwice(mark);

		host.until(AppsBuilderCategory.class, 10000);
		tap(host, screen(host), 12);
		host.until(AppsBuilderWebView.class, 10000);
		assertEquals(WELCOME, loaded(host));
	}

	// web pages in the lowpanel host: a site and an html category from the home tab, the cached site from "more"
	@Test
	public void webPagesFragment() throws Exception {
		AppHost host = start("2");
		host.until(AppsBuilderTabView.class, 10000);
		tap(host, tabContent(host), 4);
		host.until(() -> web(host) != null, 10000);
		assertEquals("http://localhost:8080/pages/about.html", url(host));
		host.back();
		tap(host, tabContent(host), 5);
		host.until(() -> web(host) != null, 10000);
		assertEquals(WELCOME, loaded(host));

		int mark = AppHost.backendLog().length();
		for (int i = 0; i < 2; i++) {
			openMore(host, "Opening hours");
			host.until(() -> web(host) != null && loaded(host) != null, 10000);
			assertEquals(cachedPage(), loaded(host));
		}
		assertCachedTwice(mark);
	}

	// web pages in the tabslide host (app 3): the html tab shows its Base64 text decoded
	@Test
	public void htmlTabSlide() throws Exception {
		AppHost host = start("3");
		host.until(AppsBuilderTabSlideActivity.class, 10000);
		pageTo(host, 4);
		host.until(() -> web(host) != null && loaded(host) != null, 10000);
		assertEquals("<html><body><h2>Video night</h2><video controls><source src=\"http://localhost:8080/media/clip.mp4\"></video>"
				+ "<p>Friday at 9 pm.</p></body></html>", loaded(host));
	}

	// a slider feed (here one without "pageoption") opens its first item directly and closes itself; one
	// whose feed fails to load shows its empty list
	@Test
	public void slider() throws Exception {
		AppHost host = start("1");
		JSONObject headlines = app(host).getCategory(host.top(), new ArrayList<>(List.of(2)));
		headlines.remove("pageoption");
		tap(host, screen(host), 2);
		host.until(AppsBuilderWebView.class, 10000);
		host.until(() -> loaded(host) != null, 10000);
		assertReader(host, "Town library opens");
		host.back();
		host.until(AppsBuilderCategory.class, 10000);

		headlines.getJSONObject("option").remove("url");
		tap(host, screen(host), 2);
		host.until(AppsBuilderFeed.class, 10000);
		host.until(() -> host.screenTexts().contains("Item empty..."), 10000);
	}

	// a slider in the tabslide host (app 3): a slider page whose feed fails to load shows its empty list
	@Test
	public void sliderTabSlideFails() throws Exception {
		AppHost host = start("3");
		AppsBuilderTabSlideActivity tabs = host.until(AppsBuilderTabSlideActivity.class, 10000);
		ArrayList<Integer> path = new ArrayList<>(List.of(7, 5));
		JSONObject headlines = app(host).getCategory(tabs, path);
		headlines.getJSONObject("option").remove("url");
		tabs.replaceFragment(Utility.getClass(tabs, headlines, path));
		host.until(() -> host.screenTexts().contains("Item empty..."), 10000);
	}

	// a slider and the news reader as a fragment (app 2): a slider adds the reader of its first item to the tab,
	// with the css, prev/next and share
	@Test
	public void sliderFragment() throws Exception {
		AppHost host = start("2");
		host.until(AppsBuilderTabView.class, 10000);
		openMore(host, "Headlines");
		host.until(() -> web(host) != null && loaded(host) != null, 10000);
		assertReader(host, "Town library opens");
		assertTrue(loaded(host), loaded(host).endsWith(CSS));
		lastTab(host).findViewById(R.id.next).performClick();
		assertEquals(MARKET, url(host));
		lastTab(host).findViewById(R.id.next).performClick();
		assertReader(host, "Concert in the park");
		lastTab(host).findViewById(R.id.prev).performClick();
		assertEquals(MARKET, url(host));
		menu(host, lastTab(host), R.id.share);
		Intent share = lastExternal(host).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Look this: Weekend market", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(MARKET, share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
