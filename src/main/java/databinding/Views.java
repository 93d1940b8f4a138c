/*
 * Lookup shared by the bindings: it returns the child with the given id as the caller's type, or
 * throws with the view's name.
 */
package databinding;

import android.view.View;

/** Finds the views of a binding by id. */
final class Views {
    private Views() {
    }

    static <T extends View> T find(View root, int id, String name) {
        T view = root.findViewById(id);
        if (view == null) throw new NullPointerException("Missing required view with ID: " + name);
        return view;
    }
}
