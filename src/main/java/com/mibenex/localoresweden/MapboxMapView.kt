/*
 * Hosts a Mapbox map as a Flutter platform view and answers the Pigeon MapApi calls that the Dart
 * side makes on it. The constructor builds and configures the map, registers this object as the
 * MapApi handler, hooks map, camera and touch events that are pushed back through
 * MapListenerFlutterApi, starts loading the style and observes the activity lifecycle. Once the
 * style has loaded, three annotation managers (points, circles, lines) are created and the marker
 * icon is registered; the add, remove and clear calls work through those managers and exchange
 * their numeric annotation ids as strings. Screen points passed to toLngLat and returned by
 * toScreenPoint are in dp, converted with the system display density. dispose undoes the handler
 * and observer registration and destroys the map.
 */
package com.mibenex.localoresweden

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraBoundsOptions
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.ResourceOptions
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData
import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData
import com.mapbox.maps.extension.observable.eventdata.MapLoadedEventData
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.camera
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createCircleAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import geo.distanceMeters
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import locamap.pigeon.CustomMapView
import locamap.pigeon.LocaMapMessages.CameraFittingOptions
import locamap.pigeon.LocaMapMessages.CameraPosition
import locamap.pigeon.LocaMapMessages.Circle
import locamap.pigeon.LocaMapMessages.Line
import locamap.pigeon.LocaMapMessages.MapApi
import locamap.pigeon.LocaMapMessages.MapListenerFlutterApi
import locamap.pigeon.LocaMapMessages.MapPoint
import locamap.pigeon.LocaMapMessages.ScaleInfo
import locamap.pigeon.LocaMapMessages.Symbol

/**
 * Implements three roles at once: the PlatformView whose getView hands the map to Flutter, the
 * MapApi handler for Dart calls, and a lifecycle observer that forwards pause and resume to Dart.
 */
class MapboxMapView : PlatformView, MapApi, DefaultLifecycleObserver {

    private val context: Context
    private val messenger: BinaryMessenger
    private val lifecycle: Lifecycle
    private val activity: Activity
    private val mapView: MapView
    /**
     * The three managers stay null until onStyleLoaded runs, so add and remove calls that arrive
     * earlier return an empty list or do nothing, and clear calls only schedule the camera
     * restore.
     */
    private var pointAnnotationManager: PointAnnotationManager? = null
    private var polylineAnnotationManager: PolylineAnnotationManager? = null
    private var circleAnnotationManager: CircleAnnotationManager? = null

    constructor(
        context: Context,
        messenger: BinaryMessenger,
        lifecycle: Lifecycle,
        activity: Activity,
        initialStyleString: String,
        idleDetection: Boolean
    ) {
        this.context = context
        this.messenger = messenger
        this.lifecycle = lifecycle
        this.activity = activity
        val initialCameraOptions = CameraOptions.Builder()
            .zoom(0.0)
            .build()
        val resourceOptions = ResourceOptions.Builder()
            .accessToken("YOUR_MAPBOX_ACCESS_TOKEN")
            .build()
        val mapInitOptions = MapInitOptions(
            context = context,
            resourceOptions = resourceOptions,
            cameraOptions = initialCameraOptions,
            textureView = true
        )
        // The map starts at zoom 0 and renders into a TextureView; this same instance is what
        // getView returns.
        mapView = CustomMapView(context, mapInitOptions)
        // Rotation, pitch and both double-tap zoom gestures are switched off, while pinch, quick
        // zoom and scroll start on; setBlockScroll and setBlockZoom can later turn the last three
        // off.
        mapView.gestures.rotateEnabled = false
        mapView.gestures.doubleTapToZoomInEnabled = false
        mapView.gestures.doubleTouchToZoomOutEnabled = false
        mapView.gestures.pitchEnabled = false
        mapView.gestures.pinchToZoomEnabled = true
        mapView.gestures.quickZoomEnabled = true
        mapView.gestures.scrollEnabled = true
        mapView.compass.enabled = false
        mapView.scalebar.ratio = 0.3f
        // The scale bar colours are ARGB hex strings, so each carries its own alpha.
        mapView.scalebar.primaryColor = Color.parseColor("#20000000")
        mapView.scalebar.secondaryColor = Color.parseColor("#60FFFFFF")
        mapView.scalebar.textColor = Color.parseColor("#F0000000")
        // Register the API
        MapApi.setUp(messenger, this)
        // Listeners are attached before loadStyleUri starts, so the map-loaded and first camera
        // events are observed by this object.
        registerMapListeners()
        // The style callback is the only place that leads to initAnnotationManagers; MapApi is
        // already registered at this point, so Dart can call in before any manager exists.
        mapView.getMapboxMap().loadStyleUri(initialStyleString) { style ->
            onStyleLoaded(style)
        }
        // Register lifecycle observer
        lifecycle.addObserver(this)
    }

    private fun onStyleLoaded(style: Style) {
        // Initialize annotation managers after style is loaded
        initAnnotationManagers()
        
    }

    /**
     * Every annotation add, remove or clear calls this. The same camera position is applied twice,
     * at 10 ms and 100 ms, on the main looper, through setCamera, so the view stays where it was
     * while annotation layers update, and a running flight or gesture goes on.
     */
    private fun scheduleCameraRestore() {
        // Re-apply the current camera position with no animation shortly after updates
        Handler(Looper.getMainLooper()).postDelayed({ reapplyCameraEarly() }, 10)
        Handler(Looper.getMainLooper()).postDelayed({ reapplyCameraLate() }, 100)
    }

    /**
     * Reads the camera through getCameraPosition and re-applies only its centre and zoom with
     * setCamera, which has no animation; any exception, such as a null centre, is caught and
     * ignored.
     */
    private fun reapplyCameraEarly() {
        try {
            val position: CameraPosition = getCameraPosition()
            mapView.getMapboxMap().setCamera(CameraOptions.Builder().center(Point.fromLngLat(position.lngLat!!.x!!, position.lngLat!!.y!!)).zoom(position.zoom).build())
        } catch (e: Exception) {
        }
    }

    /**
     * Identical to reapplyCameraEarly; it is the second of the two posts from
     * scheduleCameraRestore, run 90 ms after the first.
     */
    private fun reapplyCameraLate() {
        try {
            val position: CameraPosition = getCameraPosition()
            mapView.getMapboxMap().setCamera(CameraOptions.Builder().center(Point.fromLngLat(position.lngLat!!.x!!, position.lngLat!!.y!!)).zoom(position.zoom).build())
        } catch (e: Exception) {
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is; any other drawable is drawn at its
     * intrinsic size into a new ARGB_8888 bitmap. Both the drawable and its constantState must be
     * non-null or the !! throws.
     */
    private fun drawableToBitmap(context: Context, resourceId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, resourceId)!!
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }
        // newDrawable().mutate() gives a copy with its own state, so the setBounds call below does
        // not change the bounds of the drawable shared by other users of the same resource.
        val mutableDrawable = drawable.constantState!!.newDrawable().mutate()
        val bitmap = Bitmap.createBitmap(
            mutableDrawable.intrinsicWidth,
            mutableDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        mutableDrawable.setBounds(0, 0, canvas.width, canvas.height)
        mutableDrawable.draw(canvas)

        return bitmap
    }

    /**
     * A duration below 1 ms, including 0 or a negative value, jumps at once: a zero-length ease
     * followed by setCamera; for example 0 jumps, while 500 runs flyTo over 500 ms.
     */
    private fun moveCamera(cameraOptions: CameraOptions, duration: Long) {
        if (duration < 1) {
            mapView.camera.easeTo(cameraOptions, MapAnimationOptions.Builder().duration(0).build())
            mapView.getMapboxMap().setCamera(cameraOptions)
        } else {
            mapView.camera.flyTo(
                cameraOptions,
                MapAnimationOptions.mapAnimationOptions {
                    duration(duration)
                }
            )
        }
    }

    /**
     * Metres per pixel times pixels per dp; for example 10 m per pixel at density 2.75 gives 27.5
     * m per dp.
     */
    private fun getMetersPerDp(): Double {
        return getMetersPerPixel() * getPixelsPerDp()
    }

    /**
     * Takes the camera centre, finds its pixel, steps one pixel down on screen, converts back to a
     * coordinate and hands both points to distanceMeters, so the result is the ground length of
     * one vertical pixel at the centre.
     */
    private fun getMetersPerPixel(): Double {
        // Compute at a central coordinate using two pixels one pixel apart
        val center = mapView.getMapboxMap().cameraState.center
        val p1 = mapView.getMapboxMap().pixelForCoordinate(center)
        val p2 = ScreenCoordinate(p1.x, p1.y + 1)
        val geo2 = mapView.getMapboxMap().coordinateForPixel(p2)
        return distanceMeters(center, geo2)
    }

    /**
     * Converting 1 dp to pixels yields the density itself, for example 3.0 on a density-3 screen.
     */
    private fun getPixelsPerDp(): Double {
        return 1.0.dpToPx()
    }

    /**
     * Divides by the system display density; for example 300 px at density 3 becomes 100 dp.
     */
    private fun Double.pxToDp(): Double {
        val density = Resources.getSystem().displayMetrics.density
        return this / density
    }
    
    /**
     * Multiplies by the system display density; for example 10 dp at density 3 becomes 30 px.
     */
    private fun Double.dpToPx(): Double {
        val density = Resources.getSystem().displayMetrics.density
        return this * density
    }

    /**
     * Layer order is fixed by belowLayerId: circles sit below points and lines below circles, so
     * markers draw over circles and circles over lines. getStyle()!! requires a loaded style,
     * which is why this runs only from onStyleLoaded.
     */
    private fun initAnnotationManagers() {
        pointAnnotationManager = mapView.annotations.createPointAnnotationManager(
            AnnotationConfig(layerId = "points")
        )
        circleAnnotationManager = mapView.annotations.createCircleAnnotationManager(
            AnnotationConfig(belowLayerId = "points", layerId = "circles")
        )
        polylineAnnotationManager = mapView.annotations.createPolylineAnnotationManager(
            AnnotationConfig(belowLayerId = "circles",  layerId = "lines")
        )
        
        // Enable icon overlap settings for point manager
        pointAnnotationManager!!.iconAllowOverlap = true
        // With both flags set, symbols are drawn even when they overlap each other or other
        // labels, and they do not block labels placed later.
        pointAnnotationManager!!.iconIgnorePlacement = true
        
        // Register the default marker icon bitmap
        val markerBitmap = drawableToBitmap(this.context, R.drawable.mapbox_marker_icon_default)
        // The third argument marks the image as an SDF icon, which is what lets withIconColor in
        // addSymbols tint it per symbol; addSymbols refers to it by the MARKER_ICON id.
        mapView.getMapboxMap().getStyle()!!.addImage(
            "MARKER_ICON",
            markerBitmap,
            true
        )
    }

    private fun registerMapListeners() {
        mapView.getMapboxMap().addOnMapLoadedListener { onMapLoaded(it) }
        mapView.getMapboxMap().addOnMapIdleListener { onMapIdle(it) }
        mapView.getMapboxMap().addOnCameraChangeListener { onCameraChanged(it) }
        registerTouchListener()
    }

    private fun onMapIdle(eventData: MapIdleEventData) {
        MapListenerFlutterApi(messenger).onMapIdle {}
    }

    /**
     * Runs on every camera change, animations included, and sends Dart the same centre and zoom
     * that getCameraPosition would return; the reply callback is empty.
     */
    private fun onCameraChanged(eventData: CameraChangedEventData) {
        val cameraState = mapView.getMapboxMap().cameraState
        val center = MapPoint().apply {
            x = cameraState.center.longitude()
            y = cameraState.center.latitude()
        }
        val cp = CameraPosition().apply {
            lngLat = center
            zoom = cameraState.zoom
        }
        MapListenerFlutterApi(messenger).onCameraChanged(cp) {}
        
    }

    private fun onMapLoaded(eventData: MapLoadedEventData) {
        MapListenerFlutterApi(messenger).onMapLoaded {}
    }

    private fun registerTouchListener() {
        // Coordinates from the MotionEvent are raw view pixels, unlike the dp units used by
        // toLngLat and toScreenPoint.
        mapView.setOnTouchListener { _, event ->
            val screenPoint = MapPoint().apply {
                x = event.x.toDouble()
                y = event.y.toDouble()
            }
            
            // Only down and up are reported; move, cancel and other actions send nothing. On up
            // the pixel is also converted to longitude and latitude.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    MapListenerFlutterApi(messenger).onTouchDown(screenPoint) {}
                }
                MotionEvent.ACTION_UP -> {
                    val geoCoordinate = mapView.getMapboxMap().coordinateForPixel(
                        ScreenCoordinate(event.x.toDouble(), event.y.toDouble())
                    )
                    val geoPoint = MapPoint().apply {
                        x = geoCoordinate.longitude()
                        y = geoCoordinate.latitude()
                    }
                    MapListenerFlutterApi(messenger).onTouchUp(screenPoint, geoPoint) {}
                }
            }
            // Returning false leaves the event unconsumed, so the map's own gesture handling still
            // receives it.
            false
        }
    }

    override fun getView(): android.view.View {
        return mapView
    }

    /**
     * One flag drives both the attribution button and the logo.
     */
    fun setAttributionAndLogoEnabled(enabled: Boolean) {
        mapView.attribution.enabled = enabled
        mapView.logo.enabled = enabled
    }

    fun setScaleBarEnabled(enabled: Boolean) {
        mapView.scalebar.enabled = enabled
    }

    fun setScrollGestureEnabled(enabled: Boolean) {
        // The argument is a block flag, so true turns scrolling off and false turns it on.
        mapView.gestures.scrollEnabled = !enabled
    }

    fun setZoomGesturesEnabled(enabled: Boolean) {
        // As with scrolling, true blocks zoom by turning off both pinch and quick zoom.
        mapView.gestures.pinchToZoomEnabled = !enabled
        mapView.gestures.quickZoomEnabled = !enabled
    }

    //// MapApi methods (Pigeon interface)
    override fun setStyle(styleUri: String) {
        // A new style carries no images, so the marker icon is added again inside the load
        // callback; the annotation managers are not recreated here.
        mapView.getMapboxMap().loadStyleUri(styleUri) {
            it.addImage("MARKER_ICON", drawableToBitmap(context, R.drawable.mapbox_marker_icon_default), true)
        }
    }

    /**
     * x carries longitude and y latitude, the convention used for every MapPoint that holds a
     * coordinate here.
     */
    override fun getCameraPosition(): CameraPosition {
        val cameraState = mapView.getMapboxMap().cameraState
        val center = MapPoint().apply {
            x = cameraState.center.longitude()
            y = cameraState.center.latitude()
        }
        return CameraPosition().apply {
            zoom = cameraState.zoom
            lngLat = center
        }
    }

    
    /**
     * Pitch is forced to 0; lngLat, its x and y must be non-null or the !! throws.
     */
    fun moveToCameraPosition(cameraPosition: CameraPosition, duration: Long) {
        val center = cameraPosition.lngLat!!
        val cameraOptions = CameraOptions.Builder()
            .center(Point.fromLngLat(center.x!!, center.y!!))
            .zoom(cameraPosition.zoom)
            .pitch(0.0)
            .build()
        moveCamera(cameraOptions, duration)
    }

    override fun flyToPosition(cameraPosition: CameraPosition, duration: Long) {
        moveToCameraPosition(cameraPosition, duration)
    }

    /**
     * distance is metres per dp (logical pixel) at the camera centre, paired with the zoom it was
     * measured at.
     */
    override fun getMapMetersPerScreenLpxAtCurrentZoom(): ScaleInfo {
        return ScaleInfo().apply {
            distance = getMetersPerDp()
            zoom = mapView.getMapboxMap().cameraState.zoom
        }
    }

    override fun getBoundsFittingCameraPosition(cameraFittingOptions: CameraFittingOptions): CameraPosition {
        // Only computes a camera; nothing moves. downLeft and upRight give the south-west and
        // north-east corners, and the dp paddings are converted to pixels and applied as top and
        // bottom (vertical) and left and right (horizontal).
        val mapboxMap = mapView.getMapboxMap()
        
        // Create coordinate bounds from the input
        val bounds = CoordinateBounds(
            Point.fromLngLat(cameraFittingOptions.bounds!!.downLeft!!.x!!, cameraFittingOptions.bounds!!.downLeft!!.y!!),
            Point.fromLngLat(cameraFittingOptions.bounds!!.upRight!!.x!!, cameraFittingOptions.bounds!!.upRight!!.y!!)
        )
        
        // Calculate camera options that fit the bounds
        val targetCameraOptions = mapboxMap.cameraForCoordinateBounds(
            bounds,
            EdgeInsets(
                cameraFittingOptions.verticalPadding!!.dpToPx(),
                cameraFittingOptions.horizontalPadding!!.dpToPx(),
                cameraFittingOptions.verticalPadding!!.dpToPx(),
                cameraFittingOptions.horizontalPadding!!.dpToPx()
            )
        )
        
        // Convert back to our CameraPosition format
        return CameraPosition().apply {
            lngLat = MapPoint().apply {
                x = targetCameraOptions.center!!.longitude()
                y = targetCameraOptions.center!!.latitude()
            }
            // cameraForCoordinateBounds fills in centre and zoom, which the !! calls rely on.
            zoom = targetCameraOptions.zoom!!
        }
    }

    override fun setCameraBounds(cameraPosition: CameraPosition) {
        val mapboxMap = mapView.getMapboxMap()
        
        // Create camera options
        val cameraOptions = CameraOptions.Builder()
            .center(Point.fromLngLat(cameraPosition.lngLat!!.x!!, cameraPosition.lngLat!!.y!!))
            .zoom(cameraPosition.zoom)
            .build()
        
        // Calculate bounds from camera options
        val bounds = mapboxMap.coordinateBoundsForCamera(cameraOptions)
        
        // Set the bounds as limits
        val boundsOptions = CameraBoundsOptions.Builder()
            .bounds(bounds)
            .maxZoom(20.0)
            .build()
        
        // The area visible at the given centre and zoom becomes the pan limit, with zoom capped at
        // 20; the camera itself is not moved.
        mapboxMap.setBounds(boundsOptions)
    }

    /**
     * Stops any flight started by flyToPosition as well as any other running camera animator.
     */
    override fun cancelCameraFlying() {
        mapView.camera.cancelAllAnimators()
    }

    // Screen coordinate conversion methods
    override fun toLngLat(screenPoint: MapPoint): MapPoint {
        // The incoming point is in dp and is scaled to pixels first; for example (100, 50) dp at
        // density 2 queries pixel (200, 100).
        val mapboxMap = mapView.getMapboxMap()
        val geoCoordinate = mapboxMap.coordinateForPixel(
            ScreenCoordinate(screenPoint.x!!.dpToPx(), screenPoint.y!!.dpToPx())
        )
        return MapPoint().apply {
            x = geoCoordinate.longitude()
            y = geoCoordinate.latitude()
        }
    }

    /**
     * The pixel result is scaled back to dp, the inverse of toLngLat, so the two round-trip at the
     * same density.
     */
    override fun toScreenPoint(lngLat: MapPoint): MapPoint {
        val mapboxMap = mapView.getMapboxMap()
        val screenCoordinate = mapboxMap.pixelForCoordinate(
            Point.fromLngLat(lngLat.x!!, lngLat.y!!)
        )
        return MapPoint().apply {
            x = screenCoordinate.x.pxToDp()
            y = screenCoordinate.y.pxToDp()
        }
    }

    override fun setAttributionVisible(visible: Boolean) {
        setAttributionAndLogoEnabled(visible)
    }

    override fun setScaleBarVisible(visible: Boolean) {
        setScaleBarEnabled(visible)
    }

    /**
     * Passed straight through; setScrollGestureEnabled inverts it, so true disables scrolling.
     */
    override fun setBlockScroll(blockScroll: Boolean) {
        setScrollGestureEnabled(blockScroll)
    }

    /**
     * Passed straight through; setZoomGesturesEnabled inverts it, so true disables pinch and quick
     * zoom.
     */
    override fun setBlockZoom(blockZoom: Boolean) {
        setZoomGesturesEnabled(blockZoom)
    }

    // Symbol management methods
    override fun addSymbols(symbols: List<Symbol>): List<String> {
        // Each Symbol needs non-null geometry x and y, iconImage and iconSize, and a colour string
        // Color.parseColor accepts. The halo width is five times the icon size, for example 0.8
        // gives 4.0.
        if (pointAnnotationManager == null) return emptyList()
        
        val symbolOptions = symbols.map { symbol ->
            PointAnnotationOptions()
                .withGeometry(Point.fromLngLat(symbol.geometry!!.x!!, symbol.geometry!!.y!!))
                .withIconColor(Color.parseColor(symbol.color))
                .withIconImage(symbol.iconImage!!)
                .withIconSize(symbol.iconSize!!)
                .withIconHaloColor("rgba(0, 0, 0, 0.15)")
                .withIconHaloWidth(symbol.iconSize!! * 5.0)
                .withIconAnchor(IconAnchor.CENTER)
            
        }
        
        // Ids come back in the order of the input list, as decimal strings of each annotation's
        // Long id.
        val pointAnnotations = pointAnnotationManager!!.create(symbolOptions)
        scheduleCameraRestore()
        return pointAnnotations.map { s -> s.id.toString() }
    }

    override fun removeSymbols(symbolIds: List<String>) {
        if (pointAnnotationManager == null) return
        
        // Every id must parse as a Long or toLong throws; ids that match no current annotation are
        // skipped without error.
        val symbolIdsLong = symbolIds.map { it.toLong() }
        val annotationsToRemove = pointAnnotationManager!!.annotations.filter { 
            symbolIdsLong.contains(it.id) 
        }
        pointAnnotationManager!!.delete(annotationsToRemove)
        scheduleCameraRestore()
    }

    override fun clearSymbols() {
        // Safe-call, so this does nothing before the style has loaded, but the camera restore is
        // still scheduled.
        pointAnnotationManager?.deleteAll()
        scheduleCameraRestore()
    }

    // Circle management methods
    override fun addCircles(circles: List<Circle>): List<String> {
        // Each Circle needs non-null geometry and radius; blur is fixed at 0.1 for all circles.
        if (circleAnnotationManager == null) return emptyList()
        
        val circleOptions = circles.map { circle ->
            CircleAnnotationOptions()
                .withGeometry(Point.fromLngLat(circle.geometry!!.x!!, circle.geometry!!.y!!))
                .withCircleColor(Color.parseColor(circle.color))
                .withCircleRadius(circle.radius!!)
                .withCircleBlur(0.1)
        }
        
        // Returned ids line up with the input order and are what removeCircles expects back.
        val circleAnnotations = circleAnnotationManager!!.create(circleOptions)
        scheduleCameraRestore()
        return circleAnnotations.map { c -> c.id.toString() }
    }

    override fun removeCircles(circleIds: List<String>) {
        if (circleAnnotationManager == null) return
        
        val circleIdsLong = circleIds.map { it.toLong() }
        val annotationsToRemove = circleAnnotationManager!!.annotations.filter { 
            circleIdsLong.contains(it.id) 
        }
        circleAnnotationManager!!.delete(annotationsToRemove)
        scheduleCameraRestore()
    }

    override fun clearCircles() {
        circleAnnotationManager?.deleteAll()
        scheduleCameraRestore()
    }

    // Line management methods
    override fun addLines(lines: List<Line>): List<String> {
        // Each Line needs a non-null point list whose points all have x and y; blur is fixed at
        // 1.0 and joins are rounded.
        if (polylineAnnotationManager == null) return emptyList()
        
        val lineOptions = lines.map { line ->
            PolylineAnnotationOptions()
                .withGeometry(LineString.fromLngLats(
                    line.geometry!!.map { point -> Point.fromLngLat(point.x!!, point.y!!) }
                ))
                .withLineColor(Color.parseColor(line.color))
                .withLineWidth(line.lineWidth!!)
                .withLineBlur(1.0)
                .withLineJoin(LineJoin.ROUND)
            
        }
        
        val polylineAnnotations = polylineAnnotationManager!!.create(lineOptions)
        scheduleCameraRestore()
        return polylineAnnotations.map { l -> l.id.toString() }
    }

    override fun removeLines(lineIds: List<String>) {
        if (polylineAnnotationManager == null) return
        
        // Same parsing as removeSymbols: a non-numeric id throws, an unknown one is ignored.
        val lineIdsLong = lineIds.map { it.toLong() }
        val annotationsToRemove = polylineAnnotationManager!!.annotations.filter { 
            lineIdsLong.contains(it.id) 
        }
        polylineAnnotationManager!!.delete(annotationsToRemove)
        scheduleCameraRestore()
    }



    override fun clearLines() {
        // Like clearSymbols and clearCircles, the restore is scheduled even when no manager exists
        // yet.
        polylineAnnotationManager?.deleteAll()
        scheduleCameraRestore()
    }

    override fun onPause(owner: LifecycleOwner) {
        // Forwards the activity pause to Dart; the reply is dropped by noopPause.
        MapListenerFlutterApi(messenger).onActivityPause { noopPause(it) }
    }

    override fun onResume(owner: LifecycleOwner) {
        MapListenerFlutterApi(messenger).onActivityResume { noopResume(it) }
    }

    // No-op callbacks for MapListenerFlutterApi interactions
    private fun noopPause(result: Void?) {}

    private fun noopResume(result: Void?) {}

    override fun dispose() {
        // Removes the lifecycle observer, clears the MapApi handler by registering null, then
        // destroys the map, so later Dart calls are no longer routed to this view.
        lifecycle.removeObserver(this)
        MapApi.setUp(messenger, null)
        mapView.onDestroy()
    }
}
