// Stand-in for the maker's map controls location view (map controls library, not rebuilt): a view laid over
// the map that follows the GPS locator and marks the current position (and accuracy circle) on the map.
package main.cn.forestar.mapzone.map_controls.mapcontrol.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.calvira.dradavo.location.LocationListener;

import geo.map.core.engine.base.data.location.TrackLocator;

public class GPSLocationView extends View implements LocationListener {

    private TrackLocator locationProvider;
    private MapControl mapControl;
    private Location location;
    private boolean following;

    public GPSLocationView(Context context) {
        super(context);
    }

    public GPSLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GPSLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setmMyLocationProvider(TrackLocator provider) {
        this.locationProvider = provider;
    }

    public void setMapControl(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    /** Starts the locator and follows its fixes. */
    public void startLocating() {
        if (locationProvider == null) {
            locationProvider = TrackLocator.getInstance(getContext());
        }
        locationProvider.start();
        start();
    }

    /** Follows the locator's fixes. */
    public void start() {
        following = true;
        if (locationProvider != null) {
            locationProvider.register(this);
        }
    }

    /** Stops following fixes; the last position stays marked. */
    public void stop() {
        following = false;
        if (locationProvider != null) {
            locationProvider.unregister(this);
        }
    }

    /** Marks a position (a fix from any source). */
    public void addLocation(Location location) {
        this.location = location;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (location == null || mapControl == null) {
            return;
        }
        float[] s = mapControl.toScreen(location.getLongitude(), location.getLatitude());
        float x = s[0] + mapControl.getLeft() - getLeft();
        float y = s[1] + mapControl.getTop() - getTop();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (location.hasAccuracy()) {
            paint.setColor(Color.argb(60, 0, 120, 255));
            canvas.drawCircle(x, y, (float) (location.getAccuracy() / mapControl.getMetresPerPixel()), paint);
        }
        paint.setColor(Color.rgb(0, 120, 255));
        canvas.drawCircle(x, y, 10f, paint);
    }

    @Override
    public void onLocationChanged(Location location) {
        addLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onSatelliteStatus(int numSatellites, int numSvsUsedInFix) {
    }

    @Override
    public void onFirstFix(long timeToFirstFix, String model) {
    }
}
