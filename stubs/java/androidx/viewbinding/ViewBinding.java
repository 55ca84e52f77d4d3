/*
 * Stand-in for androidx.viewbinding (androidx.databinding:viewbinding), which PermissionX's dialog
 * bindings are compiled against. That library is served only from Google's Maven repository, which
 * this build cannot reach; these are the members the bindings call.
 */
package androidx.viewbinding;

import android.view.View;

/** A generated binding of one layout: its root view. */
public interface ViewBinding {

    View getRoot();
}
