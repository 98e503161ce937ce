package geo

import com.mapbox.geojson.Point
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement

/** The ground distance in metres between two points. */
fun distanceMeters(from: Point, to: Point) = TurfMeasurement.distance(from, to, TurfConstants.UNIT_METERS)
