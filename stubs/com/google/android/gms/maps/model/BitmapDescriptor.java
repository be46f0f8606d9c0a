// Stand-in for Google Maps' marker icon: the renderer can't be had here (see README).
package com.google.android.gms.maps.model;

public class BitmapDescriptor
{
    final int resourceId;

    BitmapDescriptor(int resourceId)
    {
        this.resourceId = resourceId;
    }
}
