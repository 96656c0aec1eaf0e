package cn.dradavo.mapzone.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 程序常量
 */
public class AppConstants {

    // 程序名称（对话框标题、提示文字）
    public static String appName = "巡护";

    // 对话框标题
    public static final String DIALOG_TITLE = "提示";

    // 底图名称 -> 底图图标
    public static Map<String, Integer> mapIcons = new HashMap<String, Integer>();
}
