// Stand-in for androidx.viewbinding.ViewBinding, whose AAR can't be had here: the type the
// generated bindings in com.raldalix.app.databinding implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
