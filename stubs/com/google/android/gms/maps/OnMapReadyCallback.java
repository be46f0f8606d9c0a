// Stand-in for Google Maps' ready callback: the renderer can't be had here (see README).
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap googleMap);
}
