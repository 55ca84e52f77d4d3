/*
 * Stand-in for androidx.viewbinding (androidx.databinding:viewbinding), which PermissionX's dialog
 * bindings are compiled against. No registry that this build reaches serves that library; these
 * are the members the bindings call.
 */
package androidx.viewbinding;

import android.view.View;

/** A generated binding of one layout: its root view. */
public interface ViewBinding {

    View getRoot();
}
