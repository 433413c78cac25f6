package com.evteren;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class ImageManager extends Thread {

	private static File cacheDir;

	private PriorityBlockingQueue<ImageRef> queue;
	
	public class ImgRefComparator implements Comparator<ImageRef> {
		public int compare(ImageRef x, ImageRef y) {
			return x.getPriority() < y.getPriority() ? -1 : x.getPriority() > y.getPriority() ? 1 : 0;
		}
	}
	
	// constructor
	public ImageManager(final Context c) {	
		// Find the dir to save cached images
		String sdState = android.os.Environment.getExternalStorageState();
		if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			File sdDir = android.os.Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir, "data/appsbuilder" + c.getString(R.string.id_app) +"/images");
		}
		else {
			cacheDir = c.getCacheDir();
		}

		if (!cacheDir.exists()) cacheDir.mkdirs();
		
		ImgRefComparator refComparator = new ImgRefComparator();
		queue = new PriorityBlockingQueue<ImageRef>(10,refComparator);
	}
	
	/**
	 * default display image in imgView $imgView with img position $path  with priority 2
	 * @param	path		image position
	 * @param	activity	Activity
	 * @param	imgView		ImageView
	 * @return	void
	 */
	public void displayImage(String path, final Activity activity, final ImageView imgView) {
		displayImage(path, activity, imgView, 2);
	}
	

	/**
	 * default display image in imgView $imgView with img position $path  with priorit $priority
	 * @param	path		image position
	 * @param	activity	Activity
	 * @param	imgView		ImageView
	 * @param	priority	priority
	 * @return	void
	 */
	public void displayImage(String path, final Activity activity, final ImageView imgView, int priority) {

		if(!TextUtils.isEmpty(path))
		{
			final String eurl = !path.startsWith("http")?activity.getString(R.string.baseurl)+path:path;
			ImageRef imgref = new ImageRef(imgView, eurl,true );
			imgref.setPriority(priority);
			if(imgView!=null){
				imgView.setImageBitmap(null);
			}
			queue.add(imgref);
		}
	}

	/**
	 * get internal Path for image $path
	 * @param	activity	Activity
	 * @param	path		image position
	 * @return	String		absolute path of image
	 */
	public String getImagePath(final Activity activity, String path) {

		path = !path.startsWith("http")?activity.getString(R.string.baseurl)+path:path;
		File f = new File(cacheDir, Utility.hash(path));
		return f.getAbsolutePath();
	}

	/**
	 * return Bitmap of image with url $url
	 * @param	url		image position
	 * @return	Bitmap
	 */
	public static Bitmap getBitmap(String url, int reqWidth, int reqHeight) {

		File f = new File(cacheDir, Utility.hash(url));
		Bitmap bitmap = null;
		if (f.exists()) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), options);

			// Calculate inSampleSize
			if(reqWidth > 0 && reqHeight > 0){
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			}else{
				options.inSampleSize = calculateInSampleSize(options, 800, 400);
			}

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
	        options.inSampleSize = calculateInSampleSize(options, 800, 400);
            
            // Decode bitmap with inSampleSize set
	        options.inJustDecodeBounds = false;
	        if (is != null) {
	        	   is.close();
	        	   is = Utility.getHTTPConnectionInputStream(url.replace(" ", "%20"), null);
	        	   bitmap = BitmapFactory.decodeStream(is, null, options);
	        	   is.close();
	        	}

                 writeFile(bitmap, f);
                 // force resize if needed
                 if(reqWidth > 0 && reqHeight > 0){
 					options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
 					options.inJustDecodeBounds = false;
 					bitmap = BitmapFactory.decodeFile(f.getPath(), options);
 				}
             		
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
	 * Compute the right scale option to downscale the bitmap.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, 
		    int reqWidth, int reqHeight) {
		    // Raw height and width of image
		    final int REQ_WIDTH = reqWidth*3;
		    final int REQ_HEIGHT = reqHeight*3;
		    final int heightRatio;
		    final int widthRatio;
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;

		    if (height > REQ_HEIGHT || width > REQ_WIDTH) {

		        heightRatio = Math.round((float) height/ (float) REQ_HEIGHT);
		        widthRatio = Math.round((float) width / (float) REQ_WIDTH);

		        if (heightRatio < widthRatio) {
		            inSampleSize = heightRatio;
		        } else {
		            inSampleSize = widthRatio;
		        }
		    }

		    return inSampleSize;
		}
	
	
	/*
	 * Saves the bitmap as PNG into file f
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

	/*
	 * A Thread used to download the images
	 */
	public void run() {
		while (true) {
			try {
				// Thread waits until there's an image to load
				ImageRef imgref = queue.take();
				// Download bitmap
				Bitmap bmp;
				ImageView iv = imgref.getImgView();
				if(iv!=null){
					bmp = getBitmap(imgref.getUrl(), iv.getWidth(), iv.getHeight());
				}else{
					bmp = getBitmap(imgref.getUrl(), -1, -1);
				}
				
				// Set the bitmap
				if (imgref.getImgView()!=null) {
					BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp,imgref.getImgView());
					Activity a = (Activity) imgref.getImgView().getContext();
					a.runOnUiThread(bmpDisplayer);
				}else if(bmp!=null){
					bmp.recycle();
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public Bitmap getImage(final Activity activity, String path) {

		Bitmap bmp = null;
		
		if(!TextUtils.isEmpty(path))
		{
			final String eurl = !path.startsWith("http")?activity.getString(R.string.baseurl)+path:path;
			bmp = getBitmap(eurl,-1,-1);
		}
		return bmp;
	}


	/*
	 * MD5 digest of the cached file, or null if it doesn't exist
	 */
	public static byte[] checkForFile(String filename) {
		File f = new File(cacheDir, filename);
	    byte[] digest = null;
		
	    if (f.exists()) {
	    	MessageDigest md = null;

			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			InputStream is = null;;
			try {
				is = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}			
			DigestInputStream dis = null;
			try {
				dis = new DigestInputStream(is, md);
			}catch(Throwable t){
				
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				throw t;
			}

			try {
				// reading through the stream feeds the digest
				byte[] buffer = new byte[8192];
				while (dis.read(buffer) != -1) {
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		    digest = md.digest();
	    }
		
		return digest;
	}

	private class BitmapDisplayer implements Runnable {
		
		Bitmap bitmap;
		ImageView imageView;
		
		public BitmapDisplayer(Bitmap bmp, ImageView i) {
			
			bitmap = bmp;
			imageView = i;
		}
		
		public void run() {
			if (bitmap != null) imageView.setImageBitmap(bitmap);
			else imageView.setImageBitmap(null);
		}
	}
	


}
