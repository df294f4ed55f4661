/*
 * Backs a pager of fragments with the cursor that swapCursor sets; getItem moves the cursor to the
 * page and the subclass builds the fragment from that row.
 */
package com.mivorio.dev19570.app221280;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per row of the cursor; a new cursor rebuilds the pages.
 */
public abstract class ArticlePagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public ArticlePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        // Needs a cursor: the pager asks only for positions below getCount, which is 0 while none
        // is set.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed, so notifyDataSetChanged in swapCursor makes the pager
        // recreate all fragments from the new cursor.
        return POSITION_NONE;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }
}
