// Stand-in for Flutter's embedding: the view that the Dart UI renders into (it draws nothing here).
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

public class FlutterView extends View {
    public FlutterView(Context context) {
        super(context);
    }
}
