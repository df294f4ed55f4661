/*
 * Turns an inflated view into its binding class by layout id: list_item whose root carries the tag
 * "layout/list_item_0" becomes a ListItemBinding, and any other layout gives null. getLayoutId
 * maps that same tag back to the layout, so the tag links both directions.
 */
package android.databinding;

import com.mivorio.dev19570.app221280.R;
import com.mivorio.dev19570.app221280.databinding.ListItemBinding;

/**
 * Generated into each app by data binding: maps the app's bound layouts to their binding classes.
 * The only bound layout is list_item.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 14;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        if (layoutId == R.layout.list_item) {
            final Object tag = view.getTag();
            // Null is returned only for layouts this mapper does not know; a known layout whose
            // root has no tag is an error.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if ("layout/list_item_0".equals(tag)) {
                return new ListItemBinding(bindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for list_item is invalid. Received: " + tag);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        return null;
    }

    /**
     * Any other tag, null included, gives 0, which matches no layout resource.
     */
    int getLayoutId(String tag) {
        return "layout/list_item_0".equals(tag) ? R.layout.list_item : 0;
    }

    String convertBrIdToString(int id) {
        // Id 0 is the data binding id for all properties; no other ids exist here, so they give
        // null.
        return id == 0 ? "_all" : null;
    }
}
