// Stand-in for the maker's data library screen orientation helper (com.mz_baseas utilities, not rebuilt):
// the orientation the app locked at start.
package com.mz_baseas.mapzone.util;

public class ScreenOrientationUtils {

    private static int orientation;

    public static void setOrientation(int value) {
        orientation = value;
    }

    public static int getOrientation() {
        return orientation;
    }
}
