// Stand-in for the Flutter engine's Dart executor (not served on a registry): it only holds the
// binary messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Holds only a messenger, while Flutter's executor also runs Dart entrypoints and is itself a
 * BinaryMessenger.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
