/*
 * Attaches window-inset handling to the Flutter view once that view exists. onCreate posts one
 * attempt to the decor view and also registers a LayoutListener built from this activity and the
 * decor view. tryApplyWindowInsets searches the view tree for a FlutterView, applies ViewInsets to
 * it, installs an InsetsListener and asks for a new inset pass, then sets insetsApplied so that
 * later calls return at once.
 */
package com.tordefen.yunxing;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import insets.ViewInsets;
import insets.InsetsListener;
import insets.LayoutListener;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

public final class MainActivity extends FlutterActivity {

    public boolean insetsApplied;
    public static final int INITIAL_STATE = 0;

    /**
     * Searches depth-first, checking the view itself before its children and the children in index
     * order, so the first match wins; returns null when there is no match.
     */
    public static FlutterView findFlutterView(View view) {
        if (view instanceof FlutterView) {
            return (FlutterView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                FlutterView flutterView = findFlutterView(child);
                if (flutterView != null) {
                    return flutterView;
                }
            }
        }
        return null;
    }

    public final boolean tryApplyWindowInsets() {
        // Below Android R this returns false without trying, because insetsApplied is only ever
        // set past this check.
        if (insetsApplied || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return insetsApplied;
        }
        View decorView = getWindow().getDecorView();
        FlutterView flutterView = findFlutterView(decorView);
        if (flutterView == null) {
            // Leaves insetsApplied false, so a later call can retry.
            return false;
        }
        ViewInsets.apply(flutterView);
        flutterView.setOnApplyWindowInsetsListener(new InsetsListener());
        flutterView.requestApplyInsets();
        insetsApplied = true;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decor = getWindow().getDecorView();
        decor.post(this::tryApplyWindowInsets);
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this, decor));
    }
}
