package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import cn.dradavo.mapzone.bean.TextIconButtonBean;

/**
 * Tool-bar button: icon above its text.
 */
public class TextIconButton extends TextView {
	private TextIconButtonBean bean;

	public TextIconButton(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public TextIconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBean(TextIconButtonBean bean) {
		this.bean = bean;
		setText(bean.getText());
		setCompoundDrawablesWithIntrinsicBounds(0, bean.getIconId(), 0, 0);
	}

	public TextIconButtonBean getBean() {
		return bean;
	}
}
