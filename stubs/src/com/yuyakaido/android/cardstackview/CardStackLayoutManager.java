// Stand-in for the card stack view's CardStackLayoutManager: lays out the cards from topPosition on as
// a stack (the top card in front, up to visibleCount cards, each lower one scaled and shifted by the
// intervals the app sets), and moves the stack on when the top card is swiped away or rewound,
// telling the CardStackListener.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CardStackLayoutManager extends RecyclerView.LayoutManager {
    private final CardStackListener listener;
    private int topPosition = 0;
    private StackFrom stackFrom = StackFrom.None;
    private int visibleCount = 3;
    private float translationInterval = 8.0f;
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20.0f;
    private List<Direction> directions = Direction.HORIZONTAL;
    private boolean canScrollHorizontal = true;
    private boolean canScrollVertical = true;
    private SwipeableMethod swipeableMethod = SwipeableMethod.AutomaticAndManual;
    private Interpolator overlayInterpolator = new LinearInterpolator();
    private SwipeAnimationSetting swipeAnimationSetting = new SwipeAnimationSetting.Builder().build();
    private RewindAnimationSetting rewindAnimationSetting = new RewindAnimationSetting.Builder().build();
    private final float density;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.listener = listener == null ? new NoListener() : listener;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public CardStackLayoutManager(Context context) {
        this(context, null);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (topPosition > count) topPosition = count;
        int last = Math.min(count, topPosition + visibleCount) - 1;
        // Lower cards first, so the top card is drawn in front.
        for (int position = last; position >= topPosition; position--) {
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int left = getPaddingLeft();
            int top = getPaddingTop();
            layoutDecoratedWithMargins(child, left, top, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            int depth = position - topPosition;
            float scale = (float) Math.pow(scaleInterval, depth);
            float shift = depth * translationInterval * density;
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setRotation(0f);
            child.setTranslationX(stackFrom == StackFrom.Left ? -shift : stackFrom == StackFrom.Right ? shift : 0f);
            child.setTranslationY(stackFrom == StackFrom.Top ? -shift : stackFrom == StackFrom.Bottom ? shift : 0f);
        }
        // New cards: the one now on top has appeared.
        if (state.didStructureChange()) appeared();
    }

    @Override
    public boolean canScrollHorizontally() {
        return canScrollHorizontal;
    }

    @Override
    public boolean canScrollVertically() {
        return canScrollVertical;
    }

    @Override
    public void scrollToPosition(int position) {
        setTopPosition(position);
    }

    /** The view of the card on top, or null when the stack is empty or not laid out. */
    public View getTopView() {
        return findViewByPosition(topPosition);
    }

    void notifySwiped(Direction direction, View view) {
        int swiped = topPosition;
        listener.onCardDisappeared(view, swiped);
        topPosition++;
        listener.onCardSwiped(direction);
        requestLayout();
        appeared();
    }

    void notifyRewound() {
        topPosition--;
        listener.onCardRewound();
        requestLayout();
        appeared();
    }

    void notifyDragging(Direction direction, float ratio) {
        listener.onCardDragging(direction, ratio);
    }

    void notifyCanceled() {
        listener.onCardCanceled();
    }

    private void appeared() {
        final int position = topPosition;
        if (position < getItemCount()) {
            // The new top card exists after the next layout pass.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> listener.onCardAppeared(findViewByPosition(position), position));
        }
    }

    public int getTopPosition() {
        return topPosition;
    }

    public void setTopPosition(int topPosition) {
        this.topPosition = Math.max(0, topPosition);
        requestLayout();
    }

    public CardStackListener getCardStackListener() {
        return listener;
    }

    public StackFrom getStackFrom() {
        return stackFrom;
    }

    public void setStackFrom(StackFrom stackFrom) {
        this.stackFrom = stackFrom;
        requestLayout();
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    public void setVisibleCount(int visibleCount) {
        if (visibleCount < 1) throw new IllegalArgumentException("VisibleCount must be greater than 0.");
        this.visibleCount = visibleCount;
        requestLayout();
    }

    public void setTranslationInterval(float translationInterval) {
        if (translationInterval < 0f) throw new IllegalArgumentException("TranslationInterval must be greater than or equal 0.0f");
        this.translationInterval = translationInterval;
        requestLayout();
    }

    public void setScaleInterval(float scaleInterval) {
        if (scaleInterval < 0f) throw new IllegalArgumentException("ScaleInterval must be greater than or equal 0.0f.");
        this.scaleInterval = scaleInterval;
        requestLayout();
    }

    public float getSwipeThreshold() {
        return swipeThreshold;
    }

    public void setSwipeThreshold(float swipeThreshold) {
        if (swipeThreshold < 0f || swipeThreshold > 1f) throw new IllegalArgumentException("SwipeThreshold must be 0.0f to 1.0f.");
        this.swipeThreshold = swipeThreshold;
    }

    public float getMaxDegree() {
        return maxDegree;
    }

    public void setMaxDegree(float maxDegree) {
        if (maxDegree < -360f || maxDegree > 360f) throw new IllegalArgumentException("MaxDegree must be -360.0f to 360.0f");
        this.maxDegree = maxDegree;
    }

    public List<Direction> getDirections() {
        return directions;
    }

    public void setDirections(List<Direction> directions) {
        this.directions = new ArrayList<>(directions);
    }

    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        this.canScrollVertical = canScrollVertical;
    }

    public SwipeableMethod getSwipeableMethod() {
        return swipeableMethod;
    }

    public void setSwipeableMethod(SwipeableMethod swipeableMethod) {
        this.swipeableMethod = swipeableMethod;
    }

    public Interpolator getOverlayInterpolator() {
        return overlayInterpolator;
    }

    public void setOverlayInterpolator(Interpolator overlayInterpolator) {
        this.overlayInterpolator = overlayInterpolator;
    }

    public SwipeAnimationSetting getSwipeAnimationSetting() {
        return swipeAnimationSetting;
    }

    public void setSwipeAnimationSetting(SwipeAnimationSetting swipeAnimationSetting) {
        this.swipeAnimationSetting = swipeAnimationSetting;
    }

    public RewindAnimationSetting getRewindAnimationSetting() {
        return rewindAnimationSetting;
    }

    public void setRewindAnimationSetting(RewindAnimationSetting rewindAnimationSetting) {
        this.rewindAnimationSetting = rewindAnimationSetting;
    }

    private static class NoListener implements CardStackListener {
        public void onCardDragging(Direction direction, float ratio) {}
        public void onCardSwiped(Direction direction) {}
        public void onCardRewound() {}
        public void onCardCanceled() {}
        public void onCardAppeared(View view, int position) {}
        public void onCardDisappeared(View view, int position) {}
    }
}
