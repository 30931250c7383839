// Stand-in for Flutter's embedding: maps a Dart asset path to its key in the APK's assets.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
