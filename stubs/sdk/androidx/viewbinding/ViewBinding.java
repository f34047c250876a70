// Stand-in for androidx.viewbinding:viewbinding (the view-binding runtime, not served by the registries
// here): the generated *Binding classes implement this interface.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
