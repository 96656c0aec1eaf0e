// Stand-in for the maker's camera library (main.com.mapzone_utils_camera, not served by any registry): its settings.
package main.com.mapzone_utils_camera.config;

public class CameraConfig {
    /** False while the attendance form is open (the app switches it per business). */
    public static boolean nonAttendanceMode = true;

    /**
     * The picture a capture hands back: this machine has no camera, so a run or test names an
     * existing image file here and each capture copies it.
     */
    public static String captureSource;
}
