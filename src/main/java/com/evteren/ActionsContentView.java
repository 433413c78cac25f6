/*
 * A ViewGroup that stacks an actions FrameLayout, a shadow strip and a content FrameLayout, and
 * slides the content and the shadow sideways over the actions. showActions and showContent store
 * the target state in actionsShown and start a Scroller animation. slideRunnable reposts itself
 * every 16 ms and hands each Scroller position to moveContentTo, which shifts both views by their
 * distance from contentOffset. onLayout places the children at contentOffset. It snaps
 * contentOffset to the state in actionsShown only while no animation runs, so a relayout during a
 * slide keeps the animated position.
 */
package com.evteren;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Fixed side menu: an actions panel lying under a content panel. showActions() slides the content
 * to the right (leaving "spacing" of it visible, or stopping at "spacing" for spacing_type
 * actions_width), showContent() slides it back to "actions_spacing".
 */
public class ActionsContentView extends ViewGroup {

	/**
	 * Value of spacing_type that makes spacing the actions width itself; any other value makes
	 * spacing the strip of content left visible.
	 */
	private static final int SPACING_ACTIONS_WIDTH = 1;
	private static final int SLIDE_DURATION = 250;

	private final FrameLayout actionsContainer;
	private final FrameLayout contentContainer;
	private final View shadowView;
	private final int spacingType;
	private final int spacing;
	private final int actionsSpacing;
	private final int shadowWidth;
	private final Scroller scroller;
	private boolean actionsShown = false;
	/**
	 * Left edge of the content panel in pixels, where the shadow ends; it starts at
	 * actionsSpacing, the closed position.
	 */
	private int contentOffset;

	private final Runnable slideRunnable = new Runnable() {
		@Override
		public void run() {
			// computeScrollOffset stays true through the call that delivers the final X, so the
			// last position always reaches moveContentTo; the following call returns false and
			// ends the repost chain.
			if (scroller.computeScrollOffset()) {
				moveContentTo(scroller.getCurrX());
				if (!scroller.isFinished()) {
					postDelayed(this, 16);
				}
			}
		}
	};

	@SuppressWarnings("deprecation")
	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes missing from the XML fall back to 0 for spacing_type, to the dimension
		// resources for both spacings, and to 0 for the layouts and the shadow width.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionsContentView);
		spacingType = a.getInt(R.styleable.ActionsContentView_spacing_type, 0);
		spacing = a.getDimensionPixelSize(R.styleable.ActionsContentView_spacing,
				getResources().getDimensionPixelSize(R.dimen.default_actionscontentview_spacing));
		actionsSpacing = a.getDimensionPixelSize(R.styleable.ActionsContentView_actions_spacing,
				getResources().getDimensionPixelSize(R.dimen.default_actionscontentview_actions_spacing));
		int actionsLayout = a.getResourceId(R.styleable.ActionsContentView_actions_layout, 0);
		int contentLayout = a.getResourceId(R.styleable.ActionsContentView_content_layout, 0);
		Drawable shadowDrawable = a.getDrawable(R.styleable.ActionsContentView_shadow_drawable);
		shadowWidth = a.getDimensionPixelSize(R.styleable.ActionsContentView_shadow_width, 0);
		a.recycle();

		actionsContainer = new FrameLayout(context);
		// Children draw in the order they are added: actions at the bottom, then the shadow, then
		// content on top, so the content covers the actions panel.
		addView(actionsContainer);
		shadowView = new View(context);
		shadowView.setBackgroundDrawable(shadowDrawable);
		addView(shadowView);
		contentContainer = new FrameLayout(context);
		addView(contentContainer);

		if (actionsLayout != 0)
			inflate(context, actionsLayout, actionsContainer);
		if (contentLayout != 0)
			inflate(context, contentLayout, contentContainer);

		scroller = new Scroller(context, new DecelerateInterpolator());
		contentOffset = actionsSpacing;
	}

	/** Puts the given layout into the content panel, in place of what it held. */
	public void setLayout(int layout) {
		contentContainer.removeAllViews();
		inflate(getContext(), layout, contentContainer);
	}

	public boolean isActionsShown() {
		return actionsShown;
	}

	public void showActions() {
		actionsShown = true;
		slideTo(getActionsWidth(getWidth()));
	}

	public void showContent() {
		actionsShown = false;
		slideTo(actionsSpacing);
	}

	private int getActionsWidth(int width) {
		// With width 480 and spacing 60 under the default type, this gives 420 and leaves 60 px of
		// content showing; type actions_width with spacing 300 gives 300. The result is clamped at
		// 0 when spacing exceeds the width.
		return Math.max((spacingType == SPACING_ACTIONS_WIDTH) ? spacing : width - spacing, 0);
	}

	private void slideTo(int offset) {
		// Any running slide is cancelled first so that two runnables never move the content at
		// once; the new slide starts from wherever contentOffset stands.
		removeCallbacks(slideRunnable);
		scroller.abortAnimation();
		// Before the first layout there is no width to slide across, so requestLayout lets
		// onLayout place the content straight from actionsShown.
		if (getWidth() == 0) {
			requestLayout();
			return;
		}
		// The actions panel is shown before the slide so it appears as the content uncovers it;
		// moveContentTo hides it again once the offset reaches 0 or less.
		actionsContainer.setVisibility(View.VISIBLE);
		scroller.startScroll(contentOffset, 0, offset - contentOffset, 0, SLIDE_DURATION);
		post(slideRunnable);
	}

	private void moveContentTo(int offset) {
		// offsetLeftAndRight shifts views that are already laid out without a new layout pass, so
		// only the difference from the current offset is applied.
		int dx = offset - contentOffset;
		contentContainer.offsetLeftAndRight(dx);
		shadowView.offsetLeftAndRight(dx);
		contentOffset = offset;
		actionsContainer.setVisibility((contentOffset > 0) ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		actionsContainer.measure(MeasureSpec.makeMeasureSpec(getActionsWidth(width), MeasureSpec.EXACTLY), heightSpec);
		// The content is narrower than the view by actionsSpacing, so at the closed offset its
		// right edge lines up with the view's right edge.
		contentContainer.measure(MeasureSpec.makeMeasureSpec(Math.max(width - actionsSpacing, 0), MeasureSpec.EXACTLY), heightSpec);
		shadowView.measure(MeasureSpec.makeMeasureSpec(shadowWidth, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		// The offset snaps only while idle; during a slide the animated contentOffset is kept, or
		// a layout pass would make the panel jump to its end position.
		if (scroller.isFinished()) {
			contentOffset = actionsShown ? getActionsWidth(r - l) : actionsSpacing;
		}
		actionsContainer.layout(0, 0, actionsContainer.getMeasuredWidth(), height);
		contentContainer.layout(contentOffset, 0, contentOffset + contentContainer.getMeasuredWidth(), height);
		// The shadow sits just left of the content, ending exactly at contentOffset.
		shadowView.layout(contentOffset - shadowWidth, 0, contentOffset, height);
		actionsContainer.setVisibility((contentOffset > 0) ? View.VISIBLE : View.INVISIBLE);
	}
}
