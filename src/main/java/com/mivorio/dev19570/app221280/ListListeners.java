package com.mivorio.dev19570.app221280;

import android.database.Cursor;

/**
 * Callbacks of a list row. The cursor is moved to the row's position before each call.
 */
public final class ListListeners {

	public interface ItemClickListener {
		void onItemClick(Cursor cursor, int position);
	}

	public interface ItemShareListener {
		void onItemShare(Cursor cursor, int position);
	}
}
