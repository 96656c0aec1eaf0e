// Stand-in for the maker's sensor library orientation sample (sensor utilities, not rebuilt): azimuth,
// pitch and roll in degrees.
package lib.core.base.common.util.sensor.model;

public class OrientationData {

    public final float azimuth;
    public final float pitch;
    public final float roll;

    public OrientationData(float azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
    }
}
