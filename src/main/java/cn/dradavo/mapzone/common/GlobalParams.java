package cn.dradavo.mapzone.common;

/**
 * Device attitude shared between the compass and the map: current direction and tilt in degrees.
 */
public class GlobalParams {
	public static float mDirectionCurrent = 0f;
	public static float mTiltCurrent = 0f;
}
