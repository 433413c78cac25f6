/*
 * Detects swipes on a vertical scroll view and turns each one into a smooth scroll of one full
 * view width or height. onInterceptTouchEvent passes events to onTouchEvent, which stores the down
 * point and, on the up, picks a handler from the larger movement beyond MIN_DISTANCE. No page
 * state is kept, so every swipe moves by the view's current size.
 */
package com.evteren;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ViewPagerCompatScrollView extends ScrollView {
    private float downX, downY, upX, upY;
    static final int MIN_DISTANCE = 5;

    public ViewPagerCompatScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // the children keep the down (a tap); a swipe's up is taken from them
        return onTouchEvent(event) && event.getAction() != MotionEvent.ACTION_DOWN;
    }

    public void onRightToLeftSwipe(){
        // A negative x scrolls the viewport back toward x 0 by one view width.
        smoothScrollBy(0-getWidth(), 0);
    }

    public void onLeftToRightSwipe(){
        smoothScrollBy(0+getWidth(), 0);
    }

    public void onTopToBottomSwipe(){
        smoothScrollBy(0, 0-getHeight());
    }

    public void onBottomToTopSwipe(){
        smoothScrollBy(0, 0+getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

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
                    // Reached only when the horizontal drag is 5 pixels or less; returning false
                    // on the up lets the children receive it as a tap.
                    return false; // We don't consume the event
                }
                return false; // no swipe horizontally and no swipe vertically
            }
        }
        return false;
    }
}
