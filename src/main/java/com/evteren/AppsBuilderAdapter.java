/*
 * Shows a JSONArray of items either as list rows, through the ArrayAdapter's getView, or as a grid
 * that setGridLayout builds by hand inside a scroll view found in a caller-supplied view. Both
 * paths call setItemView for each item. It reads that item's "cell" JSON and the adapter's
 * layoutoption, then writes margins, colours, text gravity and layout params into instance fields
 * that the caller reads straight away, so it must run before each item's views are set up. The
 * setters change keys, the layout resource and image options, and take effect on views built
 * afterwards. Images are shown through the application's displayImage, while prefecth fetches on a
 * separate thread.
 */
package com.evteren;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts and binds from datas, not from the ArrayAdapter's own list, which is never filled;
 * getCount and getView both read datas directly.
 */
public class AppsBuilderAdapter extends ArrayAdapter<String> {

	private Activity context;
    private JSONArray datas;
    private AppsBuilderApplication app;
    /**
     * Grid-wide options; setGridLayout replaces null with an empty object, and setItemView skips
     * margins and the colour scheme while it is null.
     */
    private JSONObject layoutoption;
    /**
     * Selects the feed branch, which binds "title" and "thumb", instead of the category branch,
     * which binds "nome", "descrizione" and "img"; when true, setItemView leaves text and image
     * params untouched.
     */
    private boolean isFeeds;
    /**
     * JSON field names that getView reads from each item; the constructor fills them from string
     * resources and the setters can replace them.
     */
    private String titlekey, titlestyle, desckey, descstyle, imagekey, imagesizekey;
    private String bgscheme;
    private int bgcolor, numCols;
    /**
     * Pixel size for the image whenever an item gives no "imgsize" or image-size value.
     */
    private int imgdefaultsize;
    private boolean imgresizable, showImage, imgSetAdjustViewBounds;
    private int layout;
    /**
     * When true, getView builds the image path from the item's "type" field instead of reading
     * imagekey.
     */
    private boolean contactimg;
    /**
     * Container that the latest setGridLayout call filled; it is kept so the next call can empty
     * it first.
     */
    protected ViewGroup scrollView;
	/**
	 * Scratch params that setItemView rebuilds for each item and the caller applies before the
	 * next item overwrites them.
	 */
	private LayoutParams itemParams;
	private LayoutParams cellParams;
	private LayoutParams textParams;
	private LayoutParams imgParams;
	/**
	 * A null cellBgColor means the cell gets no background; textBgColor is "" when the cell has no
	 * "text_bgcolor".
	 */
	private String cellBgColor, textBgColor;
	private double textBgAlpha;
	/**
	 * Changed only when text_align is left, right or center; any other value keeps the previous
	 * item's gravity, or 0 before the first one.
	 */
	private int textGravity;
	private static final int PADDING = 0;
	/**
	 * Filled from "cell_margin" in the order top, right, bottom, left; they keep earlier values
	 * when layoutoption has no such array.
	 */
	private int cellMarginLeft, cellMarginRight, cellMarginTop, cellMarginBottom;
	private double cellBgAlpha;
	
    /**
     * Child views found once per row and kept as the row's tag.
     */
    static class ViewHolder {
    	public TextView title;
    	public TextView description;
    	public ImageView image;
    }
    
    /**
     * The resource passed to super is only the ArrayAdapter default; getView and setGridLayout
     * inflate the layout argument. Image size comes from a dimension resource, and images are
     * shown by default.
     */
    public AppsBuilderAdapter(Activity context, JSONArray items, JSONObject layoutoption, int layout, boolean _isFeeds) {
        super(context, R.layout.listitem);
        this.context = context;
        this.datas = items;
        this.layoutoption = layoutoption;
        this.layout = layout;
        contactimg = false;
        this.isFeeds = _isFeeds;
        
        titlekey = context.getString(R.string.FEED_ITEM_TITLE_KEY);
        titlestyle = context.getString(R.string.FEED_ITEM_TITLE_STYLE);
        desckey = context.getString(R.string.FEED_ITEM_DESC_KEY);
        descstyle = context.getString(R.string.FEED_ITEM_DESC_STYLE);
        imagekey = context.getString(R.string.FEED_ITEM_IMG_KEY);
        imagesizekey = context.getString(R.string.FEED_ITEM_IMG_SIZE_KEY);
        showImage = true;
        bgscheme = "";
        bgcolor = 0;
        numCols = 2;
        imgdefaultsize = context.getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_size);
        imgresizable = true;
                
        // The activity's Application must be an AppsBuilderApplication, or this cast throws
        // ClassCastException.
        app = ((AppsBuilderApplication) context.getApplication());
    }
    
    
    /**
     * Set the title field keys
     * 
     * @param _titlekey		the title field
     * @param _titlestyle	the title style
     */
    public void setTitleKeys(String _titlekey, String _titlestyle) {
    	// getView reads the title with getString, so an item without this key throws; the catch
    	// there then skips the description and image of that row. A null style skips setFont.
    	this.titlekey = _titlekey;
    	this.titlestyle = _titlestyle;
    }
    
    /**
     * Set the description field keys
     * 
     * @param _desckey	the description field
     * @param _descstyle	the description style
     */
    public void setDescriptionKeys(String _desckey, String _descstyle) {
    	// While the style is null, getView never looks up the description view, so no description
    	// is shown even if the key is set.
    	this.desckey = _desckey;
    	this.descstyle = _descstyle;
    }
    
    /**
     * With resizable set, getView makes each image square, sized from the item's size key.
     * defaultsize is also the fallback size in setItemView.
     */
    public void setImageKey(String _imagekey, boolean resizable, int defaultsize) {
    	imgresizable = resizable;
    	imgdefaultsize = defaultsize;
    	this.imagekey = _imagekey;
    }
    
    /**
     * setItemView switches to list-style defaults when this equals listitem or action_list_item.
     */
    public void setLayout(int _layout) {
		layout = _layout;
	}
    
    /**
     * Aligns the views in a grid view
     * @param context
     * @param cv
     * @param gridLayout
     * @param popup
     */
    public void setGridLayout(Activity context, View cv, String gridLayout, Object popup) {
		// Nothing is built when context is null.
		if (context != null) {
			
			// Emptying the old container stops repeated calls from stacking grids.
			if (scrollView != null) {
				scrollView.removeAllViews();
				scrollView = null;
			}
			
			int ncolumn;
			// The column count comes from the last character, so "grid3" gives 3; anything not
			// ending in 1, 3, 4 or 5 gives 2.
			if (gridLayout.endsWith("1")) {
				ncolumn = 1;
			}
			else if (gridLayout.endsWith("3")) {
				ncolumn = 3;
			}
			else if (gridLayout.endsWith("4")) {
				ncolumn = 4;
			}
			else if (gridLayout.endsWith("5")) {
				ncolumn = 5;
			}
			else
				ncolumn = 2;
			
			if (layoutoption == null) layoutoption = new JSONObject();
			// Width is a percentage of the screen width and defaults to 100.
			int width = layoutoption.optInt(context.getString(R.string.CATEGORIES_LAYOUTOPTION_WIDTH_KEY), 100);
			
			String halign = layoutoption.optString(context.getString(R.string.CATEGORIES_LAYOUTOPTION_H_ALIGN_KEY), context.getString(R.string.CATEGORIES_LAYOUTOPTION_H_ALIGN_DEFAULT));
			int nrows = layoutoption.optInt(context.getString(R.string.CATEGORIES_LAYOUTOPTION_ROWS_NUMBER_KEY), 0);
			String valign = layoutoption.optString(context.getString(R.string.CATEGORIES_LAYOUTOPTION_V_ALIGN_KEY), context.getString(R.string.CATEGORIES_LAYOUTOPTION_V_ALIGN_DEFAULT));
			String scroll = layoutoption.optString(context.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_KEY), context.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_DEFAULT));
			int rowHeight = layoutoption.optInt(context.getString(R.string.CATEGORIES_LAYOUTOPTION_ROWS_HEIGHT_KEY), 80);
			
			// Horizontal placement divides by nrows (column = i / nrows), so without a positive
			// row count the default scroll mode is used instead.
			if (nrows <= 0 && scroll.equalsIgnoreCase(context.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_HORIZONTAL)))
				scroll = context.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_DEFAULT);
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// For example, a 1080 px screen at 50 gives 540 px; with 3 columns itemWidth is 180
			// after integer division.
			width = displayMetrics.widthPixels * width / 100;
			
			int itemWidth = (width / ncolumn);
			
			// l lays out the column containers side by side; each ll entry stacks one column's
			// items vertically.
			LinearLayout l = new LinearLayout(context);
			LinearLayout[] ll; 
			if (scroll.equalsIgnoreCase("horizontal")) {
				scrollView = (ViewPagerCompatHorizontalScrollView) cv.findViewById(R.id.lowpanelH);
				scrollView.setPadding(0, 0, 0, 15);
				
				// One column per nrows items plus one: 7 items in 2 rows gives 4 columns. The
				// largest index, (n-1)/nrows, always fits, though an even split leaves the last
				// column empty.
				ll = new LinearLayout[(datas.length() / nrows) + 1];
				
				LinearLayout p = (LinearLayout) cv.findViewById(R.id.page_indicator);
				LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				
				if (halign.equalsIgnoreCase("left")) {
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				else if (halign.equalsIgnoreCase("right")) {
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				else if (halign.equalsIgnoreCase("center")) {
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
				
				p.setLayoutParams(params);
				((ViewPagerCompatHorizontalScrollView) scrollView).setPageIndicator( p, datas.length() % (ncolumn * nrows) == 0 ? datas.length() / (ncolumn * nrows) : (datas.length() / (ncolumn * nrows)) + 1);
			}
			else {
				// Vertical mode uses exactly ncolumn column containers.
				scrollView = (ViewPagerCompatScrollView) cv.findViewById(R.id.lowpanel); 
				ll = new LinearLayout[ncolumn];
			}
			
			l.setOrientation(LinearLayout.HORIZONTAL);
			l.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			for (int x=0; x < ll.length; x++) {
				ll[x] = new LinearLayout(context); 
				ll[x].setOrientation(LinearLayout.VERTICAL);
				ll[x].setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				ll[x].setPadding(0, 0, 0, 0);
				l.addView(ll[x]);
			}
			
			// This local value hides the field; it comes only from layoutoption's "bgscheme" and
			// is "" when that is absent.
			String bgscheme = layoutoption.optString("bgscheme");
			
			try {
				for (int i=0; i < datas.length(); i++) {
					int column, row;
					// Horizontal fills each column top to bottom, so with 2 rows i = 5 gives
					// column 2, row 1. Vertical fills each row left to right, so with 3 columns i
					// = 5 gives column 2, row 1.
					if (scroll.equalsIgnoreCase("horizontal")) {
						column = i / nrows;
						row = i % nrows;
					}
					else {
						column = i % ncolumn;
						row = i / ncolumn;
					}
					// setItemView must come first because itemParams below uses the margins it
					// sets. For example, itemWidth 180 with left and right margins of 5 gives 170.
					setItemView(datas.getJSONObject(i).optJSONObject("cell"), column, row, itemWidth, rowHeight );
					itemParams = new LayoutParams(itemWidth - (cellMarginLeft + cellMarginRight), rowHeight);
					
					final LayoutInflater inflater = context.getLayoutInflater();
					// The column container is passed only to build layout params; the view is
					// attached later with addView.
					View v = inflater.inflate(layout, ll[column], false);
					
					if (isFeeds) {
						TextView title = (TextView) v.findViewById(R.id.title);
						ImageView image = (ImageView) v.findViewById(R.id.image);
						v.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, rowHeight));
						
						JSONObject elem = datas.getJSONObject(i);
						
						// Schemes "" and "full" colour every item. "alternate" colours odd rows
						// only, where the row is i / ncolumn in vertical mode and i % nrows
						// otherwise; with 2 columns item 3 is in row 1, so it is coloured.
						if (layoutoption.has("bgcolor")) {
							String bgcolor = layoutoption.getString("bgcolor");
							double opacity = layoutoption.optDouble("bgalpha", 1);
							if (bgscheme.equals("")) {
								v.setBackgroundColor(Utility.getColor(bgcolor, opacity));
							}
							else if (bgscheme.equals("full")) {
								v.setBackgroundColor(Utility.getColor(bgcolor, opacity));
							}
							else if (bgscheme.equals("alternate")) {
								if (scroll.equalsIgnoreCase("vertical")) {
									if (i / ncolumn % 2 != 0)
										v.setBackgroundColor(Utility.getColor(bgcolor, opacity));
									else
										v.setBackgroundColor(Color.TRANSPARENT);
								}
								else {
									if (i % nrows % 2 != 0)
										v.setBackgroundColor(Utility.getColor(bgcolor, opacity));
									else
										v.setBackgroundColor(Color.TRANSPARENT);
								}
							}
						}
						
						if (title != null) {
							// getString throws when "title" is missing. The outer catch then ends
							// the loop, so later items and the addView of l are skipped.
							String s = elem.getString("title");
							if (s.length() != 0 && (layoutoption == null || !layoutoption.has("hideTitle")) ) {
								title.setGravity(textGravity);
								title.setText(s);
								Utility.setFont(context, title, "cat_title");
								title.setVisibility(View.VISIBLE);
								title.setTextColor(context.getResources().getColor(android.R.color.white));
							}
							else {
								title.setVisibility(View.GONE);
							}
						}
						
						// An empty "thumb" hides the image. The prefetch thread looks up imagekey,
						// not "thumb".
						if (image != null && showImage) {
							image.setImageBitmap(null);
							final int position = i;
							String url = elem.optString("thumb", "");
							if (url.equals("")) {
								image.setVisibility(View.GONE);
							}
							else {
								new Thread(new Runnable(){
									public void run() {
										prefecth(position, 1);
									}
								}).start();
								((AppsBuilderApplication) context.getApplication()).displayImage(url, context, image, position);
							}
						}
						else if (image != null) {
							image.setVisibility(View.GONE);
						}
						
					}
					else {
						TextView title = (TextView) v.findViewById(R.id.title);
						TextView description = (TextView) v.findViewById(R.id.description);
						ImageView image = (ImageView) v.findViewById(R.id.image);
						
						// The cell is itemWidth wide and rowHeight plus both vertical margins
						// tall. The inner item is narrower by both side margins and centred, so
						// margins of 10 and 0 on 180 give a 170 px item with 5 px on each side.
						v.setLayoutParams(cellParams);
						
						// The layout must contain a RelativeLayout with id item, or this cast
						// fails.
						RelativeLayout itemView = (RelativeLayout)v.findViewById(R.id.item);
						itemParams.addRule(RelativeLayout.CENTER_IN_PARENT);
						itemView.setLayoutParams(itemParams);
						
						// Colour comes from the cell itself or from the colour scheme chosen in
						// setItemView; a colour that fails to parse is printed and ignored.
						if (cellBgColor != null) {
							try {
								itemView.setBackgroundColor(Utility.getColor(cellBgColor, cellBgAlpha));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						JSONObject cat = datas.getJSONObject(i);
						JSONObject catlayoutoption = cat.optJSONObject("layoutoption");
						
						image.setLayoutParams(imgParams);
						image.setAdjustViewBounds(imgSetAdjustViewBounds);
						
						((AppsBuilderApplication) context.getApplication()).displayImage(cat.optString("img"), context, image, i);
						
						// hideTitle only blanks the title text; the description and text params
						// are left as inflated.
						if (catlayoutoption != null && catlayoutoption.has("hideTitle")) {
							title.setText("");
						}
						else {
							final LinearLayout text = (LinearLayout) v.findViewById(R.id.text);
							text.setLayoutParams(textParams);
							title.setGravity(textGravity);
							title.setText(cat.optString("nome"));
							Utility.setFont(context, title, "cat_title");
							title.setVisibility(View.VISIBLE);
							
							String descr = cat.optString("descrizione");
							if (descr.length() != 0) {
								description.setGravity(textGravity);
								description.setText(descr); 
								Utility.setFont(context, description, "cat_desc");
								description.setVisibility(View.VISIBLE); 
							}
							else {
								description.setVisibility(View.GONE); 
							}
							
							// An IllegalArgumentException from Utility.getColor, for example for
							// an empty text_bgcolor, is printed and the title keeps its
							// background.
							try {
								title.setBackgroundColor(Utility.getColor(textBgColor, textBgAlpha));
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
						}
						
					}
					
					// popup must implement both OnTouchListener and OnClickListener. The tag holds
					// the item index so the listener can find which item was hit.
					v.setOnTouchListener((OnTouchListener) popup);
					v.setClickable(true);
					v.setOnClickListener((OnClickListener) popup);
					v.setTag(Integer.valueOf(i));
					
					ll[column].addView(v);
				}
				// The grid is attached only after every item is built.
				scrollView.addView(l);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// With no row count given, rows are the ceiling of items over columns: 7 items in 2
			// columns gives 4 rows.
			if (nrows <= 0) {
				if (datas.length() % ncolumn == 0)
					nrows = datas.length() / ncolumn;
				else
					nrows = (datas.length() / ncolumn) + 1;
			}
			
			int height;
			if (scroll.equalsIgnoreCase("horizontal")) {
				// Each row takes rowHeight plus its vertical margins: rowHeight 80 with margins of
				// 5 and 5 in 2 rows gives 180, plus the scroll_horizontal_margin dimension.
				height = (cellMarginTop + cellMarginBottom + rowHeight) * nrows + context.getResources().getDimensionPixelSize(R.dimen.scroll_horizontal_margin);
			}
			else {
 				// If the grid fits in the parent it gets its full height. Otherwise the parent
 				// height is rounded down to whole rowHeights, so 500 with rows of 80 gives 480. A
 				// parent not yet laid out reports 0 and gives 0.
 				if ((cellMarginTop + cellMarginBottom + rowHeight) * nrows < ((View) scrollView.getParent()).getHeight()) {
 					height = (cellMarginTop + cellMarginBottom + rowHeight) * nrows;
				}
				else
					height = (((View) scrollView.getParent()).getHeight() / rowHeight) * rowHeight;
			}
			
			// Vertical alignment defaults to centred; a halign other than left, right or center
			// adds no horizontal rule.
			LayoutParams params = new LayoutParams(width, height);
			
			if (valign.equalsIgnoreCase("bottom")) {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			else if (valign.equalsIgnoreCase("top")) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else {
				params.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			
			
			if (halign.equalsIgnoreCase("left")) {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else if (halign.equalsIgnoreCase("right")) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			else if (halign.equalsIgnoreCase("center")) {
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			
			scrollView.setLayoutParams(params);
		}
	}
	
	/**
	 * Writes the shared fields for one item. nColumn and nRow only set the colour-scheme parity,
	 * and wCell and hCell size the cell.
	 */
	private void setItemView(JSONObject cell, int nColumn, int nRow, int wCell, int hCell) {
		// An empty object lets every opt call below fall back to its default.
		if (cell == null)
			cell = new JSONObject();
		
		if (layoutoption != null) {
			String cellValign = cell.optString("cell_valign", "top");
			
			// Entries must be Integers; a double such as 2.5 or a short array makes the cast or
			// get throw, and all four margins are then reset to 0.
			JSONArray cellMargin = layoutoption.optJSONArray("cell_margin");
			if (cellMargin != null) {
				try {
					cellMarginTop = (Integer) cellMargin.get(0);
					cellMarginRight = (Integer) cellMargin.get(1);
					cellMarginBottom = (Integer) cellMargin.get(2);
					cellMarginLeft = (Integer) cellMargin.get(3);
				} catch (Exception e) {
					e.printStackTrace();
					cellMarginTop = 0;
					cellMarginRight = 0;
					cellMarginBottom = 0;
					cellMarginLeft = 0;
				}
			}
			
			// Height includes the margins, so hCell 80 with top and bottom of 5 gives 90.
			cellParams = new RelativeLayout.LayoutParams(wCell, cellMarginBottom + hCell + cellMarginTop);
			
			if (cellValign.equalsIgnoreCase("bottom")) {
				cellParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			else if (cellValign.equalsIgnoreCase("top")) {
				cellParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else if (cellValign.equalsIgnoreCase("middle")) {
				cellParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			
			// The listitem layout ignores per-cell colours, leaving only the colour scheme below.
			if (layout != R.layout.listitem) {
				cellBgColor = cell.optString("bgcolor", null);
				cellBgAlpha = cell.optDouble("bgalpha", 1);
			}
			else {
				cellBgColor = null;
				cellBgAlpha = 0;
			}
			
			// "#" counts as no colour. An odd column index reads the col_even keys, so index 1,
			// the second column, is "even". A missing column colour falls back to the row keys
			// with the same parity rule.
			if ( (cellBgColor == null || cellBgColor.equalsIgnoreCase("#")) ) {
				JSONObject colorscheme = layoutoption.optJSONObject("colorscheme");
				if (colorscheme != null) {
					if (nColumn % 2 != 0) {
						cellBgColor = colorscheme.optString("col_even_bgcolor", null);
						cellBgAlpha = colorscheme.optDouble("col_even_bgalpha", 1);
					}
					else {
						cellBgColor = colorscheme.optString("col_odd_bgcolor", null);
						cellBgAlpha = colorscheme.optDouble("col_odd_bgalpha", 1);
					}
					
					if ( (cellBgColor == null || cellBgColor.equalsIgnoreCase("#")) ) {
						if (nRow % 2 != 0) {
							cellBgColor = colorscheme.optString("row_even_bgcolor", null);
							cellBgAlpha = colorscheme.optDouble("row_even_bgalpha", 1);
						}
						else {
							cellBgColor = colorscheme.optString("row_odd_bgcolor", null);
							cellBgAlpha = colorscheme.optDouble("row_odd_bgalpha", 1);
						}
					}
				}
			}
		}
		
		// For feeds, textParams, imgParams and textGravity keep their previous values, which are
		// null or 0 if no earlier call set them.
		if (!isFeeds) {
			Boolean overlay = true;
			String textValign = "middle";
			String textAlign = "center";
    		String textPosition = "bottom";
    		
			// List layouts never overlay text on the image; a top or bottom text position becomes
			// right.
			if (layout == R.layout.listitem || layout == R.layout.action_list_item) {
				textValign = "middle";
				if (layout == R.layout.listitem) {
					textAlign = cell.optString("text_align", "left");
				}
				else 
					textAlign = "left";
				overlay = false;
				textPosition = cell.optString("text_position", "right");
				if (textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom"))
					textPosition = "right";
			}
			else {
				textValign = cell.optString("text_valign", "middle");
				textAlign = cell.optString("text_align", "center");
				overlay = cell.optBoolean("overlay", false);
				textPosition = cell.optString("text_position", "bottom");
			}
			
			textBgColor = cell.optString("text_bgcolor");
			textBgAlpha = cell.optDouble("text_bgalpha", 1);
			
			textParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			if (textAlign.equalsIgnoreCase("left")) {
				textGravity = Gravity.LEFT;
			}
			else if (textAlign.equalsIgnoreCase("right")) {
				textGravity = Gravity.RIGHT;
			}
			else if (textAlign.equalsIgnoreCase("center")) {
				textGravity = Gravity.CENTER_HORIZONTAL;
			}
			
			// Without overlay, text is placed relative to the image, and vertical alignment
			// applies only when it sits beside the image.
			if (!overlay) {
				if (textPosition.equalsIgnoreCase("bottom") || textPosition.equalsIgnoreCase("top") ) {
					if (textPosition.equalsIgnoreCase("bottom"))
						textParams.addRule(RelativeLayout.BELOW, R.id.image);
					else if (textPosition.equalsIgnoreCase("top"))
						textParams.addRule(RelativeLayout.ABOVE, R.id.image);
				}
				
				if (textPosition.equalsIgnoreCase("right") || textPosition.equalsIgnoreCase("left")) {
					if (textPosition.equalsIgnoreCase("right"))
						textParams.addRule(RelativeLayout.RIGHT_OF, R.id.image);
					else if (textPosition.equalsIgnoreCase("left"))
						textParams.addRule(RelativeLayout.LEFT_OF, R.id.image);
					
					if (textValign.equalsIgnoreCase("top")) {
						textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					else if (textValign.equalsIgnoreCase("middle")) {
						textParams.addRule(RelativeLayout.CENTER_VERTICAL);
					}
					else if (textValign.equalsIgnoreCase("bottom")) {
						textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
				}
			}
			else {
				if (textValign.equalsIgnoreCase("top")) {
					textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				else if (textValign.equalsIgnoreCase("middle")) {
					textParams.addRule(RelativeLayout.CENTER_VERTICAL);
				}
				else if (textValign.equalsIgnoreCase("bottom")) {
					textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
			}
			
			// Reset for each non-feed item, so a value from setAdjustViewBounds does not last past
			// setItemView for these layouts.
			imgSetAdjustViewBounds = false;
			 
			String imgStyle;
			String imgValign;
			String imgHalign;
			if (layout == R.layout.listitem || layout == R.layout.action_list_item) {
				imgStyle = cell.optString("img_style", "default");
				imgValign = cell.optString("img_valign", "top");
				imgHalign = cell.optString("img_halign", "left");
				// List layouts cannot centre the image, so center becomes left.
				if (imgHalign.equalsIgnoreCase("center")) {
					imgHalign = "left";
				}
			}
			else {
				imgStyle = cell.optString("img_style", "default");
				imgValign = cell.optString("img_valign", "top");
				imgHalign = cell.optString("img_halign", "center");
			}
			
			// When image and text would share a side, such as both left, the image moves to the
			// other side. The check reads the cell's raw overlay flag, not the local overlay
			// value.
			if (!cell.optBoolean("overlay", false)) {
				if (imgHalign.equalsIgnoreCase(textPosition)) {
        			if (imgHalign.equalsIgnoreCase("left")) {
        				imgHalign = "right";
        			}
        			else if (imgHalign.equalsIgnoreCase("right")) {
        				imgHalign = "left";
        			}
        		}
			}
			
			// "fill" covers the whole cell, and "fill-resize" is full width with wrap-content
			// height. Any other style uses "imgsize" [x, y] in pixels, falling back to
			// imgdefaultsize when it is absent or not Integers.
			if (imgStyle.equalsIgnoreCase("fill")) {
				imgParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			else if (imgStyle.equalsIgnoreCase("fill-resize")) {
				imgParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				imgSetAdjustViewBounds = false;
			}
			else {
				int imgX, imgY;
				
				JSONArray imgSize = cell.optJSONArray("imgsize");
				if (imgSize != null) {
					try {
						imgX = (Integer) imgSize.get(0);
						imgY = (Integer) imgSize.get(1);
					} catch (Exception e) {
						imgX = imgdefaultsize;
						imgY = imgdefaultsize;
						e.printStackTrace();
					}
				}
				else {
					imgX = imgdefaultsize;
					imgY = imgdefaultsize;
				}
				imgParams = new RelativeLayout.LayoutParams(imgX, imgY);
			}
			
			// With overlay, the image is aligned on both axes. Otherwise only the axis across from
			// the text is set: horizontal when text is above or below, vertical when text is
			// beside it.
			if (overlay) {
				if (imgValign.equalsIgnoreCase("bottom")) {
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				else if (imgValign.equalsIgnoreCase("top")) {
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				else if (imgValign.equalsIgnoreCase("middle")) {
					imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
				}
			
				if (imgHalign.equalsIgnoreCase("left")) {
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				else if (imgHalign.equalsIgnoreCase("right")) {
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				else if (imgHalign.equalsIgnoreCase("center")) {
					imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
			}
			else {
				if (textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom")) {
	        		if (imgHalign.equalsIgnoreCase("left")) {
	        			imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					}
					else if (imgHalign.equalsIgnoreCase("right")) {
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
					else if (imgHalign.equalsIgnoreCase("center")) {
						imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					}
				}
				else if (textPosition.equalsIgnoreCase("left") || textPosition.equalsIgnoreCase("right")) {
					if (imgValign.equalsIgnoreCase("bottom")) {
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
					else if (imgValign.equalsIgnoreCase("top")) {
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					else if (imgValign.equalsIgnoreCase("middle")) {
						imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
					}
				}
			}
			
    	}
	}
	
    /**
     * Only swaps the reference; refreshing any shown list or grid is left to the caller.
     */
    public void setItems(JSONArray items) {
    	this.datas = items;
    }


    /**
     * False hides images both in list rows and in the feed grid.
     */
    public void setShowImage(boolean b) {
    	showImage = b;
    }
    
    /**
     * A colour of 0 turns off the row background in getView; the "alternate" scheme makes even
     * positions transparent.
     */
    public void setBgColor(int _bgcolor, String _scheme) {
    	bgscheme = _scheme;
    	bgcolor = _bgcolor;
    }
    
    /**
     * A null datas counts as zero items.
     */
    public int getCount() {
    	int l;
    	try {
    		l = datas.length();
    	}
    	catch (NullPointerException e) {
    		e.printStackTrace();
    		l = 0;
    	}
    	return l;
    }

    /**
     * Inflates a fresh row on every call, applies setItemView's params for that position, then
     * binds title, description and image from the item's JSON.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are never recycled: each row's layout depends on its own cell options
        View rowView = null;
        
        ViewHolder viewHolder;
        if (rowView == null) {
            // Get a new instance of the row layout view
            final LayoutInflater inflater = context.getLayoutInflater();
            
            viewHolder = new ViewHolder();

            // parent is passed only so the inflated root gets suitable layout params.
            rowView = inflater.inflate(layout, parent, false);

            viewHolder.title = (TextView) rowView.findViewById(R.id.title);
            if (viewHolder.title != null && titlestyle != null)
            	Utility.setFont(context, viewHolder.title, titlestyle);

            if (descstyle != null)
            	viewHolder.description = (TextView) rowView.findViewById(R.id.description);
            else viewHolder.description = null;
            
            if (viewHolder.description != null && descstyle != null)
            	Utility.setFont(context, viewHolder.description, descstyle);

            viewHolder.image = (ImageView) rowView.findViewById(R.id.image);
            
            // The entry at position must be a JSON object; otherwise optJSONObject returns null
            // and the chained call throws.
            JSONObject cell = datas.optJSONObject(position).optJSONObject("cell");
            // Column 0 makes the colour scheme use col_odd keys first, and the position acts as
            // the row for the row-parity fallback.
            setItemView(cell, 0, position, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            
            if (!isFeeds || isFeeds) {
            	if (imgParams != null && viewHolder.image != null)
            		viewHolder.image.setLayoutParams(imgParams);
            	
            	final LinearLayout textItem = (LinearLayout) rowView.findViewById(R.id.text);

            	// In "alternate", positions 0 and 2 are transparent and 1 and 3 use bgcolor; a
            	// cell colour set just below replaces either.
            	if (bgcolor != 0)
            		rowView.setBackgroundColor(bgscheme.equals("alternate") && position % 2 == 0 ? Color.TRANSPARENT : bgcolor);
            	if (cellBgColor != null) {
            		try {
						rowView.setBackgroundColor(Utility.getColor(cellBgColor, cellBgAlpha));
            		} catch (Exception e) {
						e.printStackTrace();
					}
            	}
            	
            	if (textItem != null) {
            		if (textParams != null)
            			textItem.setLayoutParams(textParams);
            		
	            	viewHolder.title.setGravity(textGravity);
	            	
	            	if (viewHolder.description != null)
	            		viewHolder.description.setGravity(textGravity);
	            	
	            	try {
	            		if (textBgColor != null) {
	            			viewHolder.title.setBackgroundColor(Utility.getColor(textBgColor, textBgAlpha));
	            		}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
            	}
            }
            
            rowView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        	
    	try {
    		String s;
    		
			final JSONObject elem = datas.getJSONObject(position);
			JSONObject layoutoption = elem.optJSONObject("layoutoption");
			JSONObject pageoption = elem.optJSONObject("pageoption");
			
			// A "disabled" pageoption makes the row clickable and focusable, so the row takes its
			// own touches and the ListView item click does not fire for it.
			if (pageoption != null && pageoption.has("disabled")) {
				rowView.setClickable(true);
				rowView.setFocusable(true);
			}
			else {
				rowView.setClickable(false);
				rowView.setFocusable(false);
			}
			
			if (viewHolder.title != null) {
    			// A missing title key throws here; the catch below then leaves the description and
    			// image of this row unbound.
    			s = elem.getString(titlekey);
    			if (s.length() != 0 && (layoutoption == null || !layoutoption.has("hideTitle"))) {
    				viewHolder.title.setVisibility(View.VISIBLE);
    				viewHolder.title.setText(s);
    			}
    			else
    				viewHolder.title.setVisibility(View.GONE);
    		}
    		
    		if (viewHolder.description != null) {
    			s = elem.getString(desckey);
    			if (s.length() != 0 && (layoutoption == null || !layoutoption.has("hideDescription")) ) {
    				viewHolder.description.setVisibility(View.VISIBLE);
    				viewHolder.description.setText(s);
    			}
    			else 
    				viewHolder.description.setVisibility(View.GONE);
    		}
    		
    		if (viewHolder.image != null && showImage) {
    			viewHolder.image.setImageBitmap(null);
    			viewHolder.image.setAdjustViewBounds(imgSetAdjustViewBounds);
    			
    			if (imgresizable) {
	    			// The image is square, sized from the item's size key or the default: a value
	    			// of 120 gives 120 x 120 px.
	    			int imagesize = elem.optInt(imagesizekey, imgdefaultsize);
					ViewGroup.LayoutParams l = viewHolder.image.getLayoutParams();
					l.height = imagesize;
					l.width = imagesize;
					viewHolder.image.setLayoutParams(l);
    			}
    			
    			String url;
				// The path is built from "type", so type "food" gives
				// "/images/default/category/food.png".
				if (contactimg) {
					final String picture = elem.getString("type");
					url = "/images/default/category/" + picture + ".png";
				}
				else {
					url = elem.optString(imagekey, "");
				}
	            
	            if (url.equals("")) {
	            	viewHolder.image.setVisibility(View.GONE);
	            }
	            else {
	            	// Each bind starts a new thread that fetches this same position's image
	            	// through imagekey.
	            	new Thread(new Runnable(){
						public void run() {
							prefecth(position, 1);
						}
					}).start();
					app.displayImage(url, context, viewHolder.image, position);
	            }
    		}
            else if (viewHolder.image != null){
            	viewHolder.image.setVisibility(View.GONE);
            }
            
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return rowView;
    }
    
    public void setContactImg(boolean b) {
    	contactimg = b;
    }
    
    /**
     * Fetches up to nimg images from position onward and stops at the end of datas; items without
     * imagekey are skipped. Position 3 with nimg 2 on 4 items fetches only index 3.
     */
    public void prefecth(int position, int nimg) {
    	for (int i = position, x = 0; i < datas.length() && x < nimg; i++, x++) {
    		try {
				if (datas.getJSONObject(i).has(imagekey))
					app.fetchImage(datas.getJSONObject(i).getString(imagekey), context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Stores numCols; setGridLayout takes its column count from the gridLayout argument instead.
     */
    public void setNumColumns(int n) {
    	numCols = n;
    }
    
    /**
     * Lasts for feed rows only; setItemView resets it to false for each non-feed item.
     */
    public void setAdjustViewBounds(boolean b) {
    	imgSetAdjustViewBounds = b;
    }
}
