package com.mivorio.dev19570.app221280;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Finds the views of a list row in its binding; a row without such a view gives null.
 */
public interface ItemViewFinder {

	View getPlaceholderView(ViewDataBinding binding);

	View getEmptyView(ViewDataBinding binding);

	View getImageView(ViewDataBinding binding);

	View getTitleView(ViewDataBinding binding);

	View getIconView(ViewDataBinding binding);

	View getActionView(ViewDataBinding binding);
}
