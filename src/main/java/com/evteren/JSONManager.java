/*
 * Fetches app and feed JSON and images from the server and keeps each response in an on-disk
 * cache. Every cache file lives in a per-app directory on external storage, or in the app cache
 * dir when storage is not mounted, and is named by hashing the request URL. getData and
 * downlaodAndCacheFile both resolve that file through getCacheFile and read it with
 * readFromCacheFile. getData prefers a fresh remote answer and falls back to the cached text.
 * getAppJSON and getAppJSONLocal then merge two such documents, infos and styles, into one object.
 */
package com.evteren;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONManager {
	
	/**
	 * Sends thumb, pid and id, plus whatever datas already holds, to the feed converter endpoint.
	 * A reply that cannot be parsed becomes an empty feed. Any other exception, such as cat
	 * lacking "option" or "url", makes it return null.
	 */
	public static JSONObject getFeed(Activity c,JSONObject cat,HashMap<String,String> datas)
	{
		JSONObject feed = null;
		try{
			String realurl = c.getString(R.string.baseurl) + c.getString(R.string.feed_converter_url);
			AppsBuilderApplication app = (AppsBuilderApplication)c.getApplication();
			String img = app.getInfos(c).getJSONObject("style").optString("defaultimg", "");
			if(datas == null)
			datas = new HashMap<String,String>();
			// optString falls back to "" rather than null, so "thumb" is always sent, possibly as
			// an empty string.
			if(img!=null)
			datas.put("thumb", img);
			JSONObject options = cat.getJSONObject("option");
			String pid = options.optString("pid", "");
			if(pid.length()>0)
			{	
				datas.put("pid", pid);
			}
			String ur = options.getString("url");
			datas.put("id", String.valueOf(app.getIDApp(c)));
			ur = !ur.startsWith("http")?c.getString(R.string.baseurl)+ur:ur;
			String str = getData(c,realurl, ur,datas,"json");
			// A null reply becomes "", which fails to parse and so lands in the empty-feed
			// fallback below.
			if(str == null)str = "";
			try{
				feed = new JSONObject(str);
				
			}catch(JSONException e){
				e.printStackTrace();
				try{
					feed = new JSONObject("{\"infos\":{},\"items\":[]}");
				}catch(JSONException e2){
					e2.printStackTrace();
					feed = null;
				}
			}
		}catch(Exception e){
				
		}
		
		return feed;
	}
	
	/**
	 * Reads infos and styles only from disk and copies the styles' "images" and "style" onto the
	 * infos object. If no file exists, getDataLocal returns "", and new JSONObject("") throws, so
	 * the result is null.
	 */
	public static JSONObject getAppJSONLocal(Activity c)
	{
		JSONObject jobj = null;
		AppsBuilderApplication app = (AppsBuilderApplication)c.getApplication();
		String realurl = c.getString(R.string.baseurl) + c.getString(R.string.feed_json_get);
		String url = "";
		// The demo resource equal to "1" switches to the demo info path format. Both formats take
		// the numeric app id.
		if(c.getString(R.string.demo).equals("1"))
		url = c.getString(R.string.baseurl) + String.format(c.getString(R.string.app_info_demo),app.getIDApp(c)) ;
		else
		url = c.getString(R.string.baseurl) + String.format(c.getString(R.string.app_info),app.getIDApp(c)) ;
		String str_jobj = getDataLocal(c,realurl, url+"/infos",null,"json");
		String str_imgs = getDataLocal(c,realurl, url+"/styles",null,"json");
		
		Log.v("appsbuilder", "infos from sdcard");
		if(str_jobj != null && str_imgs != null)
		{
			try{
				jobj = new JSONObject(str_jobj);
				JSONObject imgs = new JSONObject(str_imgs);
				jobj.putOpt("images", imgs.getJSONArray("images"));
				jobj.putOpt("style", imgs.getJSONObject("style"));
				
				
			}catch(JSONException e){
				e.printStackTrace();
				jobj = null;
			}
		}
		return jobj;
	}
	/**
	 * Same merge as getAppJSONLocal, but each part goes through getData, which asks the server
	 * first and refreshes the cache.
	 */
	public static JSONObject getAppJSON(Activity c)
	{
		JSONObject jobj = null;
		AppsBuilderApplication app = (AppsBuilderApplication)c.getApplication();
		String realurl = c.getString(R.string.baseurl) + c.getString(R.string.feed_json_get);
		String url = "";
		if(c.getString(R.string.demo).equals("1"))
		url = c.getString(R.string.baseurl) + String.format(c.getString(R.string.app_info_demo),app.getIDApp(c)) ;
		else
		url = c.getString(R.string.baseurl) + String.format(c.getString(R.string.app_info),app.getIDApp(c)) ;
		String str_jobj = getData(c,realurl, url+"/infos",null,"json");
		String str_imgs = getData(c,realurl, url+"/styles",null,"json");
		
		if(str_jobj != null && str_imgs != null)
		{
			try{
				jobj = new JSONObject(str_jobj);
				JSONObject imgs = new JSONObject(str_imgs);
				jobj.putOpt("images", imgs.getJSONArray("images"));
				jobj.putOpt("style", imgs.getJSONObject("style"));
			}catch(JSONException e){
				e.printStackTrace();
				jobj = null;
			}
		}
		return jobj;
	}
	
	
	/**
	 * Directory layout example: id "42" and dir "json" give <sd>/data/appsbuilder42/json42. It
	 * returns "" when the file is absent and null when reading fails.
	 */
	public static String getDataLocal(Activity c,String realurl, String url,HashMap<String,String> pOther, String dir)
	{
		File cacheDir;
		Log.v("appsbuilder", "loading url local : "+url);
		// Find the dir to save cached images
		String sdState = android.os.Environment.getExternalStorageState();
		if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			File sdDir = android.os.Environment.getExternalStorageDirectory();
			String id = c.getString(R.string.id_app);
			cacheDir = new File(sdDir, "data/appsbuilder" + id+"/"+dir+id);
		}
		else {
			cacheDir = c.getCacheDir();
		}

		if (!cacheDir.exists()) cacheDir.mkdirs();
		

		// Hashing the full URL makes repeated requests for one URL share one file.
		File json = new File(cacheDir.getAbsolutePath()+"/"+ Utility.hash(url));
		String str = new String();;
		if (json.exists()) {
			
			try{
                str = Utility.ReadFile(json);
				
			}catch(Exception e){
				e.printStackTrace();
				str = null;
			}
		}
		
		
		return str;
	}
	/**
	 * Uses the same directory layout as getDataLocal. It creates the directory, but only names the
	 * file without creating it.
	 */
	public static File getCacheFile(Activity c,String dir,String url)
	{
		File cacheDir;
		// Find the dir to save cached images
		String sdState = android.os.Environment.getExternalStorageState();
		if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			File sdDir = android.os.Environment.getExternalStorageDirectory();
			String id = c.getString(R.string.id_app);
			cacheDir = new File(sdDir, "data/appsbuilder" + id+"/"+dir+id);
		}
		else {
			cacheDir = c.getCacheDir();
		}

		if (!cacheDir.exists()) cacheDir.mkdirs();
		

		return new File(cacheDir.getAbsolutePath()+"/"+ Utility.hash(url));
	}
	/**
	 * Returns the file contents, or null when the file is missing or cannot be read.
	 */
	public static String readFromCacheFile(File file)
	{
		String str = new String();;
		String ret = null;
		if (file.exists()) {
			
			try{
                str = Utility.ReadFile(file);
				
			}catch(Exception e){
				e.printStackTrace();
				str = null;
			}finally{
				if(str!=null){
					ret = str;
				}
			}
		}
		return ret;
	}
	/**
	 * Saves as PNG at quality 100; a null bitmap is skipped and write errors are only printed.
	 */
	public static void writeFile(Bitmap bmp, File f) {
		
		if(bmp!=null){
			
			FileOutputStream out = null;
			
			try {
				if (!f.exists()) f.createNewFile();
				out = new FileOutputStream(f);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try{ if (out!=null) out.close(); }
				catch(Exception ex) {}
			}
	}
}
	/**
	 * A cached file is decoded with a sample size aimed at 800x400. Otherwise it downloads, saves
	 * the scaled bitmap and reloads it from disk. Memory, I/O and null-pointer failures return
	 * null.
	 */
	public static Bitmap getBitmap(Activity c,String realurl, String url,String dir) {

		File f = getCacheFile(c, dir, url);
		Bitmap bitmap = null;
		if (f.exists()) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), options);

			// Calculate inSampleSize
			options.inSampleSize = ImageManager.calculateInSampleSize(options, 800, 400);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			
			try {
				bitmap = BitmapFactory.decodeFile(f.getPath(), options);
			} catch (OutOfMemoryError e) {
				bitmap = null;
				Log.d("AppsBuilder", String.format("catch Out Of Memory error"));
			}			
			if (bitmap != null) return bitmap;
		}
		InputStream is = null;

		try {
			is = Utility.getHTTPConnectionInputStream(url.replace(" ", "%20"), null);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(is, null, options);

	        // Calculate inSampleSize
	        options.inSampleSize = ImageManager.calculateInSampleSize(options, 800, 400);
            
            // Decode bitmap with inSampleSize set
	        options.inJustDecodeBounds = false;
	        if (is != null) {
	        	   // The bounds-only decode consumed the stream, so a second connection is opened
	        	   // for the real decode.
	        	   is.close();
	        	   is = Utility.getHTTPConnectionInputStream(url.replace(" ", "%20"), null);
	        	   bitmap = BitmapFactory.decodeStream(is, null, options);
	        	   is.close();
	        	}

                 writeFile(bitmap, f);
                 options.inJustDecodeBounds = false;
                 // the saved file is already scaled down
                 options.inSampleSize = 1;
 				bitmap = BitmapFactory.decodeFile(f.getPath(), options);
             		
		} catch (OutOfMemoryError om) {
			bitmap = null;
			om.printStackTrace();
		}catch (IOException ex) {
			bitmap = null;
			ex.printStackTrace();
		} catch (NullPointerException ex) {
			bitmap = null;
			ex.printStackTrace();			
		} finally {
			try {if (is != null){is.close();is = null;}}
			catch (IOException ignored) { }
		}

		return bitmap;
	}

	/**
	 * The cache file is keyed by url, but the bytes are downloaded from realurl. It returns the
	 * file path, or null when the download fails.
	 */
	public static String downlaodAndCacheFile(Activity c,String realurl, String url, String dir)
	{
		File file = getCacheFile(c, dir, url);
		String file_path  = null;
		
		String file_ludata = readFromCacheFile(file);
		if(file_ludata!=null){
			Log.v("appsbuilder", "using local file");
			file_path = file.getPath();
		}
		else
		{
			try{
			    URL urlfile = new URL(realurl);
			    URLConnection conexion = urlfile.openConnection();
			    conexion.connect();
			    // openStream opens its own connection, separate from conexion.
			    InputStream input = new BufferedInputStream(urlfile.openStream());
			    FileOutputStream output = new FileOutputStream(file.getAbsolutePath());

				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				file_path = file.getPath();
				
			}catch(Exception e){
				// a download that broke off leaves no partial file in the cache
				file.delete();
			}
		}
		return file_path;
	}
	
	
	/**
	 * Cached text is hashed and sent as "md5". is_loading is true only when there is no cached
	 * copy. A remote reply is used and written back only if it is longer than 2 characters. For
	 * example, "{}" is rejected in favour of the cached text, and with no cache the short or null
	 * reply is returned as is.
	 */
	public static String getData(Activity c,String realurl, String url,HashMap<String,String> pOther, String dir)
	{
		File file = getCacheFile(c, dir, url);
		String md5sum = null;
		
		String file_ludata = readFromCacheFile(file);
		boolean is_loading = false;
		if(file_ludata!=null)
		{
			md5sum = Utility.hash(file_ludata);
		}
		if(pOther ==null)
		{
			pOther = new HashMap<String,String>();
		}
		// These entries go into the caller's map when one is passed, so that map is changed.
		pOther.put("deviceid", Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));
		pOther.put("url",Uri.encode(url));
		if(md5sum!=null){
			pOther.put("md5", md5sum);
			is_loading = false;
		}else{
			is_loading = true;
		}
	
		//GET/POST FILE WITH MD5 VALUE AS PARAMETER
	
		String ludata = Utility.getRemoteFile(realurl, pOther,is_loading);			
	
		if(ludata!=null&&ludata.length()>2){
			Utility.writeToFile(ludata, file);
		}else if (file_ludata!=null)
		{
			Log.v("appsbuilder", "using local json");
			ludata = file_ludata;
		}
		return ludata;
	}

}
