// Stand-in for the Flutter application base class (not served on a registry).
package io.flutter.app

import android.app.Application

/**
 * Unlike Flutter's FlutterApplication, this one does not start the Flutter loader in onCreate.
 */
open class FlutterApplication : Application()
