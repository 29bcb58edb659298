/*
 * Lays out up to MAX_VISIBLE adapter views, each centred inside the padding, and adds them
 * bottom-first so position 0 is drawn last and is hit first. Touch handling starts only on the top
 * card's hit rectangle. It turns finger travel into translation, rotation and onScroll progress,
 * and onRelease then picks a tap, a fly-out or a reset. A fly-out sets isAnimationRunning, which
 * blocks layout and touches until the animation ends. At that point the listener removes the item
 * and a new layout promotes the next card. Data changes and setAdapter only request a layout.
 */
package com.symevex.samuellaska.godiscover;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * The swipe deck: shows the first adapter views stacked, position 0 on top. The top card follows
 * a drag; released past a quarter of the deck's width it asks the listener whether it may leave,
 * and then flies out to that side. Released short of that, it goes back to the centre.
 */
public class TinderViewAdapter extends AdapterView<Adapter> {

    /**
     * Only this many cards get views. Further adapter items have none until they move up.
     */
    private static final int MAX_VISIBLE = 4;
    /**
     * Each layout with this many items or fewer reports onAdapterAboutToEmpty, so the listener can
     * fetch more before the deck runs out.
     */
    private static final int MIN_ADAPTER_STACK = 6;
    private static final int FLING_DURATION = 300;
    private static final int RESET_DURATION = 200;
    /**
     * Degrees of tilt at a drag of one full deck width, and the tilt a card ends with when it
     * flies out.
     */
    private static final float MAX_ROTATION = 15f;

    /**
     * True while a fly-out animates. onLayout returns early and isOnActiveCard refuses touches, so
     * the deck cannot change under the animation.
     */
    public boolean isAnimationRunning = false;
    /**
     * Set before the layout that brings an undone card back. onLayout then slides the new top card
     * in from the left and clears the flag.
     */
    public boolean undoFlag = false;

    private Adapter mAdapter;
    private onFlingListener mFlingListener;
    private View mActiveCard;
    /**
     * Adapter item of mActiveCard, handed to the click and exit callbacks.
     */
    private Object mActiveItem;
    /**
     * Items and views of the previous layout, by position. The next layout compares items by
     * identity to decide whether a view can be reused.
     */
    private final ArrayList<Object> mLaidOutItems = new ArrayList<Object>();
    private final ArrayList<View> mLaidOutViews = new ArrayList<View>();

    /**
     * Translation the top card had when it became top. Drags are offset from it, and resets and
     * fly-outs start from it.
     */
    private float mCardX;
    private float mCardY;
    /**
     * Touch-down point in this view's coordinates. Move and up events are measured from it.
     */
    private float mDownX;
    private float mDownY;
    /**
     * mTracking means a gesture began on the top card. mDragging means it moved past the slop, so
     * a release counts as a swipe rather than a tap.
     */
    private boolean mTracking;
    private boolean mDragging;
    private final int mTouchSlop;

    /**
     * Any change or invalidation of the adapter data rebuilds the deck on the next layout pass.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    /**
     * The deck never removes items itself. After a fly-out it calls removeFirstObjectInAdapter and
     * expects position 0 to hold the next item on the following layout. onBeforeLeft and
     * onBeforeRight must return true for a released card to fly out.
     */
    public interface onFlingListener {
        void removeFirstObjectInAdapter();

        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        void onScroll(float scrollProgressPercent);

        void onItemClicked(int itemPosition, Object dataObject);

        boolean onBeforeLeft();

        boolean onBeforeRight();
    }

    public TinderViewAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Distance a touch must travel before it counts as a drag, already scaled for screen
        // density.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering keeps changes in the old adapter from re-laying out this deck.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        requestLayout();
    }

    public void setFlingListener(onFlingListener flingListener) {
        mFlingListener = flingListener;
    }

    @Override
    public View getSelectedView() {
        return mActiveCard;
    }

    @Override
    public void setSelection(int position) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // No layout during a fly-out. The animation's end requests a new one.
        if (mAdapter == null || isAnimationRunning) {
            return;
        }
        int count = mAdapter.getCount();
        // Example: 10 items give 4 views, 2 items give 2 views, and 0 items leave the deck empty
        // with no active card.
        int visible = Math.min(count, MAX_VISIBLE);

        // A card that stays at its position keeps its view, so a drag in progress goes on.
        ArrayList<Object> oldItems = new ArrayList<Object>(mLaidOutItems);
        ArrayList<View> oldViews = new ArrayList<View>(mLaidOutViews);
        mLaidOutItems.clear();
        mLaidOutViews.clear();
        removeAllViewsInLayout();
        for (int position = 0; position < visible; position++) {
            mLaidOutItems.add(mAdapter.getItem(position));
            mLaidOutViews.add(null);
        }
        // Added from the bottom card up, so position 0 is added last, drawn on top, and first to
        // receive touches.
        for (int position = visible - 1; position >= 0; position--) {
            Object item = mLaidOutItems.get(position);
            // A view is reused only when the same object sits at the same position as before.
            // After the top item is removed, every item shifts down one position, so each card is
            // rebound with a null convertView.
            View convertView = position < oldItems.size() && oldItems.get(position) == item ? oldViews.get(position) : null;
            View child = mAdapter.getView(position, convertView, this);
            mLaidOutViews.set(position, child);
            // A new view is always measured. A reused one is measured again only if it has
            // requested layout.
            layoutChild(child, convertView == null);
        }

        View oldActive = mActiveCard;
        mActiveCard = visible > 0 ? mLaidOutViews.get(0) : null;
        mActiveItem = visible > 0 ? mLaidOutItems.get(0) : null;
        // Only a card that newly became top takes over the gesture state. A reused top card keeps
        // mCardX, mCardY and any drag in progress.
        if (mActiveCard != null && mActiveCard != oldActive) {
            // The card's current translation becomes its rest position.
            mCardX = mActiveCard.getTranslationX();
            mCardY = mActiveCard.getTranslationY();
            mTracking = false;
            if (undoFlag) {
                // The card given back by undo comes in from the left.
                undoFlag = false;
                // Starts one deck width to the left of its rest position and slides back over
                // FLING_DURATION. setListener(null) removes any listener an earlier fly-out left
                // on this view's animator, which would otherwise fire again when this animation
                // ends.
                mActiveCard.setTranslationX(mCardX - getWidth());
                mActiveCard.animate().translationX(mCardX).setDuration(FLING_DURATION).setListener(null);
            }
        }

        // Fires on every layout while count is at most six, including 0, so the same count can be
        // reported several times.
        if (mFlingListener != null && count <= MIN_ADAPTER_STACK) {
            mFlingListener.onAdapterAboutToEmpty(count);
        }
    }

    private void layoutChild(View child, boolean isNew) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, -1, lp, true);
        // Inner space after padding. The child is centred in it, so a child smaller than the space
        // leaves equal margins on both sides.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (isNew || child.isLayoutRequested()) {
            child.measure(measureSpec(lp.width, width), measureSpec(lp.height, height));
        }
        int childLeft = getPaddingLeft() + (width - child.getMeasuredWidth()) / 2;
        int childTop = getPaddingTop() + (height - child.getMeasuredHeight()) / 2;
        child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
    }

    /**
     * Turns a layout param into a measure spec. A fixed size is exact but capped at the space, so
     * 500 in 400 gives EXACTLY 400. MATCH_PARENT gives EXACTLY the space, and WRAP_CONTENT gives
     * AT_MOST the space.
     */
    private static int measureSpec(int size, int available) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(Math.min(size, available), MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(available, size == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claims the gesture at its down event only when it lands on the top card. The card's own
        // children then never see the gesture, while touches elsewhere go to children as usual.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && isOnActiveCard(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isOnActiveCard(event)) {
                    return false;
                }
                mTracking = true;
                mDragging = false;
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) {
                    return false;
                }
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                // Example with a slop of 16 px: a move of (10, 10) is about 14 px and is still a
                // tap, while (12, 12) is about 17 px and starts the drag. Once started, the drag
                // stays on until release.
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // The card follows the finger from its rest position, so a second drag on the
                    // same card starts where it lies.
                    mActiveCard.setTranslationX(mCardX + dx);
                    mActiveCard.setTranslationY(mCardY + dy);
                    // Tilt follows horizontal travel, clamped at one deck width. On a 1000 px
                    // deck, dx 250 tilts 3.75 degrees and dx 1500 tilts 15.
                    mActiveCard.setRotation(MAX_ROTATION * Math.max(-1f, Math.min(1f, dx / getWidth())));
                    if (mFlingListener != null) {
                        mFlingListener.onScroll(scrollProgress(dx));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mTracking) {
                    return false;
                }
                mTracking = false;
                // Only horizontal travel decides the outcome. Vertical travel just moves the card.
                onRelease(event.getX() - mDownX);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    mTracking = false;
                    animateCardReset(RESET_DURATION);
                }
                return true;
            default:
                // Other actions are consumed only while a gesture is tracked.
                return mTracking;
        }
    }

    private void onRelease(float dx) {
        // A gesture that never passed the slop is a tap. The listener gets position 0 and the top
        // item, and the card is left where it is.
        if (!mDragging) {
            if (mFlingListener != null) {
                mFlingListener.onItemClicked(0, mActiveItem);
            }
            return;
        }
        mDragging = false;
        // Example on a 1000 px deck: the threshold is 250, so dx 300 asks onBeforeRight, dx -260
        // asks onBeforeLeft, and dx 200 animates back to rest.
        float threshold = getWidth() / 4f;
        if (dx > threshold) {
            if (mFlingListener == null || mFlingListener.onBeforeRight()) {
                flyOut(true);
            }
        } else if (dx < -threshold) {
            if (mFlingListener == null || mFlingListener.onBeforeLeft()) {
                flyOut(false);
            }
        } else {
            animateCardReset(RESET_DURATION);
        }
    }

    private float scrollProgress(float dx) {
        // Progress is measured against the release threshold and clamped to -1..1. On a 1000 px
        // deck, dx -125 gives -0.5, and any dx beyond 250 gives 1.
        return Math.max(-1f, Math.min(1f, dx / (getWidth() / 4f)));
    }

    private boolean isOnActiveCard(MotionEvent event) {
        if (mActiveCard == null || isAnimationRunning) {
            return false;
        }
        Rect hit = new Rect();
        // The hit rectangle includes the card's translation and rotation, so a dragged card is hit
        // where it is drawn.
        mActiveCard.getHitRect(hit);
        return hit.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * Flies the top card out to the left without asking onBeforeLeft.
     */
    public void selectLeft() {
        flyOut(false);
    }

    /**
     * Flies the top card out to the right without asking onBeforeRight.
     */
    public void selectRight() {
        flyOut(true);
    }

    private void flyOut(final boolean right) {
        // Ignored with no top card or while a fly-out runs, so repeated calls during one animation
        // remove only one card.
        if (mActiveCard == null || isAnimationRunning) {
            return;
        }
        isAnimationRunning = true;
        // Captured now because mActiveItem is cleared before the exit callback runs.
        final Object item = mActiveItem;
        // Deck width plus card width moves the card fully out of view from wherever it starts.
        float distance = getWidth() + mActiveCard.getWidth();
        mActiveCard.animate()
                .translationX(mCardX + (right ? distance : -distance))
                .rotation(right ? MAX_ROTATION : -MAX_ROTATION)
                .setDuration(FLING_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // State is cleared first, so the callbacks see no active card and a flag
                        // that allows the next fly-out. Removal comes before the exit callback,
                        // and the final layout makes the new position 0 the top card.
                        isAnimationRunning = false;
                        mActiveCard = null;
                        mActiveItem = null;
                        if (mFlingListener != null) {
                            mFlingListener.removeFirstObjectInAdapter();
                            if (right) {
                                mFlingListener.onRightCardExit(item);
                            } else {
                                mFlingListener.onLeftCardExit(item);
                            }
                        }
                        requestLayout();
                    }
                });
    }

    /**
     * Brings the top card back to the centre, upright, over the given time.
     */
    public void animateCardReset(int duration) {
        if (mActiveCard == null) {
            return;
        }
        // setListener(null) drops a fly-out listener that may still be attached to this view's
        // animator.
        mActiveCard.animate()
                .translationX(mCardX)
                .translationY(mCardY)
                .rotation(0)
                .setDuration(duration)
                .setListener(null);
        if (mFlingListener != null) {
            // Reports that the drag progress is back to zero.
            mFlingListener.onScroll(0);
        }
    }
}
