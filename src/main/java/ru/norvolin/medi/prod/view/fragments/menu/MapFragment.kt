/*
 * Shows one place on a Google map, taking its title, address and coordinates from arguments,
 * placing a marker there and centring the camera on it. The MapView's lifecycle methods are driven
 * from onCreateView. The marker and camera are only set in the async ready callback, after which
 * googleMap holds the map.
 */
package ru.norvolin.medi.prod.view.fragments.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import kotlin.jvm.JvmStatic

import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.view.fragments.ParentFragment

class MapFragment: ParentFragment() {

    var mMapView: MapView? = null
    private var googleMap: GoogleMap? = null

    var title: String? = ""
    var address: String? = ""
    var latitude = 0.0
    var longitude = 0.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_map, container, false)

        val args = arguments
        if (args != null) {
            title = args.getString("title")
            address = args.getString("address")
            latitude = args.getString("latitude")?.toDouble() ?: 0.0
            longitude = args.getString("longitude")?.toDouble() ?: 0.0
        }

        mMapView = view.findViewById(R.id.mapView)
        // MapView needs its own onCreate with the saved state before it can draw; onResume follows
        // at once.
        mMapView?.onCreate(savedInstanceState)

        mMapView?.onResume()

        // Initialization failures are only printed, so the view is still returned.
        try {
            MapsInitializer.initialize(requireActivity().applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        mMapView?.getMapAsync(object: OnMapReadyCallback {
            override fun onMapReady(mMap: GoogleMap) {
                googleMap = mMap
                val position = LatLng(latitude, longitude)

                googleMap?.addMarker(
                    MarkerOptions()
                        .position(position)
                        .title(title)
                        .snippet(address)
                )

                // The camera jumps without animation to the marker at a fixed zoom of 17.
                val cameraPosition: CameraPosition = CameraPosition.Builder().target(position).zoom(17f).build()

                googleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                googleMap?.uiSettings?.isZoomControlsEnabled = true
            }
        })
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }
}
