// Stand-in for Flutter's Android embedding: no engine behind it.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

interface ActivityPluginBinding {
    val activity: Activity

    /** A HiddenLifecycleReference, as the engine hands it. */
    val lifecycle: Any
}
