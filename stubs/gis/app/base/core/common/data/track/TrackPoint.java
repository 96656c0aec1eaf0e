// Stand-in for the maker's map engine track point (track engine of the map engine library, not rebuilt):
// one recorded fix of a track, stored as a row of the `trackPoint` table of <root>/system.db.
package gis.app.base.core.common.data.track;

public class TrackPoint {

    /** Point of a recorded GPS fix (the only type uploaded). */
    public static final int TYPE_GPS = 2;

    long pointId;
    String createTime;
    double longitude;
    double latitude;
    String time;
    int type = TYPE_GPS;
    double speed;
    double altitude;
    double direction;
    double accuracy;
    /** Track distance in metres up to and including this point. */
    double distance;

    public long getPointId() {
        return pointId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /** GPS time, yyyyMMddHHmmss. */
    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public double getSpeed() {
        return speed;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getDirection() {
        return direction;
    }

    public double getDistance() {
        return distance;
    }
}
