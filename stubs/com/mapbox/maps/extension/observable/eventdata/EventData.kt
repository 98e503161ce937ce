// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps.extension.observable.eventdata

class MapLoadedEventData

class MapIdleEventData

class CameraChangedEventData
