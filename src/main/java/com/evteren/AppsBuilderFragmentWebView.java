/*
 * A fragment that shows one category page in one of three modes, chosen by the "feedType"
 * argument: a playable video feed, a news feed rendered in a WebView, or a single web page taken
 * from a URL, a site option or embedded Base64 text. onCreateView reads the arguments, looks up
 * the category info and inflates the matching layout. The real content setup happens in init,
 * which runs only when the application calls onPrepareLayout. For feeds, the index field marks the
 * current item; the prev/next toolbar buttons step it, and it is restored from saved state. The
 * video playback position is passed between this class, the inline video view and the full-screen
 * activity through static seekTo fields, where -1 means no position.
 */
package com.evteren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

/**
 * Implements the application's layout and fragment callbacks, so the host can trigger init through
 * onPrepareLayout and rebuild the popup menu through setPopupMenu. It also listens for its own
 * toolbar clicks and for the end of video playback.
 */
public class AppsBuilderFragmentWebView extends Fragment implements View.OnClickListener, MediaPlayer.OnCompletionListener, AppsBuilderApplication.OnPrepareLayoutListener, AppsBuilderApplication.FragmentInterface {
	/**
	 * Entries of the current feed's "items" array. Null when the feed or the array is missing, and
	 * then the prev/next toolbar stays hidden.
	 */
	private JSONArray items;
	/**
	 * Position in items that is currently shown. It is saved in onSaveInstanceState and read back
	 * in init, falling back to the "index" argument and then to 0.
	 */
	private int index;		
	View view;
	/**
	 * True when hosted in the tab-slide activity. Then this fragment's own header is hidden, and
	 * the activity's header view with id headerId carries the menu button.
	 */
	private boolean tabSlide = false;
	private int headerId = -1;
	private WebView mWebView;
	private boolean isHome;
	private String feedType;
	private AsyncTask<Void, Void, Void> loadDataVideo;
	private AsyncTask<String, Void, String> loadDataWeb;
	private AsyncTask<String, Void, Bitmap> loadThumb;
	LinearLayout emptyView;
	FrameLayout hold;
	private AppsBuilderVideoView videoView;
	AppsBuilderApplication app;
	/**
	 * Resume position in milliseconds, shared with the inline and full-screen video views; -1
	 * means start from the thumbnail.
	 */
	public static int seekTo = -1;
	/**
	 * Category info for the "category" argument; it supplies the title, option, layoutoption and
	 * pageoption.auth entries.
	 */
	private JSONObject infos;
	/**
	 * Kept from onActivityCreated because init runs later, from onPrepareLayout, and needs it to
	 * restore index.
	 */
	private Bundle savedInstanceState;
	/**
	 * Style element built from the feed's infos.css and appended to each news item that is
	 * rendered from its content.
	 */
	private String css;
	
	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			app = (AppsBuilderApplication) getActivity().getApplication();
			feedType = getArguments().getString("feedType");
			// A missing feedType falls back to the web mode.
			if(feedType==null) {
				feedType = "web";
			}
			
			isHome = getArguments().getBoolean("home", false);
			// The category path is copied, so a missing argument becomes an empty list instead of
			// null.
			ArrayList<Integer> category = new ArrayList<Integer>();
			ArrayList<Integer> c = getArguments().getIntegerArrayList("category");
			isHome = getArguments().getBoolean("home", false);
			if(c != null) {
				category.addAll(c);
			}
			
			infos = app.getCategory(getActivity(), category);

			tabSlide = getArguments().getBoolean("tabslide");
			// getInt yields 0 when headerid is absent; the value is only read in tab-slide mode.
			headerId = getArguments().getInt("headerid");
			
			// The layout must exist before the backgrounds and header below are applied to it.
			this.setLayout(inflater, container);
			
			// Home pages use the header/bg images and other pages use header2/bg2. In tab-slide
			// mode the header is hidden and only the background is set.
			if(!tabSlide) {
				if(isHome) {
					Utility.setBackgrounds(getActivity(), view, "header", "bg", null);
				} else {
					Utility.setBackgrounds(getActivity(), view, "header2", "bg2", null);
				}
				Utility.setHeader(getActivity(), view);
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
				if(isHome) {
					Utility.setBackgrounds(getActivity(), view, null, "bg", null);
				} else {
					Utility.setBackgrounds(getActivity(), view, null, "bg2", null);
				}
			}
			
			return view;
		}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("index", index);
	}

	private Activity getContext() {
		return getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		JSONObject auth = null;
		// When infos is null or has no pageoption, auth stays null and is passed to checkForAuth
		// as null.
		try {
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setHasOptionsMenu(true);

		setPopupMenu();

		Handler handler = new AppsBuilderApplication.AuthHandler(getActivity(), this);
		Utility.checkForAuth(getActivity(), auth, handler);
	}
	
	@Override
	public void setPopupMenu() {
		// The popup menu behind the header's right button is built only on Honeycomb or later; on
		// earlier versions nothing is set up here.
		if (Utility.hasHoneycomb()) {
			View mView;
			ImageView right_btn;
			// The button and the popup's anchor (the title view) come from this fragment's header,
			// or in tab-slide mode from the activity's header with id headerId.
			if(!tabSlide) {
				mView =  view;
				right_btn = (ImageView) view.findViewById(R.id.right_btn);
			} else {
				View header = getActivity().findViewById(headerId);
				right_btn = (ImageView) header.findViewById(R.id.right_btn);
				mView = header;
			}
			right_btn.setVisibility(View.VISIBLE);
			
			final PopupMenu popupMenu = new PopupMenu(getActivity(), mView.findViewById(R.id.title));
			Menu menu = popupMenu.getMenu();

			if(feedType.equalsIgnoreCase("news")) {
				getActivity().getMenuInflater().inflate(R.menu.newsmenu, menu);
			}

			// The activity then adds its own items to the same menu, after the news items.
			getActivity().onCreateOptionsMenu(menu);

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// A click goes first to the hosting activity's handler, cast by mode, and then
					// to this fragment's handler, whose result is returned.
					if(!tabSlide) {
						((AppsBuilderTabView) getActivity()).onOptionsItemSelected(item);
					} else {
						((AppsBuilderTabSlideActivity) getActivity()).onOptionsItemSelected(item);
					}
					return onOptionsItemSelected(item);
				}
			});

			right_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMenu.show();
				}
			});
		}
	}
	
	/**
	 * Any feedType other than video or news gets the plain web layout.
	 */
	protected void setLayout(LayoutInflater inflater, ViewGroup container) {
		if(feedType.equalsIgnoreCase("video")) {
			view = inflater.inflate(R.layout.videoview, container, false);
		} else if(feedType.equalsIgnoreCase("news")) {
			view = inflater.inflate(R.layout.newsview, container, false);
		} else {
			view = inflater.inflate(R.layout.webview, container, false);
		}
	}
	
	private void setToolbar() {
		// The prev/next buttons appear only with at least two items. Their images come from the
		// style's footer_prev_img and footer_next_img, and their tags "prev"/"next" drive onClick.
		// Any failure, such as a missing style key, is logged and skips the remaining setup.
		if(items != null && items.length() > 1) {
			AppsBuilderApplication app  = (AppsBuilderApplication) getActivity().getApplication();
			JSONObject infos = app.getInfos(getContext());
			try {
				JSONObject style = infos.getJSONObject("style");
				ImageButton img = (ImageButton) view.findViewById(R.id.prev);
				Drawable dimg = app.getDrawable(getActivity(), style.getString("footer_prev_img"));
				img.setBackgroundDrawable(dimg);
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(this);
				img.setTag("prev");
				ImageButton img1 = (ImageButton) view.findViewById(R.id.next);
				dimg = app.getDrawable(getActivity(), style.getString("footer_next_img"));
				img1.setBackgroundDrawable(dimg);
				img1.setVisibility(View.VISIBLE);
				img1.setOnClickListener(this);
				img1.setTag("next");
			} catch(Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Builds the content for the current mode; called from onPrepareLayout with the state saved in
	 * onActivityCreated.
	 */
	private void init(Bundle savedInstanceState) {
		AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
		String title = null;
		if(feedType.equalsIgnoreCase("video")) {
			TextView t = (TextView) view.findViewById(R.id.title);
			title = getArguments().getString("title");
			if(title != null) {
				t.setText(title);
			}
			// A saved index takes precedence over the "index" argument; both fall back to 0.
			if(savedInstanceState==null) {
				index = getArguments().getInt("index", 0);
			} else {
				index = savedInstanceState.getInt("index", getArguments().getInt("index", 0));
			}
			JSONObject feed = app.getFeed(); 
			// A null feed sets items to null. A feed without "items" leaves items at its earlier
			// value.
			try {
				items = feed.getJSONArray("items");
				
			} catch(NullPointerException e) {
				e.printStackTrace();
				items = null;
			} catch(JSONException e) {
				e.printStackTrace();
			}
			// The progress layout is inflated into the android.R.id.empty container as a black
			// "Buffering..." overlay. It stays invisible until playback is requested.
			emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog,
					(ViewGroup) view.findViewById(android.R.id.empty), false);
			ViewGroup root = ((ViewGroup) view.findViewById(android.R.id.empty));
			root.addView(emptyView);
			emptyView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));
			TextView loading = (TextView) view.findViewById(R.id.message);
			loading.setText("Buffering...");
			emptyView.setVisibility(View.INVISIBLE);
			setToolbar();
			show(index);
		}  else if(feedType.equalsIgnoreCase("news")) {
			mWebView = (WebView) view.findViewById(R.id.content);
			TextView t = (TextView) view.findViewById(R.id.title);
			// In news mode the key listener consumes the back key. With backbtn_for_webview set
			// and history present, the WebView goes back; otherwise the activity is finished.
			final JSONObject option = this.infos.optJSONObject("option");
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				
				final boolean backbtn_for_webview = option != null && option.optBoolean("backbtn_for_webview", false);
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean ret = false;
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						if (mWebView.canGoBack() && backbtn_for_webview) {
							mWebView.goBack();
						} else {
							getContext().finish();
						}
						ret = true;
					}
					return ret;
				}
				
			});
			title = getArguments().getString("title");
			if(title != null) {
				t.setText(title);
			}
			if(savedInstanceState==null) {
				index = getArguments().getInt("index", 0);
			} else {
				index = savedInstanceState.getInt("index", getArguments().getInt("index", 0));
			}
			JSONObject feed = app.getFeed(); 
			try {
				// Either failure leaves both items and css null. This includes a feed that has
				// items but no infos, because items is reset after it was set.
				try {
					items = feed.getJSONArray("items");
					JSONObject infos = feed.getJSONObject("infos");
					css = "<style type='text/css'>" + infos.optString("css") + "</style>";
				} catch(NullPointerException e) {
					items = null;
					css = null;
					e.printStackTrace();
				}
			} catch(JSONException e) {
				items = null;
				css = null;
				e.printStackTrace();
			}			
			Utility.setWebViewOptions(getContext(), getContext(), mWebView);
			setToolbar();
			show(index);
		} else if(feedType.equalsIgnoreCase("web")) {
			mWebView = (WebView) view.findViewById(R.id.content);
			TextView t = (TextView) view.findViewById(R.id.title);

			String surl = getArguments().getString("url");
			JSONObject option = null;
			JSONObject layoutoption = null;
			// Title, option and layoutoption are read only when the category info exists.
			if(this.infos!=null) {

				title = this.infos.optString("nome", null);
				option = this.infos.optJSONObject("option");
				layoutoption = this.infos.optJSONObject("layoutoption");
			}
			if(title != null) {
				t.setText(title);
			}
			Utility.setWebViewOptions(getActivity(), getActivity(), mWebView);
			
			// For site pages, back walks the WebView history only when backbtn_for_webview is set.
			// Returning false otherwise leaves the back key to the activity.
			if (option != null && option.optString("type").equalsIgnoreCase("site")) {
				final boolean backbtn_for_webview = option.optBoolean("backbtn_for_webview", false);
				mWebView.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (mWebView.canGoBack() && backbtn_for_webview) {
								mWebView.goBack();
								return true;
							} else {
								return false;
							}
						} else {
							return false;
						}
					}
				});
			}
			
			
			// Sources are tried in order: the "url" argument, then a site option's url, then the
			// option's Base64 "txt". A relative URL gets baseurl and a slash in front, so
			// "page.html" becomes baseurl + "/page.html".
			if(surl != null) {
				String url = surl;	
				if(!url.startsWith("http")) {
					url = getString(R.string.baseurl) +  "/" + url;
				}
				mWebView.loadUrl(url);
			} else if(option != null && option.optString("type").equals("site")) {
				String url = option.optString("url");
				// An empty site url loads nothing.
				if(!url.equalsIgnoreCase("")) {
					if(!url.startsWith("http")) {
						url = getString(R.string.baseurl) +  "/" + url;
					}
					// With cache set, the page is fetched in the background through getUrlContent
					// and rendered as HTML against baseurl. Otherwise the WebView loads it
					// directly.
					if(option.optBoolean("cache")) {
						loadDataWeb = new AsyncTask<String, Void, String>() {
							
							@Override
							protected String  doInBackground(String ... params) {
								return Utility.getUrlContent(getActivity(), params[0]);
								
							}
							@Override
							protected void onPostExecute(String data) {
								mWebView.loadDataWithBaseURL(getString(R.string.baseurl), data, "text/html", "utf-8", null);
							}
							
						};
						loadDataWeb.execute(url, null, null);
					} else {
						mWebView.loadUrl(url);
					}
				}
			} else if(option != null) {
				String content = option.optString("txt");
				// If decoding fails, the raw txt string is shown as it is.
				try {
					content  = new String (Base64.decode(content));
				} catch (IOException e) {
					e.printStackTrace();
				}
				mWebView.loadDataWithBaseURL(getString(R.string.baseurl), content, "text/html", "utf-8", null);
			}
			mWebView.clearHistory();
			// Non-home pages also get the header, and both cases pass layoutoption for the
			// background.
			if(isHome) {
				Utility.setBackgrounds(getActivity(), view, "header", "bg", layoutoption);
			} else {
				Utility.setBackgrounds(getActivity(), view, "header2", "bg2", layoutoption);
				Utility.setHeader(getActivity(), view);
			}
		}
		Utility.setAdv(getActivity(), view);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu items for use in the action bar
		if(feedType.equalsIgnoreCase("news")) {
			inflater.inflate(R.menu.newsmenu, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = false;
		// Only news mode handles items here. Share sends the current item's title as the subject
		// and its link as the text through a chooser. Errors are logged, but the item is still
		// reported as handled. The other modes return false.
		if(feedType.equalsIgnoreCase("news")) {
			 if(item.getItemId() == R.id.share) {
				String title;
				try {
					title = items.getJSONObject(index).getString("title");
					String link = items.getJSONObject(index).getString("link");
					Intent sharingIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							"Look this: " + title);
					sharingIntent.putExtra(
							android.content.Intent.EXTRA_TEXT, link);
					startActivity(Intent.createChooser(sharingIntent,
							"Share using " + getActivity().getString(R.string.app_name)));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				rtn = true;
				
			} else {
				rtn = super.onOptionsItemSelected(item);
			}
		}
		return rtn;
	}
	
	
	/**
	 * Displays item index. In video mode it wires up the inline player and thumbnail; otherwise it
	 * loads the item into the WebView.
	 */
	private void show(int index) {
		if(feedType.equalsIgnoreCase("video")) {
			emptyView.setVisibility(View.INVISIBLE);
			TextView txt = (TextView) view.findViewById(R.id.video_title);
			
			JSONObject item = null;
			
			hold = (FrameLayout) view.findViewById(R.id.holderplay);
			
			// Null items or an out-of-range index leave item null, and then nothing is shown.
			try {
				item = items.getJSONObject(index);

			} catch (JSONException e) {
				e.printStackTrace();
			}catch (NullPointerException e) {
				e.printStackTrace();
			}
			if (item == null) return;
			final ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
			
			videoView = (AppsBuilderVideoView) view.findViewById(R.id.video);
			videoView.setTitleViewToSet(txt);
			// Once prepared, the video is revealed and the toolbar rebuilt. Any stored resume
			// position is handed to the video view's own static seekTo, playback starts, and the
			// thumbnail holder and buffering overlay are hidden.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					videoView.setVisibility(View.VISIBLE);
					setToolbar();
					if(AppsBuilderFragmentWebView.seekTo != -1) {
						AppsBuilderVideoView.seekTo = AppsBuilderFragmentWebView.seekTo;
					}
					videoView.start();
					hold.setVisibility(View.INVISIBLE);
					emptyView.setVisibility(View.INVISIBLE);
				}	
			});
			// When playback ends, onCompletion resets the player and shows the same index again.
			videoView.setOnCompletionListener(this);
			final String html = item.optString("content");
			// With no stored position, the thumbnail is shown and loading waits for a tap. With
			// one, such as 42000 after a pause, loading starts at once behind the buffering
			// overlay.
			if (seekTo == -1) {
				hold.setVisibility(View.VISIBLE);
				loadThumb = new AsyncTask<String, Void, Bitmap>(){

					@Override
					protected Bitmap doInBackground(String... params) {
						return app.getImage(getActivity(), params[0]);
					}
					
					@Override
					protected void onPostExecute(Bitmap b) {
						// The thumbnail is scaled to the display width before it is set as the
						// background.
						Display display = getActivity().getWindowManager().getDefaultDisplay();
						Bitmap b2 = Utility.resizeBitmap(b, display.getWidth());
						BitmapDrawable bmd = new BitmapDrawable(b2);
						thumb.setAdjustViewBounds(true);
						thumb.setBackgroundDrawable(bmd);
					}
					
				}.execute(item.optString("thumb"));
				
				thumb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						emptyView.setVisibility(View.VISIBLE);
						hold.setVisibility(View.INVISIBLE);
						videoView.setVideoLink(html);
					}
				});
			} else {
				emptyView.setVisibility(View.VISIBLE);
				hold.setVisibility(View.INVISIBLE);
				videoView.setVideoLink(html);
			}
		} else {
			try {
				mWebView.clearHistory();
				JSONObject item  = items.getJSONObject(index);
				// Items whose "show" is "content" are rendered from their HTML with css appended;
				// all others load their link. History is cleared before and after the load.
				if(item.getString("show").equals("content")) {
					StringBuilder content = new StringBuilder(item.getString("content"));
					content.append(css);
					mWebView.loadDataWithBaseURL(getString(R.string.baseurl), content.toString(), "text/html", "utf-8", null);
				} else {
					mWebView.loadUrl(item.getString("link"));
				}
				mWebView.clearHistory();
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	public void onPause() {
		// The position is saved only while playing, so the next show of this feed resumes there
		// instead of showing the thumbnail.
		if (feedType.equalsIgnoreCase("video") && videoView.isPlaying()) {
			AppsBuilderFragmentWebView.seekTo = videoView.getCurrentPosition();
		}
		super.onPause();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.hide(this);
	}
	
	@Override
	public void onStop() {
		// cancel(true) on a running AsyncTask keeps its onPostExecute from running, so no stopped
		// view is touched by a late result.
		if(loadDataVideo!= null) {
			loadDataVideo.cancel(true);
		}
		
		if(loadDataWeb != null) {
			loadDataWeb.cancel(true);
		}
		
		if(loadThumb != null) {
			loadThumb.cancel(true);
		}
		
		loadDataVideo= null;
		loadDataWeb = null;
		loadThumb = null;
		
		super.onStop();
	}

	@Override
	public void onResume() {
		// A position left by the full-screen activity's onDestroy moves into this class's seekTo.
		// The full-screen value is reset to -1, so it is used only once.
		int tmpSeek =  AppsBuilderFullScreenVideoView.seekTo;
		if (tmpSeek != -1) {
			AppsBuilderFragmentWebView.seekTo = tmpSeek;
			AppsBuilderFullScreenVideoView.seekTo = -1;
		}
		super.onResume();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.show(this);
		if(app.isAdvEnabled()) {
			Utility.setAdv(getActivity(), view);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Manual navigation stops playback and drops any resume position, so the new item starts
		// from its thumbnail.
		String tag = (String) v.getTag();
		if(tag.equals("next")) {
			// the video view only exists for video feeds
			if(videoView != null) {
				videoView.stopPlayback();
			}
			AppsBuilderFragmentWebView.seekTo = -1;
			next();
		} else if(tag.equals("prev")) {
			if(videoView != null) {
				videoView.stopPlayback();
			}
			AppsBuilderFragmentWebView.seekTo = -1;
			prev();
		}
	}
	
	private void next() {
		// At the ends nothing happens: with 3 items and index 2, next leaves index at 2.
		if(index+1 < items.length()) {
			index++;
			show(index);
		}
	}
	
	private void prev() {
		// At index 0, prev does nothing.
		if(index-1 >= 0) {
			index--;
			show(index);
		}
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		// The player is reset and the same item is shown again, which brings back its thumbnail
		// when seekTo is -1.
		mp.reset();
		show(index);
	}

	@Override
	public void onPrepareLayout() {
		// Deferred setup: init runs only when the application signals that the layout is ready.
		init(savedInstanceState);
	}
}
