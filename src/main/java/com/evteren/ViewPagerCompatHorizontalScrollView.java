/*
 * Makes a horizontal scroll view page in response to swipe gestures, with a row of dot text views
 * showing the current page. onInterceptTouchEvent passes every event to onTouchEvent, which stores
 * the down point and, on the up, checks the drag against MIN_DISTANCE to choose a swipe handler.
 * The horizontal handlers scroll one view width and recolour the dots. They share pageSelected,
 * pageNumber and mDotsText with setPageIndicator, which must run first: until it does, pageNumber
 * is 0 and both bounds checks block any page change.
 */
package com.evteren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewPagerCompatHorizontalScrollView extends HorizontalScrollView {
    private float downX, downY, upX, upY;
    TextView []mDotsText;
    /**
     * Index of the current page and of the white dot. It starts at 0, and the swipe handlers keep
     * it between 0 and pageNumber - 1.
     */
    private int pageSelected;
    private int pageNumber;
    private Context context;
    /**
     * Swipe threshold in pixels, the unit getX and getY report; a drag must exceed it on an axis
     * to count.
     */
    static final int MIN_DISTANCE = 5;

    public ViewPagerCompatHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // the children keep the down (a tap); a swipe's up is taken from them
        return onTouchEvent(event) && event.getAction() != MotionEvent.ACTION_DOWN;
    }

    public void onRightToLeftSwipe(){
	    // On the last page this is false, so a further swipe is still consumed but neither scrolls
	    // nor recolours.
	    if(pageSelected < pageNumber -1){
		    pageSelected ++;
		    smoothScrollBy(0+getWidth(), 0);
		    // Every dot turns grey first, so only the new page's dot ends up white.
		    for(int i = 0; i < pageNumber ; i++){
			    mDotsText[i].setTextColor(context.getResources().getColor(android.R.color.darker_gray));
		    }
		    mDotsText[pageSelected].setTextColor(context.getResources().getColor(android.R.color.white));
	    }
    }

    public void onLeftToRightSwipe(){
	    if(pageSelected > 0){
		    pageSelected --;
		    smoothScrollBy(0-getWidth(), 0);

		    for(int i = 0; i < pageNumber ; i++){
			    mDotsText[i].setTextColor(context.getResources().getColor(android.R.color.darker_gray));
		    }
		    mDotsText[pageSelected].setTextColor(context.getResources().getColor(android.R.color.white));
	    }
    }

    public void onTopToBottomSwipe(){

    }

    public void onBottomToTopSwipe(){

    }

    public void setPageIndicator(LinearLayout indicator, int nPage){
	    // With one page or none, no dots are made and pageNumber keeps its earlier value.
	    if(nPage > 1) {
		    pageNumber = nPage;
		    mDotsText = new TextView[nPage];
		    for (int i = 0; i < nPage; i++) {
			    mDotsText[i] = new TextView(context);
			    mDotsText[i].setText(".");
			    mDotsText[i].setTextSize(45);
			    mDotsText[i].setTypeface(null, Typeface.BOLD);
			    mDotsText[i].setTextColor(Color.GRAY);
			    indicator.addView(mDotsText[i]);
		    }
		    for (int i = 0; i < pageNumber; i++) {
			    mDotsText[i].setTextColor(context.getResources().getColor(android.R.color.darker_gray));
		    }
		    mDotsText[0].setTextColor(context.getResources().getColor(android.R.color.white));
	    }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction())
        {
            // Returning true keeps the rest of the gesture coming to this view; through
            // onInterceptTouchEvent the down still reaches the children.
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Example: a down at x 100, y 50 and an up at x 40, y 55 give deltaX 60 and deltaY
                // -5. Since 5 is not above 5, the vertical test fails and deltaX > 0 calls
                // onRightToLeftSwipe, which moves to the next page.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe vertical?
                if(Math.abs(deltaY) > MIN_DISTANCE && Math.abs(deltaY)>Math.abs(deltaX)){
                    // top or down
                    if(deltaY < 0) { this.onTopToBottomSwipe(); return true; }

                    if(deltaY > 0) { this.onBottomToTopSwipe(); return true; }
                }

                // swipe horizontal?
                if(Math.abs(deltaX) > MIN_DISTANCE){
                    // left or right
                    if(deltaX < 0) { this.onLeftToRightSwipe(); return true; }

                    if(deltaX > 0) { this.onRightToLeftSwipe(); return true; }
                }
                else {
                    return false; // We don't consume the event
                }
                return false; // no swipe horizontally and no swipe vertically
            }
        }
        // Moves and every other action are left unconsumed.
        return false;
    }
}
