package android.databinding;

/**
 * Generated into each app by data binding; this app's layouts use no binding adapters, so it has
 * no members.
 */
public interface DataBindingComponent {
}
