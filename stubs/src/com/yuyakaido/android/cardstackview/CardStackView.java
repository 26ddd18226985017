// Stand-in for the card stack view's CardStackView: a RecyclerView that shows its cards with a
// CardStackLayoutManager. The top card follows the finger and is swiped away past the manager's
// threshold in an allowed direction (or springs back); swipe() and rewind() do the same by code with
// the manager's animation settings.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CardStackView extends RecyclerView {
    private float downX;
    private float downY;
    private View dragged;
    private boolean animating;

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLayoutManager(LayoutManager manager) {
        if (manager instanceof CardStackLayoutManager) {
            super.setLayoutManager(manager);
        } else {
            throw new IllegalArgumentException("CardStackView must be set CardStackLayoutManager.");
        }
    }

    private CardStackLayoutManager manager() {
        LayoutManager manager = getLayoutManager();
        return manager instanceof CardStackLayoutManager ? (CardStackLayoutManager) manager : null;
    }

    /** Swipes the top card away as the manager's SwipeAnimationSetting says. */
    public void swipe() {
        CardStackLayoutManager manager = manager();
        if (manager == null || animating || !manager.getSwipeableMethod().canSwipeAutomatically()) return;
        View top = manager.getTopView();
        if (top == null) return;
        SwipeAnimationSetting setting = manager.getSwipeAnimationSetting();
        flyOut(manager, top, setting.getDirection(), setting.getDuration(), setting);
    }

    /** Brings back the card swiped last, as the manager's RewindAnimationSetting says. */
    public void rewind() {
        CardStackLayoutManager manager = manager();
        // Unlike the library, which animates the card back with the manager's
        // RewindAnimationSetting, this stub starts no animation here and never reads that setting.
        // The whole rewind is left to notifyRewound, and animating stays false meanwhile.
        if (manager == null || animating || manager.getTopPosition() <= 0) return;
        manager.notifyRewound();
    }

    private void flyOut(CardStackLayoutManager manager, View top, Direction direction, int duration, SwipeAnimationSetting setting) {
        animating = true;
        float width = getWidth() > 0 ? getWidth() : 1000f;
        float height = getHeight() > 0 ? getHeight() : 1000f;
        float toX = direction == Direction.Left ? -2 * width : direction == Direction.Right ? 2 * width : top.getTranslationX();
        float toY = direction == Direction.Top ? -2 * height : direction == Direction.Bottom ? 2 * height : top.getTranslationY();
        top.animate()
                .translationX(toX)
                .translationY(toY)
                .setDuration(duration)
                .setInterpolator(setting.getInterpolator())
                .withEndAction(() -> {
                    animating = false;
                    manager.notifySwiped(direction, top);
                })
                .start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        CardStackLayoutManager manager = manager();
        if (manager != null && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            dragged = null;
        }
        if (manager != null && e.getActionMasked() == MotionEvent.ACTION_MOVE && !animating
                && manager.getSwipeableMethod().canSwipeManually()) {
            float slop = 8 * getResources().getDisplayMetrics().density;
            if (Math.abs(e.getX() - downX) > slop || Math.abs(e.getY() - downY) > slop) {
                dragged = manager.getTopView();
                return dragged != null;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        CardStackLayoutManager manager = manager();
        if (manager == null || dragged == null) return super.onTouchEvent(e);
        float dx = manager.canScrollHorizontally() ? e.getX() - downX : 0f;
        float dy = manager.canScrollVertically() ? e.getY() - downY : 0f;
        float width = getWidth() > 0 ? getWidth() : 1f;
        float height = getHeight() > 0 ? getHeight() : 1f;
        Direction direction = Math.abs(dx) / width >= Math.abs(dy) / height
                ? (dx < 0 ? Direction.Left : Direction.Right)
                : (dy < 0 ? Direction.Top : Direction.Bottom);
        float ratio = Math.min(1f, Math.max(Math.abs(dx) / (width / 2f), Math.abs(dy) / (height / 2f)));
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragged.setTranslationX(dx);
                dragged.setTranslationY(dy);
                dragged.setRotation(manager.getMaxDegree() * dx / width);
                manager.notifyDragging(direction, ratio);
                return true;
            case MotionEvent.ACTION_UP:
                View card = dragged;
                dragged = null;
                if (ratio >= manager.getSwipeThreshold() && manager.getDirections().contains(direction)) {
                    flyOut(manager, card, direction, Duration.Normal.duration, manager.getSwipeAnimationSetting());
                } else {
                    card.animate().translationX(0f).translationY(0f).rotation(0f).setDuration(Duration.Fast.duration).start();
                    manager.notifyCanceled();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragged.setTranslationX(0f);
                dragged.setTranslationY(0f);
                dragged.setRotation(0f);
                dragged = null;
                manager.notifyCanceled();
                return true;
            default:
                return true;
        }
    }
}
