/*
 * Shows and changes the patrol card work type: 0 for walking, 1 for the vehicle mode, and -1 when
 * it is not yet known. loadWorkType uses the value cached in AppSettings under "workType"; with no
 * cached value it asks the server with the session token and caches the returned code.
 * refreshViews draws the screen from workType. Tapping the mode that is not selected sends it
 * through setWorkType, which updates the cache and the screen only after the server reports
 * success. showProgress and hideProgress share one LoadingDialog around each request.
 */
package com.zallabex.zmnmodule.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.MzOnClickListener;
import com.calvira.dradavo.menu.TitleMenuItem;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.network.ResultCallback;
import com.zallabex.zmnmodule.network.RetrofitClient;
import com.zallabex.zmnmodule.network.RequestHelper;
import com.zallabex.zmnmodule.network.model.Status;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class TrackCardSettingActivity extends MzTitleBarActivity {
    private TextView walkText, motorText;
    private TextView maxTimeText, intervalText;
    private LinearLayout switchLayout, trackHintLayout;
    /**
     * -1 means unknown: refreshViews then hides the switch and offers a refresh menu item instead.
     */
    private int workType = -1;//1小车模式 0步行模式
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_track_card_setting);
        setTitle("巡护卡设置");
        initView();
        loadWorkType();
    }

    private void loadWorkType() {
        AppSettings sp = AppSettings.getInstance();
        int type = sp.getInt("workType", -1);
        // A cached value skips the network request entirely.
        if (type != -1) {
            workType = type;
            refreshViews();
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("token", UserSession.getInstance().getToken());
            showProgress();
            RequestHelper.request(RetrofitClient.getApiManage().getSettings(RequestHelper.toRequestBodies(params)), new ResultCallback<Status>() {
                @Override
                public void onSuccess(Status result) {
                    hideProgress();
                    // A null result only hides the progress dialog and leaves the views as they
                    // were.
                    if (result != null) {
                        // The response's code field is taken directly as the work type and cached
                        // for later visits.
                        workType = result.getCode();
                        AppSettings.getInstance().putInt("workType", workType);
                        refreshViews();
                    }
                }

                @Override
                public void onFailure(String message) {
                    super.onFailure(message);
                    hideProgress();
                    DialogUtils.showMessage(TrackCardSettingActivity.this, "获取巡护类型失败，与服务器连接失败，请检查设备网络情况，或稍后再试");
                    // workType is still -1 here, so refreshViews hides the panels and adds the
                    // refresh item that calls loadWorkType again.
                    refreshViews();
                }
            });
        }
    }

    private void refreshViews() {
        // Unknown type: both panels are hidden, and the "刷新" menu item lets the user retry the
        // request.
        if (workType == -1) {
            switchLayout.setVisibility(View.INVISIBLE);
            trackHintLayout.setVisibility(View.INVISIBLE);
            TitleMenuItem refreshItem = new TitleMenuItem("刷新", new MzOnClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    loadWorkType();
                }
            });
            addMenuItem(refreshItem);
        } else {
            switchLayout.setVisibility(View.VISIBLE);
            trackHintLayout.setVisibility(View.VISIBLE);
            // Once a type is known the retry item is removed by its title.
            removeMenuItem("刷新");
        }

        // The selected option gets white text on the selected background and the other is reset;
        // the two fixed texts differ per mode (80 and 6 for walking, 40 and 3 for the vehicle
        // mode).
        if (workType == 0) {//步行模式
            walkText.setTextColor(this.getResources().getColor(R.color.white));
            walkText.setBackground(this.getResources().getDrawable(R.drawable.switch_bg_selected));

            motorText.setTextColor(this.getResources().getColor(R.color.text_color));
            motorText.setBackground(null);

            maxTimeText.setText("80");
            intervalText.setText("6");
        } else if (workType == 1) {//小车模式
            walkText.setTextColor(this.getResources().getColor(R.color.text_color));
            walkText.setBackground(null);

            motorText.setTextColor(this.getResources().getColor(R.color.white));
            motorText.setBackground(this.getResources().getDrawable(R.drawable.switch_bg_selected));

            maxTimeText.setText("40");
            intervalText.setText("3");
        }
    }

    private void setWorkType(int type) {
        Map<String, String> params = new HashMap<>();
        params.put("token", UserSession.getInstance().getToken());
        params.put("workType", String.valueOf(type));
        showProgress();
        RequestHelper.request(RetrofitClient.getApiManage().setSettings(RequestHelper.toRequestBodies(params)), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                hideProgress();
                // Cache, field and views change only after success, so a failed request keeps the
                // previous mode on screen.
                AppSettings.getInstance().putInt("workType", type);
                workType = type;
                refreshViews();
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                hideProgress();
                // On failure workType is left unchanged and the views are not redrawn.
                DialogUtils.showMessage(TrackCardSettingActivity.this, "设置巡护类型失败，与服务器连接失败，请检查设备网络情况，或稍后再试");
            }
        });
    }

    private void initView() {
        walkText = (TextView) this.findViewById(R.id.walk_tv);
        motorText = (TextView) this.findViewById(R.id.motor_tv);
        maxTimeText = (TextView) this.findViewById(R.id.max_time);
        intervalText = (TextView) this.findViewById(R.id.interval_time);
        switchLayout = (LinearLayout) this.findViewById(R.id.switch_layout);
        trackHintLayout = (LinearLayout) this.findViewById(R.id.track_hint_layout);

        walkText.setOnClickListener(v -> {
            // Only switches when the other mode is active; tapping the selected mode, or tapping
            // while the type is unknown, sends no request.
            if (workType == 1) {
                setWorkType(0);
            }

        });
        motorText.setOnClickListener(v -> {
            if (workType == 0) {
                setWorkType(1);
            }
        });
    }

    public void showProgress() {
        // Created on first use and reused for later requests.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, "等待...", R.anim.frame);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        // Guards against dismissing a dialog that was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
