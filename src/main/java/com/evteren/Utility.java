/*
 * Static helpers shared by the app's screens. They cover platform version checks, form-encoded
 * HTTP requests, files and hashing, and location lookup. They also run the login flow, map a
 * category JSON object to the fragment or activity that shows it, apply styling from the app's
 * "style" JSON, and handle notifications, MediaStore and bitmaps. The HTTP helpers block; where
 * this class starts requests itself it uses worker threads and returns results through a Handler
 * or runOnUiThread. The app id, infos and image loading come from AppsBuilderApplication.
 */
package com.evteren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

	/* ---- platform versions ---- */

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasIceCream() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/* ---- network ---- */

	/**
	 * POSTs params form-encoded to url and returns the body (UTF-8), null on failure.
	 * isLoading tells whether the caller has no cached copy; it needs no handling here.
	 */
	public static String getRemoteFile(String url, HashMap<String, String> params, boolean isLoading) {
		HttpURLConnection conn = null;
		try {
			// Builds key=value pairs joined by '&', each side URL-encoded as UTF-8, and sends a
			// null value as empty: {a: "x y", b: null} gives "a=x+y&b=", in HashMap order.
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (body.length() > 0) body.append('&');
					String value = e.getValue() == null ? "" : e.getValue();
					body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
				}
			}
			// The body is written before the response is read; connecting may take 10 s and each
			// read may wait 20 s.
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// getInputStream throws IOException for HTTP error statuses, so a server error also
			// ends in null.
			copy(conn.getInputStream(), data);
			return new String(data.toByteArray(), "UTF-8");
		} catch (IOException e) {
			Log.e("appsbuilder", "request failed: " + url + " " + e);
			return null;
		} finally {
			// disconnect runs on success and on failure alike, after the body has been fully read.
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * GETs url and returns the body stream; params are unused (the callers pass null).
	 */
	public static InputStream getHTTPConnectionInputStream(String url, HashMap<String, String> params) throws IOException {
		// The connection stays open; closing the returned stream is the caller's job.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		return conn.getInputStream();
	}

	public static String getUrlContent(Activity activity, String url) {
		return JSONManager.getData(activity, activity.getString(R.string.baseurl) + activity.getString(R.string.get_url_content), url, null, "html");
	}

	public static void registerDevice(Activity activity) {
		HashMap<String, String> params = new HashMap<String, String>();
		// ANDROID_ID identifies the device to the server, together with the app id, the model and
		// the OS release.
		params.put("deviceid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		params.put("id", activity.getString(R.string.id_app));
		params.put("model", Build.MODEL);
		params.put("version", Build.VERSION.RELEASE);
		// The answer is ignored; the call blocks on the network, so it must run off the main
		// thread.
		getRemoteFile(activity.getString(R.string.baseurl) + activity.getString(R.string.device_register), params, false);
	}

	/**
	 * Sends the push registration id to the server; true when the answer has no error.
	 */
	public static boolean register(Context context, String regId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("regid", regId);
		params.put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		params.put("id", context.getString(R.string.id_app));
		String resp = getRemoteFile(context.getString(R.string.baseurl) + context.getString(R.string.push_register), params, false);
		try {
			// A missing "error" counts as an error, so only an explicit false gives true.
			return resp != null && !new JSONObject(resp).optBoolean("error", true);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/* ---- files ---- */

	/** Lowercase hex MD5 of the UTF-8 bytes of text. */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// %032x pads with leading zeros to 32 hex digits, which BigInteger alone would drop; a
			// digest starting with byte 0x0a still prints "0a".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void writeToFile(String data, File file) {
		try {
			// Replaces any existing file; errors are only logged.
			OutputStream out = new FileOutputStream(file);
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String ReadFile(File file) {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Returns null on any failure, including a missing file.
			copy(new FileInputStream(file), data);
			return new String(data.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getFileExtension(String name) {
		int dot = name.lastIndexOf('.');
		// Text after the last dot: "a.tar.gz" gives "gz", while "name" and "name." both give "".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** Copies in to out and closes in. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int len;
			// Reads up to 8 KB at a time until the end of the stream; out is left open for the
			// caller.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
	}

	/* ---- location ---- */

	/** A new map with "lat" and "lng" of the newest last known location, when there is one. */
	public static HashMap<String, String> getLocation(Activity activity) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			Location best = null;
			// Only enabled providers are asked, and the newest fix wins: a network fix from a
			// minute ago beats a GPS fix from an hour ago.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			}
			if (best != null) {
				map.put("lat", String.valueOf(best.getLatitude()));
				map.put("lng", String.valueOf(best.getLongitude()));
			}
		} catch (SecurityException e) {
			Log.v("appsbuilder", "no location permission");
		}
		return map;
	}

	/* ---- authentication ---- */

	/**
	 * Always ends by sending handler a Message whose data holds the boolean "auth".
	 * The login of each app is kept in the preferences "com.evteren.AUTH" as "username_<id>", "password_<id>".
	 */
	public static void checkForAuth(final Activity activity, JSONObject auth, final Handler handler) {
		// No auth block means the app needs no login, so access is granted at once.
		if (auth == null) {
			sendAuth(handler, true);
			return;
		}
		final SharedPreferences prefs = activity.getSharedPreferences("com.evteren.AUTH", Context.MODE_PRIVATE);
		final String id = String.valueOf(((AppsBuilderApplication) activity.getApplication()).getIDApp(activity));
		final String username = prefs.getString("username_" + id, null);
		final String password = prefs.getString("password_" + id, null);
		// Stored credentials are checked on a worker thread without asking the user; if the server
		// rejects them they are erased, so the next call shows the login dialog.
		if (username != null) {
			new Thread(new Runnable() {
				public void run() {
					boolean ok = authRequest(activity, R.string.auth_open_check, username, password);
					if (!ok) prefs.edit().remove("username_" + id).remove("password_" + id).commit();
					sendAuth(handler, ok);
				}
			}).start();
			return;
		}
		// With no stored login, a dialog that cannot be cancelled by back asks for one, and only a
		// login the server accepts is saved.
		View view = LayoutInflater.from(activity).inflate(R.layout.auth, null);
		final EditText usernameView = (EditText) view.findViewById(R.id.username);
		final EditText passwordView = (EditText) view.findViewById(R.id.password);
		usernameView.setVisibility(View.VISIBLE);
		passwordView.setVisibility(View.VISIBLE);
		new AlertDialog.Builder(activity)
			.setTitle("Login")
			.setView(view)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final String u = usernameView.getText().toString();
					final String p = passwordView.getText().toString();
					new Thread(new Runnable() {
						public void run() {
							boolean ok = authRequest(activity, R.string.auth_open_login, u, p);
							// commit writes synchronously, which is fine on this worker thread,
							// and finishes before the handler hears the result.
							if (ok) prefs.edit().putString("username_" + id, u).putString("password_" + id, p).commit();
							sendAuth(handler, ok);
						}
					}).start();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel reports false without sending any request.
					sendAuth(handler, false);
				}
			})
			.show();
	}

	public static void authenticationFailedShow(final Activity activity) {
		new AlertDialog.Builder(activity)
			.setMessage("Authentication failed")
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// OK closes the calling activity, and the dialog cannot be dismissed any other
					// way.
					activity.finish();
				}
			})
			.show();
	}

	public static boolean logout(final Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("com.evteren.AUTH", Context.MODE_PRIVATE);
		String id = String.valueOf(((AppsBuilderApplication) activity.getApplication()).getIDApp(activity));
		// Read before removal so the server logout can still name the user; empty strings when
		// none was stored.
		final String username = prefs.getString("username_" + id, "");
		final String password = prefs.getString("password_" + id, "");
		// Local credentials are removed at once; the server call runs afterwards on its own thread
		// and its result is ignored, so this always returns true.
		prefs.edit().remove("username_" + id).remove("password_" + id).commit();
		new Thread(new Runnable() {
			public void run() {
				authRequest(activity, R.string.auth_open_logout, username, password);
			}
		}).start();
		return true;
	}

	/** POSTs username, password and the app id to baseurl + the path string; the answer's "auth". */
	private static boolean authRequest(Activity activity, int path, String username, String password) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		params.put("id", String.valueOf(((AppsBuilderApplication) activity.getApplication()).getIDApp(activity)));
		String resp = getRemoteFile(activity.getString(R.string.baseurl) + activity.getString(path), params, false);
		try {
			// Only an explicit "auth": true counts; a missing key, a null answer or bad JSON gives
			// false.
			return resp != null && new JSONObject(resp).optBoolean("auth");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void sendAuth(Handler handler, boolean auth) {
		// The message is handled on the handler's thread, so a handler created on the UI thread
		// can touch views even when this runs on a worker thread.
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean("auth", auth);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/* ---- category routing ---- */

	public static Intent getIntent(Activity activity, JSONObject category, ArrayList<Integer> path) {
		Bundle extras = getClass(activity, category, path);
		// Categories that open nothing produce no intent.
		if (extras == null) return null;
		String fragment = extras.getString("class");
		// "class" is used only for routing here and is removed before the extras go into the
		// intent.
		extras.remove("class");
		Class<?> screen;
		if (fragment.equals(AppsBuilderFragmentActionView.class.getName())) {
			// Action categories become an implicit VIEW intent on their uri, handled by whichever
			// app claims it; for itype "sms" the text is added as "sms_body".
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("uri")));
			if ("sms".equalsIgnoreCase(extras.getString("itype"))) intent.putExtra("sms_body", extras.getString("sms_body"));
			return intent;
		} else if (fragment.equals(AppsBuilderFragmentCategory.class.getName())) {
			screen = AppsBuilderCategory.class;
		} else if (fragment.equals(AppsBuilderFragmentAudio.class.getName())) {
			screen = AppsBuilderAudio.class;
		} else if (fragment.equals(AppsBuilderFragmentGallery.class.getName())) {
			screen = AppsBuilderGallery.class;
		} else if (fragment.equals(AppsBuilderFragmentFeed.class.getName())) {
			screen = AppsBuilderFeed.class;
		} else if (fragment.equals(AppsBuilderFragmentWebView.class.getName())) {
			screen = AppsBuilderWebView.class;
		} else if (fragment.equals(AppsBuilderFragmentForm.class.getName())) {
			screen = AppsBuilderForm.class;
		} else if (fragment.equals(AppsBuilderFragmentContact.class.getName())) {
			screen = AppsBuilderContact.class;
		} else {
			// The only class left that getClass produces is the map fragment.
			screen = AppsBuilderMapActivity.class;
		}
		return new Intent(activity, screen).putExtras(extras);
	}

	/**
	 * Bundle with "class" = the fragment's full name, "category" = path and the fragment's arguments;
	 * null when the category opens nothing.
	 */
	public static Bundle getClass(Activity activity, JSONObject category, ArrayList<Integer> path) {
		// A category without "option" behaves like one with an empty type and urltype.
		JSONObject option = category.optJSONObject("option");
		if (option == null) option = new JSONObject();
		String type = option.optString("type");
		String urltype = option.optString("urltype");
		boolean slider = category.optString("layout").equalsIgnoreCase("slider");
		Bundle args = new Bundle();
		Class<?> fragment;
		JSONArray child = category.optJSONArray("child");
		// The checks run in order and the first match wins: children, or an xml feeds source, give
		// a sub-category list whatever the type says, so type "xml" with urltype "image" and
		// children still lists the children.
		if ((child != null && child.length() > 0) || (type.equals("xml") && urltype.equals("feeds"))) {
			fragment = AppsBuilderFragmentCategory.class;
		} else if (type.equals("xml") && urltype.equals("audio")) {
			fragment = AppsBuilderFragmentAudio.class;
			// optString with a null fallback stores null when there is no "add" option.
			args.putString("addform", option.optString("add", null));
		} else if (type.equals("xml") && (urltype.equals("image") || urltype.equals("pdf"))) {
			fragment = AppsBuilderFragmentGallery.class;
			if (urltype.equals("pdf")) args.putString("itype", "pdf");
			if (slider) args.putBoolean("slider", true);
		} else if (type.equals("xml")) {
			// Any other xml urltype is shown as a feed.
			fragment = AppsBuilderFragmentFeed.class;
			args.putString("addform", option.optString("add", null));
			if (slider) args.putBoolean("slider", true);
		} else if (type.equals("site") || type.equals("html")) {
			fragment = AppsBuilderFragmentWebView.class;
			args.putString("feedType", "web");
		} else if (type.equals("form")) {
			fragment = AppsBuilderFragmentForm.class;
			args.putString("firstopen", "yes");
			// a form over a feed (option.url) filters that feed
			if (option.has("url")) args.putBoolean("feedFilter", true);
		} else if (type.equals("contact")) {
			fragment = AppsBuilderFragmentContact.class;
		} else if (type.equals("map")) {
			fragment = AppsBuilderFragmentMap.class;
		} else if (type.equals("action")) {
			fragment = AppsBuilderFragmentActionView.class;
			args.putString("uri", option.optString("uri"));
			args.putString("itype", option.optString("itype"));
			args.putString("sms_body", option.optString("sms_body"));
		} else {
			// An unknown or empty type opens nothing.
			return null;
		}
		args.putString("class", fragment.getName());
		args.putIntegerArrayList("category", path);
		return args;
	}

	/* ---- look: backgrounds, header, fonts, colours ---- */

	private static JSONObject getStyle(Activity activity) {
		JSONObject infos = ((AppsBuilderApplication) activity.getApplication()).getInfos(activity);
		JSONObject style = (infos == null) ? null : infos.optJSONObject("style");
		// Missing infos or style give an empty object, so later lookups fall back to their
		// defaults instead of needing null checks.
		return (style == null) ? new JSONObject() : style;
	}

	public static void setBackgrounds(Activity activity, String headerKey, String bgKey, JSONObject layoutoption) {
		setBackgrounds(activity, null, headerKey, bgKey, layoutoption);
	}

	/**
	 * Paints the screen (root, or the whole window when root is null or is the header itself) with bgKey
	 * and R.id.header with headerKey (none when null): layoutoption's value first, then style's;
	 * a colour "#RRGGBB" or an image URL.
	 */
	public static void setBackgrounds(Activity activity, View root, String headerKey, String bgKey, JSONObject layoutoption) {
		JSONObject style = getStyle(activity);
		View header = (root != null) ? root.findViewById(R.id.header) : activity.findViewById(R.id.header);
		View screen;
		if (root == null) screen = activity.findViewById(android.R.id.content);
		else if (root.getId() == R.id.header) screen = root.getRootView();
		else screen = root;
		setBackground(activity, screen, bgKey, layoutoption, style);
		setBackground(activity, header, headerKey, layoutoption, style);
	}

	private static void setBackground(final Activity activity, final View view, String key, JSONObject layoutoption, JSONObject style) {
		if (key == null || view == null) return;
		// A non-empty value in layoutoption wins; otherwise the style's value is used, and an
		// empty result paints nothing.
		String v = (layoutoption != null) ? layoutoption.optString(key) : "";
		final String value = (v.length() > 0) ? v : style.optString(key);
		// Colours apply at once; a bad colour is logged and ignored.
		if (value.startsWith("#")) {
			try {
				view.setBackgroundColor(getColor(value, 1));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else if (value.length() > 0) {
			// Image values are fetched on a new thread and the drawable is set back on the UI
			// thread; a null bitmap leaves the background as it was.
			new Thread(new Runnable() {
				public void run() {
					final Bitmap bitmap = ((AppsBuilderApplication) activity.getApplication()).getImage(activity, value);
					if (bitmap != null) {
						activity.runOnUiThread(new Runnable() {
							@SuppressWarnings("deprecation")
							public void run() {
								view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
							}
						});
					}
				}
			}).start();
		}
	}

	public static void setHeader(Activity activity) {
		setHeader(activity, null);
	}

	/** Applies the style font "header_title" to R.id.title of the header. */
	public static void setHeader(Activity activity, View root) {
		View header = (root != null) ? root.findViewById(R.id.header) : activity.findViewById(R.id.header);
		if (header == null) return;
		TextView title = (TextView) header.findViewById(R.id.title);
		// Without a header or a title view, nothing changes.
		if (title != null) setFont(activity, title, "header_title");
	}

	/** Applies style[key] = {"color":"#RRGGBB","size":sp} to textView. */
	public static void setFont(Activity activity, TextView textView, String key) {
		JSONObject font = getStyle(activity).optJSONObject(key);
		// A missing style entry leaves the text unchanged; colour and size are applied
		// independently of each other.
		if (font == null) return;
		if (font.has("color")) {
			try {
				textView.setTextColor(getColor(font.optString("color"), 1));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// The size is in sp, so it follows the user's font scale.
		if (font.has("size")) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) font.optDouble("size"));
	}

	/** "#RRGGBB" with alpha 0..1 as an ARGB int; IllegalArgumentException for a bad colour. */
	public static int getColor(String color, double alpha) {
		if (color == null || color.length() < 2) throw new IllegalArgumentException("Unknown color: " + color);
		// The parsed colour's own alpha is dropped and replaced: ("#FF0000", 0.5) gives
		// round(127.5) = 128, so 0x80FF0000.
		int rgb = Color.parseColor(color) & 0xFFFFFF;
		return ((int) Math.round(alpha * 255) << 24) | rgb;
	}

	/** 0 (black) when the style "bg" is a bright colour, an image or missing; else 0xFFFFFF (white). */
	public static int getForeGroundColorBasedOnBGBrightness(Activity activity) {
		try {
			int c = getColor(getStyle(activity).optString("bg"), 1);
			// Weighted brightness 0.299 R + 0.587 G + 0.114 B: #808080 gives 128, bright enough
			// for black text; #404040 gives 64, so the text is white.
			int brightness = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
			return (brightness >= 128) ? 0 : 0xFFFFFF;
		} catch (IllegalArgumentException e) {
			// A value that is not a colour, such as an image URL or a missing entry, throws in
			// getColor and ends here.
			return 0;
		}
	}

	/* ---- screen parts ---- */

	/** When the app's infos have "adv": true, shows baseurl + adurl (app id) in R.id.advcontainer. */
	public static void setAdv(Activity activity) {
		setAdv(activity, null);
	}

	public static void setAdv(Activity activity, View root) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		JSONObject infos = app.getInfos(activity);
		// Ads show only when infos has "adv" set to true; otherwise the container is left
		// untouched.
		if (infos == null || !infos.optBoolean("adv")) return;
		View container = (root != null) ? root.findViewById(R.id.advcontainer) : null;
		if (container == null) container = activity.findViewById(R.id.advcontainer);
		if (container == null) return;
		// A single ad WebView is kept in the application, built on the application context and
		// loaded only once, then moved between screens.
		WebView adv = app.getAdvWebView();
		if (adv == null) {
			adv = new WebView(activity.getApplicationContext());
			// adurl is a format string that takes the app id.
			adv.loadUrl(activity.getString(R.string.baseurl) + String.format(activity.getString(R.string.adurl), app.getIDApp(activity)));
			app.setAdvWebView(adv);
		}
		// A view can have only one parent, so the shared WebView is detached from the previous
		// screen's container before it joins this one.
		if (adv.getParent() != container) {
			if (adv.getParent() != null) ((ViewGroup) adv.getParent()).removeView(adv);
			((ViewGroup) container).addView(adv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		container.setVisibility(View.VISIBLE);
		app.enableAdv(true);
	}

	/** Fills the ListView R.id.actions of the actions panel with the home categories. */
	public static void setFixedMenu(final Activity activity, ActionsContentView actionsContentView) {
		final JSONArray categories = ((AppsBuilderApplication) activity.getApplication()).getInfos(activity).optJSONArray("categories");
		ListView list = (ListView) actionsContentView.findViewById(R.id.actions);
		list.setAdapter(new AppsBuilderAdapter(activity, categories, null, R.layout.action_list_item, false));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArrayList<Integer> path = new ArrayList<Integer>();
				// The list shows the top-level categories, so the path holds only the tapped
				// position.
				path.add(position);
				Intent i = getIntent(activity, categories.optJSONObject(position), path);
				if (i != null) {
					// The target learns it was opened from the fixed menu, CLEAR_TOP closes the
					// activities above an existing instance, and request code 3 tags the result.
					i.putExtra("fixedmenu", true);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivityForResult(i, 3);
				}
			}
		});
	}

	public static void showContentOrLoadingIndicator(Activity activity, View content, View loading) {
		if (content != null) content.setVisibility(View.VISIBLE);
		// loading must not be null; content may be null.
		loading.setVisibility(View.GONE);
	}

	/** false when layoutoption holds what only the grid renderer draws; true otherwise and for null. */
	public static boolean checkForLayoutList(JSONObject layoutoption) {
		// Either key marks a grid layout: {"cell_margin": 4} gives false, and {} gives true.
		return layoutoption == null || !(layoutoption.has("cell_margin") || layoutoption.has("colorscheme"));
	}

	/** JavaScript on, links stay in the WebView, the shared progress dialog while a page loads. */
	public static void setWebViewOptions(Activity activity, final Activity dialogActivity, WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// Tracks whether the dialog is up, so repeated onPageStarted calls from redirects do
			// not show it twice and onPageFinished dismisses it only once.
			private boolean loading = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false makes the WebView load every link itself instead of handing it
				// to another app.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!loading) {
					loading = true;
					AppsBuilderApplication.progressDialogSet(dialogActivity);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (loading) {
					loading = false;
					AppsBuilderApplication.progressDialogDismiss();
				}
			}
		});
	}

	/* ---- media ---- */

	/** The "now playing" notification; a tap opens AppsBuilderAudioService, which stops the player. */
	@SuppressWarnings("deprecation")
	public static void notificationShow(Activity activity, String title) {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent intent = PendingIntent.getActivity(activity, 0, new Intent(activity, AppsBuilderAudioService.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(activity)
			.setSmallIcon(R.drawable.icon)
			.setContentTitle(activity.getString(R.string.app_name))
			.setContentText((title != null) ? "Now playing: " + title : "Now playing")
			.setContentIntent(intent)
			.setOngoing(true)
			.getNotification();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel("audio", "Audio", NotificationManager.IMPORTANCE_LOW));
			// From Android 8 the notification is rebuilt so that it carries the "audio" channel
			// id.
			notification = Notification.Builder.recoverBuilder(activity, notification).setChannelId("audio").build();
		}
		// Ongoing, so the user cannot swipe it away; with a fixed id a new title replaces the old
		// notification.
		nm.notify(AppsBuilderApplication.NOTIFICATION_AUDIO, notification);
	}

	/** Adds the image file at path (a PNG) to MediaStore's images and returns its Uri, null on failure. */
	public static Uri saveMediaEntry(Activity activity, String path, String title, String description, long dateTaken, int orientation, Location location) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		if (location != null) {
			values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
			values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
		}
		// The MediaStore entry is created first, then the file's bytes are written through its
		// Uri; on a write error the entry is deleted again.
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) return null;
		try {
			OutputStream out = activity.getContentResolver().openOutputStream(uri);
			copy(new FileInputStream(path), out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			activity.getContentResolver().delete(uri, null, null);
			uri = null;
		}
		return uri;
	}

	/** A new bitmap scaled to width x height (never the input); null for null. */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) return null;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// createScaledBitmap may return the same object when the size already matches; the mutable
		// copy keeps the promise of a new bitmap.
		return (scaled == bitmap) ? bitmap.copy(bitmap.getConfig(), true) : scaled;
	}

	/** A new bitmap scaled to width, keeping the aspect ratio; null for null. */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width) {
		if (bitmap == null) return null;
		// The height comes from integer maths with a minimum of 1: 640x480 scaled to width 320
		// gives 320*480/640 = 240, and 1000x1 scaled to width 10 gives 0, which is raised to 1.
		return resizeBitmap(bitmap, width, Math.max(1, width * bitmap.getHeight() / bitmap.getWidth()));
	}
}
