// Stand-in for the Flutter application base class (not served on a registry).
package h.a.c

import android.app.Application

open class a : Application()
