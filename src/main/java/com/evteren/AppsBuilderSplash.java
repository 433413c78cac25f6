/*
 * Shows a splash screen, works out which app configuration to load, and then hands off to the
 * app's first real screen. On a normal start it registers for push, registers the device on a
 * background thread and listens for location for one minute. It then either runs a demo login flow
 * or reads the app id from resources and starts DownloadTask. DownloadTask fetches the app JSON,
 * stores it in the application object and chooses the launch activity from its layout setting.
 * AuthHandler starts that activity once the auth check succeeds, so the fields stub, taskData,
 * downloadApps and launchIntent are shared across these steps.
 */
package com.evteren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderSplash extends Activity {

	/**
	 * Loading placeholder taken from the android.R.id.empty stub; either task inflates it in
	 * onPreExecute, and DownloadTask hides it again when it shows an error dialog.
	 */
	private ViewStub stub;
	private AppsBuilderApplication app;
	private AsyncTask<Void, Void, JSONArray> downloadApps;
	private AsyncTask<String, Integer, Long> taskData;
	/**
	 * Assigned in DownloadTask.onPostExecute before Utility.checkForAuth is called, and read later
	 * by AuthHandler, so that order must hold.
	 */
	private Intent launchIntent;
	/**
	 * Cleared by the registration thread itself once Utility.registerDevice returns.
	 */
	private Thread threadRegisterDevice;
	
	/**
	 * With the push extra present, only the push dialog is shown and all setup is skipped; "Open"
	 * starts a fresh instance without the extra, which then takes the normal path.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		app = (AppsBuilderApplication) getApplication();
		app.createImageManager(this);
		
		String pushNotification = getIntent().getStringExtra(APPSBUILDER_EXTRA_PUSH);
		if (pushNotification != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Push Notification");
			dialog.setMessage(pushNotification);
			dialog.setPositiveButton("Open", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getContext(), AppsBuilderSplash.class);
					startActivity(intent);
				}
			});
			dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getContext().finish();
				}
			});
			dialog.create().show();
		}
		
		if (pushNotification == null) {
			// Froyo and later go through app.setGCM; older devices fall back to starting
			// AppsBuilderPushService.
			if (Utility.hasFroyo()) {
				app.setGCM(this, "YOUR_GCM_SENDER_ID");
			}  else {
				startService(new Intent(this, AppsBuilderPushService.class));
			}
            registerDevice();
			userLocationRetrieve();
			app.setNoLandscape(false);
			// A demo value of "1" switches to the interactive login flow instead of the built-in
			// app id.
			if (getString(R.string.demo).equals("1")) {
				appsBuilderDemoStart();
			} else {
				// id_app must hold a plain integer string, otherwise parseInt throws and onCreate
				// fails.
				int id = Integer.parseInt(getString(R.string.id_app));
				app.setIDApp(getContext(), id);
				taskData = new DownloadTask().execute();
			}
		}
		
	}
	
	/**
	 * Prefills both fields from this activity's private preferences, defaulting to empty text when
	 * nothing has been saved.
	 */
	private void appsBuilderDemoStart() {
		LayoutInflater factory = LayoutInflater.from(getContext());
		final View _textEntryView = factory.inflate(R.layout.auth, null);
		final EditText usernameView = (EditText) _textEntryView.findViewById(R.id.username);
		final EditText passwordView = (EditText) _textEntryView.findViewById(R.id.password);
		usernameView.setHint("Insert Username");
		usernameView.setVisibility(View.VISIBLE);
		usernameView.setText(getPreferences(Context.MODE_PRIVATE).getString("username", ""));
		passwordView.setHint("Insert Password");
		passwordView.setVisibility(View.VISIBLE);
		passwordView.setText(getPreferences(Context.MODE_PRIVATE).getString("password", ""));
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Appsbuilder Login");
		alert.setView(_textEntryView);
		alert.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	boolean cancel = false;
				String userSet = usernameView.getText().toString();
	        	String pwdSet = passwordView.getText().toString();
				// Both fields are checked before stopping, so an empty username and an empty
				// password are both flagged at once.
				if (TextUtils.isEmpty(userSet)) {
					usernameView.setError("This field is required");
					cancel = true;
				}
				if (TextUtils.isEmpty(pwdSet)) {
					passwordView.setError("This field is required");
					cancel = true;
				}
				if (!cancel) {
					// Saved before branching, so the next launch prefills whatever was typed,
					// including the test pair.
					getPreferences(Context.MODE_PRIVATE).edit().putString("username", userSet).putString("password", pwdSet).commit();
					// Compared case-insensitively, so "TEST"/"Test" also opens the manual app id
					// prompt instead of the server lookup.
					if (userSet.equalsIgnoreCase("test") && pwdSet.equalsIgnoreCase("test")) {
						askForAppId();
					} else {
						askForCredentials(userSet, pwdSet);
					}					
				}
		      }
		});
		alert.setNegativeButton(getString(android.R.string.cancel), null);
		alert.setCancelable(true);
		alert.show();	
	}
	
	/**
	 * Posts the credentials to baseurl plus get_user_apps and expects a JSON array of apps;
	 * picking one sets the app id and starts DownloadTask.
	 */
	private void askForCredentials(String userSet, String pwdSet) {
		final HashMap<String, String> data = new HashMap<String, String>();
		final String url = getContext().getString(R.string.baseurl)+getString(R.string.get_user_apps);
		data.put("username", userSet);
		data.put("password", pwdSet);
		
		downloadApps = new AsyncTask<Void, Void, JSONArray>() {
			
			@Override
			protected void onPreExecute() {
				stub = (ViewStub)findViewById(android.R.id.empty);
				stub.inflate();
			};
			
			@Override
			protected JSONArray doInBackground(Void... params) {
				// A null response or text that is not a JSON array both end with datas left null,
				// which onPostExecute treats as a failure.
				String apps = Utility.getRemoteFile(url, data, false);
				JSONArray datas = null;
	    		try {
	    			datas = new JSONArray(apps);
}
	    		catch (NullPointerException e) {
	    			e.printStackTrace();
	    			datas = null;
	    		}
	    		catch (JSONException e) {
					e.printStackTrace();
				}
				return datas;
			}
			
			@Override
			protected void onPostExecute(final JSONArray apps) {
				// The failure dialog cannot be cancelled; its only button closes the activity.
				if (apps == null) {
		    		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		    		alert.setTitle("Failed loading apps list\nplease retry.");
		    		alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
		    		alert.setCancelable(false);
		    		alert.show();
				}
				else {
					//Apps loaded
					setContentView(R.layout.listview);
					TextView header = (TextView)findViewById(R.id.title);
					header.setText("Choose the app: ");
					final ListView appsList = (ListView) findViewById(android.R.id.list);
					AppsBuilderAdapter feedAdapter = new AppsBuilderAdapter(getContext(), null, null, R.layout.listitem, false);
					feedAdapter.setItems(apps);
					// Rows use each app's "titolo" as the title and "app_icon" as the image, with
					// no description.
					feedAdapter.setTitleKeys("titolo", null);
					feedAdapter.setDescriptionKeys("", null);
					feedAdapter.setImageKey("app_icon", false, 60);
					appsList.setAdapter(feedAdapter);
					appsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
							Integer id = null;
							try {
								// The clicked position indexes straight into apps, because the
								// adapter was filled from that same array.
								id = apps.getJSONObject(position).getInt("id");
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
							// Restoring the splash layout brings back the android.R.id.empty stub
							// that DownloadTask inflates.
							setContentView(R.layout.splashscreen);
							app.setIDApp(getContext(), id);
							taskData = new DownloadTask().execute();
						};
					});
				}
			};
			
		}.execute();
	}
	
	private void askForAppId() {
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle("Insert App ID:");
	        final EditText input = new EditText(this);
	        input.setInputType(InputType.TYPE_CLASS_NUMBER);
	        alert.setView(input);
 	       	alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
		        	String value = input.getText().toString(); 
		        	// Empty input just closes the dialog without doing anything.
		        	if (value.length() > 0) {
		        		int valore = 0;
		        		try {
		        			valore = Integer.parseInt(value);
		        		}
		        		catch (NumberFormatException e) {
							e.printStackTrace();
						}
		        		// Zero, or text that fails to parse, leaves valore at or below zero and
		        		// shows the error. For example, "0" or "99999999999" (too large for int)
		        		// both give the message, while "42" sets app id 42 and starts the
		        		// download.
		        		if (valore > 0) {
		        			app.setIDApp(getContext(), valore);
		        			taskData = new DownloadTask().execute();
		        		}
		        		else {
		        			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				        	builder.setMessage("Please insert a valid App ID.");
				        	AlertDialog alert = builder.create();
				        	alert.show();
		        		}
		        	}
	            }
	        });
	        alert.setCancelable(true);
	        alert.show();
	}
	
	/**
	 * Returns true when the download may go ahead now. It returns false only when asking is still
	 * allowed, the gps resource is "1", and a GPS provider exists but is off; in that case the
	 * dialog decides what happens next.
	 */
	private boolean askForEnableGps() {
		boolean result = false;
		boolean ask = getPreferences(Context.MODE_PRIVATE).getBoolean("askAgainForGps", true);
		if (ask && getString(R.string.gps).equals("1")) {		
			LocationManager locationManager = app.getLocationManager(getContext());
			// getProviders(false) also lists disabled providers, so devices without any GPS
			// provider are never prompted.
			if (locationManager.getProviders(false).contains(android.location.LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	// Whichever button is pressed, the prompt is never shown again. That also
				    	// makes the DownloadTask built in the "No" branch get true from this
				    	// method.
				    	getPreferences(Context.MODE_PRIVATE).edit().putBoolean("askAgainForGps", false).commit();
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// "Yes" opens the location settings and closes the splash, so loading
							// resumes only when the app is started again.
							startActivity(gpsOptionsIntent);
							finish();
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				           taskData = new DownloadTask().execute();
				           break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
				builder.setTitle("GPS Disabled");
				builder.setMessage("This application wants to use your GPS coordinates.\nEnable GPS service in your device?");
				builder.setPositiveButton("Yes", dialogClickListener);
				builder.setNegativeButton("No", dialogClickListener);
				builder.show();
			} else {
				result = true;
			}	
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Registers the application object as listener on every enabled provider among network (60 s
	 * interval) and GPS (30 s), with a minimum distance of 0.
	 */
	private void userLocationRetrieve() {
		LocationManager locationManager = app.getLocationManager(getContext());
		try {
			List<String> lista = locationManager.getProviders(true);
			if (lista.contains(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, app);
			}
			if (lista.contains(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, app);
			}
			// stop listening for location updates after one minute
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					LocationManager locationManager = app.getLocationManager(getContext());
					if (locationManager != null) {
						locationManager.removeUpdates(app);
					}
				}
			}).start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	private void registerDevice() {
		threadRegisterDevice = new Thread(new Runnable() {
            @Override
            public void run() {
                Utility.registerDevice(AppsBuilderSplash.this);
                threadRegisterDevice = null;
            }
        });
        threadRegisterDevice.start();
	}	

	/**
	 * Returns the activity typed as AppsBuilderSplash, so anonymous classes can call finish() or
	 * pass it where an activity is needed.
	 */
	private AppsBuilderSplash getContext() {
		return this;
	}
	
	/**
	 * Cancels whichever tasks are still referenced, with interruption; the registration and
	 * location threads keep running.
	 */
	@Override
    protected void onDestroy() {
		if (downloadApps != null) {
			downloadApps.cancel(true);
		}
		if (taskData != null) {
			taskData.cancel(true);
		}
		taskData = null;
		downloadApps = null;
    	super.onDestroy();
    }
	
	/**
	 * The GPS check runs in the constructor, on the thread that creates the task, before execute.
	 * When it returns false, all three phases do nothing, and the GPS dialog may start a new task
	 * later.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Long> implements DialogInterface.OnCancelListener{
		
		private boolean continua = false;
		
		public DownloadTask() {
			continua = askForEnableGps();
		}
		
		@Override
		protected void onPreExecute() {
			if (continua) {
				stub = (ViewStub)findViewById(android.R.id.empty);
				stub.inflate();				
			}
		}
		
		@Override
		protected Long doInBackground(String... params) {
			if (continua) {
				// When "images" is present, it is forwarded as a string extra to
				// AppsBuilderDownloadService; when it is missing, only that service start is
				// skipped.
				JSONObject entries = JSONManager.getAppJSON(getContext());
				if (entries != null) {
					try {
						JSONArray images = entries.getJSONArray("images");
						Intent intent = new Intent(getContext(), AppsBuilderDownloadService.class);
						intent.putExtra("images", images.toString());
						startService(intent);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				// Stored even when null; onPostExecute reads the value back from the application
				// to decide what happens next.
				app.setInfos(entries);
				return 0L;
			} else {
				return 0L;
			}
		}

		@Override
		protected void onPostExecute(Long result) {
			if (continua) {
				JSONObject infos = app.getInfos(getContext());
				// The error dialogs have no buttons, so dismissing them runs onCancel, which ends
				// the process.
				if (infos == null) {
					stub.setVisibility(View.INVISIBLE);
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage("Error Loading the App\r\nCheck your internet connection");
					builder.setOnCancelListener(this);
		   	        AlertDialog alert = builder.create();
		   	        alert.show();
				}
				else {
					try {
						JSONArray categories = infos.getJSONArray("categories"); 
						// An empty categories array is reported as an expired or unsaved app.
						if (categories.length() == 0) {
							stub.setVisibility(View.INVISIBLE);
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setMessage("Error Loading the App\r\nYour app has expired or you have not saved your app before you test it");
							builder.setOnCancelListener(this);
				   	        AlertDialog alert = builder.create();
				   	        alert.show();
						}
						else {
							try {
								// rotate defaults to true; {"layoutoption":{"rotate":false}} locks
								// portrait. A missing layoutoption gives null here, and the
								// resulting NullPointerException is caught, which leaves landscape
								// allowed.
								if (!infos.optJSONObject("layoutoption").optBoolean("rotate", true)) {
									app.setNoLandscape(true);
								}
							}
							catch (NullPointerException e) {
								app.setNoLandscape(false);
								e.printStackTrace();
							}
							// "lowpanel" picks the tab view and "tabslide" the sliding tabs; any
							// other value, including a missing key, opens the category screen.
							String layout = infos.optString("layout", "");
							if (layout.equals("lowpanel")) {
								app.setTab(getContext(), true, false);
								launchIntent = new Intent(getContext(), AppsBuilderTabView.class);
							}
							else if (layout.equals("tabslide")) {
								app.setTab(getContext(), true, true);
								launchIntent = new Intent(getContext(), AppsBuilderTabSlideActivity.class);
							}
							else {
								app.setTab(getContext(), false, false);
								launchIntent = new Intent(getContext(), AppsBuilderCategory.class);
							}
							launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							launchIntent.putExtra("home", true);
							launchIntent.putExtra("title", "");
							
							JSONObject auth = null;
							try {
								// A missing pageoption throws here and leaves auth null; any auth
								// object present turns logout on.
								auth = infos.optJSONObject("pageoption").optJSONObject("auth");
							}
							catch (NullPointerException e) {
								e.printStackTrace();
							}
							if (auth != null) {
								app.setLogout(true);
							} else {
								app.setLogout(false);
							}
							final Handler handler = new AuthHandler();
							// The result arrives through the handler, which alone starts
							// launchIntent.
							Utility.checkForAuth(AppsBuilderSplash.this, auth, handler);
						}
					}
					catch (NullPointerException e) {
						stub.setVisibility(View.INVISIBLE);
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage("Error Loading the App\r\nYour app has expired or you have not saved your app before you test it");
						builder.setOnCancelListener(this);
			   	        AlertDialog alert = builder.create();
			   	        alert.show();
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Cancelling an error dialog ends the whole process with status -1 rather than only
		 * finishing the activity.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			System.exit(-1);
		}
	}
	
	/**
	 * Created on the UI thread in onPostExecute, so messages are handled there. A missing "auth"
	 * key counts as a failed authentication.
	 */
	private class AuthHandler extends Handler {
		@Override
		public void handleMessage (Message msg) {
			Bundle bundle = msg.getData();
			if (bundle.containsKey("auth") && bundle.getBoolean("auth")) {
				startActivity(launchIntent);
			} else {
				Utility.authenticationFailedShow(getContext());
			}
		}
	}
	/**
	 * Builds the intent that makes onCreate take the push dialog path, with the given message
	 * shown as its text.
	 */
	public static final Intent pushIntentGet(Context context, String message) {
		Intent intent = new Intent(context, AppsBuilderSplash.class);
		intent.putExtra(AppsBuilderSplash.APPSBUILDER_EXTRA_PUSH, message);
		return intent;
	}
	
	public static final String APPSBUILDER_EXTRA_PUSH = "com.evteren.extra.PUSH";
	
}
