/*
 * Shows the team's patrol-card bindings in a list and lets the user delete one, open one for
 * syncing, or bind a new card to a member's phone number. On creation the activity sets the card
 * usage mode, requests a card sync and loads the list. The add button leads to a scanner, manual
 * entry or a Bluetooth search, and each of these ends in the bind dialog. The dialog validates the
 * card number as a Bluetooth address and the phone number before the server bind call. A
 * successful bind, like a tapped row, starts a Bluetooth connection and opens the sync screen with
 * request code 1. Returning from that screen triggers a fresh sync and a reload of the list.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.MzOnClickListener;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.log.DeviceInfo;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.patrolcards.BlueToothManage;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;
import com.zallabex.zmnmodule.patrolcards.TrackCardUsageModeManage;
import com.zallabex.zmnmodule.network.RequestHelper;
import com.zallabex.zmnmodule.network.ResultCallback;
import com.zallabex.zmnmodule.network.RetrofitClient;
import com.zallabex.zmnmodule.network.model.FirmwareInfo;
import com.zallabex.zmnmodule.network.model.TeamPersonnel;
import com.zallabex.zmnmodule.patrolcards.bluetooth.SearchBlueToothActivity;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import yangxixi.zxinglib.CaptureActivity;

public class TeamTrackCardActivity extends MzTitleBarActivity {
    private Button addCardButton;
    private RecyclerView recyclerView;
    private BaseQuickAdapter memberAdapter;
    private LoadingDialog loadingDialog;
    /**
     * With pageIndex 1, this page size makes one request return up to a million bindings, so the
     * list never pages.
     */
    private String pageSize = "1000000";
    private String pageIndex = "1";
    private TextView titleText;
    private TextView contentText;
    /**
     * These dialog view fields are reassigned every time showBindDialog runs, so they always point
     * at the most recently inflated popup.
     */
    private EditText macEditText;
    private EditText phoneEditText;

    /**
     * Fills the adapter from the member-list endpoint. A body whose getName() is "1000" counts as
     * success, and its detail items replace the whole list. Any other body shows getVersion() as
     * the server message in a toast. A non-200 code, a null body or a transport failure shows the
     * connection-failure toast. Toasts are skipped once the activity is finishing.
     */
    private void loadMemberList() {
        Map<String, String> map = new HashMap<>();
        map.put("token", UserSession.getInstance().getToken());
        map.put("pageIndex", pageIndex);
        map.put("pageSize", pageSize);
        showLoading();
        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "团队巡护卡绑定列表请求");

        RetrofitClient.getApiManage().getMemberList(RequestHelper.toRequestBodies(map)).enqueue(new Callback<FirmwareInfo>() {
            @Override
            public void onResponse(Call<FirmwareInfo> call, Response<FirmwareInfo> response) {
                // The loading dialog is hidden first on every path, so a failed or odd response
                // never leaves the spinner up.
                hideLoading();
                if (response.code() == 200 && response.body() != null) {
                    Logger.log(Build.VERSION.SDK_INT + "");
                    if (response.body().getName().equals("1000")) {
                        FirmwareInfo info = response.body();
                        String infoJson = new Gson().toJson(info);
                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "团队巡护卡绑定列表请求结果:" + infoJson);
                        // A null detail leaves the current list untouched rather than clearing it.
                        if (info != null && info.getDetail() != null) {
                            memberAdapter.setList(info.getDetail().getItems());
                        }
                    } else {
                        if (!isFinishing()) {
                            ToastUtil.show(TeamTrackCardActivity.this, "巡护卡绑定记录获取失败，请稍后再试。\n服务器返回信息：" + response.body().getVersion());
                        }
                    }
                } else {
                    if (!isFinishing()) {
                        ToastUtil.show(TeamTrackCardActivity.this, "巡护卡绑定记录获取失败，与服务器连接失败，请检查设备网络情况，或稍后再试。");
                    }
                }
            }

            @Override
            public void onFailure(Call<FirmwareInfo> call, Throwable t) {
                hideLoading();
                if (!isFinishing()) {
                    ToastUtil.show(TeamTrackCardActivity.this, "巡护卡绑定记录获取失败，与服务器连接失败，请检查设备网络情况，或稍后再试。");
                }
            }
        });
    }

    /**
     * Accepts exactly eleven ASCII digits and nothing else, so "12345678901" passes while a
     * ten-digit string, spaces or a leading plus sign fail. Case-insensitivity has no effect on
     * digits.
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        String regex = "^\\d{11}$";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(phoneNumber);
        return matcher.matches();
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The value 1 is the vertical orientation constant of the layout manager.
        linearLayoutManager.setOrientation(1);
        recyclerView.setLayoutManager(linearLayoutManager);

        memberAdapter = new BaseQuickAdapter<FirmwareInfo.Detail.Item, BaseViewHolder>(R.layout.team_personnel_item) {
            @Override
            protected void convert(BaseViewHolder helper, FirmwareInfo.Detail.Item item) {
                helper.setText(R.id.user_name, item.getFileSize());
                helper.setText(R.id.phone_number, item.getFilePath());
                // Display only: the six-character prefix is cut, so "SN----ABC" shows as "ABC".
                // The stored value keeps the prefix for the click handlers below.
                if (item.getUpdateTime().startsWith("SN----")) {
                    helper.setText(R.id.card_number, item.getUpdateTime().substring(6, item.getUpdateTime().length()));
                } else {
                    helper.setText(R.id.card_number, item.getUpdateTime());
                }
                if (TextUtils.isEmpty(item.getFileUrl())){
                    helper.getView(R.id.department).setVisibility(View.GONE);
                }else {
                    helper.getView(R.id.department).setVisibility(View.VISIBLE);
                    helper.setText(R.id.department, item.getFileUrl());
                }
            }
        };
        recyclerView.setAdapter(memberAdapter);
        // 全局点击绑定的点击事件
        memberAdapter.addChildClickViewIds(new int[]{R.id.btnDelete});
        memberAdapter.addChildClickViewIds(new int[]{R.id.teamlist_item_layout});
        //单独设置adapter的点击事件
        memberAdapter.setOnItemChildClickListener((OnItemChildClickListener) (adapter, view, position) -> {
            if (view.getId() == R.id.btnDelete) {
                // 弹窗确认删除
                AlertDialog.Builder builder = new AlertDialog.Builder(TeamTrackCardActivity.this);
                builder.setTitle("提示!");
                builder.setMessage("点击确定，删除巡护卡绑定记录。");
                builder.setPositiveButton("确认", (dialogInterface, i) -> {
                    // 根据position拿到对应的绑定记录
                    FirmwareInfo.Detail.Item item = (FirmwareInfo.Detail.Item) adapter.getData().get(position);
                    deleteMember(position, item);
                });
                builder.setNegativeButton("取消", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                AlertDialog dialog = builder.create();
                // The dialog is not shown if the activity is already finishing.
                if (TeamTrackCardActivity.this.isFinishing()) {
                    return;
                }
                dialog.show();

                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                // The dialog window is set to nine tenths of the screen width using integer maths,
                // so a 1080-pixel screen gives 972. The attributes are applied after show().
                layoutParams.width = 9 * DeviceInfo.getScreenWidth(context) / 10;
                layoutParams.gravity = Gravity.CENTER;

                dialog.getWindow().setAttributes(layoutParams);
            } else if (view.getId() == R.id.teamlist_item_layout) {
                //团队巡护卡页面，点击之后才开始去连接
                String id = ((FirmwareInfo.Detail.Item) adapter.getData().get(position)).getUpdateTime();
                // The row's card id loses a prefix that depends on its length: 4 characters at
                // length 16, 6 at 18 and 2 at 14. Any other length is kept whole. For example,
                // "XY112233445566" (14) becomes "112233445566", which is then turned into
                // "11:22:33:44:55:66" below.
                if (id.length() == 16) {
                    id = id.substring(4, id.length());
                } else if (id.length() == 18) {
                    id = id.substring(6, id.length());
                } else if (id.length() == 14) {
                    id = id.substring(2, id.length());
                }
                String trmpId = id.replaceAll("(.{2})", "$1:");
                trmpId = trmpId.substring(0, trmpId.length() - 1);
                // The connection gets the colon-separated address plus the raw card id minus only
                // its first two characters, whatever the id's length.
                BlueToothManage.getInstance().codeConnectionBlueTooth(TeamTrackCardActivity.this, trmpId, ((FirmwareInfo.Detail.Item) adapter.getData().get(position)).getUpdateTime().substring(2, ((FirmwareInfo.Detail.Item) adapter.getData().get(position)).getUpdateTime().length()));
                FirmwareInfo.Detail.Item item = (FirmwareInfo.Detail.Item) adapter.getData().get(position);
                Intent intent = new Intent(TeamTrackCardActivity.this, TrackSyncActivity.class);
                intent.putExtra("toUpperCase", item.getUpdateTime());
                intent.putExtra("phoneNum", item.getFilePath());
                intent.putExtra("recordTime", item.getMd5());
                // The sync screen receives the phone, the getMd5 value as the record time, and a
                // personnel object built from the item. Request code 1 makes the return trigger a
                // sync and list reload.
                TeamPersonnel personnel = new TeamPersonnel(item.getFileId(), item.getFileSize(), item.getFilePath(), item.getFileName(), item.getFileUrl());
                intent.putExtra("team_personnel_info",personnel);
                startActivityForResult(intent,1);
            }
        });
        addCardButton = findViewById(R.id.add_card_btn);
        addCardButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View v) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // When Bluetooth is off, the tap only asks to enable it and the scanner is not
                // opened, so the user has to tap again once Bluetooth is on.
                if (!mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable();
                } else {
                    Intent intent = new Intent(context, CaptureActivity.class);
                    // 跳转到扫描界面
                    intent.setAction("com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_FORMATS", "UPC_A,UPC_E,EAN_8,EAN_13,CODE_39,CODE_93,CODE_128,ITF,RSS_14,RSS_EXPANDED");
                    // Request code 0 is decoded in onActivityResult_try. Result 200 carries the
                    // scanned content, 201 chooses manual entry and 202 chooses a Bluetooth
                    // search.
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    /**
     * The dialog is created lazily on first use and reused afterwards. show() is skipped while the
     * activity is finishing so no window is attached to a dying activity.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, "等待...", R.anim.frame);
        }
        if (!isFinishing()) {
            loadingDialog.show();
        }

    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_team_track_card);
        // The shared usage-mode manager is set to 2 each time this screen is created, before any
        // Bluetooth connection is started from here.
        TrackCardUsageModeManage.getInstance().setTrackCardUsageMode(2);
        setTitle("团队巡护卡");
        initView();

        addMenuButton("设置", new MzOnClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                Intent intent = new Intent(TeamTrackCardActivity.this, TrackCardSettingActivity.class);
                startActivity(intent);
            }
        });

        // A card sync request is issued alongside the list load; the same pair runs again in
        // onActivityResult_try for request code 1.
        PatrolCardsModel.getInstance().requestSync();
        loadMemberList();
    }

    /**
     * Deletes the binding on the server, sending getFileId as deviceUserId. On success it removes
     * the entry at the position captured when the dialog opened and redraws the whole list. Items
     * with a null getUpdateTime are silently ignored, with no request and no toast.
     */
    private void deleteMember(int position, FirmwareInfo.Detail.Item item) {
        if (item.getUpdateTime() != null) {
            Map<String, String> map = new HashMap<>();
            map.put("token", UserSession.getInstance().getToken());
            map.put("deviceUserId", String.valueOf(item.getFileId()));
            showLoading();
            RequestHelper.request(RetrofitClient.getApiManage().deleteMemberByUserId(RequestHelper.toRequestBodies(map)), new ResultCallback() {
                @Override
                public void onSuccess(Object object) {
                    hideLoading();
                    memberAdapter.getData().remove(position);
                    memberAdapter.notifyDataSetChanged();
                    if (!isFinishing()) {
                        ToastUtil.show(TeamTrackCardActivity.this, "删除成功");
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);
                    hideLoading();
                    if (!isFinishing()) {
                        ToastUtil.show(TeamTrackCardActivity.this, "删除失败，与服务器连接失败，请检查设备网络情况，或稍后再试");
                    }
                }
            });
        }
    }

    private void showBindDialog(int bindMode, String mac) {
        //把layout文件转变为view的方法
        View v = LayoutInflater.from(context).inflate(R.layout.xh_bind_personnel_popup, null);
        titleText = v.findViewById(R.id.title);
        contentText = v.findViewById(R.id.content);
        macEditText = (EditText) v.findViewById(R.id.edit_mac);
        macEditText.setText(mac);
        phoneEditText = (EditText) v.findViewById(R.id.edit_phone);
        //创建提示框的方法
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //为提示框定义布局
        builder.setView(v);
        builder.setNegativeButton("关闭", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        // A null listener is given here and replaced after show() on the real button. This way a
        // tap on "bind" does not auto-dismiss the dialog, and a failed validation leaves it open
        // for editing. The dialog is dismissed only by a successful bind or by the close button.
        builder.setPositiveButton("绑定", null);
        AlertDialog dialog = builder.create();
        //所有点击对话框外的区域，不做任何响应
        dialog.setCanceledOnTouchOutside(false);
        if (this.isFinishing()) {
            return;
        }
        dialog.show();
        // getButton returns the button only after the dialog has been shown, which is why this
        // follows show().
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setOnClickListener(v2 -> {
            // The card number is upper-cased because Bluetooth address parsing accepts only
            // upper-case hex digits.
            String macNum = macEditText.getText().toString().toUpperCase();
            String phoneNum = phoneEditText.getText().toString();
            validateAndBind(macNum, phoneNum, bindMode, dialog); // 验证
        });
        //获取窗口属性并设置宽度和位置
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        //设置宽度
        layoutParams.width = 9 * DeviceInfo.getScreenWidth(context) / 10;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        //设置标题和主题内容根据绑定的模式来进行变化
        switch (bindMode) {
            case 1://手机绑定模式
                titleText.setText("绑定人员");
                contentText.setText("请输入巡护卡机身条形码下方编号,然后进行绑定");
                break;
            case 2://蓝牙绑定模式
                titleText.setText("绑定人员");
                contentText.setText("请确认输入内容和巡护卡机身条形码编号是否一致，可进行编辑修改。");
                break;
            case 3://修改输入信息弹出框
                titleText.setText("绑定人员失败!");
                contentText.setText("请确认输入内容和巡护卡机身条形码编号是否一致，可进行编辑修改。");
                break;
        }
    }

    // 校验巡护卡编号和手机号，通过后进行绑定
    private void validateAndBind(String macNum, String phoneNum, int bindMode, AlertDialog alertDialog) {
        // Runs two checks in order: first that the card number reduces to a valid Bluetooth
        // address, then that the phone is eleven digits. Only the first failure is toasted.
        String str = macNum;
        // Input longer than 12 characters loses a prefix (6 characters at length 18, 2 at length
        // 14, otherwise 4), so "ABCD112233445566" becomes
        // "112233445566" and then "11:22:33:44:55:66". An empty input stays empty instead of
        // failing the trailing-colon trim.
        if (str.length() == 18) {
            str = str.substring(6, str.length());
        } else if (str.length() == 14) {
            str = str.substring(2, str.length());
        } else if (str.length() > 12) {
            str = str.substring(4, str.length());
        }
        str = str.replaceAll("(.{2})", "$1:");
        String addrss = str.isEmpty() ? str : str.substring(0, str.length() - 1);
        BluetoothAdapter iBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // getRemoteDevice throws for a malformed address. The thrown exception is the validity
            // test here, and the returned device is discarded.
            iBluetoothAdapter.getRemoteDevice(addrss);
        } catch (Exception e) {
            ToastUtil.show(this, "巡护卡连接失败，扫描巡护卡条形码失败，请重试。");
            return;
        }
        if (!isValidPhoneNumber(phoneNum)) {
            ToastUtil.show(TeamTrackCardActivity.this, "巡护卡绑定，请输入正确的手机号码。");
            return;
        }
        // The server receives the untrimmed, upper-cased card number, while only the derived colon
        // form is used to connect.
        bindUserByTel2(phoneNum, addrss, macNum, alertDialog);
    }

    /**
     * Sends token, phone and card number as multipart form parts. Success needs a non-null result
     * with a non-null getFileUrl; otherwise the phone is reported as unknown. On success the
     * dialog closes, a connection starts with the derived address, and the sync screen opens under
     * request code 1 so that returning reloads the list.
     */
    private void bindUserByTel2(String phoneNum, String addrss, String macNum, AlertDialog alertDialog) {

        MediaType FORM = MediaType.parse("multipart/form-data");
        RequestBody token = RequestBody.create(FORM, UserSession.getInstance().getToken());
        RequestBody deviceUserTel = RequestBody.create(FORM, phoneNum);
        RequestBody deviceId = RequestBody.create(FORM, macNum);
        Map<String, RequestBody> map = new HashMap<>();
        map.put("token", token);
        map.put("deviceUserTel", deviceUserTel);
        map.put("deviceId", deviceId);
        showLoading();
        RequestHelper.request(RetrofitClient.getApiManage().bindUserByTel(map), new ResultCallback<TeamPersonnel>() {
            @Override
            public void onSuccess(TeamPersonnel t) {
                hideLoading();
                if (t != null) {
                    if (t.getFileUrl() != null) {
                        alertDialog.dismiss();
                        BlueToothManage.getInstance().codeConnectionBlueTooth(TeamTrackCardActivity.this, addrss, macNum);
                        //跳转巡护卡同步页面
                        Intent intent = new Intent(TeamTrackCardActivity.this, TrackSyncActivity.class);
                        intent.putExtra("toUpperCase", macNum);
                        intent.putExtra("phoneNum", phoneNum);
                        intent.putExtra("team_personnel_info", t);
                        startActivityForResult(intent, 1);
                    } else {
                        ToastUtil.show(TeamTrackCardActivity.this, "用户手机号不存在，请核对后重试。");
                    }
                } else {
                    ToastUtil.show(TeamTrackCardActivity.this, "用户手机号不存在，请核对后重试。");
                }
            }

            @Override
            public void onFailure(String error) {
                // Unlike the list and delete callbacks, this failure path toasts without checking
                // whether the activity is finishing.
                hideLoading();
                ToastUtil.show(TeamTrackCardActivity.this, "获取用户信息失败，与服务器连接失败，请检查设备网络情况，或稍后再试。");
            }
        });
    }

    @Override
    protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
        super.onActivityResult_try(requestCode, resultCode, data);
        // Code 0 comes from the scanner, 1 from the sync screen and 2 from the Bluetooth search.
        // For code 0, a 200 result with null data, or any other result code, does nothing.
        if (requestCode == 0) {
            if (resultCode == 200 && data != null) {
                // The scanned content becomes the pre-filled card number of a mode-2 dialog.
                String bluetoothName = data.getExtras().getString("codedContent");
                //蓝牙模式
                showBindDialog(2, bluetoothName);
            } else if (resultCode == 201) {
                //手机模式
                showBindDialog(1, "");
            } else if (resultCode == 202) {
                //拉起蓝牙
                Intent intent2 = new Intent(this, SearchBlueToothActivity.class);
                // The search result arrives as request code 2, and its "mac" extra feeds the same
                // mode-2 dialog as a scan.
                startActivityForResult(intent2, 2);
            }
        } else if (requestCode == 1) {
            //再请求一次巡护卡同步
            PatrolCardsModel.getInstance().requestSync();
            loadMemberList();
        }else if (requestCode ==2){
            // A search screen closed without data, for example by pressing back, leaves everything
            // unchanged.
            if (data!=null){
                String bluetoothName = data.getStringExtra("mac");
                //蓝牙模式
                showBindDialog(2, bluetoothName);
            }
        }
    }

}
