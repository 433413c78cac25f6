/*
 * A horizontally scrolling row of text tabs kept in step with a ViewPager. setViewPager makes this
 * view the pager's page-change listener and builds one TextView per adapter page from its title.
 * Tapping a tab sets the pager's page. When the pager selects a page, the tabs are restyled, the
 * chosen one is scrolled to the centre and the slide activity is notified. A listener passed to
 * setOnPageChangeListener receives every pager event after this view handles it. setViewPager must
 * come before any other call that reads viewPager.
 */
package com.evteren.SlideTabLibrary;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteren.AppsBuilderTabSlideActivity;

public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	private final LinearLayout tabLayout;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private AppsBuilderTabSlideActivity slideActivity;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new LinearLayout(context);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Wrap-content width lets the row grow wider than the screen, which is what the scroll
		// view scrolls.
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setSlideActivity(AppsBuilderTabSlideActivity activity) {
		slideActivity = activity;
	}

	public int getCurrentItem() {
		return viewPager.getCurrentItem();
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		// This takes the pager's single listener slot; other listeners get the events through
		// setOnPageChangeListener instead.
		viewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilds every tab from scratch, so it must be called again whenever the adapter's page
		// count or titles change.
		tabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter.getCount();
		// Padding is given in dp: 16 dp sideways and 8 dp vertically, which is 32 px and 16 px at
		// density 2.
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < count; i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(index);
				}
			});
			tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Restyles against the pager's current page, because the rebuilt tabs start unselected.
		selectTab(viewPager.getCurrentItem());
		requestLayout();
	}

	@Override
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		selectTab(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (slideActivity != null) {
			// after the pager has finished this change: the pages it has just made have laid out
			post(new Runnable() {
				@Override
				public void run() {
					slideActivity.tabIsChanged();
				}
			});
		}
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	private void selectTab(int position) {
		// Bold and underlined marks the selected tab; the underline bit is set or cleared alone so
		// the other paint flags survive.
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			TextView tab = (TextView) tabLayout.getChildAt(i);
			boolean selected = (i == position);
			tab.setSelected(selected);
			tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			if (selected) {
				tab.setPaintFlags(tab.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			} else {
				tab.setPaintFlags(tab.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			}
		}
		// An out-of-range position has no child, so only the restyle happens.
		final View tab = tabLayout.getChildAt(position);
		if (tab != null) {
			// Posted so the scroll uses widths measured after layout, which newly added tabs do
			// not have yet.
			post(new Runnable() {
				@Override
				public void run() {
					// Centres the tab: a view 400 wide with a tab at left 500 and 100 wide gives
					// scroll x 350; HorizontalScrollView clamps values past either end.
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			});
		}
	}
}
