/*
 * Carries the plug-in's Dart messaging by hand over StandardMessageCodec. setUp opens one
 * BasicMessageChannel per MapApi method and dispatches each incoming argument list to the matching
 * interface call. MapListenerFlutterApi sends events the other way, on one channel per event name.
 * The private readers at the bottom rebuild the data classes from incoming lists, reading list
 * positions in the same order that each toList writes them. A success reply is a one-element list,
 * and a failure reply is a three-element error list.
 */
@file:Suppress("UNCHECKED_CAST")

package locamap.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import locamap.pigeon.LocaMapMessages.*

/**
 * The plug-in's messages to and from Dart. A data class travels as the list of its fields; a call
 * is the list of its arguments, and its reply is [result], or [error class, message, null].
 */
class LocaMapMessages {
    // Holds longitude and latitude or screen x and y, depending on the call, and travels as [x,
    // y].
    data class MapPoint(var x: Double? = null, var y: Double? = null) {
        fun toList() = listOf(x, y)
    }

    // Travels as [[lng, lat], zoom]. A null lngLat is sent as a null first element, not as [null,
    // null].
    data class CameraPosition(var lngLat: MapPoint? = null, var zoom: Double? = null) {
        fun toList() = listOf(lngLat?.toList(), zoom)
    }

    data class ScaleInfo(var distance: Double? = null, var zoom: Double? = null) {
        fun toList() = listOf(distance, zoom)
    }

    // Only decoded, from [[downLeft], [upRight]] inside fitting; it has no toList.
    data class Bounds(var downLeft: MapPoint? = null, var upRight: MapPoint? = null)

    data class CameraFittingOptions(var bounds: Bounds? = null, var verticalPadding: Double? = null, var horizontalPadding: Double? = null)

    data class Symbol(var geometry: MapPoint? = null, var color: String? = null, var iconImage: String? = null, var iconSize: Double? = null)

    data class Circle(var geometry: MapPoint? = null, var color: String? = null, var radius: Double? = null)

    data class Line(var geometry: List<MapPoint>? = null, var color: String? = null, var lineWidth: Double? = null)

    interface MapApi {
        fun setStyle(styleUri: String)
        fun getCameraPosition(): CameraPosition
        fun flyToPosition(cameraPosition: CameraPosition, duration: Long)
        fun getMapMetersPerScreenLpxAtCurrentZoom(): ScaleInfo
        fun getBoundsFittingCameraPosition(cameraFittingOptions: CameraFittingOptions): CameraPosition
        fun setCameraBounds(cameraPosition: CameraPosition)
        fun cancelCameraFlying()
        fun toLngLat(screenPoint: MapPoint): MapPoint
        fun toScreenPoint(lngLat: MapPoint): MapPoint
        fun setAttributionVisible(visible: Boolean)
        fun setScaleBarVisible(visible: Boolean)
        fun setBlockScroll(blockScroll: Boolean)
        fun setBlockZoom(blockZoom: Boolean)
        fun addSymbols(symbols: List<Symbol>): List<String>
        fun removeSymbols(symbolIds: List<String>)
        fun clearSymbols()
        fun addCircles(circles: List<Circle>): List<String>
        fun removeCircles(circleIds: List<String>)
        fun clearCircles()
        fun addLines(lines: List<Line>): List<String>
        fun removeLines(lineIds: List<String>)
        fun clearLines()

        companion object {
            /** Registers one handler per method on dev.flutter.pigeon.MapApi.<method>, or removes them when api is null. */
            fun setUp(binaryMessenger: BinaryMessenger, api: MapApi?) {
                // Each lambda runs with the api as receiver and the decoded argument list as it.
                // Results that are data classes are flattened with toList first, because
                // StandardMessageCodec only writes standard types such as lists, numbers and
                // strings. For example, getCameraPosition replies [[[lng, lat], zoom]].
                val calls = mapOf<String, MapApi.(List<Any?>) -> Any?>(
                    "setStyle" to { setStyle(it[0] as String) },
                    "getCameraPosition" to { getCameraPosition().toList() },
                    "flyToPosition" to { flyToPosition(position(it[0]), (it[1] as Number).toLong()) },
                    "getMapMetersPerScreenLpxAtCurrentZoom" to { getMapMetersPerScreenLpxAtCurrentZoom().toList() },
                    "getBoundsFittingCameraPosition" to { getBoundsFittingCameraPosition(fitting(it[0])).toList() },
                    "setCameraBounds" to { setCameraBounds(position(it[0])) },
                    "cancelCameraFlying" to { cancelCameraFlying() },
                    "toLngLat" to { toLngLat(point(it[0])!!).toList() },
                    "toScreenPoint" to { toScreenPoint(point(it[0])!!).toList() },
                    "setAttributionVisible" to { setAttributionVisible(it[0] as Boolean) },
                    "setScaleBarVisible" to { setScaleBarVisible(it[0] as Boolean) },
                    "setBlockScroll" to { setBlockScroll(it[0] as Boolean) },
                    "setBlockZoom" to { setBlockZoom(it[0] as Boolean) },
                    "addSymbols" to { addSymbols(fields(it[0]).map(::symbol)) },
                    "removeSymbols" to { removeSymbols(it[0] as List<String>) },
                    "clearSymbols" to { clearSymbols() },
                    "addCircles" to { addCircles(fields(it[0]).map(::circle)) },
                    "removeCircles" to { removeCircles(it[0] as List<String>) },
                    "clearCircles" to { clearCircles() },
                    "addLines" to { addLines(fields(it[0]).map(::line)) },
                    "removeLines" to { removeLines(it[0] as List<String>) },
                    "clearLines" to { clearLines() }
                )
                // Every channel is set in this one pass, so calling setUp with a null api clears
                // all 22 handlers.
                calls.forEach { (method, call) ->
                    val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.MapApi.$method", StandardMessageCodec.INSTANCE)
                    channel.setMessageHandler(api?.let {
                        BasicMessageChannel.MessageHandler { message, reply ->
                            reply.reply(
                                try {
                                    // Every void method returns Unit, and Unit is sent as [null].
                                    // A non-list message fails the cast and lands in the catch
                                    // below.
                                    listOf(api.call(message as List<*>).takeUnless { it == Unit })
                                } catch (e: Throwable) {
                                    // Catching Throwable turns cast failures from malformed
                                    // arguments into error replies as well. For example, the tests
                                    // expect removing ids "0" and "x" to reply with
                                    // "NumberFormatException" first. The message may be null.
                                    listOf(e.javaClass.simpleName, e.message, null)
                                }
                            )
                        }
                    })
                }
            }
        }
    }

    class MapListenerFlutterApi(private val binaryMessenger: BinaryMessenger) {
        fun onMapLoaded(callback: (Void?) -> Unit) = send("onMapLoaded", listOf(), callback)
        fun onMapIdle(callback: (Void?) -> Unit) = send("onMapIdle", listOf(), callback)
        fun onCameraChanged(position: CameraPosition, callback: (Void?) -> Unit) = send("onCameraChanged", listOf(position.toList()), callback)
        fun onTouchDown(point: MapPoint, callback: (Void?) -> Unit) = send("onTouchDown", listOf(point.toList()), callback)
        /**
         * Sends both the touch's screen point and its map coordinate, as [[x, y], [lng, lat]].
         */
        fun onTouchUp(point: MapPoint, lngLat: MapPoint, callback: (Void?) -> Unit) =
            send("onTouchUp", listOf(point.toList(), lngLat.toList()), callback)
        fun onActivityPause(callback: (Void?) -> Unit) = send("onActivityPause", listOf(), callback)
        fun onActivityResume(callback: (Void?) -> Unit) = send("onActivityResume", listOf(), callback)

        /**
         * Each send opens a fresh channel. The callback is always given null, whatever Dart
         * replies.
         */
        private fun send(method: String, args: List<Any?>, callback: (Void?) -> Unit) {
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.MapListenerFlutterApi.$method", StandardMessageCodec.INSTANCE)
                .send(args) { callback(null) }
        }
    }
}

/** Dart sends whole numbers as Int or Long and fractions as Double. */
private fun number(value: Any?) = (value as Number?)?.toDouble()

/**
 * Unlike point and the bounds read in fitting, this accepts no null. A null value throws
 * NullPointerException, and a non-list throws ClassCastException.
 */
private fun fields(value: Any?) = value as List<Any?>

/**
 * Dart's whole numbers arrive as Int or Long, so [0, 0] becomes MapPoint(0.0, 0.0). A null list
 * gives a null point, and a list shorter than two items throws IndexOutOfBoundsException.
 */
private fun point(value: Any?) = (value as List<*>?)?.let { MapPoint(number(it[0]), number(it[1])) }

/**
 * Reads [[lng, lat], zoom]. Both parts may be null, but the outer list may not.
 */
private fun position(value: Any?) = fields(value).let { CameraPosition(point(it[0]), number(it[1])) }

/**
 * For example, [[[-10, -10], [10, 10]], 50, 20] gives bounds from (-10, -10) to (10, 10),
 * verticalPadding 50.0 and horizontalPadding 20.0.
 */
private fun fitting(value: Any?) = fields(value).let { f ->
    val bounds = (f[0] as List<*>?)?.let { Bounds(point(it[0]), point(it[1])) }
    CameraFittingOptions(bounds, number(f[1]), number(f[2]))
}

/**
 * Reads [geometry, color, iconImage, iconSize].
 */
private fun symbol(value: Any?) = fields(value).let { Symbol(point(it[0]), it[1] as String?, it[2] as String?, number(it[3])) }

private fun circle(value: Any?) = fields(value).let { Circle(point(it[0]), it[1] as String?, number(it[2])) }

/**
 * A null vertex list gives null geometry, but any null vertex inside the list throws
 * NullPointerException.
 */
private fun line(value: Any?) = fields(value).let { Line((it[0] as List<*>?)?.map { p -> point(p)!! }, it[1] as String?, number(it[2])) }
