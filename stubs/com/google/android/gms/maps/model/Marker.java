// Stand-in for Google Maps' marker, a renderer that can't be had here (see README). Its view is
// its icon on the map; tapping it centres the camera on it and shows its info window.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

public class Marker
{
    public final ImageView view;
    public final float anchorU, anchorV;
    private final GoogleMap map;
    private final String title;
    private final LatLng position;

    public Marker(GoogleMap map, MarkerOptions options, Context context)
    {
        this.map = map;
        title = options.title;
        position = options.position;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        view = new ImageView(context);
        // Without an icon the view stays empty, unlike Google Maps, which draws its default
        // marker.
        if(options.icon != null)
            view.setImageResource(options.icon.resourceId);
        view.setContentDescription(title);
        view.setTag(this);
        view.setOnClickListener(v -> {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, map.cameraZoom));
            showInfoWindow();
        });
    }

    public String getTitle()
    {
        return title;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public void showInfoWindow()
    {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow()
    {
        map.hideInfoWindow(this);
    }
}
