package cn.dradavo.mapzone.config;

import java.util.ArrayList;

/**
 * Feature switches of the map screen.
 */
public class APPConfiguration {
	public static class MainPager {
		public static boolean isShowCreateButton = false;
		public static boolean isShowDeleteButton = false;
		public static boolean isShowTrackButton = false;
		public static boolean isShowSelectActionRegion = true;
		public static boolean isShowSelectActionAdd = true;
		public static boolean isShowSelectActionClear = true;
		// main screen opened after login (null: the patrol main screen)
		public static Class<?> mainActivity = null;

		public static Class<?> getMainActivity() {
			return mainActivity;
		}
	}

	public static class projectFunction {
		public static boolean isVerifyAuthorization = true;
	}

	public static class ProjectConfig {
		public static String interfaceForQueryPoint = "";
		public static String interfaceForQueryGetDataDetails = "";
	}

	public static class ShortCutLayer {
		public static ArrayList<String> bottomMenus = new ArrayList<String>();
	}

	public static class MainBottomEditingToolbar {
		public static boolean isShowBufferArea = false;
	}

	public static class SketchTool {
		public static boolean isShowFreeHandPoint = true;
		public static boolean isShowGnssStreamPoint = true;
		public static boolean isShowFile = false;
		public static boolean isShowCenterPoint = true;
	}

	public static class DetailSettings {
		public static boolean isShowEventEditor = true;
	}
}
