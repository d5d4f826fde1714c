// Stand-in for the Flutter engine (not served on a registry): no Dart VM, only the executor whose
// binary messenger carries method channel traffic between native code and a caller playing Dart.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    private val dartExecutor = DartExecutor()

    fun h(): DartExecutor = dartExecutor

    class DartExecutor {
        private val messenger = BinaryMessenger()

        fun j(): BinaryMessenger = messenger
    }
}
