/*
 * Holds one drawer entry's text resource, icon resource, view id and booking badge flag.
 * DrawerMenuAdapter reads these to bind a row, and DrawerList switches on the text id to pick the
 * activity.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;

public class DrawerMenuItem {
    private final Context mContext;
    private final int mTextId;
    private final int mDrawableId;
    private boolean mIsShowsBookingCountBadge;
    private final int id;

    public DrawerMenuItem(Context context, int textId, int drawableId, int id) {
        mContext = context;
        mTextId = textId;
        mDrawableId = drawableId;
        mIsShowsBookingCountBadge = false;
        this.id = id;
    }

    int getTextId() {
        return mTextId;
    }

    String getText() {
        // Looks the string up on each call. Callers check hasText first, since id 0 names no
        // string.
        return mContext.getString(mTextId);
    }

    public int getId() {
        return id;
    }

    /**
     * Items are equal when their text ids match, whatever their icon, view id or badge flag.
     * hashCode returns that same text id, so the two methods agree.
     */
    @Override
    public boolean equals(Object o) {
        return this == o ||
                o instanceof DrawerMenuItem &&
                        mTextId == ((DrawerMenuItem) o).mTextId;
    }

    @Override
    public int hashCode() {
        return mTextId;
    }

    int getDrawableId() {
        return mDrawableId;
    }

    public boolean hasText() {
        return mTextId != 0;
    }

    public boolean isIsShowsBookingCountBadge() {
        return mIsShowsBookingCountBadge;
    }

    /**
     * Returns this so the flag can be set while adding an item, as DrawerList does for My
     * Bookings.
     */
    public DrawerMenuItem setShowsBookingCountBadge(boolean isShowsBookingCountBadge) {
        mIsShowsBookingCountBadge = isShowsBookingCountBadge;
        return this;
    }


}
