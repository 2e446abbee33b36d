package com.lantavia.evrovio

import app.gallelix.GalleLixPlugin
import app.res.BackgroundServicePlugin
import com.tremend.oabd.oabd.OabdPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The host activity of the Flutter screens; registers the plugins as Flutter's generated registrant would.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(BackgroundServicePlugin())
        flutterEngine.plugins.add(GalleLixPlugin())
        flutterEngine.plugins.add(OabdPlugin())
    }
}
