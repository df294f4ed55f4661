/*
 * Maps the list_item views into fields. The constructor has mapBindings collect the views into an
 * array, placed by the indexes in sViewsWithIds, and casts four of them to public fields. No
 * variables are bound, so mDirtyFlags only records that a rebind is pending: invalidateAll sets it
 * and executeBindings clears it. The static inflate and bind methods are the entry points for a
 * new or an existing view.
 */
package com.mivorio.dev19570.app221280.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivorio.dev19570.app221280.AspectRatioImageView;
import com.mivorio.dev19570.app221280.R;

/**
 * Binding of layout list_item, in the form that data binding generates: it holds the views with
 * ids and binds no variables.
 */
public class ListItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Index 0 is the root layout, so the four ids take 1 to 4 and the bindings array has 5 slots.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imageView, 1);
        sViewsWithIds.put(R.id.titleView, 2);
        sViewsWithIds.put(R.id.iconView, 3);
        sViewsWithIds.put(R.id.actionView, 4);
    }

    public final ImageButton actionView;
    public final ImageView iconView;
    public final AspectRatioImageView imageView;
    public final TextView titleView;
    private final LinearLayout mboundView0;
    /**
     * Starting at -1 (all bits set) makes hasPendingBindings true from construction until
     * executeBindings runs.
     */
    private long mDirtyFlags = -1;

    public ListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.actionView = (ImageButton) bindings[4];
        this.iconView = (ImageView) bindings[3];
        this.imageView = (AspectRatioImageView) bindings[1];
        this.mboundView0 = (LinearLayout) bindings[0];
        // The root's layout tag has already been read by mapBindings and is cleared; setRootTag
        // then tags the root with this binding.
        this.mboundView0.setTag(null);
        this.titleView = (TextView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // A single bit is enough because the layout has no variables to track one by one.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every variable id is refused, since none exist.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    public static ListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.<ListItemBinding>inflate(inflater, R.layout.list_item, root, attachToRoot);
    }

    public static ListItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ListItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a root inflated from list_item carries this tag, so a view from any other layout is
        // rejected with an exception.
        if (!"layout/list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ListItemBinding(bindingComponent, view);
    }
}
