package com.evteren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Category screens (list, grid, list1, lowpanel strip, feed-backed list), the app's style and ads, the fixed
 * menu, protected categories, action categories and the same screens as fragments in the tab hosts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CategoryTest {

	private AppHost start(String id) throws Exception {
		AppHost host = AppHost.launch(null);
		host.login("test", "test");
		host.appId(id);
		return host;
	}

	/** The shown ListView at the left edge of the screen (a tab-slide page beside it is not). */
	private ListView list(AppHost host) {
		return onScreenList(host.top().getWindow().getDecorView());
	}

	private ListView onScreenList(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		if (v instanceof ListView && v.isShown() && at[0] == 0) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = onScreenList(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/** The shown list holds n rows and has laid out its first ones. */
	private boolean rows(AppHost host, int n) {
		ListView l = list(host);
		return l != null && l.getCount() == n && l.getChildCount() > 0;
	}

	/** Waits for the shown list to have rows, then taps the row at pos as a user would. */
	private void tapRow(AppHost host, int pos) {
		host.until(() -> list(host) != null && list(host).getChildCount() > 0, 20000);
		ListView l = list(host);
		l.setSelection(pos);
		host.pump(50);
		l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
		host.pump(100);
	}

	/** The cells of a grid or strip (the views tagged with their position), in position order. */
	private List<View> cells(View root) {
		List<View> out = new ArrayList<>();
		collectCells(root, out);
		out.sort((a, b) -> (Integer) a.getTag() - (Integer) b.getTag());
		return out;
	}

	private void collectCells(View v, List<View> out) {
		if (v.getTag() instanceof Integer && v.findViewById(R.id.title) != null) out.add(v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectCells(((ViewGroup) v).getChildAt(i), out);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void assertShowsCategory(AppHost host, View item, String title, String description) {
		assertEquals(title, text(item, R.id.title));
		assertEquals(description, text(item, R.id.description));
		ImageView image = (ImageView) item.findViewById(R.id.image);
		host.until(() -> image.getDrawable() != null, 10000);
	}

	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static float sp(float size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				org.robolectric.RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
	}

	private <T extends Activity> T opens(AppHost host, Class<T> cls) {
		return host.until(cls, 20000);
	}

	private static View header(Activity a) {
		return a.findViewById(R.id.header);
	}

	/** Draws the screen of v as a display frame would, so that running scroll animations advance. */
	private boolean frame(View v) {
		v = v.getRootView();
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		return true;
	}

	/** A finger on the screen, at y and from fromX to toX in v. */
	private void swipe(View v, float y, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View root = v.getRootView();
		y += at[1];
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + fromX, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, at[0] + (fromX + toX) / 2, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, at[0] + toX, y, 0));
	}

	/** List, grid N and list1 show title, description and image; a tap opens the routed screen. */
	@Test
	public void listAndGridShowChildrenAndOpenTheirScreens() throws Exception {
		AppHost host = start("1");
		Activity home = host.until(AppsBuilderCategory.class, 30000);
		tapRow(host, 8);
		host.until(() -> host.top() != home, 20000);
		Activity sections = host.top();
		host.until(() -> list(host) != null && list(host).getChildCount() == 4, 20000);
		assertShowsCategory(host, list(host).getChildAt(0), "Grid section", "Children in a 3-column grid");
		assertEquals(View.GONE, list(host).getChildAt(3).findViewById(R.id.description).getVisibility());

		// grid3: three columns of cells
		tapRow(host, 0);
		host.until(() -> host.top() != sections, 20000);
		host.until(() -> cells(host.top().findViewById(R.id.lowpanel)).size() == 6, 20000);
		ViewGroup columns = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.lowpanel)).getChildAt(0);
		assertEquals(3, columns.getChildCount());
		List<View> cells = cells(host.top().findViewById(R.id.lowpanel));
		assertShowsCategory(host, cells.get(4), "Web site", "Open the browser");
		assertSame(cells.get(3).getParent(), columns.getChildAt(0));
		cells.get(0).performClick();
		opens(host, AppsBuilderWebView.class);
		assertEquals("[8, 0, 0]", host.top().getIntent().getIntegerArrayListExtra("category").toString());
		host.back();

		// list1: one column
		host.back();
		tapRow(host, 1);
		host.until(() -> cells(host.top().findViewById(R.id.lowpanel)).size() == 2, 20000);
		assertEquals(1, ((ViewGroup) ((ViewGroup) host.top().findViewById(R.id.lowpanel)).getChildAt(0)).getChildCount());
		cells = cells(host.top().findViewById(R.id.lowpanel));
		assertShowsCategory(host, cells.get(0), "Contact", "Phone, SMS, mail and map");
		cells.get(0).performClick();
		opens(host, AppsBuilderContact.class);
		host.back();
		host.back();
		host.back();

		// a "list" whose layoutoption holds cell options is drawn by the grid renderer as list1
		tapRow(host, 16);
		host.until(() -> cells(host.top().findViewById(R.id.lowpanel)).size() == 3, 20000);
		assertNull(list(host));
		host.back();

		// the routing table from the home list
		Object[][] routes = { { 0, AppsBuilderFeed.class }, { 4, AppsBuilderAudio.class },
				{ 6, AppsBuilderGallery.class }, { 12, AppsBuilderWebView.class }, { 14, AppsBuilderForm.class } };
		for (Object[] r : routes) {
			host.until(() -> host.top() == home, 10000);
			tapRow(host, (Integer) r[0]);
			opens(host, (Class<? extends Activity>) r[1]);
			host.back();
		}
	}

	/**
	 * The lowpanel strip sits at the bottom and pages with its dots; a feed-backed list shows the feed's items;
	 * grids and strips without layoutoption take the defaults.
	 */
	@Test
	public void stripPagesAndFeedBackedListShowsItems() throws Exception {
		AppHost host = start("1");
		Activity home = host.until(AppsBuilderCategory.class, 30000);
		tapRow(host, 8);
		tapRow(host, 2);
		host.until(() -> cells(host.top().findViewById(R.id.lowpanelH)).size() == 6, 20000);
		View strip = host.top().findViewById(R.id.lowpanelH);
		ViewGroup dots = (ViewGroup) host.top().findViewById(R.id.page_indicator);
		View items = host.top().findViewById(R.id.items);
		host.pump(200);
		assertEquals(items.getHeight(), dots.getBottom());
		assertTrue(strip.getBottom() > items.getHeight() * 2 / 3);
		assertEquals(3, dots.getChildCount());
		int white = host.top().getResources().getColor(android.R.color.white);
		assertEquals(white, ((TextView) dots.getChildAt(0)).getCurrentTextColor());
		assertShowsCategory(host, cells(strip).get(0), "Page 1", "A web page");

		swipe(strip, strip.getHeight() / 2f, 300, 60);
		host.until(() -> frame(strip) && strip.getScrollX() == strip.getWidth(), 5000);
		assertEquals(white, ((TextView) dots.getChildAt(1)).getCurrentTextColor());
		assertNotEquals(white, ((TextView) dots.getChildAt(0)).getCurrentTextColor());
		swipe(strip, strip.getHeight() / 2f, 60, 300);
		host.until(() -> frame(strip) && strip.getScrollX() == 0, 5000);
		assertEquals(white, ((TextView) dots.getChildAt(0)).getCurrentTextColor());
		// below the cells, where no cell takes the touch
		swipe(strip, strip.getHeight() - 5, 300, 60);
		host.until(() -> frame(strip) && strip.getScrollX() == strip.getWidth(), 5000);
		// and a tap on a cell still opens it (Opening hours, a site)
		swipe(strip, strip.getHeight() / 2f, 60, 60);
		opens(host, AppsBuilderWebView.class);
		host.back();
		host.back();
		host.back();

		// xml/feeds: the items of /feeds/categories.xml, each opening its web page
		host.until(() -> host.top() == home, 10000);
		tapRow(host, 7);
		host.until(() -> rows(host, 3), 20000);
		assertShowsCategory(host, list(host).getChildAt(1), "Culture", "Museums, theatre and music.");
		tapRow(host, 1);
		opens(host, AppsBuilderWebView.class);
		assertEquals("[7, 1]", host.top().getIntent().getIntegerArrayListExtra("category").toString());
		host.back();
		host.back();
		// a feed answer without items shows the empty list
		host.until(() -> host.top() == home, 10000);
		noItems(home, 7);
		tapRow(host, 7);
		host.until(() -> host.screenTexts().contains("Item empty..."), 20000);
		host.back();

		// no layoutoption: the list1 and the strip take the defaults; a cell without description and image shows its title
		category(home, 8, 1).remove("layoutoption");
		category(home, 8, 2).remove("layoutoption");
		category(home, 8, 0, 1).remove("descrizione");
		category(home, 8, 0, 1).remove("img");
		category(home, 8, 0).getJSONArray("child").remove(5);
		tapRow(host, 8);
		Activity sections = host.top();
		for (int i = 0; i < 3; i++) {
			tapRow(host, i);
			host.until(() -> host.top() != sections && cells(host.top().getWindow().getDecorView()).size() > 0, 20000);
			assertEquals(new int[] { 5, 2, 6 }[i], cells(host.top().getWindow().getDecorView()).size());
			if (i == 0) {
				View grid = host.top().findViewById(R.id.lowpanel);
				assertEquals(View.GONE, cells(grid).get(1).findViewById(R.id.description).getVisibility());
				// where no cell is (below the last one of its column) the grid takes the gesture
				assertTrue(grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, grid.getWidth() * 5 / 6f, grid.getHeight() - 5, 0)));
			}
			host.back();
		}
	}

	private static org.json.JSONObject category(Activity a, Integer... path) {
		return ((AppsBuilderApplication) a.getApplication()).getCategory(a, new ArrayList<>(List.of(path)));
	}

	/** A feed answer without items: here the cached answer of a feed that is gone. */
	private void noItems(Activity a, Integer... path) throws Exception {
		category(a, path).getJSONObject("option").put("url", "/feeds/gone.xml");
		Utility.writeToFile("{\"infos\":{}}", JSONManager.getCacheFile(a, "json", "http://localhost:8080/feeds/gone.xml"));
	}

	/** Header, background and fonts from the app's style; the header title from header_title. */
	@Test
	public void styleReachesTheScreens() throws Exception {
		AppHost host = start("1");
		Activity home = host.until(AppsBuilderCategory.class, 30000);
		host.until(() -> list(host) != null && list(host).getChildCount() > 0, 20000);
		assertEquals(0xFF1565C0, color(header(home)));
		assertEquals(0xFFFAFAFA, color(home.findViewById(android.R.id.content)));
		TextView title = (TextView) header(home).findViewById(R.id.title);
		assertEquals("Town Guide Café", title.getText().toString());
		assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
		assertEquals(sp(20), title.getTextSize(), 0.1);
		TextView rowTitle = (TextView) list(host).getChildAt(0).findViewById(R.id.title);
		TextView rowDesc = (TextView) list(host).getChildAt(0).findViewById(R.id.description);
		assertEquals(0xFF0D47A1, rowTitle.getCurrentTextColor());
		assertEquals(sp(18), rowTitle.getTextSize(), 0.1);
		assertEquals(0xFF546E7A, rowDesc.getCurrentTextColor());
		assertEquals(sp(13), rowDesc.getTextSize(), 0.1);
		// the home's layoutoption: bgcolor #E3F2FD, bgalpha 0.6, bgscheme alternate
		assertEquals(0, color(list(host).getChildAt(0)));
		assertEquals(0x99E3F2FD, color(list(host).getChildAt(1)));
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.advcontainer)).getChildCount());

		// a screen below the home: header2 and bg2; grid cells take the same fonts
		tapRow(host, 8);
		tapRow(host, 0);
		host.until(() -> cells(host.top().findViewById(R.id.lowpanel)).size() == 6, 20000);
		assertEquals(0xFF1E88E5, color(header(host.top())));
		assertEquals(0xFFFFFFFF, color(host.top().findViewById(android.R.id.content)));
		TextView cellTitle = (TextView) cells(host.top().findViewById(R.id.lowpanel)).get(0).findViewById(R.id.title);
		assertEquals(0xFF0D47A1, cellTitle.getCurrentTextColor());
		assertEquals(sp(18), cellTitle.getTextSize(), 0.1);
	}

	private void assertShowsAd(Activity a) {
		ViewGroup adv = (ViewGroup) a.findViewById(R.id.advcontainer);
		assertEquals(View.VISIBLE, adv.getVisibility());
		assertEquals(1, adv.getChildCount());
		assertEquals("http://localhost:8080/adv/4", shadowOf((WebView) adv.getChildAt(0)).getLastLoadedUrl());
	}

	/** App 4 shows its ad page in R.id.advcontainer on each screen, and again when the home comes back. */
	@Test
	public void adShowsOnEachScreen() throws Exception {
		AppHost host = start("4");
		Activity home = host.until(AppsBuilderCategory.class, 30000);
		host.until(() -> cells(home.findViewById(R.id.lowpanel)).size() == 7, 20000);
		assertShowsAd(home);
		cells(home.findViewById(R.id.lowpanel)).get(6).performClick();
		host.until(() -> host.top() != home && cells(host.top().findViewById(R.id.lowpanelH)).size() == 6, 20000);
		assertShowsAd(host.top());
		cells(host.top().findViewById(R.id.lowpanelH)).get(0).performClick();
		assertShowsAd(opens(host, AppsBuilderWebView.class));
		host.back();
		host.back();
		host.until(() -> host.top() == home, 10000);
		assertShowsAd(home);
	}

	/** App 5 opens its autoopen category inside the fixed menu; the menu lists the home categories. */
	@Test
	public void fixedMenuOpensCategoriesInTheSameMode() throws Exception {
		AppHost host = start("5");
		host.until(() -> host.dialog() != null && AppHost.texts(host.dialog().getWindow().getDecorView()).contains("Login"), 30000);
		host.type(host.dialog(), "member", "secret");
		host.press(DialogInterface.BUTTON_POSITIVE);
		Activity news = host.until(AppsBuilderFeed.class, 30000);
		assertTrue(news.getIntent().getBooleanExtra("fixedmenu", false));
		assertEquals("News", text(header(news), R.id.title));
		ActionsContentView menu = (ActionsContentView) news.findViewById(R.id.contenuto);
		View content = menu.getChildAt(2);
		assertSame(content, ((View) ((View) header(news).getParent()).getParent()).getParent());
		assertFalse(menu.isActionsShown());

		news.findViewById(R.id.fixedmenubutton).performClick();
		host.until(() -> content.getLeft() > news.getWindow().getDecorView().getWidth() / 2, 5000);
		assertTrue(menu.isActionsShown());
		ListView actions = (ListView) news.findViewById(R.id.actions);
		assertTrue(actions.isShown());
		assertEquals(7, actions.getCount());
		assertShowsCategory(host, actions.getChildAt(3), "Contact", "Phone, SMS, mail and map");
		actions.performItemClick(actions.getChildAt(3), 3, 3);
		Activity contact = opens(host, AppsBuilderContact.class);
		assertTrue(contact.getIntent().getBooleanExtra("fixedmenu", false));
		assertEquals("[3]", contact.getIntent().getIntegerArrayListExtra("category").toString());
		ActionsContentView contactMenu = (ActionsContentView) contact.findViewById(R.id.contenuto);
		assertEquals(7, ((ListView) contactMenu.findViewById(R.id.actions)).getCount());
		contact.findViewById(R.id.fixedmenubutton).performClick();
		host.until(() -> contactMenu.getChildAt(2).getLeft() > 0, 5000);
		contact.findViewById(R.id.fixedmenubutton).performClick();
		host.until(() -> contactMenu.getChildAt(2).getLeft() == 0, 5000);
		assertFalse(contactMenu.isActionsShown());
	}

	/** A fixed-menu app without layoutoption opens its first category. */
	@Test
	public void fixedMenuWithoutLayoutoptionOpensTheFirstCategory() throws Exception {
		AppHost host = start("5");
		host.until(() -> host.dialog() != null && host.screenTexts().contains("Login"), 30000);
		((AppsBuilderApplication) host.top().getApplication()).getInfos(host.top()).remove("layoutoption");
		host.type(host.dialog(), "member", "secret");
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Welcome", text(header(opens(host, AppsBuilderWebView.class)), R.id.title));
	}

	/** A protected category: a wrong password fails and closes it, the account opens it, the saved login reopens it. */
	@Test
	public void protectedCategoryAsksForALogin() throws Exception {
		AppHost host = start("1");
		Activity home = host.until(AppsBuilderCategory.class, 30000);
		tapRow(host, 9);
		host.until(() -> host.dialog() != null && host.screenTexts().contains("Login"), 20000);
		Activity members = host.top();
		assertNotSame(home, members);
		host.type(host.dialog(), "member", "wrong");
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.until(() -> host.dialog() != null && host.screenTexts().contains("Authentication failed"), 20000);
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.until(() -> host.top() == home, 10000);
		assertTrue(members.isFinishing());

		tapRow(host, 9);
		host.until(() -> host.dialog() != null && host.screenTexts().contains("Login"), 20000);
		host.type(host.dialog(), "member", "secret");
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.until(() -> host.top() != home && list(host) != null && list(host).getChildCount() == 2, 20000);
		assertShowsCategory(host, list(host).getChildAt(1), "Member page", "An HTML page");
		host.back();

		host.until(() -> host.top() == home, 10000);
		tapRow(host, 9);
		host.until(() -> host.top() != home && list(host) != null && list(host).getChildCount() == 2, 20000);
		assertNull(host.dialog());
		assertEquals("Members area", text(header(host.top()), R.id.title));
	}

	/** Action categories start their ACTION_VIEW intent, from a list and as a lowpanel tab (app 2). */
	@Test
	public void actionCategoriesStartTheirIntents() throws Exception {
		AppHost host = start("1");
		Activity home = host.until(AppsBuilderCategory.class, 30000);
		tapRow(host, 17);
		tapRow(host, 18);
		tapRow(host, 19);
		assertSame(home, host.top());
		assertEquals(3, host.external.size());
		for (Intent i : host.external) assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("tel:+390212345678", host.external.get(0).getDataString());
		assertEquals("sms:+390212345679", host.external.get(1).getDataString());
		assertEquals("Hello from Town Guide", host.external.get(1).getStringExtra("sms_body"));
		assertEquals("http://localhost:8080/pages/about.html", host.external.get(2).getDataString());

		AppHost tabs = start("2");
		Activity tabView = tabs.until(AppsBuilderTabView.class, 30000);
		((ViewGroup) tabView.findViewById(R.id.tabscontainer)).getChildAt(2).performClick();
		tabs.until(() -> tabs.external.size() == 1, 10000);
		assertEquals(Intent.ACTION_VIEW, tabs.external.get(0).getAction());
		assertEquals("tel:+390212345678", tabs.external.get(0).getDataString());
		assertTrue(tabs.screenTexts().contains("Intent launched"));
	}

	/** In the lowpanel host (app 2) category screens are fragments that replace each other, with the popup menu. */
	@Test
	public void tabViewShowsCategoryFragments() throws Exception {
		AppHost host = start("2");
		Activity tabs = host.until(AppsBuilderTabView.class, 30000);
		host.until(() -> rows(host, 10), 20000);
		assertEquals("Home", text(header(tabs), R.id.title));
		assertEquals(0xFF2E7D32, color(header(tabs)));
		assertShowsCategory(host, list(host).getChildAt(0), "News", "Town news from an RSS feed");
		tapRow(host, 6);
		host.until(() -> rows(host, 3), 20000);
		assertEquals("Topics", text(header(tabs), R.id.title));
		assertEquals(0xFF388E3C, color(header(tabs)));
		assertShowsCategory(host, list(host).getChildAt(0), "Sport", "Clubs, fields and events.");

		header(tabs).findViewById(R.id.right_btn).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(popup).isShowing());
		assertEquals(3, popup.getMenu().size());
		assertNotNull(popup.getMenu().findItem(R.id.reload));
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.info));
		host.until(() -> host.dialog() != null && host.screenTexts().contains("Tab Town: sample app 2"), 5000);
		host.dialog().dismiss();

		host.back();
		host.until(() -> rows(host, 10), 5000);
		assertEquals("Home", text(header(tabs), R.id.title));
		assertSame(tabs, host.top());
		// a feed answer without items shows the empty list
		noItems(tabs, 0, 6);
		tapRow(host, 6);
		host.until(() -> host.screenTexts().contains("Item empty..."), 20000);
	}

	/** In the tab-slide host (app 3) a category page is a fragment under the host's header; a tap opens an activity. */
	@Test
	public void tabSlideShowsCategoryFragments() throws Exception {
		AppHost host = start("3");
		Activity slide = host.until(AppsBuilderTabSlideActivity.class, 30000);
		ViewGroup titles = (ViewGroup) ((ViewGroup) slide.findViewById(R.id.indicator)).getChildAt(0);
		assertEquals("More", ((TextView) titles.getChildAt(7)).getText().toString());
		titles.getChildAt(7).performClick();
		host.until(() -> frame(slide.getWindow().getDecorView()) && rows(host, 7), 20000);
		assertShowsCategory(host, list(host).getChildAt(0), "About us", "A web page");
		View page = (View) list(host).getParent().getParent();
		assertEquals(View.GONE, page.findViewById(R.id.header).getVisibility());
		assertEquals(0xFFF3E5F5, color(page));
		assertEquals("Slide Town", text(header(slide), R.id.title));

		header(slide).findViewById(R.id.right_btn).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(popup).isShowing());
		assertEquals(3, popup.getMenu().size());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.info));
		host.until(() -> host.dialog() != null && host.screenTexts().contains("Slide Town: sample app 3"), 5000);
		host.dialog().dismiss();

		// a category that opens nothing leaves the page as it is
		tapRow(host, 6);
		assertSame(slide, host.top());
		tapRow(host, 0);
		opens(host, AppsBuilderWebView.class);
		assertEquals("[7, 0]", host.top().getIntent().getIntegerArrayListExtra("category").toString());
	}
}
