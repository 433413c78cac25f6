/*
 * Shows a Google map whose content comes from the app's category options. After the map view is
 * first laid out, setUpMapIfNeeded configures the map and calls setUpMap, which reads the
 * category's "option" object. Depending on that option, it either geocodes an address in the
 * background or downloads KML that DownloadKmlTask parses into MarkerData. Parsed markers go
 * through setMarkers, which adds them and fits the camera with autoZoom, and are kept in
 * markerInfo so a later setMapType can refit. Map type, traffic and my-location flags are static,
 * so values set through the setters carry over to every instance.
 */
package com.evteren;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evteren.XmlLibrary.MarkerData;
import com.evteren.XmlLibrary.SaxXmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AppsBuilderSupportMapFragment extends SupportMapFragment  implements OnInfoWindowClickListener{
	
	private JSONObject infos;
	private GoogleMap mMap;
	private AppsBuilderApplication app;
	private String LOG_TAG = "AppsBuilderSupportMapFragment";
	
	/**
	 * Static, so one value is shared by every instance of this fragment and survives its
	 * re-creation; showPosition() applies it to the map.
	 */
	private static boolean showPosition = false;
	/**
	 * Static like showPosition; setMapType writes it and setUpMapIfNeeded applies it to each newly
	 * set-up map.
	 */
	private static int mapType = GoogleMap.MAP_TYPE_NORMAL;
	private static boolean traffic = false;
	/**
	 * Last non-empty marker set delivered by DownloadKmlTask; stays null until one arrives, and
	 * setMapType only refits the camera when it is set.
	 */
	private MarkerData[] markerInfo;
	/**
	 * Root view returned by the superclass; its tree observer is used to defer map work until
	 * layout has happened.
	 */
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		view = super.onCreateView(inflater, container, savedInstanceState);
		if(view.getViewTreeObserver().isAlive()){
			// One-shot listener: it removes itself on the first layout pass, then fetches the map
			// and sets it up, so setup runs once per created view; below Jelly Bean only the older
			// removal method exists.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			        } else {
			        	view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			        }
					mMap = AppsBuilderSupportMapFragment.this.getMap();
				    setUpMapIfNeeded();
				}
			});
		}
		return view;
	}
	
	public void setUpMap() {
		app = (AppsBuilderApplication)getActivity().getApplication();
		// Copied into a fresh list so a missing "category" argument yields an empty list instead
		// of null; getArguments() itself must have been set.
		ArrayList<Integer> category = new ArrayList<Integer>();
		ArrayList<Integer> c = getArguments().getIntegerArrayList("category");
		if(c!=null){
			category.addAll(c);
		}
		
		infos = app.getCategory(getActivity(), category);
		
		if(mMap != null){
			JSONObject option =infos.optJSONObject("option");
			if(option!=null){
				// A missing "maptype" becomes "fallback", which matches no branch below, so the
				// map stays without content.
				String mapType = option.optString("maptype", "fallback");
				if(mapType.equalsIgnoreCase("address")){
					final String address = option.optString("address");
					// geocoding asks the network, so it runs in the background
					new AsyncTask<String, Void, LatLng>() {
						@Override
						protected LatLng doInBackground(String... addresses) {
							try {
								return geocode(addresses[0]);
							} catch (Exception e) {
								return null;
							}
						}
						@Override
						protected void onPostExecute(LatLng coord) {
							// A null result means the geocoder failed or threw; a lookup with no
							// match arrives here as (0, 0) and still gets a marker titled with the
							// address.
							if (coord == null) return;
							mMap.addMarker(new MarkerOptions().position(coord).title(address));
							zoom(coord);
						}
					}.execute(address);
				}else if(mapType.equalsIgnoreCase("kml")){
					DownloadKmlTask kmlTask  = new DownloadKmlTask();
					kmlTask.execute(new String[]{option.optString("kml")});
				}else if(mapType.equalsIgnoreCase("feed")){
					String id = option.optString("feed");
					String baseUrl = getString(R.string.baseurl);
					String feedGeneratorUrl = getString(R.string.feed_generator_url);
					// For example, feed id "42" gives baseurl + feed_generator_url + "kml/42",
					// which is then fetched like a plain KML link.
					String url = baseUrl+feedGeneratorUrl+"kml/"+id;
					DownloadKmlTask kmlTask  = new DownloadKmlTask();
					kmlTask.execute(new String[]{url});
				}
				
			}
		}
	}
	
	/**
	 * Asks for at most one match and uses only the first; no match gives (0, 0) and an IOException
	 * gives null. Any other exception propagates to the AsyncTask, which turns it into null.
	 */
	private LatLng geocode(String address){
        LatLng coord;
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
          List<Address> indirizzi = geocoder.getFromLocationName(address,1);
          if (indirizzi.size() > 0){
            coord = new LatLng(indirizzi.get(0).getLatitude(), indirizzi.get(0).getLongitude());
          }else{
        	  coord = new LatLng(0, 0);
          }
        }catch (IOException e) {
          e.printStackTrace();
          // no place when the geocoder can't be reached
          coord = null;
        }
        return coord;
	}
	
	/**
	 * Adds one marker per entry, setting title, icon and snippet only when present, then reapplies
	 * the my-location flag and fits the camera to all entries; a null array does nothing.
	 */
	public void setMarkers(MarkerData[] markerData){
		if(markerData != null){
			for(int i=0; i<markerData.length;i++){
				LatLng coord = new LatLng(markerData[i].getLat(), markerData[i].getLng());
				 if (coord != null) {
					MarkerOptions options = new MarkerOptions();
					options.position(coord);
					String nome = markerData[i].getNome();
					if(nome != null){
						options.title(nome);
					}
					
					Bitmap icon = markerData[i].getIcon();
					if(icon != null){
						options.icon(BitmapDescriptorFactory.fromBitmap(icon));
					}
					
					String snippet = markerData[i].getDescrizione();
					if(snippet != null){
						options.snippet(snippet);
					}
					
					mMap.addMarker(options);
				 }
			}
			showPosition();
			autoZoom(markerData); 
		} 
	}
	
	/**
	 * Levels of zero or below and a null coordinate are ignored. If the animation throws
	 * IllegalStateException, it is retried once on the next layout pass, and only if the tree
	 * observer is still alive.
	 */
	public void zoom(LatLng coord, int level){
		if(coord!= null && level>0){
			try{
				mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(coord, level));
			}catch (IllegalStateException ex) {
				if(view.getViewTreeObserver().isAlive()){
					view.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					        } else {
					        	view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					        }
							mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(coord, level));
						}
					});
				}
			}
		 }
	}
	
	public void zoom(LatLng coord){
		// Fixed close-up level 19, used for a single geocoded address.
		zoom(coord, 19);
	}
	
	/**
	 * Builds the smallest lat/lng box holding every marker, starting from extreme values so the
	 * first marker sets all four limits. For example, markers at (45.0, 9.0) and (45.5, 9.2) give
	 * south-west (45.0, 9.0) and north-east (45.5, 9.2). A single marker gives a box of one point.
	 */
	public void autoZoom(MarkerData[] markerData){
		double maxlat = -Double.MAX_VALUE;
		double minlat = Double.MAX_VALUE;
		double maxlng = -Double.MAX_VALUE;
		double minlng =  Double.MAX_VALUE;

		for(int i = 0 ;i< markerData.length; i++){
			double latit = markerData[i].getLat();
			double longit = markerData[i].getLng();   
      
			maxlat = Math.max(latit, maxlat);
			minlat = Math.min(latit, minlat);
			maxlng = Math.max(longit, maxlng);
			minlng = Math.min(longit, minlng);  
		}	
        
        final LatLngBounds latLonBound = new LatLngBounds(new LatLng(minlat, minlng), new LatLng(maxlat, maxlng));
        
        try{
        	// 50 pixels of padding keep edge markers off the map border.
        	mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(latLonBound, 50));
        }catch (IllegalStateException ex) {
        	// map not laid out yet: retry once the layout is done
        	if(view.getViewTreeObserver().isAlive()){
        		view.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
        			@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
        				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    			        } else {
    			        	view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    			        }
        				mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(latLonBound, 50));
					}
        		});
        	}
        }
    }
	
	public String stripTag(String str){
		// Html.fromHtml parses the markup into styled text; toString keeps only the visible
		// characters, dropping tags and decoding entities.
		return Html.fromHtml(str).toString();
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		String descrizione = marker.getSnippet();
		// Only snippets longer than one character open the detail screen, which receives the raw
		// snippet with its HTML.
		if(descrizione != null && descrizione.length()>1){
			Intent intent = new Intent(getActivity(), AppsBuilderWebView.class);
			intent.putExtra("feedType", "news");
		    intent.putExtra("title", marker.getTitle());
		    intent.putExtra("descrizione", marker.getSnippet());
		    startActivity(intent);
		}
	}
	
	public void setUpMapIfNeeded() {
		
        // Order matters: listeners, type, traffic and location are applied before setUpMap starts
        // loading content that adds markers.
        if (mMap != null) {
        	mMap.setOnInfoWindowClickListener(this);
        	mMap.setMapType(mapType);
        	showTraffic();
        	showPosition();
        	mMap.setInfoWindowAdapter(new InfoWindowAdapter() {
			// Use default InfoWindow frame
				private View v;
				@Override
				public View getInfoWindow(Marker marker) {
					// Returning null keeps the platform's window frame, so the platform then asks
					// getInfoContents for the inner view.
					return null;
				}

				// Defines the contents of the InfoWindow
				@Override
				public View getInfoContents(Marker marker) {
					
					// Getting view from the layout file infowindow.xml
					v = getActivity().getLayoutInflater().inflate(R.layout.infowindow, null);
	
					// Title in bold
					TextView title = (TextView) v.findViewById(R.id.title);
	
					title.setText(marker.getTitle());
					title.setTypeface(null, Typeface.BOLD);
	
					TextView snippet = (TextView) v.findViewById(R.id.snippet);
	
					// Description without HTML tags, shortened to 160 characters
					String descrizione = marker.getSnippet();
					if(descrizione != null ){
						if(descrizione.length()>0){
							descrizione = stripTag(descrizione);
							// For example, a 200-character stripped text shows its first 160
							// characters plus "...." and gets an extra view icon appended to the
							// layout. An empty snippet leaves the layout's own text untouched.
							if(descrizione.length()>160){
								snippet.setText(descrizione.substring(0, 160)+"....");
								ImageView image = new ImageView(v.getContext());
								image.setImageResource(android.R.drawable.ic_menu_view);
								LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								image.setLayoutParams(lp);
								LinearLayout ll = (LinearLayout)v.findViewById(R.id.window_layout);
								ll.addView(image);
							}else{
								snippet.setText(descrizione);
							}
						}
					}else{
						snippet.setText("");
					}
					return v;
				}
}); 
        	 setUpMap();
        }        	 
   }

	public void setMapType(int mapType) {
		// Writes the static field, so the type also applies to maps set up later. mMap must
		// already exist here.
		this.mapType = mapType;
		mMap.setMapType(mapType);
		if(this.markerInfo != null){
			autoZoom(this.markerInfo);
		}
	}

	public void showPosition() {
		mMap.setMyLocationEnabled(showPosition);
	}
	
	public void showTraffic() {
		mMap.setTrafficEnabled(traffic);
	}
	
	public void setShowPosition(boolean showPosition) {
		this.showPosition = showPosition;
	}
	
	public boolean getShowPosition() {
		return showPosition;
	}
	
	public void setTraffic(boolean traffic) {
		this.traffic = traffic;
	}

	public boolean getTraffic() {
		return this.traffic;
	}
	
	private class DownloadKmlTask extends AsyncTask<String, Void, MarkerData[]> {
	    @Override
	    protected MarkerData[] doInBackground(String... urls) {
	        try {
	        	// Fetches the KML through the app's get_url_content endpoint with the given URL
	        	// and the "kml" type, then parses it on this background thread.
	        	String kmlToParse = JSONManager.getData(getActivity(), getActivity().getString(R.string.baseurl)+getActivity().getString(R.string.get_url_content), urls[0], null, "kml");
	        	SaxXmlParser myParser = new SaxXmlParser(kmlToParse, getActivity());
	        	MarkerData[] markerData = myParser.getMarkerData();
	        	// An empty parse result is reported as null, so onPostExecute never passes an
	        	// empty array to setMarkers or autoZoom.
	        	if(markerData.length>0){
	        		return markerData;
	        	}else{
	        		return null;
	        	}
	        } catch (Exception e) {
	            // Any failure in download or parsing ends silently with no markers.
	            return null;
	        }
	    }
	    @Override
	    protected void onPostExecute(MarkerData[] result) {
	    	// Runs on the UI thread, where adding markers to the map is done.
	    	if(result != null){
	    		setMarkers(result);
	    		markerInfo = result;
	    	}
	    }
	}  
	
	
}
