package insets;

import android.view.View;
import android.view.WindowInsets;

/** Pads the view with each dispatch of insets and consumes them. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        ViewInsets.apply(view, insets);
        return WindowInsets.CONSUMED;
    }
}
