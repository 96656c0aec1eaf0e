package cn.dradavo.mapzone.bean;

/**
 * Text and icon of one tool-bar button.
 */
public class TextIconButtonBean {
	private final String text;
	private final int iconId;

	public TextIconButtonBean(String text, int iconId) {
		this.text = text;
		this.iconId = iconId;
	}

	public String getText() {
		return text;
	}

	public int getIconId() {
		return iconId;
	}
}
