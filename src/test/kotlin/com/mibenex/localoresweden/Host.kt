/*
 * Plays the Flutter engine and the Dart side in Robolectric tests. It is its own BinaryMessenger,
 * PlatformViewRegistry and LifecycleOwner, so the plug-in's factory and channel handlers land in
 * its maps. The constructor attaches the engine, then the activity, creates view 0 with idle
 * detection on and lays it out at 800 x 600 px. call encodes the arguments, runs the handler
 * directly and returns the decoded reply. Outgoing messages are decoded into sent and answered at
 * once.
 */
package com.mibenex.localoresweden

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration

/** Plays Flutter and Dart: attaches the plug-in, makes an 800 x 600 px view and calls MapApi. */
class Host : BinaryMessenger, PlatformViewRegistry, LifecycleOwner {
    private val codec = StandardMessageCodec.INSTANCE
    val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val factories = HashMap<String, PlatformViewFactory>()
    /**
     * createUnsafe skips the main-thread check. The registry is RESUMED before the view exists, so
     * later pause and resume events move it from that state.
     */
    val registry = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }

    /** The messages the plug-in sent to Dart: the method name and its decoded arguments. */
    val sent = ArrayList<Pair<String, Any?>>()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view: MapboxMapView
    val map get() = view.getView()

    init {
        val plugin = LocaMapPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, this, this))
        plugin.onAttachedToActivity(object : ActivityPluginBinding {
            override val activity = this@Host.activity
            override val lifecycle = HiddenLifecycleReference(registry)
        })
        val args = mapOf("initialStyleString" to STYLE, "idleDetection" to true)
        // The !! fails unless onAttachedToActivity registered VIEW_TYPE, and it needs the engine
        // binding from the previous step.
        view = factories[LocaMapPlugin.VIEW_TYPE]!!.create(activity, 0, args) as MapboxMapView
        map.layout(0, 0, 800, 600)
    }

    override val lifecycle get() = registry

    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) = factories.put(viewTypeId, factory) == null

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Replying null at once makes every event callback complete synchronously, as if Dart had
     * answered immediately.
     */
    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        sent += channel.substringAfterLast('.') to codec.decodeMessage(message)
        callback?.reply(null)
    }

    fun call(method: String, vararg args: Any?): List<*> {
        var reply: Any? = null
        // The handler must reply before onMessage returns. Otherwise reply is still null and the
        // cast below throws.
        handlers["dev.flutter.pigeon.MapApi.$method"]!!.onMessage(codec.encodeMessage(args.toList())) { reply = codec.decodeMessage(it) }
        return reply as List<*>
    }

    fun touch(x: Float, y: Float) {
        // Coordinates are raw view pixels; at density 1, (400, 300) is the centre of the 800 x 600
        // view.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Advances the paused main looper clock and runs every task due within ms, such as posted
     * style loads and 16 ms camera frames.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    companion object {
        const val STYLE = "mapbox://styles/mapbox/streets-v12"
    }
}
