package cn.dradavo.mapzone.handler;

import android.view.View;

import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.wiget.TextIconButton;

import java.util.HashMap;

/**
 * Select-tool buttons of the map screen (框选, 追加, 清空).
 */
public class SelectActionHandler {
	private final MainActivity activity;
	private HashMap<String, TextIconButton> buttons = new HashMap<String, TextIconButton>();
	private final View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (String key : buttons.keySet()) {
				TextIconButton b = buttons.get(key);
				b.setSelected(b == v);
			}
			if (v instanceof TextIconButton && "清空".equals(((TextIconButton) v).getText().toString())) {
				activity.clearSelection();
			}
		}
	};

	public SelectActionHandler(MainActivity activity) {
		this.activity = activity;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public void setButtons(HashMap<String, TextIconButton> buttons) {
		this.buttons = buttons;
	}
}
