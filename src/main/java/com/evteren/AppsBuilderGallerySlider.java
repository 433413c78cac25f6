/*
 * Full-screen pager over a JSON array of images that arrives as a string extra, with one
 * ItemFragment per position. Each fragment downloads its image through the application cache on a
 * background task and shows it from the cached file path. The options menu, or on Honeycomb and
 * later a popup behind the right header button, shares, saves or describes the item on the current
 * page. The static app field lets the static fragment class reach the application object.
 */
package com.evteren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evteren.ViewLibrary.ImageViewTouch;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsBuilderGallerySlider extends FragmentActivity{
	ViewPager pager;
	public JSONArray items;
	private int index;
	private AwesomePagerAdapter awesomeAdapter;
	private AppsBuilderGallerySlider context;	
    private static AppsBuilderApplication app;
    private Boolean isFixedMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Set before anything else, so a caller that started this screen for result gets RESULT_OK
        // however it is left.
        setResult(RESULT_OK);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.galleryview);

        app = (AppsBuilderApplication) getApplication();
		context = this;
		String title = getIntent().getStringExtra("title");
		if (title != null){
			TextView t = (TextView)findViewById(R.id.title);
			t.setText(title);
		}

        isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
        app.setFixedMenu(isFixedMenu);

		// A saved page index wins over the intent's, so a rotation keeps the user on the same
		// page.
		if (savedInstanceState == null)
			index = getIntent().getIntExtra("index", 0);
		else
			index = savedInstanceState.getInt("index", getIntent().getIntExtra("index", 0));

        try {
			// A parse failure leaves items null unless getItems has already filled it.
			items = new JSONArray(getIntent().getStringExtra("items"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		pager = (ViewPager) findViewById(R.id.view_pager);
		awesomeAdapter = new AwesomePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(awesomeAdapter);

		Utility.setAdv(this);
		Utility.setBackgrounds(context, "header2", "bg2", null);
		Utility.setHeader(this);

        if (Utility.hasHoneycomb()) {
            ImageView right_btn = (ImageView)findViewById(R.id.right_btn);
            final PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.title));
            Menu m = popupMenu.getMenu();
            getMenuInflater().inflate(R.menu.imagemenu, m);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Routes popup choices through the same handler as the options menu.
                    return onOptionsItemSelected(item);
                }
            });
            right_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();//showing popup menu
                }
            });
        }
		// Applied after the adapter is attached, because the pager needs a count to jump to a
		// page.
		pager.setCurrentItem(index);
	}

    public AppsBuilderApplication getApp() {
        return app;
    }

    // Parses the items from the intent if they are not loaded yet
	public JSONArray getItems(){
		if(items!=null)
			return items;
		else {
			try {
				items = new JSONArray(getIntent().getStringExtra("items"));
			} catch (NullPointerException e){
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return items;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the page on screen, not the starting index, so onCreate can restore it.
		outState.putInt("index", pager.getCurrentItem());
	}
	
	public static class ItemFragment extends Fragment{
		private JSONArray items;
		private int mNum;
		private Activity context;
		private ViewStub stub;
		private ImageViewTouch im;
		private Drawable mIcon;
		private View v;
		private AsyncTask<Integer, Integer, String> task;
		
		/**
		 * Only the position goes into the arguments, so the fragment manager can recreate the
		 * fragment with the same page.
		 */
		public static ItemFragment newInstance(Activity activity, int num) {
			ItemFragment f = new ItemFragment();
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);
			return f;
		}
		
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        context = getActivity();
	        // Falls back to page 1 when the fragment has no arguments.
	        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	        items = ((AppsBuilderGallerySlider) context).getItems();
	    }
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			v = inflater.inflate(R.layout.galleryslide, container, false);   
			im = (ImageViewTouch)v.findViewById(R.id.image);
			 
			task = new DownloadTask().execute(mNum);
			 
	        return v;
        }
		
		@Override
		public void onStart() {
			super.onStart();
			// an image that onStop left unloaded is fetched again
			if (im == null) {
				im = (ImageViewTouch)v.findViewById(R.id.image);
				// Reloads only when the view shows no image yet.
				if (im.getDrawable() == null) task = new DownloadTask().execute(mNum);
			}
		}

		@Override
		public void onStop() {
			// Cancels a running download and drops the image view and drawable, so a stopped page
			// holds no bitmap. onStart then fetches it again.
			if (task != null)
				task.cancel(true);
			im = null;
			task = null;
			mIcon = null;
			AppsBuilderApplication.dialogCountReset();
			super.onStop();
		}
		
		private class DownloadTask extends AsyncTask<Integer, Integer, String> {
			
			@Override
			protected void onPreExecute(){
				// A ViewStub can be inflated only once and leaves the view tree when it is
				// inflated, so the reference is kept and reused for later downloads.
				if (stub == null) {
					stub = (ViewStub) v.findViewById(android.R.id.empty);
					stub.inflate();
				}
			}
			
			@Override
			protected String doInBackground(Integer... i) {
				int n = i[0];
				String url = null;
				try {
					String content = items.getJSONObject(n).getString("content");
					Bitmap b = null;
					// Tries up to four times. After failures at t = 0, 1 and 2 it sleeps 0, 200
					// and 400 ms, and a fourth failure stops the loop. An interrupt from
					// cancel(true) during a sleep returns null.
					for (int t = 0; t <= 3; t++){
						b = app.getImage(context, content);
						if (b == null){
							if (t == 3)
								break;
							else{
								try{
									Thread.sleep(t * 200);
								}catch(InterruptedException e){
									return null;
								}
							}
						}
						else
							break;
					}
					// Only the file path is used from here on, so the bitmap's memory is released
					// right away. Any exception leaves url null.
					b.recycle();
					url = app.getImagePath(context, content);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return url;
			}
			
	         protected void onPostExecute(String result) {
	        	try{
	            	// A null path gives a null drawable, which shows "Item not found..." and hides
	            	// the progress bar. A decoded image hides the inflated placeholder instead.
	            	mIcon = Drawable.createFromPath(result);
	            	im.setImageDrawable(mIcon);
	            	if (mIcon == null){
	            		((TextView)v.findViewById(R.id.message)).setText("Item not found...");
	            		ProgressBar pd = (ProgressBar)v.findViewById(android.R.id.progress);
	            		pd.setVisibility(View.INVISIBLE);
	            	}
	            	else
	            		stub.setVisibility(View.INVISIBLE);
	            } catch (OutOfMemoryError e){
	            	((TextView)v.findViewById(R.id.message)).setText("Low Memory in the device...");
            		ProgressBar pd = (ProgressBar)v.findViewById(android.R.id.progress);
            		pd.setVisibility(View.INVISIBLE);
	            }

	         }
	    }
	}
	
    /**
     * Being a state adapter, it lets off-screen pages be destroyed and keeps only their saved
     * state. Each page is rebuilt from its position.
     */
    public class AwesomePagerAdapter extends FragmentStatePagerAdapter {
        public AwesomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads the activity's items field directly, so the array must be parsed before the
            // pager asks for a count.
            return items.length();
        }

        @Override
        public Fragment getItem(int position) {
        	return ItemFragment.newInstance(context, position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.imagemenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // Reads the page on screen, so every action applies to the visible item.
        index = pager.getCurrentItem();
        final int id = item.getItemId();
        if (id == R.id.share) {
            try {
                String title = items.getJSONObject(index).getString("title");
                String link = items.getJSONObject(index).getString("link");

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("*/*");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Look this");
                // The shared text is an HTML anchor built from the item's link and title.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<a href=\""+link+"\">" + title + "</a>"));
                startActivity(Intent.createChooser(sharingIntent,"Share using apps-builder.com"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            res = true;
        } else if (id == R.id.save) {
            try {
                String title = items.getJSONObject(index).getString("title");
                String description = items.getJSONObject(index).getString("description");
                String date = items.getJSONObject(index).getString("data");
                String img = items.getJSONObject(index).getString("content");

                Date d;
                // An empty "data" field means the current time. Otherwise it tries the dash
                // pattern, then the slash pattern, both as date plus HH:mm:ss, and falls back to
                // now when neither parses.
                if (date.equals(""))
                    d = new Date();
                else {
                    SimpleDateFormat format_it = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        d = format_it.parse(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                        d = null;
                    }
                    if (d == null) {
                        format_it = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        try {
                            d = format_it.parse(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                            d = null;
                        }
                    }
                    if (d == null)
                        d = new Date();

                }
                // Saves from the cached image file. Any failure skips the "saved" toast and is
                // only logged.
                String path = app.getImagePath(this, img);
                Utility.saveMediaEntry(this, path, title, description, d.getTime(), 0, null);
                Toast.makeText(this, "saved", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            res = true;
        } else if (id == R.id.info) {
            String description = "";
            try {
                // The dialog shows the item's title, or an empty message when the title is
                // missing.
                description = items.getJSONObject(index).getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(description);
            AlertDialog adlg = builder.create();
            adlg.show();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // Sets up the advertising view again when the activity comes back into view, if ads are
        // enabled.
        if(app.isAdvEnabled())
            Utility.setAdv(this);
    }

}
