/*
 * Builds the "my" settings screen shown inside the main activity. It shows the signed-in user's
 * name, organization, phone and location, two upload preferences stored in the "config" shared
 * preferences, an offline banner, and rows that open other screens. One click listener dispatches
 * on view id: it starts activities, switches patrol pattern after checking that no patrol is
 * running, gates the team card on login state and token, or confirms and runs the logout sequence.
 * The fragment registers with NetworkMonitor in onCreateView_try and unregisters in
 * onDestroyView_try, so onStatusChanged only updates the banner while the views exist. Camera or
 * gallery avatar images go through a 1:1 crop, and the returned bitmap is shown as a round icon.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.offline.DownloadManager;

import com.dradavo.update.UpdateCheckActivity;
import com.mz_baseas.mapzone.data.core.DataManager;
import com.calvira.dradavo.base.MzTryFragment;
import com.calvira.dradavo.listener.MzOnClickListener;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.ToastUtil;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.SettingActivity;
import com.zallabex.zmnmodule.activity.TeamTrackCardActivity;
import com.zallabex.zmnmodule.activity.TianDiTuTokenSettingActivity;
import com.zallabex.zmnmodule.activity.UserSettingActivity;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhAboutActivity;
import com.zallabex.zmnmodule.activity.XhCardActivity;
import com.zallabex.zmnmodule.activity.XhDwonLoadctivity;
import com.zallabex.zmnmodule.activity.XhKeepBackgroundActivity;
import com.zallabex.zmnmodule.activity.XhResetPasswordActivity;
import com.zallabex.zmnmodule.activity.XhSendEmailActivity;
import com.zallabex.zmnmodule.activity.XhUserInformation;
import com.zallabex.zmnmodule.activity.popupwindow.SelectXHPatternPopupWindow;
import com.zallabex.zmnmodule.core.status.LocationProvider;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.network2.ConnectionListener;
import com.zallabex.zmnmodule.login.LoginState;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;
import com.zallabex.zmnmodule.service.NoticeLoopManager;
import com.zallabex.zmnmodule.utils.constant.AppConstant;
import com.zallabex.zmnmodule.utils.more.BitmapUtils;
import com.zallabex.zmnmodule.utils.more.UriTool;
import com.zallabex.zmnmodule.util.PhoneUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import gis.app.base.core.common.data.track.TrackRecorder;

/**
 * Implements ConnectionListener so NetworkMonitor can push online and offline changes to
 * onStatusChanged between onCreateView_try and onDestroyView_try.
 */
public class XhMySettingFragment extends MzTryFragment implements ConnectionListener {
    private FragmentActivity activity;
    private TextView setting_user_realname, org_name, setting_user_phone_number, setting_user_area;
    /**
     * Handle to the "config" preferences, assigned in initData before either checkbox listener is
     * attached, so onCheckBoxChangeListener always finds it set.
     */
    private SharedPreferences settingData;

    private CheckBox xh_setting_just_upload_in_wifi, xh_setting_event_upload_at_save;
    private LinearLayout xh_setting_check_update, versionCtrl, xh_setting_app_download_layout, getMap, xh_pattern_setting_layout,
            xh_my_card, xh_team_card, xh_setting, xh_setting_about_layout, xh_setting_keep_live_layout, xh_setting_log_send, xh_setting_user_info, xh_setting_reset_password, xh_setting_account_exit;
    private TextView getMapMsg;
    private ProgressBar getMapProgress;
    private LinearLayout offline_tip;
    private TextView xh_pattern_text;
    protected int tileCounter;
    protected int totalTileCount;

    /***
     * 使用照相机拍照获取图片
     */
    protected static final int TAKE_PICTURE = 1;
    /***
     * 使用相册中的图片
     */
    protected static final int CHOOSE_PICTURE = 0;
    protected Handler netServiceHandler;
    private ImageView user_icon;
    /**
     * 临时图片缓存文件路径
     */
    protected static String tempPath;
    private Intent netServiceIntent;
    /**
     * Request code for the crop activity; it differs from CHOOSE_PICTURE 0 and TAKE_PICTURE 1 so
     * onActivityResult_try can tell the three results apart.
     */
    private static final int CROP_SMALL_PICTURE = 2;

    /**
     * Saves each checkbox to its own key with commit(), which writes synchronously, so the value
     * is stored before the callback returns; both keys default to true when read back in initData.
     */
    private CompoundButton.OnCheckedChangeListener onCheckBoxChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if (id == R.id.xh_setting_just_upload_in_wifi) {
                settingData.edit().putBoolean("isWifi", isChecked).commit();
            } else if (id == R.id.xh_setting_event_upload_at_save) {
                settingData.edit().putBoolean("isUploadEvent", isChecked).commit();
            }
        }
    };
    /**
     * Shared by every clickable row; onClick_try branches on the view id, and its signature lets
     * any branch throw.
     */
    private MzOnClickListener clickEvenetListener = new MzOnClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            int i = view.getId();
            if (i == R.id.xh_setting_about_layout) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), XhAboutActivity.class);
                getActivity().startActivity(intent);
            } else if (i == R.id.xh_setting_keep_live_layout) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), XhKeepBackgroundActivity.class);
                getActivity().startActivity(intent);
            } else if (i == R.id.xh_setting_log_send) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), XhSendEmailActivity.class);
                getActivity().startActivity(intent);
            } else if (i == R.id.xh_setting_account_exit) {
                // The dialog is dismissed on any button, and only the confirm button (dialog_sure)
                // stops Bluetooth on the patrol card model and runs exitLogin; unlike the logout
                // row further down, automatic login is left unchanged here.
                DialogUtils.showConfirmDialog(getActivity(), getActivity().getString(R.string.app_name),
                        "是否退出程序？", false, new DialogUtils.DialogClickListener() {
                            @Override
                            public void onClickListener_try(View view, Dialog dialog) throws Exception {
                                dialog.dismiss();
                                if (view.getId() == R.id.dialog_sure) {
                                    PatrolCardsModel.getInstance().stopBlueTooth();
                                    exitLogin();
                                }
                            }
                        });

            } else if (i == R.id.xh_setting_reset_password) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), XhResetPasswordActivity.class);
                startActivity(intent);
            } else if (i == R.id.xh_setting_user_info) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), XhUserInformation.class);
                startActivity(intent);
            } else if (i == R.id.xh_setting_tianditu_token_layout) {
                Intent intent = new Intent(getActivity(), TianDiTuTokenSettingActivity.class);
                getActivity().startActivity(intent);
            } else if (i == R.id.xh_setting_app_download_layout) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), XhDwonLoadctivity.class);
                getActivity().startActivity(intent);
            } else if (i == R.id.xh_setting_check_update) {
                Intent intent = new Intent(getActivity(), UpdateCheckActivity.class);
                startActivity(intent);
            } else if (i == R.id.xh_pattern_setting_layout) {
                // A track pattern of 1 always blocks the switch with an unfinished-patrol message,
                // while a pattern of 2 blocks it only when the TRACKISOPEN setting is true; any
                // other value, or 2 with no open track, reaches the chooser.
                if (AppStatus.getInstance().getTrackPattern() == 1) {
                    DialogUtils.showMessage(getActivity(), "检测到有未结束的巡护，不能进行巡护模式切换!");
                } else {
                    boolean trackOpen = AppSettings.getInstance().getBoolean("TRACKISOPEN", false);
                    if (AppStatus.getInstance().getTrackPattern() == 2 && trackOpen) {
                        DialogUtils.showMessage(getActivity(), "检测到有未结束的巡护，不能进行巡护模式切换!");
                    } else {
                        // The popup reports the chosen pattern: 0 selects phone patrol, stops
                        // Bluetooth and hides both card rows, and any other value selects card
                        // patrol, runs the activity's firmware check and shows the rows. Either
                        // way the host is asked to refresh its pattern, and the cast requires the
                        // host to be XHMainActivity.
                        SelectXHPatternPopupWindow selectXHPatternPopupWindow = new SelectXHPatternPopupWindow(getActivity(), pattern -> {
                            if (pattern == 0) {
                                ToastUtil.show(getActivity(), "已切换为手机巡护模式");
                                PatrolCardsModel.getInstance().stopBlueTooth();
                                xh_pattern_text.setText("手机巡护");
                                xh_my_card.setVisibility(View.GONE);
                                xh_team_card.setVisibility(View.GONE);
                            } else {
                                ToastUtil.show(getActivity(), "已切换为巡护卡巡护模式");
                                ((XHMainActivity) getActivity()).checkFirmwareOnStart();
                                xh_pattern_text.setText("巡护卡巡护");
                                xh_my_card.setVisibility(View.VISIBLE);
                                xh_team_card.setVisibility(View.VISIBLE);
                            }
                            ((XHMainActivity) getActivity()).refreshPatrolPattern();
                        });

                        selectXHPatternPopupWindow.show();
                    }
                }
            } else if (i == R.id.xh_my_card) {
                getActivity().startActivity(new Intent(getActivity(), XhCardActivity.class));
            } else if (i == R.id.xh_setting_user) {
                getActivity().startActivity(new Intent(getActivity(), UserSettingActivity.class));
            } else if (i == R.id.xh_team_card) {
                if (AppStatus.getInstance().getTrackPattern() == 1) {
                    DialogUtils.showMessage(getActivity(), "您有未结束的巡护轨迹，请结束轨迹后使用团队巡护卡功能。");
                } else {
                    // Online means LoginState 0, and the offline case and an empty session token
                    // show the same message, so the team card screen opens only when the user is
                    // online with a token. It is started from the activity, so its
                    // TEAM_ACTIVITY_BACK result is delivered to the activity, not to this
                    // fragment's onActivityResult_try.
                    boolean is_online = (LoginState.getInstance().getState() == 0);
                    if (!is_online) {//不在线
                        DialogUtils.showMessage(getActivity(), "您现在处于离线工作状态，与服务器连接失败，请检查设备网络情况，或稍后再试。");
                    } else if (TextUtils.isEmpty(UserSession.getInstance().getToken())) {
                        DialogUtils.showMessage(getActivity(), "您现在处于离线工作状态，与服务器连接失败，请检查设备网络情况，或稍后再试。");
                    } else {
                        getActivity().startActivityForResult(new Intent(getActivity(), TeamTrackCardActivity.class), AppConstant.TEAM_ACTIVITY_BACK);
                    }
                }
            } else if (i == R.id.xh_setting) {
                getActivity().startActivity(new Intent(getActivity(), SettingActivity.class));
            } else if (i == R.id.xh_setting_account_exitlogin) {
                // Same flow as the exit row, except that automatic_login in the "user_info"
                // preferences is set to false and committed synchronously before Bluetooth is
                // stopped and exitLogin runs.
                DialogUtils.showConfirmDialog(getActivity(), getActivity().getString(R.string.app_name), "退出登录后，将取消自动登录功能，并退出程序。", false, new DialogUtils.DialogClickListener() {
                    @Override
                    public void onClickListener_try(View view, Dialog dialog) throws Exception {
                        dialog.dismiss();
                        if (view.getId() == R.id.dialog_sure) {
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
                            editor.putBoolean("automatic_login", false);
                            editor.commit();
                            PatrolCardsModel.getInstance().stopBlueTooth();
                            exitLogin();
                        }
                    }
                });

            }
        }
    };

    @Override
    public void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
    }

    @Override
    public void onDestroyView_try() throws Exception {
        // Removing the listener here pairs with addListener in onCreateView_try, so network status
        // callbacks stop before the views are torn down.
        NetworkMonitor.getInstance().removeListener(this);
        super.onDestroyView_try();
    }

    @Override
    public View onCreateView_try(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_xh_my_setting, container, false);
        // 拦截点击，避免穿透到下层视图
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Order matters: initView binds the fields, initData reads them and calls
        // showOfflineStatus (which needs offline_tip), and only after that is the network listener
        // added, so a status callback never meets unbound views.
        initView(rootView);
        initData();
        NetworkMonitor.getInstance().addListener(this);
        return rootView;
    }

    /**
     * Binds the views and attaches the shared click listener; the logout, user and map-token rows
     * are locals because only their listener is needed. The pattern label is set once here, while
     * onResume_try sets the card rows' visibility from the same setting each time.
     */
    private void initView(View rootView) {
        setting_user_realname = (TextView) rootView.findViewById(R.id.setting_user_realname);
        org_name = (TextView) rootView.findViewById(R.id.org_name);
        setting_user_phone_number = (TextView) rootView.findViewById(R.id.setting_user_phone_number);
        setting_user_area = (TextView) rootView.findViewById(R.id.setting_user_area);

        xh_setting_just_upload_in_wifi = (CheckBox) rootView.findViewById(R.id.xh_setting_just_upload_in_wifi);
        xh_setting_event_upload_at_save = (CheckBox) rootView.findViewById(R.id.xh_setting_event_upload_at_save);

        versionCtrl = (LinearLayout) rootView.findViewById(R.id.xh_setting_version_ctrl);
        getMap = (LinearLayout) rootView.findViewById(R.id.xh_setting_get_map);
        getMapProgress = (ProgressBar) rootView.findViewById(R.id.xh_setting_get_map_progress);

        xh_setting = (LinearLayout) rootView.findViewById(R.id.xh_setting);

        xh_setting_about_layout = (LinearLayout) rootView.findViewById(R.id.xh_setting_about_layout);
        xh_setting_keep_live_layout = (LinearLayout) rootView.findViewById(R.id.xh_setting_keep_live_layout);

        xh_pattern_setting_layout = (LinearLayout) rootView.findViewById(R.id.xh_pattern_setting_layout);
        xh_pattern_text = (TextView) rootView.findViewById(R.id.xh_pattern_text);
        xh_team_card = (LinearLayout) rootView.findViewById(R.id.xh_team_card);
        xh_my_card = (LinearLayout) rootView.findViewById(R.id.xh_my_card);

        LinearLayout xh_setting_account_exitlogin = (LinearLayout) rootView.findViewById(R.id.xh_setting_account_exitlogin);
        LinearLayout xh_setting_user = (LinearLayout) rootView.findViewById(R.id.xh_setting_user);

        DataManager.getInstance().getDataName();
        // A setting pattern of 0 labels phone patrol and any other value labels card patrol,
        // matching the popup's 0-or-else split.
        if (AppStatus.getInstance().getTrackSettingPattern() == 0)
            xh_pattern_text.setText("手机巡护");
        else
            xh_pattern_text.setText("巡护卡巡护");

        xh_setting_app_download_layout = (LinearLayout) rootView.findViewById(R.id.xh_setting_app_download_layout);
        LinearLayout xh_setting_tianditu_token_layout = (LinearLayout) rootView.findViewById(R.id.xh_setting_tianditu_token_layout);

        xh_setting_log_send = (LinearLayout) rootView.findViewById(R.id.xh_setting_log_send);
        xh_setting_user_info = (LinearLayout) rootView.findViewById(R.id.xh_setting_user_info);
        xh_setting_account_exit = (LinearLayout) rootView.findViewById(R.id.xh_setting_account_exit);
        xh_setting_account_exit.setOnClickListener(clickEvenetListener);
        xh_setting_reset_password = (LinearLayout) rootView.findViewById(R.id.xh_setting_reset_password);
        xh_setting_reset_password.setOnClickListener(clickEvenetListener);
        xh_setting_about_layout.setOnClickListener(clickEvenetListener);
        xh_setting_log_send.setOnClickListener(clickEvenetListener);
        xh_setting_user_info.setOnClickListener(clickEvenetListener);

        xh_setting_keep_live_layout.setOnClickListener(clickEvenetListener);

        xh_pattern_setting_layout.setOnClickListener(clickEvenetListener);
        xh_setting_tianditu_token_layout.setOnClickListener(clickEvenetListener);
        xh_my_card.setOnClickListener(clickEvenetListener);
        xh_setting_user.setOnClickListener(clickEvenetListener);
        xh_team_card.setOnClickListener(clickEvenetListener);

        xh_setting.setOnClickListener(clickEvenetListener);
        xh_setting_app_download_layout.setOnClickListener(clickEvenetListener);
        xh_setting_account_exitlogin.setOnClickListener(clickEvenetListener);

        offline_tip = (LinearLayout) rootView.findViewById(R.id.offline_tip);

        getMapMsg = (TextView) rootView.findViewById(R.id.xh_setting_get_map_msg);

        user_icon = (ImageView) rootView.findViewById(R.id.user_icon);

        xh_setting_check_update = (LinearLayout) rootView.findViewById(R.id.xh_setting_check_update);
        xh_setting_check_update.setOnClickListener(clickEvenetListener);
    }

    @Override
    public void onDestroy_try() throws Exception {
        super.onDestroy_try();
    }

    /**
     * Fills the header from UserSession. The organization is shown only when it is non-empty,
     * otherwise it keeps the layout's visibility. The real name falls back to an empty string, and
     * the phone number is set as returned.
     */
    private void initData() {
        if (!TextUtils.isEmpty(UserSession.getInstance().getUser().getOrg_name())) {
            org_name.setVisibility(View.VISIBLE);
            org_name.setText(UserSession.getInstance().getUser().getOrg_name());
        }

        String real_name = "";
        if (!TextUtils.isEmpty(UserSession.getInstance().getUser().getReal_name())) {
            real_name = UserSession.getInstance().getUser().getReal_name();
        }
        setting_user_realname.setText(real_name);
        setting_user_phone_number.setText(UserSession.getInstance().getUser().getUser_phone_num());

        String user_area = LocationProvider.getInstance().getAddress();

        // The area keeps its layout text unless the LocationProvider address is non-null and
        // non-empty.
        if (user_area != null && !user_area.equals("")) {
            setting_user_area.setText(user_area);
        }

        settingData = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // Each checkbox gets its saved state before its listener is attached, so these setChecked
        // calls do not write back to preferences.
        xh_setting_just_upload_in_wifi.setChecked(settingData.getBoolean("isWifi", true));
        xh_setting_just_upload_in_wifi.setOnCheckedChangeListener(onCheckBoxChangeListener);
        xh_setting_event_upload_at_save.setChecked(settingData.getBoolean("isUploadEvent", true));
        xh_setting_event_upload_at_save.setOnCheckedChangeListener(onCheckBoxChangeListener);

        // Shows the stored map update time text; when the key is absent the label is emptied.
        getMapMsg.setText(settingData.getString("MAP_UPDATE_TIME", ""));

        // Sets the initial banner state; later changes arrive through onStatusChanged.
        boolean isOnline = LoginState.getInstance().getState() == 0;
        showOfflineStatus(isOnline);
    }

    @Override
    public void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
        super.onActivityResult_try(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                case CHOOSE_PICTURE:
                    startPhotoZoom(data.getData(), null);
                    break;
                case TAKE_PICTURE:
                    try {
                        // The stream is closed by try-with-resources before readPictureDegree
                        // opens the same file again to read its rotation.
                        try (FileInputStream in = new FileInputStream(tempPath)) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        bitmap = BitmapUtils.rotaingImageView(BitmapUtils.readPictureDegree(tempPath), bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (bitmap == null) {
                        return;
                    }

                    // Passing the decoded bitmap makes startPhotoZoom insert it into the media
                    // store and crop that copy, so the Uri from getUri is not used as the crop
                    // source.
                    startPhotoZoom(getUri(getActivity(), tempPath), bitmap);

                    break;
                case CROP_SMALL_PICTURE:
                    if (data != null) {
                        setImageToView(data);
                    }
                    break;
            }
        }
    }

    /**
     * Builds a request for the system crop action. With no bitmap, the Uri is the source: on API
     * 19 and up it is resolved to a path by UriTool and passed as a file Uri, below that it is
     * passed as is. With a bitmap, the image is inserted into the media store and its content Uri
     * is used; if insertion returns null, no crop starts.
     */
    protected void startPhotoZoom(Uri uri, Bitmap img_bit) {
        if (uri == null) {
            Log.i("tag", "The uri is not exist.");
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        // From API 24 read and write grants are added so the crop activity can open the content
        // Uri it is given.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (img_bit == null) {
            if (Build.VERSION.SDK_INT >= 19) {
                String imagePath = UriTool.getFilePathByUri(getContext(), uri);
                intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
            } else {
                intent.setDataAndType(uri, "image/*");
            }
        } else {
            String inserted = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), img_bit, null, null);
            if (inserted == null) {
                Log.i("tag", "The image could not be inserted.");
                return;
            }
            Uri u = Uri.parse(inserted);
            intent.setDataAndType(u, "image/*");
        }
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 280);
        intent.putExtra("outputY", 280);
        // return-data asks the crop activity to put the bitmap in the result's "data" extra, which
        // setImageToView reads.
        intent.putExtra("return-data", true);
        // Started from the fragment, so the result returns to onActivityResult_try with
        // CROP_SMALL_PICTURE.
        startActivityForResult(intent, CROP_SMALL_PICTURE);
    }

    /**
     * Takes the "data" extra bitmap, rounds it with BitmapUtils, shows it and passes it to
     * uploadPic; a result with no extras leaves the icon unchanged.
     */
    protected void setImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            photo = BitmapUtils.toRoundBitmap(photo);
            user_icon.setImageBitmap(photo);
            uploadPic(photo);
        }
    }

    /**
     * 注销登录：
     * <p>
     * 1,停止轨迹
     * <p>
     * 2,关闭数据
     * <p>
     * 3,退出当前用户
     */
    private void exitLogin() {
        // Status 2 is set and the message request is sent before DataManager and TrackRecorder are
        // closed below.
        AppStatus.getInstance().setStatus(2);
        NoticeLoopManager.requestMessages();
        //重置我的队友的显示状态为隐藏
        AppSettings.getInstance().putBoolean("IS_VISIBLE_MY_TEAMMATE", false);
        // Also hides the person position aggregation layer and clears the saved organization list
        // selection, so the next session starts from these defaults.
        AppSettings.getInstance().putBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false);
        AppSettings.getInstance().putString("address_org_list_select_item", "");

        // The offline download manager is told the app is exiting, with the activity as context.
        DownloadManager.getInstance().exitApp(getActivity());
        //关闭数据
        DataManager.getInstance().close();
        //关闭轨迹
        TrackRecorder.getInstance().closeOpenedTracks();

        // If the host is not XHMainActivity, the sequence ends after data and tracks are closed,
        // without the activity's logout.
        FragmentActivity activity = getActivity();
        if (activity instanceof XHMainActivity) {
            XHMainActivity tActivity = (XHMainActivity) activity;
            // logout ends the patrol, closes the data and tracks and exits the process.
            tActivity.logout();
        }
    }

    private void downloadUserPic() {
    }

    private void uploadPic(Bitmap bitmap) {
    }

    @Override
    public void onStatusChanged(final boolean isOnline) {
        Log.i(PhoneUtils.defaultValue, "我的页面显示状态:" + isHidden());
        showOfflineStatus(isOnline);
    }

    /**
     * Does nothing while the fragment is hidden or before initView has bound offline_tip, so the
     * banner keeps its last state until a later call arrives while the fragment is visible.
     * Offline shows the banner with its background alpha set to 100 on the 0 to 255 scale, and
     * online hides it.
     */
    private void showOfflineStatus(boolean isOnline) {
        if (isHidden()) return;
        if (offline_tip == null) return;
        if (isOnline == false) {
            offline_tip.setVisibility(View.VISIBLE);
            offline_tip.getBackground().setAlpha(100);
        } else offline_tip.setVisibility(View.GONE);
    }

    /**
     * From API 23 a FileProvider content Uri is built with the authority "<package
     * name>.fileprovider", which getUriForFile needs to be a registered provider. Older versions
     * use a plain file Uri for the same path.
     */
    private Uri getUri(Activity activity, String tempPath) {
        Uri outputFileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String authority = activity.getPackageName() + ".fileprovider";
            outputFileUri = FileProvider.getUriForFile(activity, authority, new File(tempPath));
        } else {
            outputFileUri = Uri.fromFile(new File(tempPath));
        }
        return outputFileUri;
    }

    @Override
    public void onDetach_try() throws Exception {
        super.onDetach_try();
        // Hides the offline banner when the fragment is detached; offline_tip is null only if the
        // views were never created.
        if (offline_tip != null) {
            offline_tip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume_try() throws Exception {
        super.onResume_try();
        // The card rows follow the setting pattern on every resume: 0 hides both and any other
        // value shows them, so a pattern changed on another screen is reflected on return.
        if (AppStatus.getInstance().getTrackSettingPattern() == 0) {
            xh_my_card.setVisibility(View.GONE);
            xh_team_card.setVisibility(View.GONE);
        } else {
            xh_my_card.setVisibility(View.VISIBLE);
            xh_team_card.setVisibility(View.VISIBLE);
        }
    }
}
