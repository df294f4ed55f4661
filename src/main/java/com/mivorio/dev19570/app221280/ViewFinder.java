/*
 * Maps a list item binding to the views that ItemViewFinder asks for; the placeholder and empty
 * views are always null.
 */
package com.mivorio.dev19570.app221280;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev19570.app221280.databinding.ListItemBinding;

public class ViewFinder implements ItemViewFinder {

	@Override
	public View getPlaceholderView(ViewDataBinding binding) {
		return null;
	}

	@Override
	public View getEmptyView(ViewDataBinding binding) {
		return null;
	}
	
	@Override
	public View getImageView(ViewDataBinding binding) {
		// Each getter casts to ListItemBinding, so any other binding type throws
		// ClassCastException.
		return ((ListItemBinding)binding).imageView;
	}
	
	@Override
	public View getTitleView(ViewDataBinding binding) {
		return ((ListItemBinding)binding).titleView;
	}
	
	@Override
	public View getIconView(ViewDataBinding binding) {
		return ((ListItemBinding)binding).iconView;
	}
	
	@Override
	public View getActionView(ViewDataBinding binding) {
		return ((ListItemBinding)binding).actionView;
	}
}
