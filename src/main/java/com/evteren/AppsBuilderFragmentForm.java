package com.evteren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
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

public class AppsBuilderFragmentForm extends Fragment implements
		AppsBuilderApplication.OnPrepareLayoutListener,
		AppsBuilderApplication.FragmentInterface {
	private String LOG_TAG = "AppsBuilderFragmentForm";
	// Objects reference
	private AppsBuilderApplication app;
	private FragmentActivity fragmentActivity;
	// objects of layout
	private View view;
	private TableLayout tableLayout;
	private LinearLayout emptyView;
	private ProgressBar progressBar;
	private TextView progressMessage;
	// variables for fragment parameters
	private String title;
	private JSONObject option;
	private JSONObject layoutoption;
	private ArrayList<Integer> category;
	private JSONObject infos;
	// variables for form
	private String formId;
	private JSONObject formData;
	private JSONObject style;
	private RowItem[] rowItem;
	private JSONObject cachedData;
	private final int WAIT_START = 0;
	private final int WAIT_STOP = 1;
	private boolean cache = true;
	private JSONObject resumeData;
	// whether the form for the filter or for the user input data
	private boolean feedFilter = false;
	// whether the form is used to add a feed form
	private boolean feedAddForm = false;
	// whether the fragment is with tabhost and slidemenu or only slidemenu
	protected boolean tabSlide = false;
	// reference to header if layout version is tabhost and slidemenu
	protected int headerId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The content of this fragment should be also saved if the instance of
		// the activity is changed (like on rotation)
		setRetainInstance(true);

		fragmentActivity = getActivity();

		app = (AppsBuilderApplication) getActivity().getApplication();

		// get parameter of fragment
		category = new ArrayList<Integer>();
		ArrayList<Integer> c = getArguments().getIntegerArrayList("category");
		if (c != null) {
			category.addAll(c);
		}

		// get other parameter of fragment
		infos = app.getCategory(getActivity(), category);
		tabSlide = getArguments().getBoolean("tabslide");
		headerId = getArguments().getInt("headerid");

		// layout of formview.xml to be shown on the screen
		view = inflater.inflate(R.layout.formview, container, false);

		feedFilter = getArguments().getBoolean("feedFilter", false);

		// the user have just clicked the form in the slidemenu
		String firstOpen = getArguments().getString("firstopen");
		if (firstOpen != null && firstOpen.equalsIgnoreCase("yes")) {
			// start form with empty data
			resumeData = null;
		} else {
			// the form is being reopened (e.g. after the screen changes its
			// orientation): get the json data of form stored on pause
			String jsondata = getActivity().getPreferences(Context.MODE_PRIVATE).getString(
					"jsondata", null);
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

		return view;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// check if the fragment can be shown or there is the authentication
		JSONObject auth;
		try {
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (NullPointerException e) {
			e.printStackTrace();
			auth = null;
		} catch (JSONException e) {
			e.printStackTrace();
			auth = null;
		}
		Handler handler = new AppsBuilderApplication.AuthHandler(getActivity(), this);
		
		Utility.checkForAuth(getActivity(), auth, handler);
		
	}

	private Context getContext() {
		return getActivity() == null ? fragmentActivity : getActivity();
	}

	@Override
	public void onPrepareLayout() {
		// set fragment title
		if (infos != null) {
			title = infos.optString("nome", "");
			option = infos.optJSONObject("option");
			formId = option.optString("form", "0");
			if (formId.equals("0")) {
				formId = getArguments().getString("formId");
				feedAddForm = true;
			}
			layoutoption = infos.optJSONObject("layoutoption");
		}

		if (!tabSlide) {// fragment only with slidemenu
			// Set fragment title on header
			if (title != null) {
				TextView t = (TextView) view.findViewById(R.id.title);
				t.setText(title);
			}
			// assign background to header
			Utility.setBackgrounds(getActivity(),
					view.findViewById(R.id.header), "header", "bg", layoutoption);
			// assign header properties if any
			Utility.setHeader(getActivity(), view);
		} else {
			// fragment with tabHost and slidemenu
			// remove header
			view.findViewById(R.id.header).setVisibility(View.GONE);
		}

		setPopupMenu();

		// check if there is data pubblicity (banner adv) to be shown
		// view is the fragment view
		Utility.setAdv(getActivity(), view);

		// create a progressbar
		emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(
				R.layout.progress_dialog,
				(ViewGroup) view.findViewById(android.R.id.empty), false);
		ViewGroup root = (ViewGroup) view.findViewById(android.R.id.empty);
		root.addView(emptyView);
		progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);
		// check color for progress to be set
		if(Utility.getForeGroundColorBasedOnBGBrightness(getActivity()) == 0){
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
		}else{
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
		}
		progressMessage = (TextView) emptyView.findViewById(R.id.message);
		showWait(WAIT_START, "Loading form...");
		// execute query for form data and set the form on the view
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... args) {
				String baseUrl = getContext().getString(R.string.baseurl);
				String formGeneratorUrl = getContext().getString(
						R.string.form_generator_url);
				String url = baseUrl + formGeneratorUrl + formId;
				return JSONManager.getData(getActivity(), url, url,
						null, "form");
			}

			@Override
			protected void onPostExecute(String data) {
				try {
					// no form data when neither the server nor the cache has the form
					formData = new JSONObject(data != null ? data : "");
					cache = formData.optBoolean("cache", true);
					// get style of form
					style = formData.getJSONObject("style");
					// check if there is cached data and set it in an object
					// (cachedData)
					cachedData = getCachedData();
					// create form
					setForm();
				} catch (JSONException e) {
					e.printStackTrace();
					showWait(WAIT_STOP, null);
				}
			}
		}.execute(null, null, null);
	}

	// set form to be used for inserting data
	private void setForm() {
		try {
			setBackground();
			// get text color
			double alpha = style.optDouble("text_alpha", 1);
			String color = style.optString("text_color", "#000000");
			if (color.equals("#")) {
				color = "#000000";
			}
			int textColor = Utility.getColor(color, alpha);
			// get layout to insert items on it
			tableLayout = (TableLayout) view.findViewById(R.id.items);
			// get items to be put on the form
			JSONArray items = formData.getJSONArray("form_datas");
			rowItem = new RowItem[items.length()];
			for (int i = 0; i < items.length(); i++) {// for all form element
														// (title, date, image,
														// text, etc.)
				JSONObject currentItem = (JSONObject) items.get(i);
				JSONObject objectValues = null;
				try {
					objectValues = currentItem.getJSONObject("values");
				} catch (JSONException ex) {
				}
				JSONArray arrayValues = null;
				try {
					arrayValues = currentItem.getJSONArray("values");
				} catch (JSONException ex) {
				}
				String vdefault = getVdefault(currentItem);
				String type = currentItem.optString("type", null);
				// verifica se ci sono valori da inserire nei campi

				rowItem[i] = new RowItem(getActivity(), type,
						currentItem.optString("title", null),
						currentItem.optString("name", null), vdefault,
						arrayValues, objectValues,
						currentItem.optBoolean("required", false), i, textColor);
				rowItem[i].setFragment(this); // needed for intent resulting
				toggleCheckIfNeeded(rowItem[i]);
				// assegna l'immagine o il video qualora ci fosse
				// inoltre stoppa il pregress bar
				chargeMediaIfNeeded(rowItem[i]);
				tableLayout.addView(rowItem[i]);// add item on layout
				addDivider();
			}
			// add button for sending data
			Button button = new Button(getContext());
			button.setText("Send data");
			button.setTextColor(textColor);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					executePost();
				}
			});
			tableLayout.addView(button);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "errore nel ricevere il form: " + e.toString());
		}
		// stop progress bar
		showWait(WAIT_STOP, null);
	}

	public void toggleCheckIfNeeded(RowItem item) {
		if (item.getType().equals("checkbox")) {
			List<String> valuesList = new ArrayList<String>();
			try {
				if (resumeData == null) {// the Activity is started for the
											// first time so we need to see if
											// there is cached data
					if (cache) {// the option for cahing the form data is enable
						// get cached data of a form to set in the form actual
						// data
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
					} else {// the option for cahing the form data is disabled
							// so do not set cachedData
						item.toggleCheckBoxes(null, false);
					}
				} else {// the Activity is resumed, the data already inserted is
						// set again
					// get resumed data of a form to set in the form actual data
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

	// get and assign image from local or cache of another activity
	private void chargeMedia(final RowItem item, JSONObject json) {
		String nome = item.getName();
		if (nome != null && json.has(nome)) {
			final String url = json.optString(nome, null);
			if (url != null && url.length() > 0) {
				if (item.getType().equals("image")) {
					new AsyncTask<String, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(String... arg0) {
							Bitmap bitmap = null;
							try {
								bitmap = JSONManager.getBitmap(
										(Activity) getContext(), url, url,
										"form_images");
							} catch (OutOfMemoryError ooe) {
								// immagine troppo grande: ritorna null
							}
							return bitmap;
						}

						@Override
						protected void onPostExecute(Bitmap data) {
							File file = JSONManager.getCacheFile(
									(Activity) getContext(), "form_images",
									url);
							if (data != null) {
								item.setCachedImage(data, Uri.fromFile(file));
							} else {
								item.setCachedImage(BitmapFactory
										.decodeFile(file.getPath()), Uri
										.parse(file.getPath()));
							}
							// se è l'ultimo stoppa il progress bar
							if (item.getIndex() == rowItem.length - 1) {
								// stop progress bar
								showWait(WAIT_STOP, null);
							}

						}
					}.execute(null, null, null);
				} else if (item.getType().equals("video")) {
					new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... arg0) {
							return JSONManager.downlaodAndCacheFile(
									(Activity) getContext(), url, url,
									"form_videos");
						}

						@Override
						protected void onPostExecute(String data) {
							item.setPath(Uri.parse("android.resource://"
									+ data), true);
							// se è l'ultimo stoppa il progress bar
							if (item.getIndex() == rowItem.length - 1) {
								// stop progress bar
								showWait(WAIT_STOP, null);
							}
						}
					}.execute(null, null, null);
				} else if (item.getType().equals("audio")) {
					new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... arg0) {
							return JSONManager.downlaodAndCacheFile(
									(Activity) getContext(), url, url,
									"form_audio");
						}

						@Override
						protected void onPostExecute(String data) {
							item.setPath(Uri.parse("android.resource://"
									+ data), true);
							// se è l'ultimo stoppa il progress bar
							if (item.getIndex() == rowItem.length - 1) {
								// stop progress bar
								showWait(WAIT_STOP, null);
							}
						}
					}.execute(null, null, null);
				}
			} else {
				if (item.getIndex() == rowItem.length - 1) {
					// stop progress bar
					showWait(WAIT_STOP, null);
				}
			}
		}
	}

	// check cache or resumed data in order to inflate elements stored to him
	public void chargeMediaIfNeeded(RowItem item) {
		if (resumeData == null) {// the Activity is started for the first time
									// so we need to see if there is cached data
			if (cache && cachedData != null) {// the option of cache is enable
				// get cached data of a form to set in the form actual data
				chargeMedia(item, cachedData);
			} else {
				// cache data disabled or not exsist cache data
				if (item.getIndex() == rowItem.length - 1) {
					// stop progress bar
					showWait(WAIT_STOP, null);
				}
			}
		} else {// the Activity is resumed, the data already inserted is set
				// again
			// get resumed data of a form to set in the form actual data
			chargeResumedMedia(item, resumeData);
		}
	}

	// get and assign image from another activity
	private void chargeResumedMedia(final RowItem item, JSONObject json) {
		String nome = item.getName();
		if (nome != null) {
			if (json.has(nome)) {
				String url = json.optString(nome, null);
				if (url != null && url.length() > 0) {
					if (item.getType().equals("image")) {
						item.setCachedImage(BitmapFactory.decodeFile(url), Uri
								.parse(url));
						// se è l'ultimo stoppa il progress bar
						// cioè la figura è l'ultimo item
						if (item.getIndex() == rowItem.length - 1) {
							// stop progress bar
							showWait(WAIT_STOP, null);
						}
					} else if (item.getType().equals("video")) {
						item.setPath(Uri.parse("android.resource://" + url),
								true);
						// se è l'ultimo stoppa il progress bar
						// cioè la figura è l'ultimo item
						if (item.getIndex() == rowItem.length - 1) {
							// stop progress bar
							showWait(WAIT_STOP, null);
						}
					} else if (item.getType().equals("audio")) {
						item.setPath(Uri.parse("android.resource://" + url),
								true);
						// se è l'ultimo stoppa il progress bar
						// cioè la figura è l'ultimo item
						if (item.getIndex() == rowItem.length - 1) {
							// stop progress bar
							showWait(WAIT_STOP, null);
						}
					}
				} else {
					if (item.getIndex() == rowItem.length - 1) {
						// stop progress bar
						showWait(WAIT_STOP, null);
					}
				}
			} else {
				if (item.getIndex() == rowItem.length - 1) {
					// stop progress bar
					showWait(WAIT_STOP, null);
				}
			}
		}
	}

	// for list item you can set one or more default values
	public JSONArray getArrayValues(JSONObject item) {
		JSONArray arrayValues = null;
		try {
			if (resumeData == null) {// the Activity is started for the first
										// time so we need to see if there is
										// cached data
				if (cache) {// the option for cahing the form data is enable
					// get cached data of a form to set in the form actual data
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
			} else {// the Activity is resumed, the data already inserted is set
					// again
				// get resumed data of a form to set in the form actual data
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

	// voce vdefault of json of form item
	public String getVdefault(JSONObject item) {
		String vdefault = null;
		if (resumeData == null) {// the Activity is started for the first time
									// so we need to see if there is cached data
			if (cache) {// the option for cahing the form data is enable
				// get cached data of a form to set in the form actual data
				if (cachedData != null) {
					String nome = item.optString("name", null);
					if (nome != null && cachedData.has(nome)) {
						String tmp = cachedData.optString(nome, null);
						if (tmp != null && tmp.length() > 0) {
							vdefault = tmp;
						} else {
							vdefault = null;
						}
					}
				} else {
					vdefault = item.optString("vdefault", null);
				}
			} else {// the option for cahing the form data is disabled so do not
					// set cachedData
				vdefault = item.optString("vdefault", null);
			}
		} else {// the Activity is resumed, the data already inserted is set
				// again
			// get resumed data of a form to set in the form actual data
			String nome = item.optString("name", null);
			
			if (nome != null && resumeData.has(nome)) {
				String type = item.optString("type", null);
				if (type != null) {
					String tmp = resumeData.optString(nome, null);
					if (type.equals("image") || type.equals("video")
							|| type.equals("audio")) {
						String[] split = tmp.split("/");
						vdefault = split[split.length - 1];
					} else {
						if (tmp != null && tmp.length() > 0) {
							vdefault = tmp;
						} else {
							vdefault = null;
						}
					}
				}
			}
		}
		return vdefault;
	}

	public void showWait(int action, String message) {
		switch (action) {
		case WAIT_START:
			// start progress bar
			if (message != null && message.length() > 0) {
				progressMessage.setText(message);
			}
			emptyView.setVisibility(View.VISIBLE);
			break;
		case WAIT_STOP:
			// stop progress bar
			emptyView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	// read data from cache if data cache exsist cache
	private JSONObject getCachedData() {
		JSONObject jsonCache = null;
		if (cache) {
			File file = JSONManager.getCacheFile((Activity) getContext(),
					"form", formId);
			String cacheString = JSONManager.readFromCacheFile(file);
			// now cacheString may be null
			if (cacheString != null) {
				// there is cache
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
		// get background color
		double alpha = style.optDouble("bg_bgalpha", 1);
		String sbgcolor = style.optString("bg_bgcolor", "#FFFFFF");
		if (sbgcolor.equals("#")) {
			sbgcolor = "#FFFFFF";
		}
		int bgcolor = Utility.getColor(sbgcolor, alpha);
		// assign background to view
		View containerView = view.findViewById(R.id.container);
		containerView.setBackgroundColor(bgcolor);
	}

	public void addDivider() {
		View dividerView = new View(getContext());
		TypedArray array = getContext().getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.listDivider });
		Drawable draw = array.getDrawable(0);
		array.recycle();
		dividerView.setBackgroundDrawable(draw);
		dividerView.setPadding(120, 150, 120, 150);
		tableLayout.addView(dividerView);
	}

	@Override
	public void onActivityResult(int index, int resultCode, Intent intent) {
		if (resultCode == FragmentActivity.RESULT_OK) {
			Uri uri = null;
			if (intent != null) {
				uri = intent.getData();
			} else {
				// get the uri of the image or video just used by the avtivity
				uri = rowItem[index].getMediaUri();
				try {
					if (Utility.hasIceCream()) {
						new AppsBuilderForm.SingleMediaScanner(getActivity(),
								new File(uri.getPath()));
					} else {
						// send an intent to a system utility that scans the SD card
						// and updates the standard media databases (such as
						// MediaStore)
						Intent mediaScanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(uri);
						getActivity().sendBroadcast(mediaScanIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rowItem[index].setPath(uri, false);
		}
	}

	private boolean validate() {
		List<String> unvalidatedItem = new ArrayList<String>();
		for (int i = 0; i < rowItem.length; i++) {
			if (!rowItem[i].validate()) {
				unvalidatedItem.add(rowItem[i].getTitle());
			}
		}
		if (unvalidatedItem.size() == 0) {
			return true;
		} else {
			String message = "The following values \u200b\u200bare required: \n";
			for (int i = 0; i < unvalidatedItem.size(); i++) {
				message += "> " + unvalidatedItem.get(i) + "\n";
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setTitle("I can not send the form information");
			alert.setMessage(message);
			alert.setPositiveButton("Retry", null);
			alert.show();
			return false;
		}
	}

	private HashMap<String, String> getMediaUrlsFromItems() {
		HashMap<String, String> mediaUrls = new HashMap<String, String>();
		for (int i = 0; i < rowItem.length; i++) {
			String type = rowItem[i].getType();
			if (type != null
					&& (type.equals("image") || type.equals("video") || type
							.equals("audio"))) {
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

	private HashMap<String, String> getMediaNamesFromItems() {
		HashMap<String, String> mediaNames = new HashMap<String, String>();
		for (int i = 0; i < rowItem.length; i++) {
			String type = rowItem[i].getType();
			if (type != null
					&& (type.equals("image") || type.equals("video") || type
							.equals("audio"))) {
				String name = rowItem[i].getMediaName();
				if (name != null) {
					mediaNames.put(rowItem[i].getName(), name);
				}
			}
		}
		return mediaNames;
	}

	private JSONObject getJSONFromRowItem(boolean includeMedia) {
		JSONObject data = new JSONObject();
		try {
			for (int j = 0; j < rowItem.length; j++) {
				if (includeMedia) {// tutti compresi i media
					JSONObject tmp = rowItem[j].getJSONData();
					Iterator<String> itr = tmp.keys();
					while (itr.hasNext()) {
						String key = itr.next();
						data.put(key, tmp.get(key));
					}
				} else {// sono esclusi i media
					if (!rowItem[j].getType().equals("image")
							&& !rowItem[j].getType().equals("video")
							&& !rowItem[j].getType().equals("audio")) {
						JSONObject tmp = rowItem[j].getJSONData();
						Iterator<String> itr = tmp.keys();
						while (itr.hasNext()) {
							String key = itr.next();
							data.put(key, tmp.get(key));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	private void executePost() {
		if (validate()) {
			showWait(WAIT_START, "Sending form data...");
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... args) {
					// Create multipart data including id, data and file
					// name(s).
					JSONObject data = getJSONFromRowItem(false);

					HashMap<String, String> mediaUrls = getMediaUrlsFromItems();
					HashMap<String, String> mediaNames = getMediaNamesFromItems();

					String url;
					if (feedFilter) {
						// feed filter: the output of this form are to be
						// automatically used in the generation of a feed.
						url = getContext().getString(R.string.baseurl)
								+ getContext().getString(
										R.string.feed_converter_url);
					} else {
						url = getString(R.string.baseurl)
								+ getString(R.string.form_generator_post_url)
								+ formId;
					}
					HttpMultipartRequest mr = new HttpMultipartRequest(
							AppsBuilderFragmentForm.this,
							(Activity) getContext(), url, data, mediaUrls,
							mediaNames, feedFilter);
					return mr.send();
				}

				@Override
				protected void onPostExecute(String result) {

					if (feedFilter || feedAddForm) {
						Bundle bundle = new Bundle();
						if (feedAddForm) {
							bundle.putString("addform", formId);
						} else {
							bundle.putString("feed", result);
						}
						bundle.putBoolean("slider", getArguments().getBoolean(
								"slider"));
						bundle.putIntegerArrayList("category", getArguments()
								.getIntegerArrayList("category"));
						if (tabSlide) {
							// fragment with tabHost and slidemenu
							bundle.putString("class",
									"com.evteren.AppsBuilderFragmentFeed");
							// create new fragment and add to the activity (as
							// reference replaceFragment)
							((AppsBuilderTabSlideActivity) getActivity())
									.replaceFragment(bundle);
							showWait(WAIT_STOP, null);
						} else {
							// fragment only with slidemenu
							FragmentManager fm = getFragmentManager();
							String fragmentName = getActivity()
									.getPackageName()
									+ ".AppsBuilderFragmentFeed";
							FragmentTransaction ft = fm.beginTransaction();
							Fragment fragment = Fragment.instantiate(
									getActivity(), fragmentName, bundle);
							ft.add(R.id.realtabcontent, fragment);
							ft.addToBackStack("tag");
							ft.commit();
							getActivity().getSupportFragmentManager()
									.executePendingTransactions();
							showWait(WAIT_STOP, null);
						}
						return;
					}

					try {
						JSONObject response = new JSONObject(result);
						boolean error = response.optBoolean("error", true);
						if (error) {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									getContext());
							alert.setTitle("Error");
							alert.setMessage("Form data were not sent. Try again!");
							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									//stop progress
									showWait(WAIT_STOP, null);
								}
							});
							alert.show();
						} else {
							String message = response.optString("message", "");
							if (message.length() > 0) {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										getContext());
								alert.setTitle("Message");
								alert.setMessage(message);
								alert.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												//stop progress
												showWait(WAIT_STOP, null);
											}
										});
								alert.show();
							} else {
								showWait(WAIT_STOP, null);
							}
							String data = response.optString("data", null);
							if (data != null) {
								// update/set cache
								File cacheFile = JSONManager.getCacheFile(
										(Activity) getContext(), "form", formId);
								Utility.writeToFile(data, cacheFile);

							}
						}
					} catch (JSONException e) {
						// Ha ricevuto una risposta non JSON dal server
						Log.e(LOG_TAG, "Error in result from server: ", e);
						AlertDialog.Builder alert = new AlertDialog.Builder(
								getContext());
						alert.setTitle("Error");
						alert.setMessage("form data were not sent. Try again!");
						alert.setPositiveButton("Ok", null);
						alert.show();
						showWait(WAIT_STOP, null);
					}
				}
			}.execute();
		}
	}

	@Override
	public void onPause() {
		JSONObject data = getJSONFromRowItem(true);
		// data is null when the form has not been loaded yet
		if (data != null) {
			getActivity().getPreferences(Context.MODE_PRIVATE).edit()
					.putString("jsondata", data.toString()).commit();
		}

		// registra il campo activity del bundle a no
		getArguments().putString("firstopen", "no");
		// dealloca tutti media memorizzati nelle variabili
		if (rowItem != null) {
			for (int i = 0; i < rowItem.length; i++) {
				rowItem[i].destroyBitmap();
				rowItem[i].destroyMediaPlayCache();
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		//prepara la nuova pubblicity
		if (app.isAdvEnabled()) {
			Utility.setAdv(getActivity(), view);
		}
	}

	// set popup menu
	@Override
	public void setPopupMenu() {
		ImageView right_btn;
		if (tabSlide) {// fragment with tabHost and slidemenu
			View header = getActivity().findViewById(headerId);
			right_btn = (ImageView) header.findViewById(R.id.right_btn);
		} else {// fragment only with slidemenu
			right_btn = (ImageView) view.findViewById(R.id.right_btn);
		}
		right_btn.setVisibility(View.GONE);
	}
}
