/*
 * Hooks the map platform view into Flutter. The engine binding is kept from engine attach. When an
 * activity attaches, a factory is registered under VIEW_TYPE, and it carries the engine's
 * messenger and the activity binding. The factory later turns Dart's creation map into a
 * MapboxMapView and unwraps the activity's Lifecycle from its HiddenLifecycleReference. The engine
 * attach must come first: an activity attach with no stored engine registers nothing.
 */
package com.mibenex.localoresweden

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Registers the map view factory once it has both the engine and the activity. */
class LocaMapPlugin : FlutterPlugin, ActivityAware {
    private var engine: FlutterPlugin.FlutterPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        engine = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        engine = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Reattaching after a configuration change runs this again, so registerViewFactory is
        // called a second time for the same view type with the new binding.
        engine?.run { platformViewRegistry.registerViewFactory(VIEW_TYPE, MapboxMapViewFactory(binaryMessenger, binding)) }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onDetachedFromActivity() {}

    companion object {
        const val VIEW_TYPE = "locamap/mapbox_map_view"
    }
}

/** Creation parameters: a map with "initialStyleString" (the style URI) and "idleDetection". */
class MapboxMapViewFactory(
    private val messenger: BinaryMessenger,
    private val activity: ActivityPluginBinding
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Dart must send both entries with the right types. A null argument map, a missing key or
        // a value of another type throws here, while the view is being created.
        val params = args as Map<*, *>
        return MapboxMapView(
            context,
            messenger,
            (activity.lifecycle as HiddenLifecycleReference).lifecycle,
            activity.activity,
            params["initialStyleString"] as String,
            params["idleDetection"] as Boolean
        )
    }
}
