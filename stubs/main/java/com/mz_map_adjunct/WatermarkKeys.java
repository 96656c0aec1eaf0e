// Stand-in for the maker's attachment library (main.java.com.mz_map_adjunct, not served by any registry):
// the keys of a picture watermark configuration.
package main.java.com.mz_map_adjunct;

public class WatermarkKeys {
    public static final String MARGIN = "margin";
    public static final String PADDING = "padding";
    public static final String TEXT_COLOR = "textColor";
    public static final String BACKGROUND_COLOR = "backgroundColor";
    public static final String LINE_SPACING = "lineSpacing";
    public static final String TEXT_SIZE = "textSize";
    public static final String TEXT = "text";
}
