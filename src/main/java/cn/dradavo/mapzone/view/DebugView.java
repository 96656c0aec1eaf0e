package cn.dradavo.mapzone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Debug line of the map screen; shown only when the "debug" setting is on.
 */
public class DebugView extends TextView {
	public DebugView(Context context) {
		super(context);
	}

	public DebugView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refresh() {
		boolean debug = com.calvira.dradavo.util.AppSettings.getInstance().getBoolean("debug", false);
		setVisibility(debug ? View.VISIBLE : View.GONE);
	}
}
