/*
 * Groups open and close with their children fading over 300 ms. Expanding marks the group in the
 * adapter, and getChildView starts a fade-in on each child view it builds for that group until it
 * builds the last one. Collapsing starts a fade-out on each child of the group that is on screen
 * and posts the real collapse for when the fade ends. Both fades need the adapter to be an
 * AnimatedExpandableListAdapter; with any other adapter the two methods open and close the group
 * at once.
 */
package net.melsafen.jhub.views.animatedExpandableList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups can open and close with their children fading in or out.
 * Its adapter gives the children through getRealChildView and getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Used both as the fade length and as the collapse delay, so a group closes just as its
     * children finish fading out.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Null unless the adapter given to setAdapter is an AnimatedExpandableListAdapter.
     */
    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter instanceof AnimatedExpandableListAdapter
                ? (AnimatedExpandableListAdapter) adapter : null;
    }

    /**
     * The children of the group fade in as the list lays them out.
     */
    public boolean expandGroupWithAnimation(int groupPosition) {
        // Set before expandGroup, so that the child views the list builds for the opened group are
        // the ones that fade in.
        if (adapter != null)
            adapter.fadingInGroup = groupPosition;
        return expandGroup(groupPosition);
    }

    /**
     * The shown children of the group fade out, then the group closes.
     */
    public boolean collapseGroupWithAnimation(final int groupPosition) {
        // Counts every child of the group, including children scrolled off screen, which have no
        // view and are skipped below.
        int count = adapter == null ? 0 : adapter.getChildrenCount(groupPosition);
        for (int i = 0; i < count; i++) {
            int flat = getFlatListPosition(getPackedPositionForChild(groupPosition, i));
            // Flat positions count every row of the list, while getChildAt counts only the rows on
            // screen. A flat position of 12 with the first visible row at 10 gives child index 2.
            // An index outside the visible rows gives null.
            View child = getChildAt(flat - getFirstVisiblePosition());
            if (child != null)
                child.startAnimation(fade(1, 0));
        }
        // The collapse is posted rather than run now, so the fade-out can play first. With no
        // children to fade, the delay is 0.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPosition);
            }
        }, count == 0 ? 0 : ANIMATION_DURATION);
        // Read before the posted collapse runs, so it tells whether the group was expanded when
        // the call was made.
        return isGroupExpanded(groupPosition);
    }

    private static AlphaAnimation fade(float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }

    public abstract static class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * -1 marks no pending fade-in, since group positions start at 0.
         */
        private int fadingInGroup = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (groupPosition == fadingInGroup) {
                view.startAnimation(fade(0, 1));
                // Clearing at the last child stops later rebuilds of the same rows, such as when
                // scrolling, from fading them in again.
                if (isLastChild)
                    fadingInGroup = -1;
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
