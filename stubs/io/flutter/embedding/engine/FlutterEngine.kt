// Stand-in for the Flutter engine (not served on a registry): no Dart VM, only the executor whose
// binary messenger carries method channel traffic between native code and a caller playing Dart.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's engine, whose constructors all require one and attach to
 * native code.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
