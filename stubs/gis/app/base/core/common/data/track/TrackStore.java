// Stand-in for the maker's map engine track database (track engine of the map engine library, not rebuilt):
// keeps tracks and their points in SQLite, <root>/system.db, tables `track` (keyed by track_create_time,
// yyyyMMddHHmmss) and `trackPoint`.
package gis.app.base.core.common.data.track;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.calvira.dradavo.systemDB.ExternalDBHelper;
import com.calvira.dradavo.util.AppSettings;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackStore {

    public static final String TABLE_TRACK = "track";
    public static final String TABLE_POINT = "trackPoint";

    private static ExternalDBHelper db;
    /** Create time of the track this store created last (the recording one). */
    private static String trackCreateTime = "";

    public void attach(Context context) {
        getDb();
    }

    /** The opened system.db; opened (and its tables created) on first use. */
    public synchronized ExternalDBHelper getDb() {
        String path = AppSettings.getInstance().getRootPath() + File.separator + "system.db";
        if (db == null || !db.isOpen() || !path.equals(db.getPath())) {
            db = new ExternalDBHelper(path);
            db.execSQL("CREATE TABLE IF NOT EXISTS track (track_create_time TEXT PRIMARY KEY, trackName TEXT,"
                    + " startTime TEXT, endTime TEXT, xh_time_sum INTEGER DEFAULT 0, distance REAL DEFAULT 0,"
                    + " xh_is_commited TEXT DEFAULT '0', user_phone_num TEXT, mzguid TEXT, check_type TEXT DEFAULT '',"
                    + " placeName TEXT DEFAULT '', ghq_time TEXT, ghq_distance TEXT, actionContent TEXT, mac_address TEXT,"
                    + " device_track_id TEXT, track_synch_state TEXT DEFAULT '1', track_type TEXT DEFAULT '0')");
            db.execSQL("CREATE TABLE IF NOT EXISTS trackPoint (point_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " track_create_time TEXT, point_lon REAL, point_lat REAL, point_gpstime TEXT,"
                    + " point_type INTEGER DEFAULT 2, point_speed REAL, point_altitude REAL, point_direction REAL,"
                    + " point_accuracy REAL, point_distance REAL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS trackState (state_key TEXT PRIMARY KEY, state_value TEXT)");
        }
        return db;
    }

    /** Create time of the track being recorded and not yet ended (kept over an app restart); "" when none. */
    public String getOpenTrack() {
        Cursor c = rawQuery("SELECT state_value FROM trackState WHERE state_key = ?", new String[]{"open_track"});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    public void setOpenTrack(String createTime) {
        getDb().execSQL("INSERT OR REPLACE INTO trackState (state_key, state_value) VALUES (?, ?)",
                new Object[]{"open_track", createTime == null ? "" : createTime});
        trackCreateTime = createTime == null ? "" : createTime;
    }

    public String getTrackCreateTime() {
        return trackCreateTime;
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return getDb().update(table, values, where, args);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return getDb().rawQuery(sql, args);
    }

    /** Number of points stored for the track this store created last. */
    public int getCount() {
        Cursor c = rawQuery("SELECT count(*) FROM trackPoint WHERE track_create_time = ?", new String[]{trackCreateTime});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Creates a track row stamped createTime (yyyyMMddHHmmss) for the signed-in user. */
    public Track createTrack(String createTime, double distance, long duration) {
        ContentValues values = new ContentValues();
        values.put("track_create_time", createTime);
        values.put("trackName", createTime);
        values.put("startTime", createTime);
        values.put("endTime", "");
        values.put("xh_time_sum", duration);
        values.put("distance", distance);
        values.put("xh_is_commited", "0");
        values.put("user_phone_num", AppSettings.getInstance().getString("user_phone_num", ""));
        // the track's guid is the id it is uploaded under (its create time), which the server's
        // track list gives back as trackUUID
        values.put("mzguid", createTime);
        getDb().insert(TABLE_TRACK, values);
        trackCreateTime = createTime;
        return queryTrack(null, createTime);
    }

    /** Tracks of a user, newest first. */
    public List<Track> getTracksByUser(String phone) {
        return queryTracks("SELECT * FROM track WHERE user_phone_num = ? ORDER BY track_create_time DESC",
                new String[]{phone == null ? "" : phone});
    }

    /** The track created at createTime; a non-empty userId must match its user. */
    public Track queryTrack(String userId, String createTime) {
        if (TextUtils.isEmpty(createTime)) {
            return null;
        }
        List<Track> list = TextUtils.isEmpty(userId)
                ? queryTracks("SELECT * FROM track WHERE track_create_time = ?", new String[]{createTime})
                : queryTracks("SELECT * FROM track WHERE track_create_time = ? AND user_phone_num = ?",
                new String[]{createTime, userId});
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Track> queryTrackBySql(String sql) {
        return queryTracks(sql, null);
    }

    private List<Track> queryTracks(String sql, String[] args) {
        List<Track> list = new ArrayList<>();
        Cursor c = rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                list.add(getTrackBean(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Points of a track in recording order. */
    public List<TrackPoint> getPoints(String createTime) {
        List<TrackPoint> list = new ArrayList<>();
        Cursor c = rawQuery("SELECT * FROM trackPoint WHERE track_create_time = ? ORDER BY point_id",
                new String[]{createTime == null ? "" : createTime});
        try {
            while (c.moveToNext()) {
                list.add(getTrackPoint(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Stores a point of the track createTime; the track's distance, end time and duration follow it. */
    public long insertPoint(TrackPoint point, String createTime) {
        ContentValues values = new ContentValues();
        values.put("track_create_time", createTime);
        values.put("point_lon", point.longitude);
        values.put("point_lat", point.latitude);
        values.put("point_gpstime", point.time);
        values.put("point_type", point.type);
        values.put("point_speed", point.speed);
        values.put("point_altitude", point.altitude);
        values.put("point_direction", point.direction);
        values.put("point_accuracy", point.accuracy);
        values.put("point_distance", point.distance);
        point.createTime = createTime;
        point.pointId = getDb().insert(TABLE_POINT, values);
        ContentValues track = new ContentValues();
        track.put("distance", point.distance);
        track.put("endTime", point.time);
        track.put("xh_time_sum", seconds(createTime, point.time));
        update(TABLE_TRACK, track, " track_create_time = ?", new String[]{createTime});
        return point.pointId;
    }

    /** Closes a track: end time (now when none), distance from its last point, duration. */
    public boolean saveTrack(String createTime) {
        Track track = queryTrack(null, createTime);
        if (track == null) {
            return false;
        }
        List<TrackPoint> points = getPoints(createTime);
        if (!points.isEmpty()) {
            track.distance = Math.max(track.distance, points.get(points.size() - 1).distance);
        }
        if (TextUtils.isEmpty(track.endTime)) {
            track.endTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        }
        if (track.duration <= 0) {
            track.duration = seconds(track.startTime, track.endTime);
        }
        track.save();
        return true;
    }

    /** Deletes a track and its points. */
    public void deleteTrack(String createTime) {
        getDb().delete(TABLE_POINT, "track_create_time = ?", new String[]{createTime});
        getDb().delete(TABLE_TRACK, "track_create_time = ?", new String[]{createTime});
    }

    public void deletePoints(String createTime) {
        getDb().delete(TABLE_POINT, "track_create_time = ?", new String[]{createTime});
    }

    /** Marks a card track as synced from its card. */
    public void markSynced(String createTime) {
        ContentValues values = new ContentValues();
        values.put("track_synch_state", "1");
        update(TABLE_TRACK, values, " track_create_time = ?", new String[]{createTime});
    }

    /** Upload state: 1 uploaded, -1 not uploaded. */
    public void updateUploadStatus(String createTime, int status) {
        ContentValues values = new ContentValues();
        values.put("xh_is_commited", String.valueOf(status));
        update(TABLE_TRACK, values, " track_create_time = ?", new String[]{createTime});
    }

    public Track getTrackBean(Cursor c) {
        Track t = new Track();
        t.store = this;
        t.createTime = text(c, "track_create_time");
        t.name = text(c, "trackName");
        t.startTime = text(c, "startTime");
        t.endTime = text(c, "endTime");
        t.duration = (long) number(c, "xh_time_sum");
        t.distance = number(c, "distance");
        t.uploadStatus = (int) number(c, "xh_is_commited");
        t.userPhone = text(c, "user_phone_num");
        t.mzguid = text(c, "mzguid");
        t.placeName = text(c, "placeName");
        t.cardBarcode = text(c, "mac_address");
        t.cardTrackId = text(c, "device_track_id");
        String sync = text(c, "track_synch_state");
        t.syncStatus = TextUtils.isEmpty(sync) ? 1 : (int) number(c, "track_synch_state");
        t.sourceType = (int) number(c, "track_type");
        return t;
    }

    public TrackPoint getTrackPoint(Cursor c) {
        TrackPoint p = new TrackPoint();
        p.pointId = (long) number(c, "point_id");
        p.createTime = text(c, "track_create_time");
        p.longitude = number(c, "point_lon");
        p.latitude = number(c, "point_lat");
        p.time = text(c, "point_gpstime");
        int typeIndex = c.getColumnIndex("point_type");
        p.type = typeIndex < 0 || c.isNull(typeIndex) ? TrackPoint.TYPE_GPS : c.getInt(typeIndex);
        p.speed = number(c, "point_speed");
        p.altitude = number(c, "point_altitude");
        p.direction = number(c, "point_direction");
        p.accuracy = number(c, "point_accuracy");
        p.distance = number(c, "point_distance");
        return p;
    }

    private static String text(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? "" : c.getString(i);
    }

    private static double number(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        if (i < 0 || c.isNull(i)) {
            return 0;
        }
        return c.getDouble(i);
    }

    static long seconds(String start, String end) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            return Math.max(0, (format.parse(end).getTime() - format.parse(start).getTime()) / 1000);
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }
}
