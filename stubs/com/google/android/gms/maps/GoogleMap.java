// Stand-in for Google Maps' map, a renderer that can't be had here (see README). It draws no
// tiles: each marker is a view with its icon, placed by the Web Mercator projection around the
// camera's target, and the info window of a tapped marker shows above it.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap
{
    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener
    {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    public LatLng cameraTarget = new LatLng(0, 0);
    public float cameraZoom = 2;

    final FrameLayout view;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(Context context)
    {
        view = new MapView(context);
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(this, options, view.getContext());
        view.addView(marker.view, wrapContent());
        return marker;
    }

    public void clear()
    {
        view.removeAllViews();
        infoWindowMarker = null;
        infoWindow = null;
    }

    public void moveCamera(CameraUpdate update)
    {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        view.requestLayout();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        infoWindowClickListener = listener;
    }

    /** Marker's showInfoWindow: the adapter's window, else its contents, else none. */
    public void showInfoWindow(final Marker marker)
    {
        // With no adapter, or when both adapter methods give null, this stub shows no window,
        // where Google Maps shows its default one with the marker's title; contents also appear
        // here bare, without the frame Google Maps puts around them.
        hideInfoWindow(infoWindowMarker);
        View window = null;
        if(infoWindowAdapter != null)
        {
            window = infoWindowAdapter.getInfoWindow(marker);
            if(window == null)
                window = infoWindowAdapter.getInfoContents(marker);
        }
        if(window == null)
            return;
        // The window is a live view here, so views inside it take their own taps, whereas Google
        // Maps draws the window as an image and only the whole window reports a click.
        window.setOnClickListener(v -> {
            if(infoWindowClickListener != null)
                infoWindowClickListener.onInfoWindowClick(marker);
        });
        infoWindowMarker = marker;
        infoWindow = window;
        view.addView(window, wrapContent());
    }

    /** Marker's hideInfoWindow. */
    public void hideInfoWindow(Marker marker)
    {
        if(marker == null || marker != infoWindowMarker)
            return;
        view.removeView(infoWindow);
        infoWindowMarker = null;
        infoWindow = null;
    }

    private static FrameLayout.LayoutParams wrapContent()
    {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    private double scale()
    {
        return 256 * Math.pow(2, cameraZoom);
    }

    private double worldX(double longitude)
    {
        return (longitude + 180) / 360 * scale();
    }

    private double worldY(double latitude)
    {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale();
    }

    private class MapView extends FrameLayout
    {
        MapView(Context context)
        {
            super(context);
            setBackgroundColor(0xFFDDE3E8);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            for(int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                if(child == infoWindow)
                    continue;
                Marker marker = (Marker) child.getTag();
                int x = (int) (getWidth() / 2.0 + worldX(marker.getPosition().longitude) - worldX(cameraTarget.longitude));
                int y = (int) (getHeight() / 2.0 + worldY(marker.getPosition().latitude) - worldY(cameraTarget.latitude));
                x -= (int) (marker.anchorU * child.getMeasuredWidth());
                y -= (int) (marker.anchorV * child.getMeasuredHeight());
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
            if(infoWindow != null)
            {
                View icon = infoWindowMarker.view;
                int x = (icon.getLeft() + icon.getRight() - infoWindow.getMeasuredWidth()) / 2;
                infoWindow.layout(x, icon.getTop() - infoWindow.getMeasuredHeight(), x + infoWindow.getMeasuredWidth(), icon.getTop());
            }
        }

        // A tap on the map, not on a marker or window, closes the window and reports the place.
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Any touch that ends counts as a map click here, drags included, and the stub neither
            // pans nor zooms on gestures, unlike Google Maps.
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                hideInfoWindow(infoWindowMarker);
                double x = worldX(cameraTarget.longitude) + event.getX() - getWidth() / 2.0;
                double y = worldY(cameraTarget.latitude) + event.getY() - getHeight() / 2.0;
                LatLng place = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / scale())))), x / scale() * 360 - 180);
                if(mapClickListener != null)
                    mapClickListener.onMapClick(place);
            }
            return true;
        }
    }
}
