/*
 * Shows a form whose fields come from a server JSON description, fills them with earlier values,
 * and posts the entered data and media files back. onCreate reads the intent and looks up the
 * category, and onPrepareLayout builds the screen, shows a wait panel and downloads the form in
 * the background. setForm then creates one RowItem per field and pre-fills it from saved state
 * (resumeData), else from the server-side cache (cachedData), else from the field's own default.
 * executePost validates the rows and sends them as a multipart request, while onDestroy and
 * onResume save and restore the row values through the activity's preferences.
 */
package com.evteren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is built in onPrepareLayout, the layout callback this class implements, not in
 * onCreate.
 */
public class AppsBuilderForm extends Activity implements AppsBuilderApplication.OnPrepareLayoutListener {

	private String LOG_TAG = "AppsBuilderForm";
	private AppsBuilderApplication app;
	private JSONObject infos;
	/**
	 * Category ids copied from the intent; they select infos and are passed on to the feed screen
	 * after posting.
	 */
	private ArrayList<Integer> category;
	private ArrayList<Integer> categoryExtra;
	private JSONObject style;
	private ActionsContentView viewActionsContentView;
	private String title;
	private JSONObject layoutoption;
	private JSONObject option;
	private String formId;
	private TableLayout tableLayout;
	/**
	 * Parsed form description: "form_datas" lists the fields, "style" gives colours and "cache"
	 * toggles cache pre-filling.
	 */
	private JSONObject formData;
	/**
	 * Row values saved by onDestroy and reloaded in onResume; when non-null they take priority
	 * over cachedData and the field defaults.
	 */
	private JSONObject resumeData;
	/**
	 * Contents of the "form" cache file for formId, written after a successful post from the
	 * server's "data" field; loaded only when cache is true.
	 */
	private JSONObject cachedData;
	private LinearLayout emptyView;
	private ProgressBar progressBar;
	private TextView progressMessage;
	private final int WAIT_START = 0;
	private final int WAIT_STOP = 1;
	/**
	 * One row per entry of "form_datas", indexed by position; stays null until the form has
	 * loaded, and the last index marks the row whose media loading hides the wait panel.
	 */
	private RowItem[] rowItem;
	/**
	 * Read from the form's "cache" flag, defaulting to true; when false, rows fall back to their
	 * "vdefault" values.
	 */
	private boolean cache = true;
	/**
	 * When set by the intent, data is posted to the feed converter URL and the reply is handed to
	 * the feed screen.
	 */
	private boolean feedFilter = false;
	/**
	 * Set when the category option "form" is "0" and the form id comes from the intent; after
	 * posting, the feed screen is opened with "addform".
	 */
	private boolean feedAddForm = false;
	private Boolean isFixedMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (AppsBuilderApplication) this.getApplication();

		// The list is always non-null, even when the intent carries no "category" extra.
		category = new ArrayList<Integer>();
		categoryExtra = getIntent().getIntegerArrayListExtra("category");
		isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
		app.setFixedMenu(isFixedMenu);
		if (categoryExtra != null) {
			category.addAll(categoryExtra);
		}
		// infos must be set here because onPrepareLayout reads its name, option and layoutoption.
		infos = app.getCategory(getContext(), category);
		JSONObject pageoption = infos.optJSONObject("pageoption");
		JSONObject auth = pageoption == null ? null : pageoption.optJSONObject("auth");
		if (app.noLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Handler handler = new AppsBuilderApplication.AuthHandler(getContext());
		// The page option's "auth" object, possibly null, is checked with a handler bound to this
		// activity.
		Utility.checkForAuth(this, auth, handler);
		feedFilter = getIntent().getBooleanExtra("feedFilter", false);
	}

	/**
	 * Runs on the UI thread once the form JSON has arrived. Rows are added in order, each followed
	 * by a divider, then the send button. A JSONException stops the remaining rows and is only
	 * logged, and the wait panel is hidden in every case.
	 */
	private void setForm() {
		try {
			setBackground();
			double alpha = style.optDouble("text_alpha", 1);
			String color = style.optString("text_color", "#000000");
			// A bare "#" counts as no colour, so text_color "#" with alpha 1 yields opaque black.
			if (color.equals("#")) {
				color = "#000000";
			}
			int textColor = Utility.getColor(color, alpha);
			tableLayout = (TableLayout) findViewById(R.id.items);
			JSONArray items = formData.getJSONArray("form_datas");
			rowItem = new RowItem[items.length()];
			for (int i = 0; i < items.length(); i++) {
				JSONObject currentItem = (JSONObject) items.get(i);
				JSONObject objectValues = null;
				// "values" may be an object or an array, so both reads are tried and the one of
				// the wrong type stays null.
				try {
					objectValues = currentItem.getJSONObject("values");
				} catch (JSONException e) {
				}
				JSONArray arrayValues = null;
				try {
					arrayValues = currentItem.getJSONArray("values");
				} catch (JSONException e) {
				}
				String vdefault = getVdefault(currentItem);

				String type = currentItem.optString("type", null);
				rowItem[i] = new RowItem(getContext(), type, currentItem.optString("title", null),
						currentItem.optString("name", null), vdefault, arrayValues, objectValues,
						currentItem.optBoolean("required", false), i, textColor);

				// Pre-filling happens after the row exists but before it is attached to the table.
				toggleCheckIfNeeded(rowItem[i]);
				chargeMediaIfNeeded(rowItem[i]);

				tableLayout.addView(rowItem[i]);
				addDivider();
			}
			Button button = new Button(getContext());
			button.setText("Send data");
			button.setTextColor(textColor);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					executePost();
				}
			});
			tableLayout.addView(button);
		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.e(LOG_TAG, "errore nel ricevere il form: " + e1.toString());
		}
		// Media downloads started above may still be running; each of them also hides the panel
		// when the last row finishes.
		showWait(WAIT_STOP, null);
	}

	/**
	 * Checkbox rows take their checked values from resumeData first, then from cachedData if
	 * caching is on. If cachedData exists but has no entry for the row, nothing is toggled.
	 * Otherwise, and on any JSONException, all boxes get the unchecked call toggleCheckBoxes(null,
	 * false).
	 */
	public void toggleCheckIfNeeded(RowItem item) {
		if (item.getType().equals("checkbox")) {
			List<String> valuesList = new ArrayList<String>();
			try {
				if (resumeData == null) {
					if (cache) {
						if (cachedData != null) {
							String nome = item.getName();
							if (nome != null && cachedData.has(nome)) {
								JSONArray tmp = cachedData.getJSONArray(nome);
								for (int i = 0; i < tmp.length(); i++) {
									valuesList.add((String) tmp.get(i));
								}
								item.toggleCheckBoxes(valuesList, true);
							}
						} else {
							item.toggleCheckBoxes(null, false);
						}
					} else {
						item.toggleCheckBoxes(null, false);
					}
				} else {
					String nome = item.getName();
					if (nome != null && resumeData.has(nome)) {
						JSONArray tmp = resumeData.getJSONArray(nome);
						for (int i = 0; i < tmp.length(); i++) {
							valuesList.add((String) tmp.get(i));
						}
						item.toggleCheckBoxes(valuesList, true);
					}
				}
			} catch (JSONException e) {
				item.toggleCheckBoxes(null, false);
				e.printStackTrace();
			}
		}
	}

	/**
	 * The row's value in json is a remote URL. Images are fetched into the "form_images" cache off
	 * the UI thread, and video and audio go into "form_videos" and "form_audio". An empty URL only
	 * runs the last-row check, and a row with no entry skips even that.
	 */
	private void chargeMedia(RowItem item, JSONObject json) {
		String nome = item.getName();
		if (nome != null && json.has(nome)) {
			final String url = json.optString(nome, null);
			if (url != null && url.length() > 0) {
				if (item.getType().equals("image")) {
					new AsyncTask<String, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(String... params) {
							Bitmap bitmap = null;
							try {
								bitmap = JSONManager.getBitmap(getContext(), url, url, "form_images");
							} catch (OutOfMemoryError e) {
							}
							return bitmap;
						}

						protected void onPostExecute(Bitmap data) {
							File file = JSONManager.getCacheFile(getContext(), "form_images", url);
							if (data != null) {
								item.setCachedImage(data, Uri.fromFile(file));
							} else {
								item.setCachedImage(BitmapFactory.decodeFile(file.getPath()), Uri.parse(file.getPath()));
							}
							// Only the callback of the last row hides the panel, so a slower
							// earlier download may finish after the panel is gone.
							if (item.getIndex() == rowItem.length - 1) {
								showWait(WAIT_STOP, null);
							}
						}
					}.execute(null, null, null);
				} else if (item.getType().equals("video")) {
					new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... params) {
							return JSONManager.downlaodAndCacheFile(getContext(), url, url, "form_videos");
						}

						protected void onPostExecute(String data) {
							item.setPath(Uri.parse("android.resource://" + data), true);
							if (item.getIndex() == rowItem.length - 1) {
								showWait(WAIT_STOP, null);
							}
						}
					}.execute(null, null, null);
				} else if (item.getType().equals("audio")) {
					new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... params) {
							return JSONManager.downlaodAndCacheFile(getContext(), url, url, "form_audio");
						}

						protected void onPostExecute(String data) {
							item.setPath(Uri.parse("android.resource://" + data), true);
							if (item.getIndex() == rowItem.length - 1) {
								showWait(WAIT_STOP, null);
							}
						}
					}.execute(null, null, null);
				}
			} else {
				if (item.getIndex() == rowItem.length - 1) {
					showWait(WAIT_STOP, null);
				}
			}
		}
	}

	/**
	 * Saved state wins over the cache. With neither, only the last-row check runs so the wait
	 * panel still closes.
	 */
	public void chargeMediaIfNeeded(RowItem item) {
		if (resumeData == null) {
			if (cache && cachedData != null) {
				chargeMedia(item, cachedData);
			} else {
				if (item.getIndex() == rowItem.length - 1) {
					showWait(WAIT_STOP, null);
				}
			}
		} else {
			chargeResumedMedia(item, resumeData);
		}
	}

	/**
	 * Saved values are local paths produced by the rows themselves, so media is set synchronously
	 * with no download. Images are decoded straight from the path.
	 */
	private void chargeResumedMedia(RowItem item, JSONObject json) {
		String nome = item.getName();
		if (nome != null) {
			if (json.has(nome)) {
				final String url = json.optString(nome, null);
				if (url != null && url.length() > 0) {
					if (item.getType().equals("image")) {
						item.setCachedImage(BitmapFactory.decodeFile(url), Uri.parse(url));
						if (item.getIndex() == rowItem.length - 1) {
							showWait(WAIT_STOP, null);
						}
					} else if (item.getType().equals("video")) {
						item.setPath(Uri.parse("android.resource://" + url), true);
						if (item.getIndex() == rowItem.length - 1) {
							showWait(WAIT_STOP, null);
						}
					} else if (item.getType().equals("audio")) {
						item.setPath(Uri.parse("android.resource://" + url), true);
						if (item.getIndex() == rowItem.length - 1) {
							showWait(WAIT_STOP, null);
						}
					}
				} else {
					if (item.getIndex() == rowItem.length - 1) {
						showWait(WAIT_STOP, null);
					}
				}
			} else {
				if (item.getIndex() == rowItem.length - 1) {
					showWait(WAIT_STOP, null);
				}
			}
		}
	}

	/**
	 * Follows the same order as getVdefault. When cachedData exists but lacks the field, the
	 * result is null and does not fall back to the item's own "values"; a JSONException also
	 * yields null.
	 */
	public JSONArray getArrayValues(JSONObject item) {
		JSONArray arrayValues = null;
		try {
			if (resumeData == null) {
				if (cache) {
					if (cachedData != null) {
						String nome = item.optString("name", null);
						if (nome != null && cachedData.has(nome)) {
							arrayValues = cachedData.getJSONArray(nome);
						}
					} else {
						arrayValues = item.getJSONArray("values");
					}
				} else {
					arrayValues = item.getJSONArray("values");
				}
			} else {
				String nome = item.optString("name", null);
				if (nome != null && resumeData.has(nome)) {
					arrayValues = resumeData.getJSONArray(nome);
				}
			}
		} catch (JSONException e) {
			arrayValues = null;
			e.printStackTrace();
		}
		return arrayValues;
	}

	/**
	 * The default is chosen in this order: saved state, then the cache (only if cache is on and
	 * the file existed), then the field's "vdefault". A cache hit with an empty string gives null,
	 * and a cache file without the field gives null rather than "vdefault".
	 */
	public String getVdefault(JSONObject item) {
		String vdefault = null;
		if (resumeData == null) {
			if (cache) {
				if (cachedData != null) {
					String nome = item.optString("name", null);
					if (nome != null && cachedData.has(nome)) {
						String tmp = cachedData.optString(nome, null);
						if ((tmp != null) && (tmp.length() > 0)) {
							vdefault = tmp;
						} else {
							vdefault = null;
						}
					}
				} else {
					vdefault = item.optString("vdefault", null);
				}
			} else {
				vdefault = item.optString("vdefault", null);
			}
		} else {
			String nome = item.optString("name", null);
			if (nome != null && resumeData.has(nome)) {
				String type = item.optString("type", null);
				if (type != null) {
					String tmp = resumeData.optString(nome, null);
					if (type.equals("image") || type.equals("video") || type.equals("audio")) {
						// Media values keep only the last path segment, so "/sdcard/DCIM/a.jpg"
						// gives "a.jpg".
						String[] split = tmp.split("/");
						vdefault = split[split.length-1];
					}else if ((tmp != null) && (tmp.length() > 0)) {
						vdefault = tmp;
					} else {
						vdefault = null;
					}
				}
			}
		}
		return vdefault;
	}

	/**
	 * emptyView and progressMessage exist only after onPrepareLayout. An empty message keeps the
	 * previous text, and unknown actions do nothing.
	 */
	public void showWait(int action, String message) {
		switch (action) {
		case WAIT_START:
			if (message != null && message.length() > 0) {
				progressMessage.setText(message);
			}
			emptyView.setVisibility(View.VISIBLE);
			break;
		case WAIT_STOP:
			emptyView.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onPrepareLayout() {
		// With the fixed menu the first layout is replaced, and the form layout is hosted inside
		// the menu container instead.
		setContentView(R.layout.formview);
		if (isFixedMenu) {
			setContentView(R.layout.fixedmenuview);
			viewActionsContentView = (ActionsContentView) this.findViewById(R.id.contenuto);
			viewActionsContentView.setLayout(R.layout.formview);
		}
		if (infos != null) {
			title = infos.optString("nome", "");
			option = infos.optJSONObject("option");
			// Reads option without a null check, so infos must carry an "option" object.
			formId = option.optString("form", "0");
			if (formId.equals("0")) {
				formId = getContext().getIntent().getStringExtra("formId");
				feedAddForm = true;
			}
			layoutoption = infos.optJSONObject("layoutoption");
		}
		if (title != null) {
			TextView t = (TextView) findViewById(R.id.title);
			t.setText(title);
		}
		Utility.setBackgrounds(getContext(), getContext().findViewById(R.id.header), "header", "bg", layoutoption);
		Utility.setHeader(this);

		ImageView btn = (ImageView) findViewById(R.id.right_btn);
		btn.setVisibility(View.GONE);
		Utility.setAdv(this);
		if (isFixedMenu) {
			Utility.setFixedMenu(getContext(), viewActionsContentView);
		}
		// *** wait dialog ***
		emptyView = (LinearLayout) getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) findViewById(android.R.id.empty), false);
		ViewGroup root = (ViewGroup) findViewById(android.R.id.empty);
		root.addView(emptyView);
		progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);
		// A brightness result of 0 selects the dark spinner and any other value the light one.
		if (Utility.getForeGroundColorBasedOnBGBrightness(this) == 0) {
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
		} else {
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
		}
		progressMessage = (TextView) emptyView.findViewById(R.id.message);

		showWait(WAIT_START, "Loading form...");

		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String baseUrl = getContext().getString(R.string.baseurl);
				String formGeneratorUrl = getContext().getString(R.string.form_generator_url);
				// The form URL is the base URL plus the generator path plus the id; for form "12"
				// it ends in ".../12".
				String url = baseUrl + formGeneratorUrl + formId;
				return JSONManager.getData(getContext(), url, url, null, "form");
			}

			protected void onPostExecute(String data) {
				try {
					// no form data when neither the server nor the cache has the form
					formData = new JSONObject(data != null ? data : "");
					// cache must be set before getCachedData, which returns null when it is false.
					cache = formData.optBoolean("cache", true);
					// A form without "style" throws here, so no rows are built and only the wait
					// panel is hidden.
					style = formData.getJSONObject("style");
					cachedData = getCachedData();
					setForm();
				} catch (JSONException e) {
					e.printStackTrace();
					showWait(WAIT_STOP, null);
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * The "form" cache entry keyed by formId is the same file executePost writes from a successful
	 * reply; unreadable or invalid JSON gives null.
	 */
	private JSONObject getCachedData() {
		JSONObject jsonCache = null;
		if (cache) {
			File file = JSONManager.getCacheFile(getContext(), "form", formId);
			String cacheString = JSONManager.readFromCacheFile(file);
			if (cacheString != null) {
				try {
					jsonCache = new JSONObject(cacheString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonCache;
	}

	private void setBackground() {
		double alpha = style.optDouble("bg_bgalpha", 1);
		String sbgcolor = style.optString("bg_bgcolor", "#FFFFFF");
		// A bare "#" falls back to opaque white.
		if (sbgcolor.equals("#")) {
			sbgcolor = "#FFFFFF";
		}
		int bgcolor = Utility.getColor(sbgcolor, alpha);
		View view = getContext().findViewById(R.id.container);
		view.setBackgroundColor(bgcolor);
	}

	/**
	 * Gives anonymous tasks and listeners a direct reference to this activity.
	 */
	private Activity getContext() {
		return this;
	}

	/**
	 * viewActionsContentView is assigned only in fixed-menu mode, so this handler relies on that
	 * layout.
	 */
	public void onActionsButtonClick(View view) {
		if (viewActionsContentView.isActionsShown()) {
			viewActionsContentView.showContent();
		} else {
			viewActionsContentView.showActions();
		}
	}

	public void addDivider() {
		View dividerView = new View(getContext());
		// Uses the theme's list divider drawable, and the TypedArray is recycled once the drawable
		// is read.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.listDivider });
		Drawable draw = a.getDrawable(0);
		a.recycle();
		dividerView.setBackgroundDrawable(draw);
		dividerView.setPadding(120, 150, 120, 150);
		tableLayout.addView(dividerView);
	}

	@Override
	protected void onActivityResult(int index, int resultCode, Intent intent) {
		super.onActivityResult(0, resultCode, intent);
		Uri uri;
		if (resultCode == RESULT_OK) {
			if (intent != null) {
				uri = intent.getData();
			} else {
				uri = rowItem[index].getMediaUri();
				try {
					if (Utility.hasIceCream()) {
						// On newer systems a connection-based scan is used; older ones get the
						// scan broadcast.
						new SingleMediaScanner(this, new File(uri.getPath()));
					} else {
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(uri);
						sendBroadcast(mediaScanIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rowItem[index].setPath(uri, false);
		}
	}

	/**
	 * Checks every row before reporting, so one dialog lists every failing title; for empty
	 * required fields "Name" and "Email" the message has the lines "> Name" and "> Email".
	 */
	private boolean validate() {
		List<String> unvalidatedItem = new ArrayList<String>();
		int i;
		for (i = 0; i < rowItem.length; i++) {
			if (!rowItem[i].validate()) {
				unvalidatedItem.add(rowItem[i].getTitle());
			}
		}
		if (unvalidatedItem.size() == 0) {
			return true;
		} else {
			String message = "The following values \u200b\u200bare required: \n";
			for (i = 0; i < unvalidatedItem.size(); i++) {
				message = message + "> " + unvalidatedItem.get(i) + "\n";
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setTitle("I can not send the form information");
			alert.setMessage(message);
			alert.setPositiveButton("Retry", null);
			alert.show();
		}
		return false;
	}

	/**
	 * Maps each media row's field name to its local file path for upload. Rows without a path are
	 * left out, and a repeated name keeps the later row.
	 */
	private HashMap<String, String> getMediaUrlsFromItems() {
		HashMap<String, String> mediaUrls = new HashMap<String, String>();
		for (int i = 0; i < rowItem.length; i++) {
			String type = rowItem[i].getType();
			if (type != null && (type.equals("image") || type.equals("video") || type.equals("audio"))) {
				String path = "";
				if (type.equals("video")) {
					path = rowItem[i].getVideoPath();
				} else if (type.equals("image")) {
					path = rowItem[i].getImagePath();
				} else if (type.equals("audio")) {
					path = rowItem[i].getAudioPath();
				}
				if (path != null) {
					mediaUrls.put(rowItem[i].getName(), path);
				}
			}
		}
		return mediaUrls;
	}

	/**
	 * Same keys as getMediaUrlsFromItems, giving the file name to send for each media field.
	 */
	private HashMap<String, String> getMediaNamesFromItems() {
		HashMap<String, String> mediaNames = new HashMap<String, String>();
		for (int i = 0; i < rowItem.length; i++) {
			String type = rowItem[i].getType();
			if (type != null && (type.equals("image") || type.equals("video") || type.equals("audio"))) {
				String name = rowItem[i].getMediaName();
				if (name != null) {
					mediaNames.put(rowItem[i].getName(), name);
				}
			}
		}
		return mediaNames;
	}

	/**
	 * Merges every row's key/value pairs into one object, with later rows overwriting equal keys.
	 * The post passes false because media travel as multipart parts, and onDestroy passes true so
	 * resumed rows get their paths back. Any JSONException makes the result null.
	 */
	private JSONObject getJSONFromRowItem(boolean includeMedia) {
		JSONObject data = new JSONObject();
		try {
			for (int j = 0; j < rowItem.length; j++) {
				if (includeMedia) {
					JSONObject tmp = rowItem[j].getJSONData();
					Iterator<?> itr = tmp.keys();
					while (itr.hasNext()) {
						String key = (String) itr.next();
						data.put(key, tmp.get(key));
					}
				} else {
					if (!(rowItem[j].getType().equals("image") || rowItem[j].getType().equals("video") || rowItem[j].getType().equals("audio"))) {
						JSONObject tmp = rowItem[j].getJSONData();
						Iterator<?> itr = tmp.keys();
						while (itr.hasNext()) {
							String key = (String) itr.next();
							data.put(key, tmp.get(key));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	/**
	 * Nothing is sent unless every row validates. The request is built and sent in the background,
	 * and the reply is handled on the UI thread.
	 */
	private void executePost() {
		if (validate()) {
			showWait(WAIT_START, "Sending form data...");
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					JSONObject data = getJSONFromRowItem(false);
					HashMap<String, String> mediaUrls = getMediaUrlsFromItems();
					HashMap<String, String> mediaNames = getMediaNamesFromItems();
					String url = "";
					if (feedFilter) {
						url = getContext().getString(R.string.baseurl) + getContext().getString(R.string.feed_converter_url);
					} else {
						url = getString(R.string.baseurl) + getString(R.string.form_generator_post_url) + formId;
					}
					HttpMultipartRequest mr = new HttpMultipartRequest(getContext(), url, data, mediaUrls, mediaNames, feedFilter);
					return mr.send();
				}

				protected void onPostExecute(String result) {
					// Both feed modes open the feed screen whatever the reply: add-form mode
					// passes the form id, and filter mode passes the raw reply.
					if (feedFilter || feedAddForm) {
						Intent intent = new Intent(getContext(), AppsBuilderFeed.class);
						intent.putExtra("category", category);
						intent.putExtra("slider", getIntent().getBooleanExtra("slider", false));
						if (feedAddForm) {
							intent.putExtra("addform", formId);
						} else {
							intent.putExtra("feed", result);
						}
						startActivity(intent);
						showWait(WAIT_STOP, null);
					} else {
						try {
							JSONObject response = new JSONObject(result);
							// A reply without an "error" field counts as a failure, and the panel
							// stays up until the dialog is dismissed.
							boolean error = response.optBoolean("error", true);
							if (error) {
								AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
								alert.setTitle("Error");
								alert.setMessage("Form data were not sent. Try again!");
								alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showWait(WAIT_STOP, null);
									}
								});
								alert.show();
							} else {
								String message = response.optString("message", "");
								if (message.length() > 0) {
									AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
									alert.setTitle("Message");
									alert.setMessage(message);
									alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											showWait(WAIT_STOP, null);
										}
									});
									alert.show();
								} else {
									showWait(WAIT_STOP, null);
								}
								// Server-returned "data" becomes the cache file that getCachedData
								// reads the next time this form loads.
								String data = response.optString("data", null);
								if (data != null) {
									File cacheFile = JSONManager.getCacheFile(getContext(), "form", formId);
									Utility.writeToFile(data, cacheFile);
								}
							}
						} catch (JSONException e) {
							Log.e(LOG_TAG, "Error in result from server: ", e);
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setTitle("Error");
							alert.setMessage("form data were not sent. Try again!");
							alert.setPositiveButton("Ok", null);
							alert.show();
							showWait(WAIT_STOP, null);
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Saves every row value, media paths included, so onResume can restore them. It then marks the
	 * intent with "firstopen" "no" and frees each row's bitmap and media cache.
	 */
	@Override
	protected void onDestroy() {
		// the form may not have been loaded yet
		if (rowItem != null) {
			JSONObject data = getJSONFromRowItem(true);
			getPreferences(Context.MODE_PRIVATE).edit().putString("jsondata", data.toString()).commit();
		}
		getIntent().putExtra("firstopen", "no");
		if (rowItem != null) {
			for (int i = 0; i < rowItem.length; i++) {
				rowItem[i].destroyBitmap();
				rowItem[i].destroyMediaPlayCache();
			}
		}
		super.onDestroy();
	}

	public void onRestart() {
		// Advertising is applied again only when the application has it enabled.
		super.onRestart();
		if (app.isAdvEnabled()) {
			Utility.setAdv(this);
		}
	}

	/**
	 * Scans one file: connecting starts on construction, the scan runs once connected, and the
	 * connection closes when the scan completes.
	 */
	public static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mMs;
		private File mFile;

		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			mMs.scanFile(mFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mMs.disconnect();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		String firstOpen = getIntent().getStringExtra("firstopen");
		if ((firstOpen != null) && ((firstOpen.equalsIgnoreCase("yes")))) {
			resumeData = null;
		} else {
			String jsondata = getPreferences(Context.MODE_PRIVATE).getString("jsondata", null);
			if (jsondata != null && jsondata.length() > 0) {
				try {
					resumeData = new JSONObject(jsondata);
				} catch (JSONException e) {
					resumeData = null;
					Log.e(LOG_TAG, "Error resuming data");
				}
			} else {
				resumeData = null;
			}
		}
	}

}
