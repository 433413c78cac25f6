/*
 * Builds one table row of a form from a field description: a title cell sized from the screen
 * width, plus an input widget chosen by the type string (text, url, number, textarea, image,
 * video, audio, date, datetime, time, checkbox, radio, select). The constructor stores the
 * description and turns arrayValues or objectValues into the option list. Only then does setItem
 * build the widgets, so option-based types depend on that order. Media rows start a chooser or
 * capture activity with the row index as request code, and the host later passes the resulting Uri
 * to setPath or setCachedImage, which fill the path fields and previews. getJSONData and validate
 * then read the widgets and path fields back under the row's name.
 */
package com.evteren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RowItem extends TableRow{

	private String LOG_TAG = "RowItem";
	/**
	 * Option labels shared by checkbox, radio and select rows. setValuesList fills it before
	 * setItem runs, so its size also fixes the length of checkBoxes and radioButtons.
	 */
	private ArrayList<String> valuesList;
	/**
	 * Either a three-number range description [first, last, step] or null. When non-null it takes
	 * precedence over objectValues in both setValuesList and setItem.
	 */
	private JSONArray arrayValues;
	/**
	 * Maps option keys to display labels. Keys are what checkboxes, radios and selects report
	 * back; labels are what the user sees.
	 */
	private JSONObject objectValues;
	/**
	 * Position of the row, also used as the request code for every activity started from it, so
	 * the host can route the result back to this row.
	 */
	private int index;
	private Context context;
	private String type = null;
	private String title = null;
	private String name = null;
	private String vdefault = null;
	private boolean required = false;
	private TextView titleView = null;
	private EditText editText = null;
	private EditText textArea = null;
	/**
	 * At most one of image, video and audio is set, by setItem, and it picks the branch taken by
	 * deleteMedia and setPath.
	 */
	private boolean image = false;
	private boolean video = false;
	private boolean audio = false;
	private String imagePath;
	private String audioPath;
	private String videoPath;
	private ImageView imageView;
	private VideoView videoView;
	/**
	 * Output Uri of the latest camera capture, replaced each time the image or video chooser
	 * opens; the host reads it through getMediaUri.
	 */
	private Uri mediaUri;
	private Button deleteMedia;
	private TextView filePath;
	private TextView date;
	private TextView time;
	/**
	 * Date and time halves of a datetime row, kept apart so each picker can rewrite its half and
	 * redisplay both. They stay empty while a fixed default text is shown.
	 */
	private String data = "";
	private String ora = "";
	private String mediaName;
	private ImageButton play;
	private MediaPlayer player;
	private valueCheck[] checkBoxes;
	private valueRadio[] radioButtons;
	/**
	 * Value reported for a select row: the chosen label for range options, the matching key for
	 * object options, and vdefault as given until the user picks.
	 */
	private String selectValue = "";
	/**
	 * Single temporary copy of a cached media file made for playback. It is replaced on each new
	 * copy and removed by destroyMediaPlayCache.
	 */
	private File copy = null;
	private LinearLayout ll;
	/**
	 * When set through setFragment, activity results are requested through this fragment instead
	 * of the hosting activity.
	 */
	private Fragment fragment = null;
	private int color;

	/**
	 * The context must be an Activity, since it is cast to one here for display metrics and later
	 * for startActivityForResult.
	 */
	public RowItem(Context context, String type,String title, String name, String vdefault, JSONArray arrayValues, JSONObject objectValues, boolean required,int index, int color) {
		super(context);
		this.context = context;
		this.type = type;
		this.title = title;
		this.name = name;
		this.required = required;
		this.vdefault = vdefault;
		this.arrayValues = arrayValues;
		this.objectValues = objectValues;
		this.color = color;
		this.index = index;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The title column takes 22% of the screen width with integer division: on a 1080-pixel
		// screen that is 237 pixels, which getTitleTextSize turns into text size 24.
		int width = (displayMetrics.widthPixels * 22) / 100;

		titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(color);
		titleView.setTextColor(color);
		titleView.setTextSize(getTitleTextSize(width));
		this.setPadding(10, 10, 10, 10);

		// Options must exist before setItem, which sizes and fills the checkbox, radio and select
		// widgets from valuesList.
		setValuesList();

		ll = new LinearLayout(context);
		// Weight 1 lets the input area take the width left over after the fixed title column.
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));

		LinearLayout ll1 = new LinearLayout(context);
		ll1.setLayoutParams(new LayoutParams(width, LayoutParams.FILL_PARENT));
		ll1.setGravity(Gravity.CENTER);
		ll1.setOrientation(LinearLayout.VERTICAL);

		ll1.addView(titleView);
		// The title cell is added before setItem appends ll, so the title sits left of the input.
		addView(ll1);
		setItem();

	}

	/**
	 * Starts at 12 and adds one step for width 70 and one for every further 15 pixels. For width
	 * 100 the loop runs at 70, 85 and 100, giving 15; any width under 70 keeps 12.
	 */
	public int getTitleTextSize(int width){
		int baseWidth = 70;
		int baseText = 12;
		int textSize;
		textSize = baseText;
		if(baseWidth<=width){
			for(int i=baseWidth;i<=width;i+=15){
				textSize++;
			}
		}
		return textSize;
	}

	/**
	 * Builds the input widgets for the current type into ll and adds ll to the row; a null type
	 * leaves the row with only its title. Each branch also creates the fields that getJSONData and
	 * validate later read for that type, so a widget change here needs matching changes there.
	 */
	public void setItem(){

		if(type != null){

			if(type.equals("text") || type.equals("url")){

				editText = new EditText(context);
				if(type.equals("text")){
					// Only plain text is capped at 30 characters; url input gets no length filter.
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(30);
					editText.setFilters(FilterArray);
				}
				editText.setMinEms(10);
				editText.setText(vdefault);
				editText.setTextColor(color);
				ll.addView(editText);
			}

			if(type.equals("number")){

				editText = new EditText(context);
				editText.setText(vdefault);
				// The numeric class without signed or decimal flags gives a digits-only keyboard.
				editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
				editText.setMinEms(1);
				editText.setText(vdefault);
				editText.setTextColor(color);
				ll.addView(editText);
			}

			if(type.equals("textarea")){

				textArea = new EditText(context);
				textArea.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				textArea.setMinEms(10);
				textArea.setText(vdefault);
				textArea.setTextColor(color);
				ll.addView(textArea);
			}

			if(type.equals("image")){

				image = true;
				Button selBtn = new Button(context);
				selBtn.setText("Select Image");
				selBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The row index becomes the request code, so the host knows which row the
						// picked file belongs to.
						showFileChooser("image",index);
					}
				});

				deleteMedia = new Button(context);
				deleteMedia.setText("Delete");
				deleteMedia.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						deleteMedia();
					}
				});
				deleteMedia.setTextColor(color);
				// Delete stays hidden until setPath or setCachedImage shows a chosen file.
				deleteMedia.setVisibility(View.GONE);

				filePath = new TextView(context);
				// A non-empty default only sets the label. imagePath stays unset, so a required
				// row still fails validate until a file is actually chosen.
				if(vdefault != null && vdefault.length() >0){
					filePath.setText(vdefault);
				}
				else{
					filePath.setText("No image file chosen");
				}
				filePath.setPadding(10, 0, 0, 0);
				selBtn.setTextColor(color);
				filePath.setTextColor(color);
				filePath.setGravity(Gravity.CENTER);

				LinearLayout ll2 = new LinearLayout(context);
				ll2.setOrientation(LinearLayout.VERTICAL);
				ll2.setGravity(Gravity.CENTER);
				ll2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));

				imageView = new ImageView(context);
				imageView.setVisibility(View.GONE);

				ll2.addView(imageView);
				ll2.addView(filePath);

				LinearLayout ll3 = new LinearLayout(context);
				ll3.setOrientation(LinearLayout.VERTICAL);
				ll3.addView(selBtn);
				ll3.addView(deleteMedia);

				ll.setGravity(Gravity.CENTER_VERTICAL);
				ll.addView(ll3);
				ll.addView(ll2);
			}

			if(type.equals("video")){

				video = true;
				Button selBtn = new Button(context);
				selBtn.setText("Select Video");
				selBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						showFileChooser("video",index);
					}
				});

				deleteMedia = new Button(context);
				deleteMedia.setText("Delete");
				deleteMedia.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						deleteMedia();
					}
				});
				deleteMedia.setTextColor(color);
				deleteMedia.setVisibility(View.GONE);

				filePath = new TextView(context);
				if(vdefault != null && vdefault.length() >0){
					filePath.setText(vdefault);
				}
				else{
					filePath.setText("No video file chosen");
				}
				filePath.setPadding(10, 0, 0, 0);
				selBtn.setTextColor(color);
				filePath.setTextColor(color);
				filePath.setGravity(Gravity.CENTER);

				LinearLayout ll2 = new LinearLayout(context);
				ll2.setGravity(Gravity.CENTER);
				ll2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				ll2.setOrientation(LinearLayout.VERTICAL);

				videoView = new VideoView(context);
				// The playback area is fixed at 80 by 150 pixels, the same size passed to
				// resizeBitmap for the thumbnail that covers it until tapped.
				videoView.setLayoutParams(new LayoutParams(80,150));
				videoView.setVisibility(View.GONE);
				// The thumbnail view stands in for the video; the click listener set in setPath
				// swaps the two.
				imageView = new ImageView(context);
				imageView.setVisibility(View.GONE);

				ll2.addView(imageView);
				ll2.addView(videoView);
				ll2.addView(filePath);

				LinearLayout ll3 = new LinearLayout(context);
				ll3.setOrientation(LinearLayout.VERTICAL);
				ll3.addView(selBtn);
				ll3.addView(deleteMedia);

				ll.setGravity(Gravity.CENTER_VERTICAL);

				ll.addView(ll3);
				ll.addView(ll2);
			}

			if(type.equals("audio")){

				audio = true;
				Button selBtn = new Button(context);
				selBtn.setText("Select Audio");
				selBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						showFileChooser("audio",index);
					}
				});

				deleteMedia = new Button(context);
				deleteMedia.setText("Delete");
				deleteMedia.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						deleteMedia();
					}
				});
				deleteMedia.setTextColor(color);
				deleteMedia.setVisibility(View.GONE);

				filePath = new TextView(context);
				if(vdefault != null && vdefault.length() >0){
					filePath.setText(vdefault);
				}
				else{
					filePath.setText("No audio file chosen");
				}
				filePath.setPadding(10, 0, 0, 0);		
				selBtn.setTextColor(color);
				filePath.setTextColor(color);
				filePath.setGravity(Gravity.CENTER);

				LinearLayout ll2 = new LinearLayout(context);
				ll2.setGravity(Gravity.CENTER);
				ll2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				ll2.setOrientation(LinearLayout.VERTICAL);

				play = new ImageButton(context);
				play.setImageResource(R.drawable.player_play);
				play.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				play.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {

						// The button becomes visible only in setPath, right after player is
						// created and prepared there, so a click finds a player to use.
						if(player.isPlaying()){
							player.stop();
							// a stopped player plays again only once prepared again
							try {
								player.prepare();
							} catch (IOException e) {
								Log.e(LOG_TAG, "IOException in MediaPlayer.prepare");
							}
							play.setImageResource(R.drawable.player_play);
						}
						else{
							player.start();
							play.setImageResource(R.drawable.player_stop);
						}
					}
				});
				play.setBackgroundColor(Color.TRANSPARENT);
				play.setVisibility(View.GONE);

				ll2.addView(play);
				ll2.addView(filePath);

				LinearLayout ll3 = new LinearLayout(context);
				ll3.setOrientation(LinearLayout.VERTICAL);

				ll3.addView(selBtn);
				ll3.addView(deleteMedia);

				ll.setGravity(Gravity.CENTER);
				ll.addView(ll3);
				ll.addView(ll2);	
			}

			if(type.equals("date")){

				date = new TextView(context);
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);

				// vdefault must be non-null here. An empty value or "now" shows today's date;
				// Calendar months start at 0, hence month+1, and neither month nor day is
				// zero-padded.
				if(vdefault.length() == 0 || vdefault.equals("now")){
					date.setText(year+"/"+(month+1)+"/"+day);
				}
				else{
					date.setText(vdefault);
				}

				Button dateBtn = new Button(context);
				dateBtn.setText("Set Date");
				dateBtn.setOnClickListener(new View.OnClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {

						Dialog dialog = null;
						dialog = new DatePickerDialog(context, new OnDateSetListener() {


							@Override
							public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {

								date.setText(year+"/"+(monthOfYear+1)+"/"+dayOfMonth);
							}
						}, year, month, day);
						dialog.show();
					}
				});
				date.setPadding(10, 0, 5, 0);
				dateBtn.setTextColor(color);
				date.setTextColor(color);

				ll.addView(dateBtn);
				ll.addView(date);
			}

			if(type.equals("datetime")){

				date = new TextView(context);
				Calendar c = Calendar.getInstance();
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DATE);

				// Minutes are not zero-padded, so 9 hours and 5 minutes shows as 9:5. With a fixed
				// default the text is shown as given, and data and ora stay empty until a picker
				// sets them.
				if(vdefault.length() == 0 || vdefault.equals("now")){
					data = year+"/"+(month+1)+"/"+day;
					ora = hour+":"+minute;
					date.setText(data+"\n"+ora);
				}
				else{
					date.setText(vdefault);
				}

				Button dateTimeBtn = new Button(context);
				dateTimeBtn.setText("Set Date/Time");
				dateTimeBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Dialog dateDialog = null;
						// Picking a date stores data and then opens this time dialog. It is made
						// non-cancelable, so the date choice leads straight into a time choice,
						// and both halves are redrawn together.
						final TimePickerDialog timeDialog = new TimePickerDialog(context,new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,int minute) {

								ora = hourOfDay+":"+minute;
								date.setText(data+"\n"+ora);
							}
						} , hour, minute,DateFormat.is24HourFormat(context));

						timeDialog.setCancelable(false);
						dateDialog = new DatePickerDialog(context, new OnDateSetListener() {


							@Override
							public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {

								data = year+"/"+(monthOfYear+1)+"/"+dayOfMonth;
								date.setText(data+"\n"+ora);
								timeDialog.show();
							}
						}, year, month, day);
						dateDialog.show();
					}
				});
				date.setPadding(10, 0, 0, 0);
				dateTimeBtn.setTextColor(color);
				date.setTextColor(color);

				ll.setGravity(Gravity.CENTER_VERTICAL);
				ll.addView(dateTimeBtn);
				ll.addView(date);
			}

			if(type.equals("time")){

				time = new TextView(context);
				time.setText(vdefault);
				Calendar c = Calendar.getInstance();
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				// Same rule as date rows: an empty value or "now" shows the current time, with
				// minutes not zero-padded.
				if(vdefault.length() == 0 || vdefault.equals("now")){
					time.setText(hour+":"+minute);
				}
				else{
					time.setText(vdefault);
				}
				time.setMinEms(5);

				Button timeBtn = new Button(context);
				timeBtn.setText("Set Time");
				timeBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Dialog dialog = null;
						dialog = new TimePickerDialog(context,new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,int minute) {

								time.setText(hourOfDay+":"+minute);
							}
						} , hour, minute,DateFormat.is24HourFormat(context));

						dialog.show();
					}
				});
				time.setPadding(10, 0, 5, 0);
				timeBtn.setTextColor(color);
				time.setTextColor(color);

				ll.addView(timeBtn);
				ll.addView(time);
			}

			if(type.equals("checkbox")){

				ll.setOrientation(LinearLayout.VERTICAL);
				// Sized from valuesList, which holds one label per object key or one entry per
				// range value, so the fill loops below use exactly its slots; with no options the
				// array is empty.
				checkBoxes = new valueCheck[valuesList.size()];
				if(objectValues != null){

					Iterator<?> itr = objectValues.keys();
					int i=0;
					while(itr.hasNext()){
						String key = (String)itr.next();
						// With object options each box carries its key as value and shows the
						// label; with a range each box carries and shows the number text.
						valueCheck check = new valueCheck(context,key);
						String text = objectValues.optString(key,"");
						check.setText(text);
						check.setTextColor(color);
						ll.addView(check);
						checkBoxes[i] = check;
						i++;
					}
				}
				else if(arrayValues != null){

					// Boxes start unchecked. toggleCheckBoxes is what checks them from a default
					// or a cached list.
					for(int i=0;i<valuesList.size();i++){

						String text = valuesList.get(i);
						valueCheck check = new valueCheck(context,text);
						check.setText(text);
						check.setTextColor(color);
						checkBoxes[i] = check;
						ll.addView(check);
					}
				}
			}

			if(type.equals("radio")){

				radioButtons = new valueRadio[valuesList.size()];
				RadioGroup radioGroup = new RadioGroup(context);
				// -1 means no default was found. The default may name either a key or a label, so
				// vdefault "b" or the label of key b both pre-select that option; if several
				// match, the last one wins.
				int check = -1;
				if(objectValues!=null){

					Iterator<?> itr = objectValues.keys();
					int i=0;
					while(itr.hasNext()){
						String key =(String) itr.next();
						valueRadio radio = new valueRadio(context,key);
						String text = objectValues.optString(key,"");
						if(text.equals(vdefault) || key.equals(vdefault)){
							check = i;
						}
						radio.setText(text);
						radio.setTextColor(color);
						radioGroup.addView(radio);
						radioButtons[i] = radio;
						i++;
					}
				}
				else if(arrayValues!=null){

					for(int i=0;i<valuesList.size();i++){

						String text = valuesList.get(i);
						valueRadio radio = new valueRadio(context,text);
						if(text.equals(vdefault)){
							check = i;
						}
						radio.setText(text);
						radio.setTextColor(color);
						radioButtons[i] = radio;
						radioGroup.addView(radio);
					}
				}
				// Toggling the child inside the group checks it, and the group keeps at most one
				// radio checked.
				if(check >= 0){
					((valueRadio)radioGroup.getChildAt(check)).toggle();
				}
				ll.addView(radioGroup);
			}

			if(type.equals("select")){

				final Spinner spinner = new Spinner(context);
				// The adapter shows valuesList, that is, labels for object options, and colours
				// the text of the closed spinner; the drop-down list keeps the default look.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,valuesList){
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View v = super.getView(position, convertView, parent);

						// apply the row color to the selected item text
						((TextView) v).setTextColor(color);
						return v;
					}

					@Override
					public View getDropDownView(int position,View convertView, ViewGroup parent) {
						return super.getDropDownView(position, convertView,parent);
					}

				};
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// After the adapter is set, the default is looked up by label: an object key in
				// vdefault is first turned into its label, otherwise vdefault is taken as the
				// label itself.
				spinner.setAdapter(adapter);

				//VALORE PER DEFAULT ALL'INTERNO DI spinnerPosition
				int spinnerPosition = adapter.getPosition(objectValues != null && objectValues.has(vdefault) ? objectValues.optString(vdefault) : vdefault);
				//IMPOSTARE LO SPINNER CON IL VALORE DI spinnerPosition
				spinner.setSelection(spinnerPosition);
				// selectValue starts as vdefault exactly as given, key or label, until
				// onItemSelected replaces it.
				selectValue = vdefault;

				spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {

						// Range options report the label; object options map the label back to its
						// key through getKey.
						String text = spinner.getSelectedItem().toString();
						if(arrayValues != null){
							selectValue = text;
						}
						else if(objectValues != null){
							selectValue = getKey(text);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

						// Re-selects the default position computed when the row was built.
						spinner.setSelection(spinnerPosition);
					}
				});

				ll.addView(spinner);

			}

			addView(ll);

		}
	}

	/**
	 * Clears the chosen file for whichever media kind this row holds. The path becomes empty,
	 * which validate treats as missing; the label returns to its placeholder; and the previews and
	 * the Delete button are hidden.
	 */
	public void deleteMedia(){

		if(image){
			imagePath = "";
			filePath.setText("No image file chosen");
			imageView.setVisibility(View.GONE);
			imageView.destroyDrawingCache();
		}
		else if(video){
			videoPath = "";
			filePath.setText("No video file chosen");
			imageView.setVisibility(View.GONE);
			imageView.destroyDrawingCache();
			videoView.setVisibility(View.GONE);
		}
		else if(audio){
			audioPath = "";
			filePath.setText("No audio file chosen");
			play.setVisibility(View.GONE);
		}
		deleteMedia.setVisibility(View.GONE);

	}

	/**
	 * Range arrays expand by step, so [1, 10, 3] gives 1, 4, 7, 10, and arrays of any other length
	 * give an empty list. Object options contribute their labels in key iteration order, the same
	 * way setItem walks the keys.
	 */
	private void setValuesList(){

		valuesList = new ArrayList<String>();

		if(arrayValues != null){

			try {
				if(arrayValues.length() == 3){
					int firstValue = Integer.parseInt(arrayValues.get(0).toString());
					int lastValue = Integer.parseInt(arrayValues.get(1).toString());
					int increment = Integer.parseInt(arrayValues.get(2).toString());

					for(int i=firstValue;i<=lastValue;i+= increment){

						valuesList.add(""+i);
					}
				}

			} catch (JSONException e) {

			}
		}
		else if(objectValues != null){

			Iterator<?> itr = objectValues.keys();
			while(itr.hasNext()){
				String key = (String)itr.next();
				valuesList.add(objectValues.optString(key,""));
			}
		}
	}

	/**
	 * Linear search for the first key whose label equals value. If none matches, the loop ends on
	 * the last key visited and returns it; an empty object returns an empty string.
	 */
	private String getKey(String value){

		Iterator<?> itr = objectValues.keys();
		String key = "";

		while(itr.hasNext()){
			key = (String) itr.next();
			if(objectValues.optString(key,"").equals(value)){
				break;
			}
		}

		return key;
	}

	/**
	 * Only for radio rows, where radioButtons is built. Returns the checked radio, or null when
	 * none is checked; the group keeps at most one checked.
	 */
	private valueRadio getSelectedRadio(){

		valueRadio checkedRadio = null;

		for(int i=0;i<radioButtons.length;i++){

			if(radioButtons[i].isChecked()){
				checkedRadio = radioButtons[i];
			}
		}

		return checkedRadio;
	}

	public String getName(){

		return name;
	}

	public String getTitle(){

		return title;
	}

	public String getVdefault(){

		return vdefault;
	}

	public int getIndex(){

		return index;
	}

	public String getMediaName(){

		return mediaName;
	}

	public String getType(){

		return type;
	}

	public String getImagePath(){

		return imagePath;
	}

	public String getAudioPath(){

		return audioPath;
	}

	public String getVideoPath(){

		return videoPath;
	}

	/**
	 * Resolves a content Uri through the content resolver's data column and a file Uri through its
	 * path. Any other scheme, a failed query or an empty cursor yields null, which setPath treats
	 * as nothing chosen.
	 */
	private String getUriPath(Uri uri) throws URISyntaxException{

		String uriPath = null;
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { "_data" };

			try {
				Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);                    
				if (cursor.moveToFirst()) {
					uriPath = cursor.getString(column_index);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "pathFromUri Error: ", e);
			}
		} 
		else if ("file".equalsIgnoreCase(uri.getScheme())) {
			uriPath = uri.getPath();
		}
		return uriPath;
	}

	/**
	 * Looks up the MediaStore id of the external video whose stored file path equals the Uri's
	 * path, returning 0 when no row matches.
	 */
	private long getVideoIdFromFilePath(Uri uri) {

		long videoId;
		ContentResolver cr = context.getContentResolver();
		String[] proj = { MediaStore.Video.Media._ID};

		Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Video.Media.DATA + "=?", new String[] { uri.getPath() }, null);
		if (c.moveToNext()) {
			videoId = c.getInt(0);
		}
		else{
			videoId = 0;	
			c.close();
		}

		return videoId;
	}

	/**
	 * Copies a cached media file for playback. The target folder drops the first two segments and
	 * the file name from the Uri path and roots the rest at external storage, so /a/b/c/d/clip
	 * goes into the external storage directory plus /c/d, named clip plus the extension of
	 * vdefault.
	 */
	public Uri duplicateCacheFileForPlay(Uri originalUri) {
		
		String p = originalUri.getPath();
		String splitted2[] = p.split("/");
		String path2 = new String();
		for(int i=3;i<splitted2.length-1;i++){
			path2 += "/"+splitted2[i];
		}
		Uri uri2 = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath()+path2);
		String originalPath = originalUri.getPath();
		
		String[] splitted = originalPath.split("/");
		String fileName = splitted[splitted.length-1];
		String extension = Utility.getFileExtension(vdefault);
		
		File original = new File(originalPath);
		// Any previous copy is deleted first, so each row keeps one playback copy at a time.
		if(copy != null){
			copy.delete();
		}
		copy = new File(uri2.getPath()+"/"+fileName+"."+extension);
		copy.deleteOnExit();
		
		try {
			InputStream in = new FileInputStream(original);
			OutputStream out = new FileOutputStream(copy.getAbsolutePath());
			// Copies in 1024-byte chunks until read returns no more bytes. Errors are only logged,
			// and the copy's Uri is returned either way.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
		}catch (Exception e) {
			Log.e(LOG_TAG,"Error copying the file",e);
		}
		return Uri.fromFile(copy);
	}
	
	/**
	 * Restores an image row from a cached bitmap; nothing happens if either argument is null. The
	 * label comes from the last segment of vdefault, while imagePath is the cache Uri's path. The
	 * passed bitmap is recycled after resizeBitmap, so callers must not draw it again.
	 */
	public void setCachedImage(Bitmap bitmap, Uri uri){
		
		if(bitmap != null && uri != null){
			
			String[] splitted = vdefault.split("/");
			mediaName = splitted[splitted.length-1];
			filePath.setText(mediaName);
			imagePath = uri.getPath();
			
			Bitmap b2 = Utility.resizeBitmap(bitmap, 80, 150);
			bitmap.recycle();
			imageView.setImageBitmap(b2);
			imageView.setPadding(0, 0, 0, 0);
			imageView.setVisibility(View.VISIBLE);
			deleteMedia.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Accepts a chosen or cached media Uri for this row. In cache mode the Uri path is used
	 * directly and the extension check and dialogs are skipped. Otherwise the path comes from
	 * getUriPath and must end in an accepted extension, compared in lower case, or an alert
	 * reopens the chooser. A null path changes nothing.
	 */
	public void setPath(Uri uri, boolean cacheMode){

		String path = null;

		if(cacheMode){
			path = uri.getPath();
		}
		else{
			try {
				path = getUriPath(uri);
			} catch (URISyntaxException e) {
				Log.e(LOG_TAG, "pathFromUri Error: ", e);
			}
		}

		// Matching is by suffix, so .3gp counts as both video and audio; the row's own media kind
		// picks which list applies.
		String acceptedImageExtensions[] = {".jpg",".png",".gif",".jpeg",".bmp",".tiff",".tif"};
		String acceptedVideoExtensions[] = {".3gp",".3gpp",".3g2",".3gpp2",".mp4",".avi",".mpg",".mpeg",".h246",".mkv",".flv",".mov"};
		String acceptedAudioExtensions[] = {".3gp",".m4a",".m4b",".m4p",".mp3",".mp2",".wav",".aif",".aiff",".aifc",".mpa",".mid",".rmi",".ra",".ram",".kar",".midi"};

		if(path != null){

			if(image){

				boolean accepted = false;
				if(!cacheMode){
					for(int i=0;i<acceptedImageExtensions.length;i++){

						if(path.toLowerCase().endsWith(acceptedImageExtensions[i])){
							accepted = true;
							break;
						}
					}
				}
				else{
					accepted = true;
				}
					
				if(accepted){

					imagePath = path;
					// The label is the last path segment: /x/pics/cat.png shows cat.png.
					String[] splitted = path.split("/");
					mediaName = splitted[splitted.length-1];
					filePath.setText(mediaName);
										
					Bitmap bitmap = null;
					try {
						// Decoding reads through the content resolver with the original Uri, not
						// the resolved path.
						InputStream is = context.getContentResolver().openInputStream(uri);
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					
					Bitmap b2 = Utility.resizeBitmap(bitmap, 80, 150);
					if(bitmap != null) bitmap.recycle();
					imageView.setImageBitmap(b2);
					imageView.setPadding(0, 0, 0, 0);
					imageView.setVisibility(View.VISIBLE);
				}
				else{
					if(!cacheMode){
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle("No image file found");
						alert.setMessage("Please choose an image file");
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showFileChooser("image",index);
							}
						});
						alert.show();
					}
				}

			}
			else if(video){

				boolean accepted = false;
				if(!cacheMode){
					for(int i=0;i<acceptedVideoExtensions.length;i++){

						if(path.toLowerCase().endsWith(acceptedVideoExtensions[i])){
							accepted = true;
							break;
						}
					}
				}else{
					accepted = true;
				}

				if(accepted){

					videoPath = path;
					String splitted[];
					
					// Cached video and audio take their label from the last segment of vdefault
					// rather than from the cache path.
					if(cacheMode){
						splitted = vdefault.split("/");
						mediaName = splitted[splitted.length-1];
						filePath.setText(mediaName);
					}
					else{
						splitted = path.split("/");
						mediaName = splitted[splitted.length-1];
						filePath.setText(mediaName);
					}

					/***CREO IL PATH***/
					String p = uri.getPath();
					// Drops the first two segments of the Uri path and roots the rest, file name
					// included, at external storage. This rebuilt Uri is used only for the
					// MediaStore id lookup below.
					String splitted2[] = p.split("/");
					String path2 = new String();
					for(int i=3;i<splitted2.length;i++){
						path2 += "/"+splitted2[i];
					}
							
					Uri uri2 = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath()+path2);
					Bitmap bitmap;
					
					// When Utility.hasFroyo() is true, the thumbnail is built straight from the
					// file path; otherwise it is fetched from MediaStore by id.
					if(Utility.hasFroyo()){
						bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
					}
					else{
						long fileId = getVideoIdFromFilePath(uri2);
						bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), fileId, MediaStore.Video.Thumbnails.MINI_KIND, null);
					}
										
					Bitmap b2 = Utility.resizeBitmap(bitmap, 80, 150);
					if(bitmap != null) bitmap.recycle();
					imageView.setImageBitmap(b2);
					imageView.setVisibility(View.VISIBLE);
					videoView.setVisibility(View.GONE);
					
					// Cached videos play from a fresh copy made by duplicateCacheFileForPlay;
					// chosen ones play from their own Uri.
					if(cacheMode){
						videoView.setVideoURI(duplicateCacheFileForPlay(uri));
					}
					else{
						videoView.setVideoURI(uri);
					}
					videoView.setPadding(0, 0, 0, 0);
					final MediaController mediaController = new MediaController(context);
					mediaController.setMediaPlayer(videoView);
					mediaController.setAnchorView(videoView);
					videoView.setMediaController(mediaController);
					// Tapping the thumbnail swaps it for the video view and starts playback with
					// the controls showing.
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							imageView.setVisibility(View.GONE);
							videoView.setVisibility(View.VISIBLE);
							videoView.start();
							mediaController.show();
						}
					});
				}
				else{
					if(!cacheMode){
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle("No video file found");
						alert.setMessage("Please choose an video file");
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showFileChooser("video",index);
							}
						});
						alert.show();
					}
				}

			}
			else if(audio){

				boolean accepted = false;
				if(!cacheMode){
					for(int i=0;i<acceptedAudioExtensions.length;i++){

						if(path.toLowerCase().endsWith(acceptedAudioExtensions[i])){
							accepted = true;
							break;
						}

					}
				}else{
					accepted = true;
				}
				if(accepted){

					audioPath = path;
					String[] splitted;
					
					if(cacheMode){
						splitted = vdefault.split("/");
						mediaName = splitted[splitted.length-1];
						filePath.setText(mediaName);
					}
					else{
						splitted = path.split("/");
						mediaName = splitted[splitted.length-1];
						filePath.setText(mediaName);
					}
					
					// A new player is made for each accepted audio file and prepared
					// synchronously, so the play button can start it at once. Set-up failures are
					// only logged.
					player = new MediaPlayer();
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer arg0) {
							play.setImageResource(R.drawable.player_play);
						}
					});

					try{
						if(cacheMode){
							player.setDataSource(duplicateCacheFileForPlay(uri).getPath());
						}
						else{
							File audioFile = new File(audioPath);
							player.setDataSource(audioFile.getAbsolutePath());
						}
					} catch (IllegalArgumentException e) {
						Log.e(LOG_TAG, "Illegal Argument to MediaPlayer.setDataSource");
					} catch (IllegalStateException e) {
						Log.e(LOG_TAG, "Illegal State in MediaPlayer.setDataSource");
					} catch (IOException e) {
						Log.e(LOG_TAG, "IOException in MediaPalyer.setDataSource");
					}

					try {
						player.prepare();
					} catch (IllegalStateException e) {
						Log.e(LOG_TAG, "IllegalStateException in MediaPlayer.prepare");
					} catch (IOException e) {
						Log.e(LOG_TAG, "IOException in MediaPlayer.prepare");
					}
					play.setVisibility(View.VISIBLE);
				}
				else{
					if(!cacheMode){
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle("No audio file found");
						alert.setMessage("Please choose an audio file");
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showFileChooser("audio",index);
							}
						});
						alert.show();
					}
				}
			}
		}

		if(path != null){
			deleteMedia.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns one entry keyed by name that holds the row's current value. Depending on type, that
	 * is the editor text, the stored media path, the date or time label text, an array of checked
	 * values, the checked radio's value or an empty string, or selectValue. A null type gives an
	 * empty object, and a JSONException gives null.
	 */
	public JSONObject getJSONData(){

		JSONObject data = new JSONObject();
		try {
			if(type != null){

				if(type.equals("text") || type.equals("url") || type.equals("number")){

					data.put(name,editText.getText());
				}
				if(type.equals("textarea")){

					data.put(name,textArea.getText());
				}

				if(type.equals("image")){

					data.put(name,imagePath);
				}

				if(type.equals("video")){

					data.put(name,videoPath);
				}

				if(type.equals("audio")){

					data.put(name,audioPath);
				}

				// For datetime rows the value holds date and time separated by a newline, or the
				// default text as shown.
				if(type.equals("date") || type.equals("datetime")){

					data.put(name,date.getText());
				}

				if(type.equals("time")){

					data.put(name,time.getText());
				}
				if(type.equals("checkbox")){

					JSONArray array = new JSONArray();

					for(int i=0;i<checkBoxes.length;i++){

						if(checkBoxes[i].isChecked()){

							// Values are keys for object options and the number text for range
							// options.
							array.put(checkBoxes[i].getValue());
						}
					}
					data.put(name,array);
				}

				if(type.equals("radio")){

					valueRadio radio = getSelectedRadio();

					if(radio != null){
						data.put(name,getSelectedRadio().getValue());
					}
					else{
						data.put(name, "");
					}
				}

				if(type.equals("select")){

					data.put(name,selectValue);
				}
			}

		} catch (JSONException e) {

			data = null;
		}

		return data;

	}

	/**
	 * Only for checkbox rows, where checkBoxes is built. In cache mode each box whose value
	 * appears in values is toggled; otherwise only the first box whose value equals vdefault is.
	 * toggle flips the current state, so applying the same list twice unchecks those boxes again.
	 */
	public void toggleCheckBoxes(List<String> values, boolean cache){

		for(int i=0;i<checkBoxes.length;i++){
			if(cache){
				if(values != null && values.size() > 0){
					for(int j=0;j<values.size();j++){
						if(checkBoxes[i].getValue().equals(values.get(j))){
							checkBoxes[i].toggle();
							break;
						}
					}
				}
			}
			else{
				if(checkBoxes[i].getValue().equals(vdefault)){
					checkBoxes[i].toggle();
					break;
				}
			}
		}
	}

	/**
	 * Rows that are not required always pass. A required row fails when its widget holds nothing:
	 * empty editor text, an empty media path or placeholder label, empty date or time text, no
	 * checked box, no checked radio or one with an empty value, or an empty selectValue.
	 */
	public boolean validate(){

		boolean response = true;

		if(required && type != null){

			if(type.equals("text") || type.equals("url") || type.equals("number")){

				if(editText.getText()== null || editText.getText().length() <= 0 ){
					response = false;
				}
			}
			else if(type.equals("textarea")){

				if(textArea.getText()== null || textArea.getText().length() <= 0 ){
					response = false;
				}
			}

			else if(type.equals("image")){

				// Both checks matter: a default shown in the label leaves the path unset, while
				// deleteMedia leaves an empty path together with the placeholder label.
				if(imagePath == null || imagePath.length() <= 0 || filePath.getText().equals("No image file chosen")){
					response = false;
				}
			}

			else if(type.equals("video")){

				if(videoPath == null || videoPath.length() <= 0 || filePath.getText().equals("No video file chosen")){
					response = false;
				}
			}

			else if(type.equals("audio")){

				if(audioPath == null || audioPath.length() <= 0 || filePath.getText().equals("No audio file chosen")){
					response = false;
				}
			}

			else if(type.equals("date") || type.equals("datetime")){

				if(date.getText() == null || date.getText().length() <= 0){
					response = false;
				}
			}

			else if(type.equals("time")){

				if(time.getText() == null || time.getText().length() <= 0){
					response = false;
				}
			}

			else if(type.equals("checkbox")){

				JSONArray array = new JSONArray();

				for(int i=0;i<checkBoxes.length;i++){

					if(checkBoxes[i].isChecked()){

						array.put(checkBoxes[i].getValue());

					}
				}

				if(array.length() <= 0){
					response = false;
				}
			}

			else if(type.equals("radio")){

				valueRadio radio = getSelectedRadio();

				if( radio == null || radio.getValue() == null || radio.getValue().length() <= 0){
					response = false;
				}
			}

			else if(type.equals("select")){

				if(selectValue == null || selectValue.length() <= 0){
					response = false;
				}

			}
		}

		return response;
	}

	/**
	 * Opens the file source for a media row, always under request code index. Image and video rows
	 * get a content chooser plus a camera capture writing to a new timestamped file. For app name
	 * X, images go under the external storage directory in X/X_images. Audio rows first ask
	 * whether to pick an existing file or record a new one.
	 */
	private void showFileChooser(String type,int index) {

		String mediaStorageDir = Environment.getExternalStorageDirectory()+ "/" +context.getString(R.string.app_name) + "/" + context.getString(R.string.app_name);
		List<Intent> cameraIntents = new ArrayList<Intent>(); 

		/*********IMAGE->INTENT*/
		Intent intent =  new Intent(Intent.ACTION_GET_CONTENT);

		String descrizione;
		if(type.equals("image")){
			intent.setType("image/*");
			descrizione = "Choose an image file to upload";
			File path = new File(mediaStorageDir+"_images");
			
			// The capture folder is created on demand before its file Uri is handed to the camera
			// intent.
			if(!path.exists()){
				path.mkdirs();
			}

			/*********CAMERA->INTENT*/
			File file = new File(path,"Captured_"+ System.currentTimeMillis() +".jpg");
			// Each open replaces mediaUri with a new file name, so only the latest capture target
			// is remembered.
			mediaUri = Uri.fromFile(file);
			Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
			cameraIntents.add(captureIntent);
			startChooser(intent,descrizione,cameraIntents,index);

		}
		else if(type.equals("video")){
			intent.setType("video/*");
			descrizione = "Choose an video file to upload";
			File path = new File(mediaStorageDir+"_videos");
			if(!path.exists()){
				path.mkdirs();
			}

			/***CAMERA->intent**/
			File file = new File(path,"Captured_"+ System.currentTimeMillis() +".mp4");
			mediaUri = Uri.fromFile(file);
			Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
			cameraIntents.add(captureIntent);
			startChooser(intent,descrizione,cameraIntents,index);

		}

		else if(type.equals("audio")){

			intent.setType("audio/*");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String[] choose = {"Choose an existing audio file","Record new audio file"};
			builder.setTitle("What do you do?");
			builder.setSingleChoiceItems(choose, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped entry: 0 opens the chooser with no capture options, 1
					// starts AudioRecorder for a result.
					if(which == 0){
						startChooser(intent, "Choose an audio file to upload", new ArrayList<Intent>(), index);
					}
					else if(which == 1){
						Intent captureIntent = new Intent(getContext(),AudioRecorder.class);
						if(fragment == null){
							((Activity)context).startActivityForResult(captureIntent, index);
						}
						else{
							fragment.startActivityForResult(captureIntent, index);
						}
					}
					dialog.dismiss();				
				}
			}).show();
		}
	}
	
	/**
	 * Wraps intent in a system chooser, adds the capture intents as extra entries, and starts it
	 * from the fragment when one is set, else from the Activity context. If no app can handle it,
	 * an alert asks for a file manager instead.
	 */
	private void startChooser(Intent intent,String descrizione,List<Intent> cameraIntents, int index){
		
		try{
			Intent chooserIntent = Intent.createChooser(intent, descrizione);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,cameraIntents.toArray(new Parcelable[]{}));
			if(fragment == null){
				((Activity)context).startActivityForResult(chooserIntent, index);
			}
			else{
				fragment.startActivityForResult(chooserIntent, index);
			}
		}
		catch(ActivityNotFoundException e){
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setTitle("Error");
			alert.setMessage("File manager not found. Please Install a file manager and try again.");
			alert.setPositiveButton("Ok", null);
			alert.show();
		}
	}
	
	public Uri getMediaUri(){
		
		return mediaUri;
	}
	
	public void setFragment(Fragment f){
		
		fragment = f;
	}
	
	/**
	 * Releases only the preview's drawing cache; the bitmap set on the view stays in place.
	 */
	public void destroyBitmap(){
		
		if(imageView != null){
			imageView.destroyDrawingCache();
		}
	}
	
	/**
	 * Deletes the playback copy made by duplicateCacheFileForPlay, if one exists.
	 */
	public void destroyMediaPlayCache(){
		
		if(copy != null && copy.exists()){
			copy.delete();
		}
	}
	
	/**
	 * CheckBox that keeps the value to report apart from its shown label: an option key or a range
	 * number.
	 */
	private class valueCheck extends CheckBox {

		private String value;

		public valueCheck(Context context,String value){

			super(context);
			this.value = value;
		}

		public String getValue(){

			return value;
		}
	}

	/**
	 * RadioButton with the same split between reported value and shown label as valueCheck.
	 */
	private class valueRadio extends RadioButton{

		private String value;

		public valueRadio(Context context, String value){

			super(context);
			this.value = value;
		}

		public String getValue(){

			return value;
		}
	}

}
