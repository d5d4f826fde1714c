// Stand-in for Flutter's generated plugin registrant (not served on a registry). The Dart packages'
// plugins are not part of this repository, so there is nothing to register.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
    }
}
