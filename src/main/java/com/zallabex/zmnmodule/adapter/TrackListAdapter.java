/*
 * Shows the current user's patrol tracks in an expandable list grouped by start day, and drives
 * each row's patrol-card sync and server upload. reloadTracks fills groupKeys and tracksByGroup
 * from the track store, and every adapter getter reads through those two, so positions hold only
 * until the next reload. ChildHolder binds one recycled row to a Track and picks which of the
 * tracking label, sync button and upload button is shown. On a successful sync it stores the
 * card's points, marks the track synced and chains into uploadTrack. The sync paths cast the
 * context to XhListTrackActivity.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradavo.mapzone.config.APPConfiguration;

import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhListTrackActivity;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsSyncCallback;
import com.zallabex.zmnmodule.patrolcards.bean.LocationBean;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.log.TrackEventCollector;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;
import com.zallabex.zmnmodule.network3.TrackUploader;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.utils.weight.NetworkChecker;
import gis.app.base.core.common.data.track.Track;
import gis.app.base.core.common.data.track.TrackPoint;
import gis.app.base.core.common.data.track.TrackRecorder;
import gis.app.base.core.common.data.track.TrackStore;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TrackListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater = null;
    private List<String> groupKeys = new ArrayList<String>();
    /**
     * Tracks per day key; group positions come from the order of groupKeys, not from this map.
     */
    private LinkedHashMap<String, List<Track>> tracksByGroup = new LinkedHashMap<String, List<Track>>();
    /**
     * Raw list from the last reload; it may be null when the store returns none, and then both
     * group structures stay empty.
     */
    List<Track> tracks = new ArrayList<>();
    /**
     * Parses a track's compact create and end time strings, fourteen digits from year down to
     * second, into milliseconds for the sync time window.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    Context context;

    /**
     * Handed to PatrolCardsModel on every sync so the card read can report progress.
     */
    ProgressBar progressBar;

    public TrackListAdapter(Context context, ProgressBar progressBar) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.progressBar = progressBar;
        // Builds the groups at once, so the track store and user session must already be available
        // when the adapter is created.
        reloadTracks();
    }

    @Override
    public Track getChild(int groupPosition, int childPosition) {
        // Positions index groupKeys first, then that day's list; both come from the last
        // reloadTracks.
        return tracksByGroup.get(groupKeys.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions; hasStableIds returns false, so the list does not rely on them
        // across changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder = null;
        View vi = convertView;

        // Rows are recycled: a new view gets a ChildHolder in its tag, a recycled one reuses it,
        // and bind then repoints it at the track now at this position.
        if (convertView == null) {
            holder = new ChildHolder();
            vi = inflater.inflate(R.layout.a_timeline_child_status_item, null);
            vi.setTag(holder);
        } else {
            holder = (ChildHolder) vi.getTag();
        }
        vi.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.bind(vi, groupPosition, childPosition);
        return vi;

    }

    @Override
    public int getChildrenCount(int groupPosition) {

        return tracksByGroup.get(groupKeys.get(groupPosition)).size();
    }

    @Override
    public List<Track> getGroup(int groupPosition) {
        return tracksByGroup.get(groupKeys.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return groupKeys.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // Group rows keep no holder in the tag, so the title view is looked up on each call.
        GroupHolder holder = new GroupHolder();
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.a_time_line_group_status_item, null);
        }
        holder.titleView = (TextView) vi.findViewById(R.id.one_status_name);
        holder.titleView.setText(groupKeys.get(groupPosition));
        return vi;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable; each row handles its own taps through the listeners set in
        // bind.
        return false;
    }

    private class GroupHolder {

        TextView titleView;

    }

    /**
     * Per-row view cache and click handler. Its track field changes whenever the row is rebound,
     * so callbacks that outlive a bind keep their own copy of the track they started with.
     */
    class ChildHolder implements View.OnClickListener {
        Track track;
        public TextView timeView;
        public ImageView moreButton;
        public LinearLayout businessLayout;
        public TextView businessContent;
        public ImageView uploadButton;
        public ImageView syncButton;
        public TextView trackingTextView;
        public GridView picGridView;
        public LinearLayout pictureLayout;

        private ChildHolder() {
        }

        /**
         * Decides the row's controls from tracking state, source type, sync status and upload
         * status. Example: a card track (source type 1) with sync status 0 shows only the sync
         * button; once synced with upload status -1, it shows an enabled upload button. Upload
         * statuses other than 1, 0 and -1 leave the icon as the recycled view had it.
         */
        private void updateButtons() {
            if (isTrackingNow(track.getName())) {
                trackingTextView.setVisibility(View.VISIBLE);
                syncButton.setVisibility(View.GONE);
                uploadButton.setVisibility(View.GONE);
            } else {
                trackingTextView.setVisibility(View.GONE);
                if (!isTrackingNow(track.getName()) && (track.getSourceType() == 1 && track.getSyncStatus() == 0)) {
                    syncButton.setVisibility(View.VISIBLE);
                    uploadButton.setVisibility(View.GONE);
                } else {
                    syncButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);
                }


                // An unsynced track gets the disabled uploaded icon, so it cannot be uploaded
                // before its points are synced.
                if (track.getUploadStatus() == 1 || track.getSyncStatus() == 0) {
                    uploadButton.setImageResource(R.drawable.time_line_ico_uploaded);
                    uploadButton.setEnabled(false);
                } else if (track.getUploadStatus() == 0) {
                    uploadButton.setImageResource(R.drawable.time_line_ico_uploadeding);
                    uploadButton.setEnabled(false);
                } else if (track.getUploadStatus() == -1) {
                    uploadButton.setImageResource(R.drawable.time_line_ico_not_upload);
                    uploadButton.setEnabled(true);
                }
            }

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.time_line_item_upload) {
                // A track already marked uploaded ignores the tap.
                if (track.getUploadStatus() != 1) {
                    startUpload();
                }
            } else if (v.getId() == R.id.time_line_item_sync) {
                // The sync checks run in order and stop at the first one that fails. Patrol-card
                // mode must be on, no patrol may be running, the card must be linked, and the
                // linked card's MAC info must equal the track's card barcode.
                if (AppStatus.getInstance().getPatrolMode() == 0) {
                    DialogUtils.showError(context, "同步失败，切换至巡护卡模式后重试");
                    Logger.log("请切换至巡护卡模式再进行同步" + track.getCardBarcode());
                    return;
                }
                if (AppStatus.getInstance().getTrackStatus() == 1) {
                    DialogUtils.showError(context, "同步失败，结束巡护后重试");
                    Logger.log("正在巡护中，无法进行同步操作" + track.getCardBarcode());
                    return;
                }
                if (!BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {
                    DialogUtils.showError(context, "同步失败，确认巡护卡连接后重试");
                    Logger.log("同步失败，确认巡护卡是否连接，轨迹对应巡护卡条形码是：" + track.getCardBarcode());
                    return;
                }
                if (!BlueToothStateManage.getBlueToothStateManage().getBlueToothMacInfo(context).equals(track.getCardBarcode())) {
                    DialogUtils.showError(context, "同步失败，请连接巡护卡" + track.getCardBarcode() + "后重试");
                    Logger.log("不是记录该轨迹的巡护卡，轨迹对应巡护卡条形码是：" + track.getCardBarcode());
                    return;
                }
                // The callback keeps this track because the holder may be rebound to another track
                // before the card answers.
                final Track syncTrack = track;
                PatrolCardsModel.getInstance().setPatrolCardsSyncCallback(new PatrolCardsSyncCallback() {
                    @Override
                    public void syncTrackAllLocationSucceed(List<LocationBean> list, boolean success) {
                        super.syncTrackAllLocationSucceed(list, success);
                        // On failure the progress is hidden and a retry dialog opens, whose
                        // confirm button runs RetrySyncListener for this holder. Views are touched
                        // only inside runOnUiThread, whatever thread delivers this callback.
                        if (!success) {
                            ((XhListTrackActivity) context).runOnUiThread(() -> {
                                ((XhListTrackActivity) context).hideProcess();
                                DialogUtils.showConfirmDialog(context, "提示", "同步失败，可尝试重新同步或重启APP后重试", "取消", "重新同步", new RetrySyncListener(TrackListAdapter.this, ChildHolder.this));
                            });
                        } else {
                            // Points stored under this create time are removed first, so the
                            // card's list replaces them rather than adding to them.
                            AppStatus.getInstance().getTrackStore().deletePoints(syncTrack.getCreateTime());
                            for (LocationBean location : list) {
                                try {
                                    // Only locations inside the track's own window are kept, with
                                    // both ends included; a point timed one second after the end
                                    // time is dropped. A parse failure skips just that location.
                                    Long localCreateTime = dateFormat.parse(syncTrack.getCreateTime()).getTime();
                                    Long endTime = dateFormat.parse(syncTrack.getEndTime()).getTime();
                                    if (location.getTime() >= localCreateTime && location.getTime() <= endTime) {
                                        Location location2 = new Location("PatrolCards");
                                        location2.setLatitude(location.getLatitude());
                                        location2.setLongitude(location.getLongitude());
                                        location2.setTime(location.getTime());
                                        // Speed is cut to a whole number, so 3.7 becomes 3.0, and
                                        // accuracy is fixed at 100 metres.
                                        location2.setSpeed((int) location.getSpeed());
                                        location2.setAltitude(location.getAltitude());
                                        location2.setBearing(location.getBearing());
                                        location2.setAccuracy(100f);
                                        syncLocation(location2, syncTrack);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Once every point is written, the recorder instance used to save them
                            // is dropped from the static field.
                            TrackRecorder.getInstance();
                            TrackRecorder.instance = null;

                            // The synced flag is written to the store and to the in-memory track.
                            // On success the upload then starts without another tap, while this
                            // row still shows the synced track.
                            AppStatus.getInstance().getTrackStore().markSynced(syncTrack.getCreateTime());
                            syncTrack.setSyncStatus(1);
                            ((XhListTrackActivity) context).runOnUiThread(() -> {
                                ((XhListTrackActivity) context).hideProcess();
                                notifyDataSetChanged();
                                if (track == syncTrack) {
                                    startUpload();
                                }
                            });
                        }
                    }
                });
                XhListTrackActivity xhListTrackActivity = ((XhListTrackActivity) context);
                xhListTrackActivity.startSync("正在同步轨迹，请不要关闭巡护卡");
                if (!PatrolCardsModel.getInstance().getTrackAllLocationInfo(track.getCardTrackId(), progressBar)) {
                    ((XhListTrackActivity) context).hideProcess();
                    DialogUtils.showError(context, "同步失败，确认巡护卡连接后重试");
                    Logger.log("同步失败，确认巡护卡是否连接!" + track.getName());
                }
            }
        }

        /**
         * If checkNetworkAndTip returns true, the method stops here with the buttons unchanged.
         * Otherwise the upload icon switches to uploading and is disabled before the request, so a
         * second tap cannot start another upload from this row.
         */
        private void startUpload() {
            if (NetworkChecker.getInstance().checkNetworkAndTip(context)) {
                return;
            }
            uploadButton.setImageResource(R.drawable.time_line_ico_uploadeding);
            uploadButton.setEnabled(false);

            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "点击上传轨迹 " + "SendWorkLog");
            uploadTrack();
        }

        /**
         * Each bind resets the row's optional parts to hidden and wires both buttons to this
         * holder, since a recycled view may still carry state from another track.
         */
        public void bind(View vi, int groupPosition, int childPosition) {

            track = tracksByGroup.get(groupKeys.get(groupPosition)).get(childPosition);
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "初始化列表 " + "StartTime：" + track.getStartTime() + "   EndTime：" + track.getEndTime() + "    CreateTime:" + track.getCreateTime());
            moreButton = (ImageView) vi.findViewById(R.id.time_line_item_more);
            timeView = (TextView) vi.findViewById(R.id.time_line_item_time);
            businessLayout = (LinearLayout) vi.findViewById(R.id.time_line_list_item_business_layout);
            businessContent = (TextView) vi.findViewById(R.id.time_line_list_item_business_layout_content);
            trackingTextView = vi.findViewById(R.id.time_line_child_status_item_tracking_tv);
            uploadButton = (ImageView) vi.findViewById(R.id.time_line_item_upload);
            syncButton = (ImageView) vi.findViewById(R.id.time_line_item_sync);
            picGridView = (GridView) vi.findViewById(R.id.time_line_item_pic_gridview);
            pictureLayout = (LinearLayout) vi.findViewById(R.id.layout_picture);

            moreButton.setVisibility(View.GONE);
            picGridView.setVisibility(View.GONE);
            pictureLayout.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            uploadButton.setOnClickListener(this);
            syncButton.setOnClickListener(this);
            updateButtons();

            //  计算总距离
            String cover = TrackUploader.formatKilometers(new BigDecimal(track.getDistance()).longValue());
            TrackUploader.formatDuration(track.getDuration());


            // 计算总时间
            if (isTrackingNow(track.getName())) {
                long startTime = TrackUploader.parseTimeMillis(track.getStartTime(), "yyyyMMddHHmmss");
                TrackUploader.formatDuration((System.currentTimeMillis() - startTime) / 1000L);

                cover = TrackRecorder.getInstance().getDistanceText();

            }

            String businessContentStr = "总里程:" + cover;
            businessContent.setText(businessContentStr + "\n");

            // The tag records the row position as group_child, for example "2_0", and is sent to
            // the map screen as EVENT_SELECT_POS.
            businessLayout.setTag(groupPosition + "_" + childPosition);
            businessLayout.setBackgroundResource(R.drawable.xh_item_layout_click);

            businessLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (isTrackingNow(track.getName())) {
                        DialogUtils.showMessage(context, "您选择的轨迹正在巡护");
                    } else {
                        // A zero distance is treated as a track with no usable points, so the map
                        // is not opened.
                        if (track.getDistance() == 0) {
                            DialogUtils.showMessage(context, "轨迹查看失败，未记录有效点位");
                        } else {
                            String str = (String) businessLayout.getTag();

                            // The configured main activity class is used when set, otherwise
                            // XHMainActivity. The LOCATION_TRACK action and the bundle tell it to
                            // show this track by name.
                            Class<?> mapActivityClass = APPConfiguration.MainPager.getMainActivity();
                            Intent intent;
                            if (mapActivityClass != null) {
                                intent = new Intent(context, mapActivityClass);
                            } else {
                                intent = new Intent(context, XHMainActivity.class);
                            }
                            intent.setAction("LOCATION_TRACK");
                            Bundle bundle = new Bundle();
                            bundle.putString("PAGE_FOR_MAP", "PAGE_FROM_TRACK");
                            bundle.putString("TRACK_NAME", track.getName());
                            Logger.log("轨迹历史详情：点击显示的轨迹Name：" + track.getName());
                            bundle.putString("EVENT_SELECT_POS", str);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    }

                }
            });
        }

        /**
         * A track counts as being recorded only when its name equals the recorder's current record
         * name and the app's track status is 1. An empty name never counts.
         */
        private boolean isTrackingNow(String name) {
            if (TextUtils.isEmpty(name)) {
                return false;
            }
            return name.equals(TrackRecorder.getInstance().recordInfo.getName()) && AppStatus.getInstance().getTrackStatus() == 1;
        }

        private void syncLocation(Location location) {
            syncLocation(location, track);
        }

        /**
         * createTrackPoint may return null, and then nothing is stored. Otherwise the target's
         * distance is set from the point, and the point is saved under the target's create time.
         */
        private void syncLocation(Location location, Track target) {
            TrackPoint trackPoint = TrackRecorder.getInstance().createTrackPoint(location);
            if (trackPoint != null) {
                target.setDistance(trackPoint.getDistance());
                Logger.log("同步" + target.getCreateTime() + "轨迹点" + trackPoint.getPointId());
                TrackRecorder.getInstance().savePoint(trackPoint, target.getCreateTime());
            }
        }

        /**
         * Sends the track together with the points stored under its create time.
         */
        public void uploadTrack() {
            List<TrackPoint> points;
            final TrackStore trackStore = AppStatus.getInstance().getTrackStore();
            if (trackStore == null) {
                return;
            }
            points = trackStore.getPoints(track.getCreateTime());
            // sentTrack keeps the uploaded track, so the status lands on it even if the holder is
            // rebound during the request.
            final Track sentTrack = track;

            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "点击上传轨迹 " + "StartTime：" + track.getStartTime() + "   EndTime：" + track.getEndTime() + "    CreateTime:" + track.getCreateTime());

            if (AppExecutor.getInstance().getTrackApi().uploadTrack(track, points, new ResponseCallback() {
                @Override
                public void onSuccess(String status, String result) {
                    Logger.log(TimestampProvider.getInstance().getFormattedNow() + "轨迹上传完成，状态" + status);
                    // Only status "0" marks the track uploaded, persists that status and collects
                    // its events. Any other status just refreshes the row, which restores the
                    // upload button for a track still at -1.
                    switch (status) {
                        case "0":
                            // 轨迹上传成功，更新轨迹状态
                            sentTrack.setUploadStatus(1);
                            trackStore.updateUploadStatus(sentTrack.getCreateTime(), sentTrack.getUploadStatus());
                            new TrackEventCollector().collectTrackEvents(sentTrack.getCreateTime());
                            break;
                    }
                    updateButtons();
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure(String msg) {
                    Logger.log(TimestampProvider.getInstance().getFormattedNow() + "sendXhTrack 轨迹上传失败，服务器返回：" + msg);
                    updateButtons();
                    notifyDataSetChanged();
                }

                @Override
                public void onActionResponse(String s) throws IOException {

                }
            }) < 0) {
                updateButtons();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the groups for the logged-in user's phone number and does not notify the list
     * itself. Each key is the part of the formatted start time before the first space, so "A B"
     * gives "A". Groups keep the order in which their first track appears, and tracks within a
     * group keep store order.
     */
    public void reloadTracks() {
        tracksByGroup.clear();
        groupKeys.clear();
        tracks = AppStatus.getInstance().getTrackStore().getTracksByUser(UserSession.getInstance().getUser().getUser_phone_num());
        // A null result leaves the adapter with no groups, since both structures were cleared
        // above.
        if (null == tracks) {
            return;
        }

        groupKeys.clear();
        tracksByGroup.clear();
        for (Track t : tracks) {

            // 获取日期
            String key = TrackUploader.formatTrackTime(t.getStartTime()).split(" ")[0];
            if (!groupKeys.contains(key)) {
                groupKeys.add(key);
            }
            if (tracksByGroup.get(key) == null) {
                List<Track> list = new ArrayList<Track>();
                list.add(t);
                if (t != null && t.getName() != null && t.getCreateTime() != null) {
                    Logger.log("轨迹历史详情：轨迹列表打印 name：" + t.getName() + ",createTime:" + t.getCreateTime());
                }
                tracksByGroup.put(key, list);
            } else {
                tracksByGroup.get(key).add(t);
            }
        }
    }
}
