// Stand-in for the maker's map engine track recorder (track engine of the map engine library, not rebuilt):
// turns Locations into track points (distance, time), writes them into the TrackStore and keeps the
// recording track.
package gis.app.base.core.common.data.track;

import android.location.Location;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TrackRecorder {

    /** Fixes less accurate than this (metres) are not recorded. */
    public static final float MAX_ACCURACY = 100f;

    public static TrackRecorder instance;
    /** The track being recorded (null when none). */
    public static Track currentTrack;

    public final TrackStore trackStore = new TrackStore();
    /** The recorder's track (the recording one, or the one last set by create time). */
    public Track track;
    /** Same track as {@link #track}: what the recorder shows as recording (a blank track when none). */
    public Track recordInfo = new Track();
    /** Why the last fix gave no point. */
    public final StringBuilder statusMessage = new StringBuilder();
    public boolean crossDayPrompted;
    /** True once a point of the recording track falls on a later day than its creation. */
    public boolean crossDay;
    public boolean streamOpened;

    private boolean networkTrack = true;
    private boolean recording;
    private long startTime;
    private TrackPoint lastPoint;

    public static synchronized TrackRecorder getInstance() {
        if (instance == null) {
            instance = new TrackRecorder();
        }
        return instance;
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(millis));
    }

    /** Create time of the recorder's track, "" when there is none. */
    public String getCreateTime() {
        return track == null ? "" : track.getCreateTime();
    }

    /** Makes the stored track with this create time the recorder's track (to continue it). */
    public void setCreateTime(String createTime) {
        Track stored = trackStore.queryTrack(null, createTime);
        if (stored != null) {
            setTrack(stored);
            trackStore.setOpenTrack(createTime);
            startRecording();
        }
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    private void setTrack(Track t) {
        track = t;
        recordInfo = t != null ? t : new Track();
        lastPoint = null;
        crossDay = false;
        if (t != null) {
            java.util.List<TrackPoint> points = trackStore.getPoints(t.getCreateTime());
            if (!points.isEmpty()) {
                lastPoint = points.get(points.size() - 1);
            }
        }
    }

    /**
     * Starts recording: a track of today left open (the app ended while recording) is continued,
     * otherwise a new track stamped now is created.
     */
    public synchronized void startNewTrack() {
        String now = format(System.currentTimeMillis());
        String open = trackStore.getOpenTrack();
        Track openTrack = open.isEmpty() || !open.regionMatches(0, now, 0, 8) ? null : trackStore.queryTrack(null, open);
        if (openTrack != null) {
            setTrack(openTrack);
            trackStore.setOpenTrack(open);
        } else {
            setTrack(trackStore.createTrack(now, 0.0, 0L));
            trackStore.setOpenTrack(now);
        }
        startTime = System.currentTimeMillis();
        startRecording();
    }

    /** Takes the track the store created last as the recorder's track. */
    public void prepare() {
        setTrack(trackStore.queryTrack(null, trackStore.getTrackCreateTime()));
        startTime = System.currentTimeMillis();
        statusMessage.setLength(0);
    }

    public void startRecording() {
        recording = track != null;
        currentTrack = track;
    }

    public void setNetworkTrack(boolean networkTrack) {
        this.networkTrack = networkTrack;
    }

    public void setCrossDayPrompted(boolean crossDayPrompted) {
        this.crossDayPrompted = crossDayPrompted;
    }

    /**
     * A point for this fix, or null (reason in {@link #statusMessage}): a network fix while network
     * tracks are off, a fix less accurate than {@link #MAX_ACCURACY}, or one not later than the last point.
     */
    public synchronized TrackPoint createTrackPoint(Location location) {
        statusMessage.setLength(0);
        if (location == null) {
            statusMessage.append("无定位信息");
            return null;
        }
        if (!networkTrack && "network".equals(location.getProvider())) {
            statusMessage.append("网络定位不记录轨迹");
            return null;
        }
        if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY) {
            statusMessage.append("GPS精度过低");
            return null;
        }
        long time = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        String timeText = format(time);
        if (lastPoint != null && lastPoint.time != null && timeText.compareTo(lastPoint.time) < 0) {
            statusMessage.append("定位时间早于上一个轨迹点");
            return null;
        }
        TrackPoint point = new TrackPoint();
        point.longitude = location.getLongitude();
        point.latitude = location.getLatitude();
        point.time = timeText;
        point.type = TrackPoint.TYPE_GPS;
        point.speed = location.getSpeed();
        point.altitude = location.getAltitude();
        point.direction = location.getBearing();
        point.accuracy = location.getAccuracy();
        double distance = 0;
        if (lastPoint != null) {
            float[] result = new float[1];
            Location.distanceBetween(lastPoint.latitude, lastPoint.longitude, point.latitude, point.longitude, result);
            distance = lastPoint.distance + result[0];
        }
        point.distance = distance;
        lastPoint = point;
        return point;
    }

    /** Records a point into the recording track. */
    public synchronized void addTrackPoint(TrackPoint point) {
        if (point == null || track == null || !recording) {
            return;
        }
        savePoint(point, track.getCreateTime());
        track.setDistance(point.distance);
        track.setEndTime(point.time);
        if (point.time != null && point.time.compareTo(track.getStartTime()) < 0) {
            track.setStartTime(point.time); // points older than the track (synced from a patrol card): it starts at the first
        }
        track.setDuration(TrackStore.seconds(track.getStartTime(), point.time));
        String day = track.getCreateTime().substring(0, Math.min(8, track.getCreateTime().length()));
        if (point.time != null && !point.time.startsWith(day)) {
            crossDay = true;
        }
    }

    /** Stores a point into the track created at createTime. */
    public void savePoint(TrackPoint point, String createTime) {
        if (point == null || TextUtils.isEmpty(createTime)) {
            return;
        }
        trackStore.insertPoint(point, createTime);
    }

    /** Ends recording: the track gets its end time and totals. */
    public synchronized void stop() {
        if (track != null && recording) {
            if (TextUtils.isEmpty(track.getEndTime())) {
                track.setEndTime(format(System.currentTimeMillis()));
            }
            trackStore.saveTrack(track.getCreateTime());
            trackStore.setOpenTrack(null);
        }
        recording = false;
        currentTrack = null;
    }

    /** Forgets the recorder's track (no longer one to continue) without touching its stored data. */
    public synchronized void resetTrack() {
        trackStore.setOpenTrack(null);
        recording = false;
        track = null;
        recordInfo = new Track();
        currentTrack = null;
        lastPoint = null;
        crossDay = false;
        statusMessage.setLength(0);
    }

    /** Closes a track still recording or left open (logout, exit, ending an unfinished track). */
    public synchronized void closeOpenedTracks() {
        stop();
        String open = trackStore.getOpenTrack();
        if (!open.isEmpty()) {
            trackStore.saveTrack(open);
            trackStore.setOpenTrack(null);
        }
    }

    /** Distance of the recorder's track, e.g. "1.25公里". */
    public String getDistanceText() {
        double metres = track == null ? 0 : track.getDistance();
        return new DecimalFormat("0.00").format(metres / 1000d) + "公里";
    }
}
