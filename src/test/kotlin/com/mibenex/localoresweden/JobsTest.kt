/*
 * Checks the plug-in end to end through Host, running against the stub Mapbox classes. Each test
 * gets a fresh Host, drives MapApi calls through their channels and checks the replies, the map's
 * state and the events sent to Dart. reply unwraps a success reply, and rounded trims projection
 * noise to six decimals. host.idle lets posted style loads and animation frames run.
 */
package com.mibenex.localoresweden

import androidx.lifecycle.Lifecycle
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.AnnotationManager
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val host = Host()
    private val mapView = host.map as MapView
    private val gestures = mapView.gestures

    /**
     * Takes element 0 of a success reply. On an error reply that element is a String, so the cast
     * to List throws.
     */
    private fun reply(method: String, vararg args: Any?) = host.call(method, *args)[0] as List<*>
    /**
     * For example, 17.99999987 becomes 18.0.
     */
    private fun rounded(point: Any?) = (point as List<*>).map { Math.round(it as Double * 1e6) / 1e6 }
    private fun fly(lng: Double, lat: Double, zoom: Double, ms: Int = 0) = host.call("flyToPosition", listOf(listOf(lng, lat), zoom), ms)
    private fun center() = reply("getCameraPosition")[0] as List<*>
    private fun sent(method: String) = host.sent.filter { it.first == method }.map { it.second }

    @Test
    fun opensMapViewWithStyleManagersAndIcon() {
        // Expects an empty id list when symbols are added before the main looper has run the style
        // load.
        assertEquals(listOf<Any>(), reply("addSymbols", listOf(listOf(listOf(0, 0), "#FF0000", "MARKER_ICON", 1))))
        host.idle(0)
        val style = mapView.getMapboxMap().getStyle()!!
        assertEquals(Host.STYLE, style.styleURI)
        assertTrue(style.images.containsKey("MARKER_ICON"))
        // Expects three managers. The annotations helper below reads symbols at index 0, circles
        // at 1 and lines at 2.
        assertEquals(3, mapView.annotations.managers.size)
        assertFalse(gestures.rotateEnabled || gestures.pitchEnabled || mapView.compass.enabled)
        assertEquals(1, sent("onMapLoaded").size)
    }

    @Test
    fun changesStyle() {
        host.call("setStyle", "style-b")
        host.idle(0)
        val style = mapView.getMapboxMap().getStyle()!!
        assertEquals("style-b", style.styleURI)
        assertTrue(style.images.containsKey("MARKER_ICON"))
    }

    @Test
    fun readsAndMovesCamera() {
        fly(10.0, 20.0, 3.0)
        assertEquals(listOf(listOf(10.0, 20.0), 3.0), reply("getCameraPosition"))
        // Flies from longitude 10 to 20 over 1000 ms. Cancelling at 500 ms should leave it near
        // 15, and the further 1000 ms must not move it.
        fly(20.0, 20.0, 3.0, 1000)
        host.idle(500)
        host.call("cancelCameraFlying")
        host.idle(1000)
        assertEquals(15.0, center()[0] as Double, 1.0)
        // clearSymbols must not stop this flight. At 990 ms the flight is still short of 30, and
        // after another 20 ms t reaches 1, so the centre lands exactly on 30.
        fly(30.0, 20.0, 3.0, 1000)
        host.call("clearSymbols")
        host.idle(990)
        assertTrue(center()[0] != 30.0)
        host.idle(20)
        assertEquals(listOf(30.0, 20.0), center())
    }

    @Test
    fun scaleIsMetresPerDpAtTheCentre() {
        // At zoom 0 and density 1 the world is 512 px around, so one px at the equator spans
        // 40075017 / 512 ≈ 78272 m.
        assertEquals(40075017.0 / 512, reply("getMapMetersPerScreenLpxAtCurrentZoom")[0] as Double, 200.0)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun convertsDpAtDensityTwo() {
        fly(18.0, 59.0, 1.0)
        // xhdpi means density 2, so at zoom 1 the world is 2048 physical px, or 1024 dp. One dp
        // then spans 40075017 / 1024 m, scaled by cos 59° at that latitude.
        assertEquals(40075017.0 / 1024 * Math.cos(Math.toRadians(59.0)), reply("getMapMetersPerScreenLpxAtCurrentZoom")[0] as Double, 50.0)
        // The 800 x 600 px view is 400 x 300 dp at density 2. The centre should therefore come
        // back as (200, 150), which shows screen points are in dp.
        assertEquals(listOf(200.0, 150.0), reply("toScreenPoint", listOf(18.0, 59.0)))
        assertEquals(listOf(0.0, 0.0), rounded(reply("toScreenPoint", reply("toLngLat", listOf(0, 0)))))
    }

    @Test
    fun fitsBoundsInsideThePadding() {
        // With vertical padding 50 in a 600 px view, the height is the limit. Latitude -10 is
        // expected at y 550 and +10 at y 50, and the x values must stay inside 20..780.
        val fit = reply("getBoundsFittingCameraPosition", listOf(listOf(listOf(-10, -10), listOf(10, 10)), 50, 20))
        fly((fit[0] as List<*>)[0] as Double, (fit[0] as List<*>)[1] as Double, fit[1] as Double)
        val downLeft = rounded(reply("toScreenPoint", listOf(-10, -10)))
        val upRight = rounded(reply("toScreenPoint", listOf(10, 10)))
        assertEquals(listOf(550.0, 50.0), listOf(downLeft[1], upRight[1]))
        assertTrue(downLeft[0] > 20 && upRight[0] < 780)
    }

    @Test
    fun cameraBoundsHoldLaterMoves() {
        // Bounds are set from a camera at (0, 0) with zoom 10.
        host.call("setCameraBounds", listOf(listOf(0, 0), 10))
        fly(90.0, 80.0, 22.0)
        // The request for zoom 22 is expected to be capped at 20.
        assertEquals(20.0, reply("getCameraPosition")[1])
        // The expected value is the view's right edge at zoom 10: 400 px × 360° / (512 × 1024 px)
        // ≈ 0.2747° of longitude.
        assertEquals(400 * 360 / 512.0 / 1024, center()[0] as Double, 1e-9)
    }

    @Test
    fun showsAndHidesUi() {
        host.call("setAttributionVisible", false)
        host.call("setScaleBarVisible", false)
        assertFalse(mapView.attribution.enabled || mapView.logo.enabled || mapView.scalebar.enabled)
    }

    @Test
    fun blocksGestures() {
        host.call("setBlockScroll", true)
        host.call("setBlockZoom", true)
        assertFalse(gestures.scrollEnabled || gestures.pinchToZoomEnabled || gestures.quickZoomEnabled)
    }

    /** Removing by a non-numeric id gives an error reply and leaves the map as it was. */
    private fun annotations(kind: String, manager: Int, item: List<*>) {
        host.idle(0)
        val kept = mapView.annotations.managers[manager] as AnnotationManager<*, *>
        // Ids are expected to be counters in insertion order, returned as strings.
        assertEquals(listOf("0", "1", "2"), reply("add$kind", listOf(item, item, item)))
        // Removing the same id twice is expected to remove one annotation and raise no error.
        host.call("remove$kind", listOf("1", "1"))
        assertEquals(listOf(0L, 2L), kept.annotations.map { it.id })
        // The id "0" comes before the bad one, yet the next assertion expects both annotations to
        // remain.
        assertEquals("NumberFormatException", host.call("remove$kind", listOf("0", "x"))[0])
        assertEquals(2, kept.annotations.size)
        host.call("clear$kind")
        assertEquals(0, kept.annotations.size)
    }

    @Test
    fun symbols() = annotations("Symbols", 0, listOf(listOf(18, 59), "#FF0000", "MARKER_ICON", 1))

    @Test
    fun circles() = annotations("Circles", 1, listOf(listOf(18, 59), "#00FF00", 8))

    @Test
    fun lines() = annotations("Lines", 2, listOf(listOf(listOf(18, 59), listOf(19, 60)), "#0000FF", 2))

    @Test
    fun sendsMapEvents() {
        host.idle(0)
        // Expects this event order on the first looper run after creation.
        assertEquals(listOf("onActivityResume", "onMapLoaded", "onMapIdle"), host.sent.map { it.first })
        host.sent.clear()
        fly(18.0, 59.0, 4.0)
        // onCameraChanged's arguments are [[[lng, lat], zoom]], one position wrapped in the
        // argument list.
        assertEquals(listOf(listOf(listOf(18.0, 59.0), 4.0)), sent("onCameraChanged").last())
        assertEquals("onMapIdle", host.sent.last().first)
    }

    @Test
    fun sendsTouchesInPixels() {
        fly(18.0, 59.0, 4.0)
        host.touch(400f, 300f)
        // At density 1, onTouchDown reports the raw px. onTouchUp's second argument is the map
        // coordinate under the touch, which here is the camera centre.
        assertEquals(listOf(listOf(400.0, 300.0)), sent("onTouchDown").single())
        assertEquals(listOf(18.0, 59.0), rounded((sent("onTouchUp").single() as List<*>)[1]))
    }

    @Test
    fun forwardsLifecycleUntilDisposed() {
        // Drops the creation events, so only the events after this line are compared.
        host.sent.clear()
        host.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        host.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        host.view.dispose()
        // After dispose, this pause and the camera move below are expected to send nothing, and
        // every channel handler is expected to be gone.
        host.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        mapView.getMapboxMap().setCamera(CameraOptions())
        assertEquals(listOf("onActivityPause", "onActivityResume"), host.sent.map { it.first })
        assertTrue(host.handlers.isEmpty())
    }
}
