package cn.dradavo.mapzone.view;

/**
 * Navigation line to a target on the map; exists only while navigating.
 */
public class NavigationHelper {
	private static NavigationHelper instance;
	private double targetX;
	private double targetY;

	public static NavigationHelper getInstance() {
		return instance;
	}

	public static void start(double x, double y) {
		instance = new NavigationHelper();
		instance.targetX = x;
		instance.targetY = y;
	}

	public static void stop() {
		instance = null;
	}

	public void refresh() {
		cn.dradavo.mapzone.application.MapzoneApplication.getInstance().getMapControl().refresh();
	}
}
