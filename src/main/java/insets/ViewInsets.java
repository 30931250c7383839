package insets;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Keeps a view clear of the system bars and the display cutout by padding it with their insets (API 30+). */
public final class ViewInsets {
    private ViewInsets() {}

    /** Applies the insets that the view's window has now; a view not yet attached has none. */
    public static void apply(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        if (insets != null) {
            apply(view, insets);
        }
    }

    public static void apply(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
    }
}
