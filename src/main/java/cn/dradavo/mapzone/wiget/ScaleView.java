package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Map scale text ("1:12000"); a tap on the scale switches between ratio and metres per centimetre.
 */
public class ScaleView extends TextView {
	private double scale;
	private boolean showRatio = true;

	public ScaleView(Context context) {
		super(context);
	}

	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void update(double scale, Object unit) {
		this.scale = scale;
		show();
	}

	public double getScale() {
		return scale;
	}

	private void show() {
		if (showRatio) {
			setText("1:" + Math.round(scale));
		} else {
			setText(Math.round(scale / 100.0) + "米");
		}
	}

	public View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRatio = !showRatio;
				show();
			}
		};
	}
}
