/*
 * Shows one feed page in one of three modes, picked case-insensitively by the "feedType" intent
 * extra. Video items get a thumbnail and a player. News items are rendered in a WebView with
 * prev/next buttons and a share menu. Web pages come from a URL, a fetched copy or Base64 HTML
 * stored in the category options. onCreate only reads category data and starts an auth check;
 * layout building waits for onPrepareLayout, which sets feedType and runs init. init loads the
 * items and the current index, then show(index) renders that item. The static seekTo carries a
 * video position between instances through onDestroy, onResume and show.
 */
package com.evteren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderWebView extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, AppsBuilderApplication.OnPrepareLayoutListener {
	private final String LOG_TAG = AppsBuilderWebView.class.getSimpleName();
	private WebView mWebView;
	/**
	 * Shared by every instance; -1 means no saved position. Any other value makes show skip the
	 * thumbnail and start playback at once.
	 */
	public static int seekTo = -1;
	/**
	 * Set only in web mode; when true the "header"/"bg" backgrounds are used instead of
	 * "header2"/"bg2".
	 */
	private boolean isHome;
	/**
	 * When true, every mode swaps in fixedmenuview and hosts its own layout inside
	 * viewActionsContentView, so later findViewById calls still find the same ids.
	 */
	private Boolean isFixedMenu;
	private ActionsContentView viewActionsContentView;
	/**
	 * Kept because init runs later from onPrepareLayout, not from onCreate, and still needs the
	 * bundle to restore index.
	 */
	private Bundle savedInstanceState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		app = (AppsBuilderApplication) getApplication();
		// Copying the extra into a fresh list means a missing "category" extra gives an empty list
		// instead of null.
		ArrayList<Integer> category = new ArrayList<Integer>();
		ArrayList<Integer> c = getIntent().getIntegerArrayListExtra("category");
		if (c != null)
			category.addAll(c);
		mWebView = null;
		isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
		app.setFixedMenu(isFixedMenu);
		JSONObject infos = app.getCategory(getContext(), category);
		JSONObject auth;
		// Both a null category and a missing "pageoption" throw here; either way auth becomes null
		// and is still passed to checkForAuth.
		try {
			auth = infos.optJSONObject("pageoption").optJSONObject("auth");
		} catch (NullPointerException e) {
			auth = null;
			e.printStackTrace();
		}
		if (app.noLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Handler handler = new AppsBuilderApplication.AuthHandler(getContext());
		Utility.checkForAuth(getContext(), auth, handler);
	}

	/**
	 * Saves the current item position under "index" so init can reopen the same item after the
	 * activity is recreated.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("index", index);
	};

	private Activity getContext() {
		return this;
	}

	/**
	 * Shows the prev/next buttons only when the feed has at least two items. The "prev"/"next"
	 * tags route their clicks through onClick. A missing style key is caught, which stops the
	 * button setup at that point.
	 */
	private void setToolbar() {
		if (items != null && items.length() > 1) {
			AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
			JSONObject infos;
			infos = app.getInfos(getContext());
			try {
				JSONObject style = infos.getJSONObject("style");
				ImageButton img = (ImageButton) findViewById(R.id.prev);
				Drawable dimg = app.getDrawable(this, style.getString("footer_prev_img"));
				img.setBackgroundDrawable(dimg);
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(this);
				img.setTag("prev");
				img = (ImageButton) findViewById(R.id.next);
				dimg = app.getDrawable(this, style.getString("footer_next_img"));
				img.setBackgroundDrawable(dimg);
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(this);
				img.setTag("next");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the layout for the current feedType. A value other than video, news or web sets no
	 * content view here, but the fixed-menu and ad steps at the end still run.
	 */
	private void init(Bundle savedInstanceState) {
		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		String title = null;
		if (feedType.equalsIgnoreCase("video")) {
			setContentView(R.layout.videoview);
			if (isFixedMenu) {
				setContentView(R.layout.fixedmenuview);
				viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
				viewActionsContentView.setLayout(R.layout.videoview);
			}
			TextView t = (TextView) findViewById(R.id.title);
			title = getIntent().getStringExtra("title");
			if (title != null) {
				t.setText(title);
			}
			// The saved bundle wins; the intent's "index" extra, defaulting to 0, is used when the
			// bundle is absent or lacks the key.
			if (savedInstanceState == null) {
				index = getIntent().getIntExtra("index", 0);
			} else {
				index = savedInstanceState.getInt("index", getIntent().getIntExtra("index", 0));
			}
			JSONObject feed = app.getFeed();
			// A null feed sets items to null. A feed without "items" throws JSONException, which
			// leaves items unchanged.
			try {
				items = feed.getJSONArray("items");
			} catch (NullPointerException e1) {
				e1.printStackTrace();
				items = null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Utility.setBackgrounds(this, "header2", "bg2", null);
			Utility.setHeader(this);
			ImageView right_btn = (ImageView) getContext().findViewById(R.id.right_btn);
			right_btn.setVisibility(View.INVISIBLE);
			// The buffering overlay goes into android.R.id.empty. It stays invisible until the
			// user asks for playback and is hidden again in onPrepared.
			emptyView = (LinearLayout) getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) findViewById(android.R.id.empty), false);
			ViewGroup root = ((ViewGroup) findViewById(android.R.id.empty));
			root.addView(emptyView);
			emptyView.setBackgroundColor(getResources().getColor(android.R.color.black));
			TextView loading = (TextView) findViewById(R.id.message);
			loading.setTextColor(0xFF000000);
			loading.setText("Buffering...");
			((LinearLayout) findViewById(R.id.progress_layout)).setBackgroundColor(0xFFFFFFFF);
			emptyView.setVisibility(View.INVISIBLE);
			show(index);
		} else if (feedType.equalsIgnoreCase("news")) {
			setContentView(R.layout.newsview);
			if (isFixedMenu) {
				setContentView(R.layout.fixedmenuview);
				viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
				viewActionsContentView.setLayout(R.layout.newsview);
			}
			mWebView = (WebView) findViewById(R.id.content);
			TextView t = (TextView) findViewById(R.id.title);
			title = getIntent().getStringExtra("title");
			if (title != null) {
				t.setText(title);
			}
			if (savedInstanceState == null) {
				index = getIntent().getIntExtra("index", 0);
			} else {
				index = savedInstanceState.getInt("index", getIntent().getIntExtra("index", 0));
			}
			// When the intent carries ready HTML in "descrizione", it is shown as is. No feed,
			// back handling, menu or toolbar is set up, and show is never called.
			String html = getIntent().getStringExtra("descrizione");
			if (html != null) {
				mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
				Utility.setBackgrounds(this, "header2", "bg2", null);
				Utility.setHeader(this);
				ImageView right_btn = (ImageView) getContext().findViewById(R.id.right_btn);
				right_btn.setVisibility(View.INVISIBLE);
			} else {
				JSONObject option = null;
				ArrayList<Integer> category = new ArrayList<Integer>();
				ArrayList<Integer> cat = getIntent().getIntegerArrayListExtra("category");
				if (cat != null) {
					category.addAll(cat);
				}
				JSONObject info = app.getCategory(getContext(), category);
				if (info != null) {
					option = info.optJSONObject("option");
				}
				if (option != null) {
					// This handler consumes every back key. It steps back in page history only
					// when the option allows it and history exists; otherwise it finishes the
					// activity.
					final boolean backbtn_for_webview = option.optBoolean("backbtn_for_webview", false);
					mWebView.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							boolean ret = false;
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								if (mWebView.canGoBack() && backbtn_for_webview) {
									mWebView.goBack();
								} else {
									finish();
								}
								ret = true;
							}
							return ret;
						}
					});
				}
				JSONObject feed = app.getFeed();
				try {
					items = feed.getJSONArray("items");
					JSONObject infos = feed.getJSONObject("infos");
					// The feed's CSS is wrapped in a style tag once here, then appended to each
					// item's HTML in show.
					css = "<style type='text/css'>" + infos.optString("css") + "</style>";
				} catch (NullPointerException e1) {
					items = null;
					css = null;
					e1.printStackTrace();
				} catch (JSONException e) {
					items = null;
					css = null;
					e.printStackTrace();
				}
				Utility.setBackgrounds(this, "header2", "bg2", null);
				Utility.setWebViewOptions(getContext(), getContext(), mWebView);
				Utility.setHeader(this);
				// On Honeycomb and later, the right button opens the news menu as a popup anchored
				// to the title. Its items go through onOptionsItemSelected, so share works from
				// there too.
				if (Utility.hasHoneycomb()) {
					final ImageView right_btn = (ImageView) findViewById(R.id.right_btn);
					final PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.title));
					Menu menu = popupMenu.getMenu();
					getMenuInflater().inflate(R.menu.newsmenu, menu);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							return onOptionsItemSelected(item);
						}
					});
					right_btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							popupMenu.show();
						}
					});
				}
				setToolbar();
				show(index);
			}
		} else if (feedType.equalsIgnoreCase("web")) {
			setContentView(R.layout.webview);
			if (isFixedMenu) {
				setContentView(R.layout.fixedmenuview);
				viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
				viewActionsContentView.setLayout(R.layout.webview);
			}
			mWebView = (WebView) findViewById(R.id.content);
			TextView t = (TextView) findViewById(R.id.title);
			ArrayList<Integer> category = new ArrayList<Integer>();
			ArrayList<Integer> c = getIntent().getIntegerArrayListExtra("category");
			isHome = getIntent().getBooleanExtra("home", false);
			if (c != null) {
				category.addAll(c);
			}
			String surl = getIntent().getStringExtra("url");
			JSONObject option = null, layoutoption = null;
			JSONObject infos = app.getCategory(getContext(), category);
			if (infos != null) {
				title = infos.optString("nome", "");
				option = infos.optJSONObject("option");
				layoutoption = infos.optJSONObject("layoutoption");
			}
			// Unlike the news handler, this one returns false when it cannot go back, so the
			// default back action still finishes the activity.
			if (option != null && option.optString("type").equalsIgnoreCase("site")) {
				final boolean backbtn_for_webview = option.optBoolean("backbtn_for_webview", false);
				mWebView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean ret = false;
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (mWebView.canGoBack() && backbtn_for_webview) {
								mWebView.goBack();
								ret = true;
							}
						}
						return ret;
					}
				});
			}
			Utility.setWebViewOptions(this, this, mWebView);
			// Source priority is the "url" extra first, then the option's "url" when its type is
			// exactly "site", then the option's Base64 "txt". Note the case-sensitive equals
			// below, while the check above ignores case. A relative value such as "page.html"
			// becomes baseurl + "/page.html"; any value starting with "http" is used unchanged.
			if (surl != null) {
				String url = surl;
				if (!url.equalsIgnoreCase("")) {
					if (!url.startsWith("http")) {
						url = getString(R.string.baseurl) + "/" + url;
					}
					// With an explicit URL, the intent's title replaces the category "nome".
					title = getIntent().getStringExtra("title");
					// With "cache" set, the page text is fetched off the main thread and loaded as
					// data with baseurl as its base; otherwise the WebView loads the URL itself.
					if (getIntent().getBooleanExtra("cache", false)) {
						new AsyncTask<String, Void, String>() {
							@Override
							protected String doInBackground(String... params) {
								return Utility.getUrlContent(AppsBuilderWebView.this, params[0]);
							}

							protected void onPostExecute(String data) {
								mWebView.loadDataWithBaseURL(getString(R.string.baseurl), data, "text/html", "utf-8", null);
							}
						}.execute(url, null, null);
					} else {
						mWebView.loadUrl(url);
					}
				}
			} else if (option != null && option.optString("type").equals("site")) {
				String url = option.optString("url");
				if (!url.equalsIgnoreCase("")) {
					if (!url.startsWith("http")) {
						url = getString(R.string.baseurl) + "/" + url;
					}
					if (option.optBoolean("cache")) {
						new AsyncTask<String, Void, String>() {
							@Override
							protected String doInBackground(String... params) {
								return Utility.getUrlContent(AppsBuilderWebView.this, params[0]);
							}

							protected void onPostExecute(String data) {
								mWebView.loadDataWithBaseURL(getString(R.string.baseurl), data, "text/html", "utf-8", null);
							}
						}.execute(url, null, null);
					} else {
						mWebView.loadUrl(url);
					}
				}
			} else if (option != null) {
				String content = option.optString("txt");
				// If decoding fails, the raw option text is shown instead.
				try {
					content = new String(Base64.decode(content));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// HTML containing a video element is loaded only after the user presses Ok in the
				// dialog; if the dialog is dismissed another way, nothing is loaded.
				if (content.contains("</video>")) {
					final String content2 = content;
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle("Info:");
					builder.setMessage("This page contains videos that may not work properly in your device.");
					builder.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mWebView.setBackgroundColor(Color.TRANSPARENT);
							mWebView.loadDataWithBaseURL(getString(R.string.baseurl), content2, "text/html", "utf-8", null);
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					mWebView.setBackgroundColor(Color.TRANSPARENT);
					mWebView.loadDataWithBaseURL(getString(R.string.baseurl), content, "text/html", "utf-8", null);
				}
			}
			if (title != null) {
				t.setText(title);
			}
			mWebView.clearHistory();
			if (isHome) {
				Utility.setBackgrounds(this, "header", "bg", layoutoption);
			} else {
				Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
			}
			Utility.setHeader(this);
			ImageView right_btn = (ImageView) getContext().findViewById(R.id.right_btn);
			right_btn.setVisibility(View.INVISIBLE);
		}
		// Runs after any branch has built the fixed-menu layout, because viewActionsContentView is
		// assigned there.
		if (isFixedMenu) {
			Utility.setFixedMenu(getContext(), viewActionsContentView);
		}
		Utility.setAdv(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;
		// Only news feeds get an options menu; every other type returns false, so no menu appears.
		if (!feedType.equalsIgnoreCase("news")) {
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.newsmenu, menu);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// Shares the current item's title and link. Any failure, such as null items or a missing
		// key, is only logged, and the method still returns true.
		if (item.getItemId() == R.id.share) {
			try {
				String title = items.getJSONObject(index).getString("title");
				String link = items.getJSONObject(index).getString("link");
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Look this: " + title);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
				startActivity(Intent.createChooser(sharingIntent, "Share using " + getString(R.string.app_name)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Video mode returns early when items is null or index has no item. When seekTo is -1, it
	 * shows the holder and loads the thumbnail in the background, scaled to the display width, and
	 * a tap starts buffering the item's "content" link. Otherwise it goes straight to buffering so
	 * a saved position resumes without a tap.
	 */
	private void show(int index) {
		if (feedType.equalsIgnoreCase("video")) {
			emptyView.setVisibility(View.INVISIBLE);
			TextView txt = (TextView) findViewById(R.id.video_title);
			JSONObject item = null;
			hold = (FrameLayout) findViewById(R.id.holderplay);
			try {
				item = items.getJSONObject(index);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			if (item == null) return;
			final ImageView thumb = (ImageView) findViewById(R.id.thumb);
			videoView = (AppsBuilderVideoView) findViewById(R.id.video);
			videoView.setVisibility(View.GONE);
			videoView.setTitleViewToSet(txt);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					videoView.setVisibility(View.VISIBLE);
					((AppsBuilderWebView) getContext()).setToolbar();
					// The saved position is copied into the video view's own static seekTo before
					// start().
					if (seekTo != -1)
						AppsBuilderVideoView.seekTo = seekTo;
					videoView.start();
					hold.setVisibility(View.INVISIBLE);
					emptyView.setVisibility(View.INVISIBLE);
				}
			});
			videoView.setOnCompletionListener(this);
			final String html = item.optString("content");
			if (seekTo == -1) {
				hold.setVisibility(View.VISIBLE);
				new AsyncTask<String, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(String... params) {
						return app.getImage(AppsBuilderWebView.this, params[0]);
					}

					@Override
					protected void onPostExecute(Bitmap b) {
						Display display = getWindowManager().getDefaultDisplay();
						b = Utility.resizeBitmap(b, display.getWidth());
						BitmapDrawable bmd = new BitmapDrawable(b);
						thumb.setAdjustViewBounds(true);
						thumb.setBackgroundDrawable(bmd);
					}
				}.execute(item.optString("thumb"));
				thumb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						emptyView.setVisibility(View.VISIBLE);
						hold.setVisibility(View.INVISIBLE);
						videoView.setVisibility(View.VISIBLE);
						videoView.setVideoLink(html);
					}
				});
			} else {
				emptyView.setVisibility(View.VISIBLE);
				hold.setVisibility(View.INVISIBLE);
				videoView.setVideoLink(html);
			}
		} else {
			// Items whose "show" is "content" render their HTML plus the feed CSS against baseurl;
			// all other items load their "link". History is cleared before and after the load.
			// Failures are only logged.
			try {
				mWebView.clearHistory();
				JSONObject item = items.getJSONObject(index);
				if (item.getString("show").equals("content")) {
					StringBuilder content = new StringBuilder(item.getString("content"));
					content.append(css);
					mWebView.loadDataWithBaseURL(getString(R.string.baseurl), content.toString(), "text/html", "utf-8", null);
				} else {
					mWebView.loadUrl(item.getString("link"));
				}
				mWebView.clearHistory();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		if (tag.equals("next")) {
			// news feeds have no video view
			if (videoView != null)
				videoView.stopPlayback();
			// Reset so the newly shown item starts from its thumbnail, not from the old item's
			// position.
			seekTo = -1;
			next();
		} else if (tag.equals("prev")) {
			if (videoView != null)
				videoView.stopPlayback();
			seekTo = -1;
			prev();
		}
	}

	private void next() {
		// Bounds check: with 5 items at index 4, 5 < 5 fails and nothing changes; prev likewise
		// stays put at index 0.
		if (index + 1 < items.length()) {
			show(++index);
		}
	}

	private void prev() {
		if (index - 1 >= 0) {
			show(--index);
		}
	}

	/**
	 * Toggles the fixed menu between its actions panel and the content.
	 */
	public void onActionsButtonClick(View view) {
		if (viewActionsContentView.isActionsShown())
			viewActionsContentView.showContent();
		else
			viewActionsContentView.showActions();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Only request code 3 is handled: a RESULT_OK result closes this activity too, and any
			// other result or code is ignored.
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					finish();
				}
				break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// After playback ends, the player is reset and the same item is rendered again.
		mp.reset();
		show(index);
	}

	@Override
	public void onPrepareLayout() {
		// feedType is assigned only here, so every method that reads it depends on this call
		// having happened.
		feedType = getIntent().getStringExtra("feedType");
		init(savedInstanceState);
	}

	@Override
	public void onStop() {
		AppsBuilderApplication.dialogCountReset();
		super.onStop();
	};

	@Override
	public void onDestroy() {
		// The position is saved only while the video is still playing, so the next instance's show
		// resumes from there.
		if (feedType.equalsIgnoreCase("video") && videoView.isPlaying()) {
			seekTo = videoView.getCurrentPosition();
		}
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Ads are set up again on restart only when the application has them enabled.
		if (app.isAdvEnabled()) {
			Utility.setAdv(this);
		}
	}

	@Override
	public void onResume() {
		int tmpSeek = -1;
		// A position left by the full-screen player is taken over and reset to -1, so it is used
		// only once.
		if ((tmpSeek = AppsBuilderFullScreenVideoView.seekTo) != -1) {
			seekTo = tmpSeek;
			AppsBuilderFullScreenVideoView.seekTo = -1;
		}
		super.onResume();
	};

	private int index;
	private LinearLayout emptyView;
	private JSONArray items;
	private AppsBuilderVideoView videoView;
	private AppsBuilderApplication app;
	private String feedType;
	private String css;
	private FrameLayout hold;
}
