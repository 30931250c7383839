package insets;

import android.view.View;
import android.view.ViewTreeObserver;

import com.tordefen.yunxing.MainActivity;

/** Retries the activity's insets handling on each global layout until it is installed. */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final MainActivity activity;
    private final View decor;

    public LayoutListener(MainActivity activity, View decor) {
        this.activity = activity;
        this.decor = decor;
    }

    @Override
    public void onGlobalLayout() {
        if (activity.tryApplyWindowInsets()) {
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
