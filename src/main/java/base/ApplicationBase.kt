package base

import android.app.Application

/** The base class of the app's Application. */
open class ApplicationBase : Application()
