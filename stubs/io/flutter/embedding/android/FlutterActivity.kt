// Stand-in for the Flutter embedding's activity (not served on a registry): it creates a
// FlutterEngine in onCreate and hands it to configureFlutterEngine, as the engine's activity does.
// No Dart code runs; a caller plays the Dart side through the engine's messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Empty here, while Flutter's default registers the generated plugins with the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }

    val activity: Activity
        get() = this
}
