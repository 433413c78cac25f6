/*
 * Builds a multipart/form-data request body once, at construction, and posts it to a URL when send
 * is called, returning the response text. Each constructor collects string fields into one map:
 * location, device id, the serialized form JSON and, for feeds, feed details. It then calls
 * prepareSend, which writes those fields and every media file into postBytes. send calls
 * executeSend, which opens the connection, writes postBytes and retries a failed attempt, then
 * reads the returned stream as UTF-8. sUrl, postBytes and mediaNames are the shared state, and
 * mediaNames must be set before prepareSend runs because getFileName reads it while the body is
 * built.
 */
package com.evteren;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpMultipartRequest {
    private final String	LOG_TAG = "HttpMultipartRequest";

	/**
	 * The same delimiter goes into the body parts and into the Content-Type header, both fetched
	 * through getBoundaryString, so the two always agree.
	 */
	private final String    BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
	
	/**
	 * Holds the finished request body. While it is null, executeSend neither sets POST nor writes
	 * a body.
	 */
	private byte[]    			postBytes = null;
	private String          	sUrl = null;
	private Activity        	context;
    /**
     * Maps media keys to the file names sent in each part's filename attribute. getFileName looks
     * keys up here without regard to case.
     */
    private HashMap<String, String> mediaNames;

	/** Constructor
	 * @param ctx : The activity context
	 * @param url : The servlet URL
	 * @param formData : The JSON object containing field data 
	 * @param mediaFiles : The media files data to upload
	 * @param mediaFields : The media files data names to upload
     */
	public HttpMultipartRequest(Activity ctx, String url, JSONObject formData, HashMap<String, String> mediaFiles,
                                HashMap<String, String> mediaFields, boolean isFeed) {
		sUrl = url;
		context = ctx;
        // This is assigned before prepareSend at the end of the constructor, because building the
        // media part headers reads it.
        this.mediaNames = mediaFields;
        AppsBuilderApplication application = (AppsBuilderApplication) getContext().getApplication();
        ArrayList<Integer> categoryList = new ArrayList<>();
        // Category ids come from the launching intent's "category" extra. A missing extra leaves
        // the list empty.
        ArrayList<Integer> catList = getContext().getIntent().getIntegerArrayListExtra("category");
        if (catList != null) {
            categoryList.addAll(catList);
        }

        // In case of feed, get the feed information in order to add that
        // to the sent data
        JSONObject feedInfos = application.getCategory(getContext(), categoryList).optJSONObject("option");
        JSONObject menuInfos = application.getInfos(getContext());

        // Add device location to the data
        HashMap<String,String> map = Utility.getLocation(getContext());

        // Add feed infos to the data
        if (isFeed) {
            // pid is added only when it is non-empty. id is added for every feed.
            String pid = feedInfos.optString("pid", "");
            if (pid.length() > 0) {
                map.put("pid", pid);
            }
            map.put("id", String.valueOf(application.getIDApp(context)));
            String thumb;
            // If "style" or the feed "url" is missing, the JSONException skips the rest of this
            // block. For example, with no "style" object neither thumb nor url is added, but pid
            // and id stay in the map.
            try {
                thumb = menuInfos.getJSONObject("style").optString("defaultimg", "");
                if (thumb != null) {
                    map.put("thumb", thumb);
                }

                String feedUrl = feedInfos.getString("url");
                // A relative feed URL such as "/feed/1" gets the base URL resource prepended.
                // Uri.encode then escapes the whole URL, including ':' and '/', so it is sent as a
                // single opaque field value.
                if (!feedUrl.startsWith("http")) {
                    feedUrl = context.getString(R.string.baseurl) + feedUrl;
                }
                map.put("url", Uri.encode(feedUrl));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Add device id
        map.put("deviceid", Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));

        // Add data to the bytes sent
        map.put("formdatas", formData.toString());
        // The body is built here, so send later only transmits bytes that already exist.
        prepareSend(mediaFiles, map);
    }

    /**
     * Does the same work as the first constructor, but takes the application from the fragment's
     * activity and the category ids from the fragment's arguments bundle. Other lookups still go
     * through ctx.
     */
    public HttpMultipartRequest(Fragment lf, Activity ctx, String url, JSONObject formData, HashMap<String, String> mediaFiles,
                                HashMap<String, String> mediaFields, boolean isFeed) {
        sUrl = url;
        context = ctx;
        this.mediaNames = mediaFields;
        AppsBuilderApplication application = (AppsBuilderApplication) lf.getActivity().getApplication();
        ArrayList<Integer> categoryList = new ArrayList<>();
        // Category ids are read from the "category" entry of the fragment arguments rather than
        // from an intent.
        ArrayList<Integer> catList = lf.getArguments().getIntegerArrayList("category");
        if (catList != null) {
            categoryList.addAll(catList);
        }

        // In case of feed, get the feed information in order to add that
        // to the sent data
        JSONObject feedInfos = application.getCategory(getContext(), categoryList).optJSONObject("option");
        JSONObject menuInfos = application.getInfos(getContext());
        if (catList != null) {
            categoryList.addAll(catList);
        }

        // Add device location to the data
        HashMap<String, String> map = Utility.getLocation(getContext());

        // Add feed infos to the data
        if (isFeed) {
            String pid = feedInfos.optString("pid", "");
            if (pid.length() > 0) {
                map.put("pid", pid);
            }
            map.put("id", String.valueOf(application.getIDApp(context)));
            String thumb;
            try {
                thumb = menuInfos.getJSONObject("style").optString("defaultimg", "");
                if (thumb != null) {
                    map.put("thumb", thumb);
                }

                String feedUrl = feedInfos.getString("url");
                if (!feedUrl.startsWith("http")) {
                    feedUrl = context.getString(R.string.baseurl) + feedUrl;
                }
                map.put("url", Uri.encode(feedUrl));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Add device id
        map.put("deviceid", Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));

        // Add data to the bytes sent
        map.put("formdatas", formData.toString());
        prepareSend(mediaFiles, map);
    }

    private void prepareSend(HashMap<String, String> mediaFiles, HashMap<String, String> map) {
        // Body layout with field a=1 and one file: "--B\r\n", then the a header, a blank line,
        // "1\r\n--B\r\n", then the file's part headers, the file bytes, and finally
        // "\r\n--B--\r\n".
        String boundary = getBoundaryString();
        String boundaryMessage = getDataBoundaryMessage(map);
        String endBoundary = "\r\n--" + boundary + "--\r\n";

        // Create bytes to send
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            bos.write(boundaryMessage.getBytes());

            // Files are written in HashMap key order. The key becomes the part name, and the value
            // is the file path.
            for (Iterator<String> it = mediaFiles.keySet().iterator(); it.hasNext();) {
                String curFileSrc = it.next();
                String curFile = mediaFiles.get(curFileSrc);
                String mediaBoundaryMessage = getMediaBoundaryMessage(boundary, curFileSrc, curFile);
                bos.write(mediaBoundaryMessage.getBytes());
                // The file is read again by its key. A file that cannot be read contributes empty
                // content but keeps its part headers.
                bos.write(getBytesFromFile(mediaFiles.get(curFileSrc)));
                // The separator is written only when another file follows, because the closing
                // delimiter written after the loop ends the last part.
                if (it.hasNext()) {
                    StringBuffer res = new StringBuffer("\r\n").append("--").append(boundary).append("\r\n");
                    bos.write(res.toString().getBytes());
                }
            }

            bos.write(endBoundary.getBytes());
            // postBytes is assigned only after every part has been written, so it is either
            // complete or still null.
            postBytes = bos.toByteArray();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each field adds a Content-Disposition line, a blank line, the value and a delimiter line.
     * The result therefore always ends with "--B\r\n", ready for the next part. With an empty map
     * it is just that opening delimiter line.
     */
    private String getDataBoundaryMessage(HashMap<String,String> postData){
		String boundary = getBoundaryString();
		StringBuffer res = new StringBuffer("--").append(boundary).append("\r\n");
		String postKey = "";
		String postValue = "";


        for (Iterator<String> it = postData.keySet().iterator(); it.hasNext();) {
			postKey = it.next();
			postValue = postData.get(postKey);
			res.append("Content-Disposition: form-data; name=\"")
            .append(postKey)
            .append("\"\r\n")
            .append("\r\n")
            .append(postValue)
            .append("\r\n")
            .append("--")
            .append(boundary)
            .append("\r\n");
		}

		return res.toString(); 
	}


    /**
     * The part name is the media key, the filename comes from getFileName and the Content-Type
     * from the file extension. The trailing blank line lets the file bytes follow immediately.
     */
    private String getMediaBoundaryMessage(String boundary, String mediaSrc, String media){
        // the delimiter before this part is already written: the data block and the separator end with it
        StringBuffer res = new StringBuffer();
        res.append("Content-Disposition: form-data; name=\"")
                .append(mediaSrc)
                .append("\"; filename=\"")
                .append(getFileName(mediaSrc, media))
                .append("\"\r\n")
                .append("Content-Type: ")
                .append(getContentType(getFileName(mediaSrc, media), media))
                .append("\r\n\r\n");
        return res.toString();
    }

	/**
	 * Performs network I/O on the calling thread, so Android requires it to run off the main
	 * thread. Returns the response body decoded as UTF-8, or "" when no attempt produced a stream.
	 */
	public String send() {
		String res = "";
		InputStream is = executeSend();

		ByteArrayOutputStream strBuffer = new ByteArrayOutputStream(8192);
		if (is != null)
		{
			BufferedInputStream in = new BufferedInputStream(is, 8192);
			try 
			{
				int c;
				// Reads one byte at a time through the buffered stream. If a read fails, the bytes
				// received up to that point are still decoded.
				while ((c = in.read()) != -1)
					strBuffer.write(c); 
			}
			catch (Exception e) { e.printStackTrace(); }
			try { res = strBuffer.toString("UTF-8"); }
			catch (Exception e) { e.printStackTrace(); }
		}

		return res;
	}

	/**
	 * Returns the response stream of the first attempt whose status is below 400, or null. A
	 * successful connection is left open because its stream is handed back to send.
	 */
	private InputStream executeSend() {
		InputStream is = null;
		URL urlObj = null;

		try{
			urlObj = new URL(sUrl);
		}catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		// Because the loop runs while i <= numAttempts, it makes up to three attempts: i = 0, 1
		// and 2.
		int numAttempts = 2;
		for (int i = 0; i <= numAttempts; i++) {
			try {
				HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
				// Sends a fixed browser-style User-agent string with only the device model filled
				// in.
				conn.setRequestProperty("User-agent", "Mozilla/5.0 (Linux; U; Android 2.1; en-gb; " + Build.MODEL + " Build/" + "ERD62) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
				conn.setDoInput(true);
				// The body is written before connect, and POST is set only when there is a body to
				// send.
				if (postBytes != null) {
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + getBoundaryString());
					conn.setDoOutput(true);

					OutputStream dout = new BufferedOutputStream(conn.getOutputStream(),8192);

					dout.write(postBytes);
					dout.flush();
					dout.close();
				}

				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);

				conn.connect();
				final int nHTTPResultCode = conn.getResponseCode();
				// All 2xx and 3xx status codes mean that the connection was successfully established
				if (nHTTPResultCode < 400) {
					Log.v(LOG_TAG, "nHTTPResultCode: " + nHTTPResultCode);
					is = conn.getInputStream();
					break;
				}
				// But 4xx and 5xx mean that there was an error - write to the log
				else {
					// No break follows an error status, so a 4xx or 5xx response is tried again,
					// up to three attempts. If the last attempt also fails, the method returns
					// null.
					Log.e(LOG_TAG, "nHTTPResultCode: " + nHTTPResultCode);
					// Very important to close the error stream here - otherwise the resources
					// used by it will be left open when you call disconnect later
					InputStream errorStream = conn.getErrorStream();
					if (errorStream != null)
						errorStream.close();
				}
				conn.disconnect();
			} catch(java.lang.NullPointerException  e){
				e.printStackTrace();
				break;
			}catch (SocketTimeoutException e) {
				// A timeout leads to a pause of 250 * i ms: 0 ms after the first attempt and 250
				// ms after the second. A timeout on the third attempt ends the loop.
				if(i != numAttempts) {

					try {
						Thread.sleep(250 * i);
					} catch (InterruptedException ie) {
						// Restores the interrupt flag so callers can still see the interruption.
						Thread.currentThread().interrupt();
					}
				}else{
					break;
				}
			}catch (IOException e) {                                    
				// Any other I/O error stops without a retry and returns null.
				e.printStackTrace(); 
				break; 
			}
		}
		return is;
	}

    private String getBoundaryString() {
        return BOUNDARY;
    }

    private Activity getContext() {
        return context;
    }

    /**
     * Checks the image, video and audio lists in that order by suffix, without the dot, against
     * both the path and the name. The first match in each list is appended. An audio "3gp" match
     * assigns rather than appends, so "clip.3gp" gives "video/3gpp" and then "audio/3gpp", while
     * "clip.3gpp" stays "video/3gpp".
     */
    private String getContentType(String fileName, String filePath){
        String [] imgExt = {"jpg", "png", "gif", "jpeg", "bmp", "tiff", "tif"};
        String [] videoExt = {"3gp", "3gpp", "3g2", "3gpp2", "mp4", "avi", "mpg", "mpeg", "h264", "mkv", "flv",
                "mov"};
        String [] audioExt = {"3gp", "m4a", "m4b", "m4p", "mp3", "mp2", "wav", "aif", "aiff", "aifc", "mpa",
                "mid", "rmi", "ra", "ram", "kar", "midi"};

        String img = "image/";
        String vid = "video/";
        String aud = "audio/";

        String contentType = "";

        for (int i = 0; i < imgExt.length; i++) {
            if (filePath.toLowerCase(Locale.getDefault()).endsWith(imgExt[i]) ||
                    fileName.toLowerCase(Locale.getDefault()).endsWith(imgExt[i])) {
                if (imgExt[i].equals("jpg") || imgExt[i].equals("jpeg")) {
                    contentType += img + "jpeg";
                } else if (imgExt[i].equals("tiff") || imgExt[i].equals("tif")) {
                    contentType += img + "tiff";
                } else {
                    contentType += img + imgExt[i];
                }
                break;
            }
        }

        for (int i = 0; i < videoExt.length; i++) {
            if (filePath.toLowerCase(Locale.getDefault()).endsWith(videoExt[i]) ||
                    fileName.toLowerCase(Locale.getDefault()).endsWith(videoExt[i])) {
                if (videoExt[i].equals("3gp") || videoExt[i].equals("3gpp") ||
                        videoExt[i].equals("3g2") || videoExt[i].equals("3gpp2")) {
                    contentType += vid + "3gpp";
                } else if (videoExt[i].equals("avi")) {
                    contentType += vid + "x-msvideo";
                } else if (videoExt[i].equals("mpg") || videoExt[i].equals("mpeg")) {
                    contentType += vid + "mpeg";
                } else if (videoExt[i].equals("h264")) {
                    contentType += vid + "H264";
                } else if (videoExt[i].equals("mkv")) {
                    contentType += vid + "x-matroska";
                } else if (videoExt[i].equals("flv")) {
                    contentType += vid + "x-flv";
                } else if (videoExt[i].equals("mov")) {
                    contentType += vid + "quicktime";
                } else {
                    contentType += vid + videoExt[i];
                }
                break;
            }
        }

        for (int i = 0; i < audioExt.length; i++) {
            if (filePath.toLowerCase(Locale.getDefault()).endsWith(audioExt[i]) ||
                    fileName.toLowerCase(Locale.getDefault()).endsWith(audioExt[i])) {
                if (audioExt[i].equals("3gp")) {
                    contentType = aud + "3gpp";
                } else if (audioExt[i].equals("m4a") || audioExt[i].equals("m4b") ||
                        audioExt[i].equals("m4p")) {
                    contentType += aud + "mp4a-latm";
                } else if (audioExt[i].equals("mp3") || audioExt[i].equals("mp2") ||
                        audioExt[i].equals("mpa")) {
                    contentType += aud + "mpeg";
                } else if (audioExt[i].equals("wav")) {
                    contentType += aud + "x-wav";
                } else if (audioExt[i].equals("aiff") || audioExt[i].equals("aif") ||
                        audioExt[i].equals("aifc")) {
                    contentType += aud + "x-aiff";
                } else if (audioExt[i].equals("mid") || audioExt[i].equals("midi") ||
                        audioExt[i].equals("kar") || audioExt[i].equals("rmi")) {
                    contentType += aud + "midi";
                } else if (audioExt[i].equals("ra") || audioExt[i].equals("ram")) {
                    contentType += aud + "x-pn-realaudio";
                }
                break;
            }
        }

        // Any name that matches none of the lists is sent as application/octet-stream.
        if (contentType.equals("")) {
            contentType += "application/octet-stream";
        }

        return contentType;
    }

    /**
     * Uses the mediaNames entry whose key matches without regard to case. Otherwise it takes the
     * last "/" segment of the path, so "/sdcard/DCIM/a.jpg" becomes "a.jpg". A null or empty path
     * with no entry yields "".
     */
    private String getFileName(String key, String file) {
        String fileName = "";
        boolean encounter = false;
        for (Iterator<String> it = mediaNames.keySet().iterator(); it.hasNext();) {
            String curFileSrc = it.next();
            String curFile = mediaNames.get(curFileSrc);
            if (curFileSrc.equalsIgnoreCase(key)) {
                fileName = curFile;
                encounter = true;
                break;
            }
        }

        if (!encounter) {
            if (file != null && file.length() > 0) {
                String path[] = file.split("/");
                fileName = path[path.length-1];
            }
        }
        return fileName;
    }
    
	/**
	 * Sizes the array to the file's length and fills it completely with readFully. A missing or
	 * unreadable file yields an empty array instead of an exception.
	 */
	private byte[] getBytesFromFile(String file) {
	      byte[] bytes;
	      try {
	    	  InputStream is;
	    	  File fin = new File(file);
	    	  is = new FileInputStream(fin);

	    	  // Create the byte array to hold the data
	    	  bytes = new byte[(int) fin.length()];

	    	  // Read in the bytes
	    	  new DataInputStream(is).readFully(bytes);
	    	  is.close();
	      } catch (IOException e) {
	    	  e.printStackTrace();
	    	  bytes = new byte[0];
	      }
	       return bytes;
	}
}
