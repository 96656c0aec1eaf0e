// Stand-in for the maker's map engine track record (track engine of the map engine library, not rebuilt):
// one row of the `track` table of <root>/system.db, keyed by its create time (yyyyMMddHHmmss).
package gis.app.base.core.common.data.track;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Track {

    String createTime;
    String name;
    String startTime;
    String endTime;
    /** Metres. */
    double distance;
    /** Seconds. */
    long duration;
    /** xh_is_commited: -1 not uploaded, 1 uploaded, 0 unknown. */
    int uploadStatus;
    String userPhone;
    String mzguid;
    String placeName;
    String cardBarcode;
    String cardTrackId;
    /** track_synch_state: 0 = card track not yet synced. */
    int syncStatus = 1;
    /** track_type: 1 = card track. */
    int sourceType;

    TrackStore store;

    public Track() {
    }

    public String getCreateTime() {
        return createTime;
    }

    /** The track's id: its create time (yyyyMMddHHmmss), the key of its row and points. */
    public String getTrackId() {
        return createTime;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /** End time used when none is stored: 23:59:59 of the day the track was created. */
    public String getDefaultEndTime() {
        String day = createTime != null && createTime.length() >= 8 ? createTime.substring(0, 8)
                : new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return day + "235959";
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getCardTrackId() {
        return cardTrackId;
    }

    public String getCardBarcode() {
        return cardBarcode;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getMzguid() {
        return mzguid;
    }

    public void setMzguid(String mzguid) {
        this.mzguid = mzguid;
    }

    /** Writes start and end time, totals and place name of this track to its row. */
    public void save() {
        TrackStore target = store != null ? store : TrackRecorder.getInstance().trackStore;
        ContentValues values = new ContentValues();
        values.put("startTime", startTime);
        values.put("endTime", endTime);
        values.put("distance", distance);
        values.put("xh_time_sum", duration);
        values.put("placeName", placeName);
        target.update("track", values, " track_create_time = ?", new String[]{createTime});
    }
}
