/*
 * Shows the home menu of business structures from BusinessStructManager and routes each tap to a
 * screen. The list repaints when the notice loop reports new messages, when a track point arrives,
 * on resume, or on an external refreshAdapter call. Five fixed keys map to types 0–4: notices,
 * training, logs, leave, and the track list. Any other key opens either a timeline of local
 * records or the admin event list, depending on the user's role and the key.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.listener.TrackPointListener;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.PXZSActivity;
import com.zallabex.zmnmodule.activity.QingJiaGLActivity;
import com.zallabex.zmnmodule.activity.TimeLineActivity;
import com.zallabex.zmnmodule.activity.XHAdminEventListActivity;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhListTrackActivity;
import com.zallabex.zmnmodule.activity.ZNRZActivity;
import com.zallabex.zmnmodule.adapter.FunctionAdapter;
import com.zallabex.zmnmodule.adapter.OnItemClickListener;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.log.NoticeManager;
import com.zallabex.zmnmodule.helper.config.AppConfig;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.service.NoticeLoopManager;

import java.util.List;

import gis.app.base.core.common.data.track.Track;
import gis.app.base.core.common.data.track.TrackPoint;
import gis.app.base.core.common.data.track.TrackStore;

public class HomeFragment extends BaseFragment implements NoticeLoopManager.LoopMessageListener {

    private RecyclerView recyclerView;
    private FunctionAdapter adapter;

    public HomeFragment() {
        // Registers during construction, before a view exists; the adapter null check in
        // onMessagesUpdated covers the gap.
        NoticeLoopManager.setListener(this);
    }

    @Override
    public void onMessagesUpdated() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Added to the application when the view is created and removed on destroy; each point only
     * repaints the menu.
     */
    TrackPointListener locationListener = new TrackPointListener() {
        @Override
        public void onTrackPoint(Location location, TrackPoint trackPoint) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    public View onFragmentCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_home, null);
        recyclerView = rootView.findViewById(R.id.recy_func_list);

        MapzoneApplication.getInstance().addTrackPointListener(locationListener);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        adapter = new FunctionAdapter(getActivity(), BusinessStructManager.getInstance().getStructMap());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener<BusinessStruct>() {
            @Override
            public void onItemClick(BusinessStruct businessStruct, int position) {
                final String key = businessStruct.getKey();
                int type = -1;
                // A key outside the five fixed labels leaves type at -1 and falls to the default
                // branch.
                switch (key){
                    case "通知公告":type = 0;break;
                    case "培训知识":type = 1;break;
                    case "智能日志":type = 2;break;
                    case "请假管理":type = 3;break;
                    case "我的轨迹":type = 4;break;
                }

                switch (type){
                    case 0:
                        NoticeManager.getInstance().a();
                        break;
                    case 1:
                        Intent intent1 = new Intent(getContext(), PXZSActivity.class);
                        getContext().startActivity(intent1);
                        break;

                    case 2:
                        Intent intent2 = new Intent(getContext(), ZNRZActivity.class);
                        getContext().startActivity(intent2);
                        break;
                    case 3:
                        Intent intent3 = new Intent(getContext(), QingJiaGLActivity.class);
                        getContext().startActivity(intent3);
                        break;
                    case 4:
                        //启动轨迹查询界面
                        List<Track> tracks;
                        // A null track store is only logged. The next call then throws and ends in
                        // the catch, which shows the same no-track message as an empty result.
                        try {
                             TrackStore trackDataBaseMain = AppStatus.getInstance().getTrackStore();
                            if (trackDataBaseMain == null) {
                                Log.e("onItemClick", "trackDataBaseMain == null: " );
                            }
                            Log.e("onItemClick", "user_phone_num: " + UserSession.getInstance().getUser().getUser_phone_num());
                            tracks = trackDataBaseMain.getTracksByUser(UserSession.getInstance().getUser().getUser_phone_num());
                        }catch (Exception e){
                            Log.e("onItemClick", "user_phone_num: Exception");

                            DialogUtils.showMessage(getContext(),"未开启巡护，没有查询到轨迹记录！");
                            return;

                        }
                        // Empty or null track lists stop here with a message.
                        if (tracks == null || tracks.size() == 0){
                            Log.e("onItemClick", "user_phone_num: 未开启巡护");

                            DialogUtils.showMessage(getContext(),"未开启巡护，没有查询到轨迹记录！");
                            return;
                        }
                        Intent intent = new Intent(getContext(), XhListTrackActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // beforeStartActivity runs before each launch in this listener.
                        AppConfig.beforeStartActivity(getContext());
                        startActivity(intent);
                        break;

                        default:
                            XhUser user = UserSession.getInstance().getUser();
                            // A missing user counts as an empty role.
                            String user_role = user == null ? "" :user.getUser_role();
                            // Only role "2" with a key other than ATTENDANCE opens the admin list.
                            // For example, role "2" with key "ATTENDANCE" still opens the
                            // timeline.
                            if (TextUtils.isEmpty(user_role) || !user_role.equalsIgnoreCase("2")|| "ATTENDANCE".equalsIgnoreCase(key)){
                                // Reads up to ten local rows for the key only to test that any
                                // exist.
                                List<BusinessContentBean> businessContentList = BusinessDatabase.getInstance().getContentDao().query("bnusinessKey=?", new String[]{key}, null, "10");
                                if (businessContentList == null || businessContentList.isEmpty()) {
                                    // With no local records, the tap shows a message naming the
                                    // structure and goes nowhere.
                                    DialogUtils.showMessage(getContext(), "未采集 " + businessStruct.getName() + "!");
                                    return;
                                }
                                Intent timelineIntent = new Intent(getContext(), TimeLineActivity.class);
                                timelineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                timelineIntent.putExtra("key", key);
                                AppConfig.beforeStartActivity(getContext());
                                startActivity(timelineIntent);
                            }else {
                                Intent adminIntent = new Intent(getContext(), XHAdminEventListActivity.class);
                                adminIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                adminIntent.putExtra("key", key);
                                AppConfig.beforeStartActivity(getContext());
                                startActivity(adminIntent);

                            }
                            break;

                }


            }
        });

        return rootView;
    }


    @Override
    public void onFragmentCreate(Bundle savedInstanceState) {
        super.onFragmentCreate(savedInstanceState);
        // The host must be an XHMainActivity, and it gets this fragment as its track listener.
        XHMainActivity activity = (XHMainActivity) getActivity();
        activity.setTrackListener(this);
    }

    @Override
    public void onFragmentDestroy() throws Exception {
        super.onFragmentDestroy();
        // The static notice listener is cleared. The track listener is removed only when the
        // adapter exists, because both are set up in onFragmentCreateView.
        NoticeLoopManager.setListener(null);
        if (adapter != null) {
            MapzoneApplication.getInstance().removeTrackPointListener(locationListener);
        }
    }


    @Override
    public void onFragmentResume() throws Exception {
        super.onFragmentResume();
        if (adapter != null) {
            // Repaints on resume so changes made while away are shown.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lets other code request a repaint; it does nothing before the view exists.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
