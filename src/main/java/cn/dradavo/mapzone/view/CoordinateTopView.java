package cn.dradavo.mapzone.view;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Location row at the top of the map: coordinates, satellites and provider state.
 */
public class CoordinateTopView extends TextView {
	private Location lastLocation;
	private int visible;
	private int used;
	private String providerState = "";

	public CoordinateTopView(Context context) {
		super(context);
	}

	public CoordinateTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showNoLocation() {
		lastLocation = null;
		setText("无定位");
	}

	public void setProviderDisabled(String provider) {
		providerState = provider + "已关闭";
		refresh();
	}

	public void setProviderEnabled(String provider) {
		providerState = "";
		refresh();
	}

	public void resume() {
		refresh();
	}

	public void updateLocation(Location location) {
		lastLocation = location;
		refresh();
	}

	public void updateSatellites(int visible, int used) {
		this.visible = visible;
		this.used = used;
		refresh();
	}

	public void refresh() {
		StringBuilder sb = new StringBuilder();
		if (lastLocation != null) {
			sb.append(String.format(Locale.US, "%.6f,%.6f ", lastLocation.getLongitude(), lastLocation.getLatitude()));
		}
		sb.append("卫星 ").append(used).append('/').append(visible);
		if (providerState.length() > 0) {
			sb.append(' ').append(providerState);
		}
		setText(sb.toString());
	}
}
