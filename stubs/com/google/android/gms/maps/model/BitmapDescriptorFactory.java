// Stand-in for Google Maps' marker icons: the renderer can't be had here (see README).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory
{
    public static BitmapDescriptor fromResource(int resourceId)
    {
        return new BitmapDescriptor(resourceId);
    }
}
