/*
 * Runs the Bluetooth track sync for one patrol card and then uploads the track. connectDevice
 * registers a PatrolCardsModel callback and starts the connection. A confirmed link asks the card
 * for firmware info, and that reply in turn loads the work type. Pressing the button checks the
 * firmware version, pulls every stored location point, writes the filtered points as JSON through
 * FileUtils on a worker thread, and passes the result to a TrackSyncWriteCallback holding this
 * activity. uploadTrack posts that file with the login token; on acceptance it clears the card and
 * counts patrol days. The integer syncState (1–7) drives both updateViewForState and the button's
 * click action, so every step sets it before refreshing the view.
 */
package com.zallabex.zmnmodule.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.MzOnClickListener;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.patrolcards.FileUtils;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsCallback;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;
import com.zallabex.zmnmodule.patrolcards.bean.PatrolCardsBean;
import com.zallabex.zmnmodule.patrolcards.bean.LocationBean;
import com.zallabex.zmnmodule.log.DeviceInfo;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.log.date.DateUtils;
import com.zallabex.zmnmodule.network.ResultCallback;
import com.zallabex.zmnmodule.network.RetrofitClient;
import com.zallabex.zmnmodule.network.RequestHelper;
import com.zallabex.zmnmodule.network.model.TableData;
import com.zallabex.zmnmodule.network.model.TeamPersonnel;
import com.zallabex.zmnmodule.network.model.Status;
import com.zallabex.zmnmodule.network.model.Label;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.view.CircleProgressView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 巡护卡轨迹同步
 */
public class TrackSyncActivity extends MzTitleBarActivity {
    private TextView linkStateText;
    private TextView memoryText;
    private TextView electricText;
    private TextView trackCardText;
    private TextView namePhoneText;
    private TextView departmentText;
    private LinearLayout layoutState;
    private TextView stateText;
    private ImageView stateImage;
    private Handler handler = new Handler();
    private LoadingDialog loadingDialog;
    // 要同步的轨迹卡号
    private String trackCardNumber = "";
    // 登录人手机号码
    private String phoneNum = "";

    /**
     * Start time in "yyyy-MM-dd HH:mm:ss" form, taken from the intent. When it is non-empty,
     * points recorded before it are left out of the written file.
     */
    private String recordTime = "";

    // 人员信息
    private TeamPersonnel teamPersonnel;
    private CircleProgressView progressView;
    private TextView progressText;

    private TextView syncTrackText;
    private Button syncTrackButton;

    /**
     * Set only when the card reports its firmware. While it is still null, checkFirmwareVersion
     * skips the version check and syncs straight away.
     */
    private PatrolCardsBean firmwareInfo;
    // 接收到轨迹数据
    private List<LocationBean> trackPoints = new ArrayList<LocationBean>();

    // 用来记录轨迹同步的状态。1.初始状态，显示(轨迹同步) 2.正在同步状态，屏幕禁止触摸，按钮隐藏
    // 3.同步失败,状态(同步失败)，按钮(重新同步)	4.上传中 5.上传失败，按钮(重新上传)
    // 6.上传完成,状态：已上传 7.巡护卡中没有数据
    private int syncState = 1;

    //工作方式
    private int workType;

    /**
     * Parses recordTime inside the file-building thread; it must match the pattern, or the point
     * is kept unfiltered.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Turns each point's millisecond time into a calendar-day key for the day count in
     * uploadTrack.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    // 上传的轨迹中约有多少天的巡护轨迹
    int uploadedDayCount = 0;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_track_sync);

        this.setTitle("轨迹同步");

        // The menu button only asks for confirmation; the actual reconnect runs in the dialog's
        // positive action.
        addMenuButton("重新连接", new MzOnClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {

                AlertDialog.Builder builder = new AlertDialog.Builder(TrackSyncActivity.this);
                builder.setTitle("提示!");
                builder.setMessage("请检查巡护卡是否开机、手机蓝牙是否开启，多次连接失败后，可重启手机或APP后重试。");
                builder.setPositiveButton("重新连接", (dialog, which) -> {
                    // With auto-connection on, it reconnects unconditionally. Otherwise it
                    // reconnects only when the manager reports no live link, which avoids
                    // disturbing a working connection.
                    if (BlueToothStateManage.getBlueToothStateManage().isOpenAutoConnection()) {// 没关闭就直接连接
                        // 重新连接
                        connectDevice();
                    } else {
                        // 判断是否连接成功
                        if (!BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {
                            // 重新连接
                            connectDevice();
                        }
                    }
                });
                builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());

                AlertDialog dialog = builder.create();
                dialog.show();
                // The attributes are read after show(), so the window exists; the width is 90% of
                // the screen, for example 1080 px × 9 / 10 = 972 px.
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = DeviceInfo.getScreenWidth(context) * 9 / 10;
                params.gravity = Gravity.CENTER;

                dialog.getWindow()
                        .setAttributes(params);

            }
        });

        initView();

        // The state is reset and drawn before the intent is read, so the button starts as "轨迹同步".
        syncState = 1;
        updateViewForState();

        Intent intent = getIntent();
        // The card number arrives under the extra key "toUpperCase" and must be non-null, because
        // startsWith is called on it next.
        trackCardNumber = intent.getStringExtra("toUpperCase");
        phoneNum = intent.getStringExtra("phoneNum");
        recordTime = intent.getStringExtra("recordTime");
        // Only the display text loses the prefix: "SN----ABC12" shows as "ABC12" and "----ABC12"
        // as "ABC12". The full value stays in trackCardNumber.
        if (trackCardNumber.startsWith("SN----")) {
            trackCardText.setText(trackCardNumber.substring(6, trackCardNumber.length()));
        } else if (trackCardNumber.startsWith("----")) {
            trackCardText.setText(trackCardNumber.substring(4, trackCardNumber.length()));
        } else {
            trackCardText.setText(trackCardNumber);
        }

        // This may be null; the labels then keep their layout text, and startSync later refuses to
        // run with a "未获取到用户信息" toast.
        teamPersonnel = (TeamPersonnel) intent.getSerializableExtra("team_personnel_info");

        if (teamPersonnel != null) {
            if (teamPersonnel.getName() != null)
                namePhoneText.setText(teamPersonnel.getName() + " | " + phoneNum);
            if (teamPersonnel.getDepartment() != null)
                departmentText.setText(teamPersonnel.getDepartment());
        }

        // The connection starts as soon as the screen opens, so the card info can fill in before
        // the user presses anything.
        connectDevice();
    }

    /**
     * The work type is cached in AppSettings under "workType", with -1 meaning not cached yet. On
     * a cache miss it is fetched with the session token. A successful reply's code is stored and
     * applied; a null reply changes nothing. A failure applies 1 without caching it, so the fetch
     * is tried again next time.
     */
    private void loadWorkType() {
        workType = AppSettings.getInstance().getInt("workType", -1);
        if (workType != -1) {
            applyWorkType(workType);
        } else {
            Map<String, String> param = new HashMap<>();
            String token = UserSession.getInstance().getToken();
            param.put("token", token);
            RequestHelper.request(RetrofitClient.getApiManage().getSettings(RequestHelper.toRequestBodies(param)), new ResultCallback<Status>() {
                @Override
                public void onSuccess(Status result) {
                    if (result != null) {
                        workType = result.getCode();
                        //存储工作方式
                        AppSettings.getInstance().putInt("workType", workType);
                        applyWorkType(workType);
                    }
                }

                @Override
                public void onFailure(String msg) {
                    super.onFailure(msg);
                    workType = 1;
                    applyWorkType(workType);
                }
            });
        }
    }

    private void registerDeviceListener() {
        // This replaces any earlier callback on each connectDevice call. Every handler moves its
        // view work onto the UI thread with runOnUiThread.
        PatrolCardsModel.getInstance().setPatrilCardsCallBack(new PatrolCardsCallback() {

            @Override
            public void gainFirmwareVersion(PatrolCardsBean fm) {
                Logger.log("gainFirmwareVersion,获取巡护卡信息 VER=" + fm.getVER() + "，电量=" + fm.getVBAT());
                runOnUiThread(() -> {
                    firmwareInfo = fm;
                    // DATA_FLASH is read as a count against a capacity of 4 × 768 = 3072, so 1536
                    // gives (1536 / 3072) × 100 = 50%. The float cast keeps the fraction from
                    // becoming 0.
                    int remainingVolume = (int) (((float) Integer.valueOf(fm.getDATA_FLASH()) / (4 * 768)) * 100);
                    electricText.setText("电量：" + Integer.valueOf(fm.getVBAT()) + "%");
                    memoryText.setText("剩余存储：" + remainingVolume + "%");

                    // The work type is applied only after the card answers, so the card's location
                    // frequency is set once a link is confirmed.
                    loadWorkType();
                });
            }

            @Override
            public void syncAllLocationSucceed(List<LocationBean> data, boolean isOver) {
                runOnUiThread(() -> {

                    // The list is stored even on failure, and uploadTrack later counts days over
                    // this whole, unfiltered list.
                    trackPoints = data;
                    if (isOver && data != null) {
                        // A finished read with fewer than 100 points goes to state 7 ("no data"),
                        // and no file is written or uploaded. A read that is not finished, or
                        // returns null, goes to state 3 instead.
                        if (data.size() < 100) {//数据小于100则同步失败
                            syncState = 7;
                            updateViewForState();
                        } else {
                            // 同步轨迹并保存
                            new Thread(() -> {
                                // The header records the person id, the logged-in user id, the
                                // card's Bluetooth MAC info and the current time. teamPersonnel
                                // must be non-null here, which startSync has already checked.
                                TableData table = new TableData(teamPersonnel.getPersonId(), UserSession.getInstance().getUser().getUser_id(), BlueToothStateManage.getBlueToothStateManage().getBlueToothMacInfo(context), DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
                                List<List<String>> tableData = new ArrayList<>();
                                for (LocationBean pt : data) {
                                    // For example, with recordTime at 08:00 on the sync day, any
                                    // point stamped earlier than that instant is skipped. A
                                    // recordTime that fails to parse leaves every point in.
                                    if (!TextUtils.isEmpty(recordTime)) {
                                        try {
                                            Date startDate = dateTimeFormat.parse(recordTime);
                                            if (pt.getTime() < startDate.getTime()) {
                                                continue;
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    List<String> point = new ArrayList<>();
                                    // Each row is [longitude, latitude, time-ms], with longitude
                                    // first and coordinates formatted to 7 decimals, such as
                                    // "116.3912345".
                                    point.add(String.format("%.7f", pt.getLongitude()));
                                    point.add(String.format("%.7f", pt.getLatitude()));
                                    point.add(String.valueOf(pt.getTime()));
                                    tableData.add(point);
                                }

                                Gson gson = new GsonBuilder().create();
                                table.setTable(tableData);

                                FileUtils.write(gson.toJson(table, TableData.class), new TrackSyncWriteCallback(TrackSyncActivity.this));
                            }).start();
                        }
                    } else {
                        // 提示轨迹同步失败
                        syncState = 3;
                        updateViewForState();
                    }

                });
            }

            @Override
            public void blueToothLinkResult(boolean connected) {
                runOnUiThread(() -> {
                    // A true result counts only when BlueToothStateManage also reports the link as
                    // up; any other combination is shown as still connecting.
                    if (connected) {
                        if (BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {
                            updateConnectionState(true);
                        } else {
                            updateConnectionState(false);

                        }
                    } else {
                        updateConnectionState(false);
                    }
                });
            }

            @Override
            public void deleteRecordResult(boolean cleared) {
                // Storage is shown as fully free whatever value cleared has.
                runOnUiThread(() -> memoryText.setText("剩余存储：100%"));
            }

            public void onTrackFileCreated(boolean isSuccess) {
            }
        }, this);
    }

    private void connectDevice() {
        // The label is reset to grey "正在连接" before the attempt, so a stale success label is not
        // left showing.
        linkStateText.setText("正在连接");
        linkStateText.setTextColor(getResources().getColor(R.color.grey));

        // The listener is registered before connectBluetooth, so the link result has a receiver
        // when it arrives.
        registerDeviceListener();
        PatrolCardsModel.getInstance().connectBluetooth(this);
        BlueToothStateManage.getBlueToothStateManage().setSystemConnectionRunning(true);
    }

    /**
     * 检查巡护卡固件版本是否可以进行同步
     */
    private void checkFirmwareVersion() {
        // Versions are compared by chars 1–5 with the dots removed. For example, "V1.2.3" gives
        // "1.2.3" → "123" → 123. Both strings need at least 6 chars and digits in that range.
        String patrolCardVersion = BlueToothStateManage.getBlueToothStateManage().getNewVersion();//存储的固件版本
        if (!TextUtils.isEmpty(patrolCardVersion)
                && (firmwareInfo != null && !TextUtils.isEmpty(firmwareInfo.getVER()))) {

            //版本号提取字符串并去掉点号用于比较大小
            int patrolVersion = Integer.valueOf(firmwareInfo.getVER().substring(1, 6).replace(".", ""));//固件设备版本
            int storeVersion = Integer.valueOf(patrolCardVersion.substring(1, 6).replace(".", ""));//存储的固件版本

            //不能比存储的版本低
            if (storeVersion <= patrolVersion) {
                startSync();
            } else if (storeVersion > patrolVersion) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TrackSyncActivity.this);
                builder.setTitle("提示!");
                builder.setMessage("巡护卡固件版本低，需要升级固件，请升级。");
                builder.setPositiveButton("升级", (dialog, which) -> startActivity(new Intent(TrackSyncActivity.this, OtaProcessActivity.class)));
                builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                AlertDialog dialog = builder.create();
                dialog.show();
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = DeviceInfo.getScreenWidth(context) * 9 / 10;
                params.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(params);
            }
        } else {
            startSync();
        }
    }

    private void startSync() {
        // 判断同步卡号身份
        if (teamPersonnel != null && !TextUtils.isEmpty(teamPersonnel.getPersonId())) {
            // State 2 hides the button and blocks touch and back, so nothing can interrupt the
            // card read.
            syncState = 2;
            updateViewForState();
            // 开始同步
            if (!PatrolCardsModel.getInstance().getAllLocationInfo(progressView)) {
                syncState = 3;
                updateViewForState();
            }
        } else {
            ToastUtil.show(TrackSyncActivity.this, "未获取到用户信息");
        }
    }

    /**
     * This is not private and first posts state 4 through runOnUiThread, so it can be called from
     * a non-UI thread. It is also the retry path for state 5.
     */
    final void uploadTrack() {
        runOnUiThread(() -> {// 更改跟新控件状态
            syncState = 4;
            updateViewForState();
        });

        // 上传写入的轨迹文件
        RequestBody requestFile = RequestBody.create(MediaType.parse("txt/*"), FileUtils.file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", FileUtils.file.getName(), requestFile);

        String token = UserSession.getInstance().getToken();
        RequestBody descriptionBody = RequestBody.create(MediaType.parse("multipart/form-data"), token);

        // 添加描述
        Map<String, RequestBody> map = new HashMap<>();
        map.put("token", descriptionBody);

        Call<Label> call = RetrofitClient.getApiManage().uploadTrackFile(body, map);
        call.enqueue(new Callback<Label>() {
            @Override
            public void onResponse(Call<Label> call, Response<Label> response) {
                // Success needs both HTTP 200 and a body text of "1000"; any other response, or a
                // network failure, leads to state 5 with a "重新上传" button.
                if ((response.code() == 200)) {
                    if (response.body().getText().equals("1000")) {

                        runOnUiThread(() -> {
                            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "用户：" + teamPersonnel.getPersonId()
                                    + "上传轨迹完成，卡号：" + BlueToothStateManage.getBlueToothStateManage().getBlueToothMacInfo(context));

                            // Records on the card are deleted only after the server has accepted
                            // the upload.
                            PatrolCardsModel.getInstance().deleteAllLocationInfo();

                            // 统计上传的巡护天数，同一天内有效点达到10个计为一天
                            uploadedDayCount = 0;
                            String lastDateString = "";
                            int validCount = 0;

                            for (LocationBean sp : trackPoints) {
                                String curDateString = dateFormat.format(sp.getTime());
                                // 换日后重新计数
                                if (lastDateString.equals(curDateString) == false) {
                                    lastDateString = curDateString;
                                    validCount = 0;
                                    continue;
                                }
                                if (validCount < 10 && sp.getLatitude() != 0 && sp.getLongitude() != 0) {
                                    validCount++;
                                    if (validCount == 10) {
                                        uploadedDayCount++;
                                    }
                                }
                            }

                            if (uploadedDayCount > 0)
                                ToastUtil.show(TrackSyncActivity.this, "轨迹上传成功，约" +
                                        uploadedDayCount + "天巡护轨迹。");
                            else
                                ToastUtil.show(TrackSyncActivity.this, "轨迹上传成功。");

                            // The success toast and state 6 both show uploadedDayCount, so it must
                            // be computed before this call.
                            syncState = 6;
                            updateViewForState();
                        });
                    } else {
                        syncState = 5;
                        // 通知用户关闭正在等的dialog，并提示上传失败。
                        updateViewForState();
                    }
                } else {
                    syncState = 5;
                    // 通知用户关闭正在等的dialog，并提示上传失败。
                    updateViewForState();
                }
            }

            @Override
            public void onFailure(Call<Label> call, Throwable t) {

                syncState = 5;
                // 通知用户关闭正在等的dialog，并提示上传失败。
                updateViewForState();
            }
        });
    }

    private void initView() {
        TextView workTypeTextView = (TextView) findViewById(R.id.work_type_tv);
        trackCardText = (TextView) findViewById(R.id.track_card);
        namePhoneText = (TextView) findViewById(R.id.name_phone_tv);
        departmentText = (TextView) findViewById(R.id.department);
        linkStateText = (TextView) findViewById(R.id.link_mac_state);
        electricText = (TextView) findViewById(R.id.electric_quantity);
        memoryText = (TextView) findViewById(R.id.memory);

        layoutState = (LinearLayout) findViewById(R.id.state_layout);

        stateText = (TextView) findViewById(R.id.state_tv);
        stateImage = (ImageView) findViewById(R.id.state_img);
        progressView = (CircleProgressView) findViewById(R.id.circle_progress);
        progressText = (TextView) findViewById(R.id.progress_text);
        syncTrackText = (TextView) findViewById(R.id.sync_track_tv);
        syncTrackButton = (Button) findViewById(R.id.sync_track_btn);

        // The click action depends on syncState. States 2 and 4 have no action because the button
        // is hidden in them.
        syncTrackButton.setOnClickListener((v) -> {

            switch (syncState) {
                case 1://点击：开始同步
                    // Only the first attempt goes through the firmware check; a retry from state 3
                    // calls startSync directly.
                    checkFirmwareVersion();
                    break;
                case 3:
                    //同步失败点击，重试
                    startSync();
                    break;
                case 5:
                    //上传失败则重新上传
                    uploadTrack();
                    break;
                case 6:
                case 7://上传完成点击时关闭界面
                    finish();
                    break;
            }
        });
    }

    /**
     * This clears the FLAG_NOT_TOUCHABLE set by disableTouch; states 3, 4 and 7 call it to give
     * the window back its touch input.
     */
    public void enableTouch() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Each state sets only some views and leaves the rest as the previous state left them. For
     * example, state 5 does not re-enable touch, because state 4 already did.
     */
    public void updateViewForState() {
        // 1.初始状态 显示(开始轨迹同步，按钮可点击)
        if (syncState == 1) {
            syncTrackButton.setText("轨迹同步");
            syncTrackButton.setVisibility(View.VISIBLE);
            layoutState.setVisibility(View.GONE);
            progressText.setText("待上传");
        }

        // 2.该变按钮样式，禁用按钮
        if (syncState == 2) {
            syncTrackButton.setVisibility(View.INVISIBLE);
            layoutState.setVisibility(View.GONE);
            // While this flag is set the whole window, button included, ignores touches until
            // enableTouch runs.
            disableTouch("正在同步轨迹，请不要关闭巡护卡");
            progressText.setText("正在同步");
        }

        // 同步失败 提示用户，重新同步
        if (syncState == 3) {
            syncTrackButton.setText("重新同步");
            syncTrackButton.setVisibility(View.VISIBLE);
            stateText.setText("同步失败");
            stateImage.setImageDrawable(getResources().getDrawable(R.drawable.fail_icon));
            layoutState.setVisibility(View.VISIBLE);

            enableTouch();

            progressText.setText("待上传");
            progressView.setProgColor(R.color.info_text_color);
        }

        // 上传轨迹
        if (syncState == 4) {
            enableTouch();
            // Each call creates a new loading dialog; states 5 and 6 close it through
            // dismissLoading.
            showLoading("上传轨迹中");
            syncTrackText.setVisibility(View.INVISIBLE);
            syncTrackButton.setBackgroundResource(R.drawable.shape_blue_btn);
            syncTrackButton.setClickable(true);
            syncTrackButton.setVisibility(View.INVISIBLE);
            layoutState.setVisibility(View.GONE);
            progressText.setText("同步完成");
        }

        // 失败
        if (syncState == 5) {
            dismissLoading();
            syncTrackButton.setText("重新上传");
            syncTrackButton.setVisibility(View.VISIBLE);
            stateText.setText("上传失败");
            stateImage.setImageDrawable(getResources().getDrawable(R.drawable.fail_icon));
            layoutState.setVisibility(View.VISIBLE);
            progressText.setText("等待上传");
        }

        // 成功(已上传)
        if (syncState == 6) {
            syncTrackButton.setText("关闭");
            syncTrackButton.setVisibility(View.VISIBLE);
            dismissLoading();
            layoutState.setVisibility(View.VISIBLE);

            if (uploadedDayCount > 0)
                stateText.setText("已上传" + uploadedDayCount + "天巡护卡轨迹");
            else
                stateText.setText("已上传");

            stateImage.setImageDrawable(getResources().getDrawable(R.drawable.succeed_icon));
            syncTrackButton.setVisibility(View.VISIBLE);
            progressText.setText("上传成功");
        }

        // 7.同步失败
        if (syncState == 7) {
            syncTrackButton.setText("关闭");
            syncTrackButton.setVisibility(View.VISIBLE);
            syncTrackButton.setBackgroundResource(R.drawable.shape_blue_btn);
            syncTrackButton.setClickable(true);
            enableTouch();

            stateText.setText("巡护卡中没有数据");
            stateImage.setImageDrawable(getResources().getDrawable(R.drawable.fail_icon));
            layoutState.setVisibility(View.VISIBLE);
            progressText.setText("同步失败");
            progressView.setProgColor(R.color.info_text_color);
        }
    }

    /**
     * 同步过程中禁用返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is intercepted, and only in state 2. Returning false without
        // calling super keeps the activity from finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (syncState == 2) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean onTitleBackPressed() throws Exception {
        return super.onTitleBackPressed();
    }

    /**
     * It is safe to call when no dialog was ever shown or the dialog is already closed.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Work type 0 sets the card's location frequency to 6; any other value, including the fallback
     * 1, sets 3.
     */
    private void applyWorkType(int workType) {
        if (workType == 0) {
            PatrolCardsModel.getInstance().setLocationFrequency(6);
        } else {
            PatrolCardsModel.getInstance().setLocationFrequency(3);
        }
    }

    private void disableTouch(String message) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * The field holds only the newest dialog, so dismissLoading can reach only that one.
     */
    public void showLoading(String string) {
        loadingDialog = new LoadingDialog(this, string, R.anim.frame);
        loadingDialog.show();
    }

    public void updateConnectionState(boolean connected) {
        if (connected) {
            // Asking for the firmware version is what later triggers gainFirmwareVersion, which
            // fills in battery, storage and the work type.
            PatrolCardsModel.getInstance().getFirmwareVersion();
            linkStateText.setText("连接成功");
            linkStateText.setTextColor(getResources().getColor(R.color.green));
            syncTrackText.setVisibility(View.INVISIBLE);
            syncTrackButton.setBackgroundResource(R.drawable.shape_blue_btn);
            syncTrackButton.setClickable(true);
        } else {
            linkStateText.setText("正在连接");
            linkStateText.setTextColor(getResources().getColor(R.color.grey));
            electricText.setText("电量：-%");
            memoryText.setText("剩余存储：-%");

            // 设备未准备好的时候，尚未上传的状态下按钮置灰不可点击
            if (syncState <= 3) {
                syncTrackButton.setBackgroundResource(R.drawable.shape_gray_btn);
                syncTrackButton.setClickable(false);
            }
        }
    }
}
