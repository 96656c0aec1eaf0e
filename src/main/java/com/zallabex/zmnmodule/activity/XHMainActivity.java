/*
 * Runs the main map screen of a patrol app. It hosts four bottom tabs, the map with its overlays
 * and sketch tools, and the patrol-track controls, in one of two patrol modes: mode 0 records with
 * the phone's own location fixes and mode 1 with a Bluetooth patrol card. onCreate_try must run
 * initView first, because the helpers it builds next (TrackRecorder, EventMapHelper,
 * GpsStatusPresenter, EventEditor, LocationNotifier) are handed those views and are used by the
 * click, location and track callbacks. Track progress is shared through AppStatus, AppSettings
 * keys such as TRACKISOPEN and TRACKCREATETIME, and the library TrackRecorder singleton's
 * trackStore, which holds the track rows. Card patrols go connect, then firmware check, then
 * setQueryState(true), and failures offer a reconnect dialog that loops back to the connect step.
 */
package com.zallabex.zmnmodule.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.DetailsActivity;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.activity.QueryActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TextIconButtonBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.AppConstants;
import cn.dradavo.mapzone.gpsstatus.GpsStatusEvent;
import cn.dradavo.mapzone.manager.ProjectManager;
import cn.dradavo.mapzone.tools.BackupFileHelper;
import cn.dradavo.mapzone.tools.GpsInfoHelper;
import cn.dradavo.mapzone.tools.IdentifyHelper;
import cn.dradavo.mapzone.tools.MapDataLoader;
import cn.dradavo.mapzone.tools.ProjectCloser;
import cn.dradavo.mapzone.config.ServerConfig;
import cn.dradavo.mapzone.view.LayerPopupWindow;
import cn.dradavo.mapzone.view.NavigationHelper;
import cn.dradavo.mapzone.wiget.ScaleView;
import cn.dradavo.mapzone.wiget.TextIconButton;

import com.dradavo.update.grauscaleupdate.UpdateManager;
import com.mz_baseas.base.data.table.DataRow;
import com.mz_baseas.base.data.table.DataTable;
import com.mz_baseas.base.data.table.MapDocumentHolder;
import com.mz_baseas.base.data.table.QueryResult;
import com.calvira.dradavo.base.AppTracker;
import com.calvira.dradavo.listener.DialogClickListener;
import com.calvira.dradavo.handler.MessageHandler;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.NetworkUtils;
import com.calvira.dradavo.util.ToastUtil;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.CallPhoneExplainActivity;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.fragment.AddressListFragment;
import com.zallabex.zmnmodule.activity.fragment.CollectFragment;
import com.zallabex.zmnmodule.activity.fragment.EmptyFragment;
import com.zallabex.zmnmodule.activity.fragment.HomeFragment;
import com.zallabex.zmnmodule.activity.fragment.XhMySettingFragment;
import com.zallabex.zmnmodule.activity.info.InfoPageLoader;
import com.zallabex.zmnmodule.activity.relogin.ReloginHelper;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.user.UserManager;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.core.status.LocationProvider;
import com.zallabex.zmnmodule.core.status.TrackStatusCallback;
import com.zallabex.zmnmodule.core.track.EventEditor;
import com.zallabex.zmnmodule.core.track.EventMapHelper;
import com.zallabex.zmnmodule.track.GpsStatusPresenter;
import com.zallabex.zmnmodule.core.track.LocationNotifier;
import com.zallabex.zmnmodule.core.track.PendingIntentStore;
import com.zallabex.zmnmodule.track.TrackRecorder;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsCallback;
import com.zallabex.zmnmodule.patrolcards.TrackCardUsageModeManage;
import com.zallabex.zmnmodule.patrolcards.BlueToothManage;
import com.zallabex.zmnmodule.patrolcards.bluetooth.SearchBlueToothActivity;
import com.zallabex.zmnmodule.device.FirmwareFileReader;
import com.zallabex.zmnmodule.patrolcards.bean.PatrolCardsBean;
import com.zallabex.zmnmodule.drawing.DrawingLayer;
import com.zallabex.zmnmodule.drawing.DrawingSketchListener;
import com.zallabex.zmnmodule.log.CoordinateFormatter;
import com.zallabex.zmnmodule.log.CoordinateUtils;
import com.zallabex.zmnmodule.log.LoginTimeoutChecker;
import com.zallabex.zmnmodule.log.MessageTabHelper;
import com.zallabex.zmnmodule.log.NoticeManager;
import com.zallabex.zmnmodule.log.PatrolHelper;
import com.zallabex.zmnmodule.log.SosHelper;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.log.constant.FormatConstants;
import com.zallabex.zmnmodule.log.constant.RequestCodes;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.log.network.NetworkTracker;
import com.zallabex.zmnmodule.log.network.TeammateAggregator;
import com.zallabex.zmnmodule.log.network.TrackUploader;
import com.zallabex.zmnmodule.util.PhoneUtils;
import com.zallabex.zmnmodule.network.download.FirmwareDownloader;
import com.zallabex.zmnmodule.service.MyJobService;
import com.zallabex.zmnmodule.service.NoticeLoopManager;
import com.zallabex.zmnmodule.service.ZmnLocationService;
import com.zallabex.zmnmodule.service.ZmnServiceBinder;
import com.zallabex.zmnmodule.sketch.SketchButtonHandler;
import com.zallabex.zmnmodule.utils.net.GetTeammateTask;
import com.zallabex.zmnmodule.utils.weight.GuanHuQuRangeUtils;
import cn.dradavo.mapzone.view.LayerQuickPopup;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.utils.weight.PatrolOverlay;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.GPSLocationView;
import mz.map.engine.core.api.control.touch.MapTouchListener;
import mz.map.engine.core.api.geo.geometry.Geometry;
import mz.map.engine.core.api.geo.geometry.Shape;
import mz.map.engine.core.api.geo.layer.Layer;
import mz.map.engine.core.api.geo.layer.render.LabelRenderer;
import mz.map.engine.core.api.geo.select.SelectedFeature;
import mz.map.engine.core.api.geo.sketch.action.MapTool;
import mz.map.engine.core.api.geo.sketch.tool.SketchTool;
import mz.map.engine.core.api.geo.sketch.tool.SketchType;
import gis.app.base.core.common.data.track.Track;
import gis.app.base.core.common.data.track.TrackStore;
import gis.app.base.core.common.data.track.TrackPoint;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import yangxixi.zxinglib.CaptureActivity;

public class XHMainActivity extends MainActivity implements TrackStatusCallback, View.OnClickListener {
	/**
	 * Static, and assigned only in bindLocationService. The service connection callback uses it to
	 * register the bound service as a GPS status listener, so it stays null until a bind has been
	 * attempted.
	 */
	private static LocationManager locationManager; // 安卓系统定位管理者
	public ImageView addressImage;
	private PatrolHelper patrolHelper;
	private ZmnServiceBinder serviceBinder;
	private View addressWenhaoView;
	private ZmnLocationService locationService;
	private SketchButtonHandler sketchButtonHandler;
	/**
	 * Created in bindLocationService and passed to unbindService in releaseMapObjects. It stays
	 * null when the service path is never taken, for example when onMinimizeChanged starts
	 * MyJobService instead.
	 */
	private ServiceConnection locationConnection; // 服务连接对象
	private DrawingSketchListener sketchListener;
	GPSLocationView gpsLocationView;
	private LoadingDialog loadingDialog;
	public TextView titleText; //标题
	HomeFragment trackListener;
	public ImageView sosButton;
	private View titleFunctionView;
	/**
	 * Holds whichever delayed task was posted last: the five-minute satellite check from the track
	 * start methods, or the 30-second dialog auto-dismiss in showSatelliteTimeout.
	 * closeTrackService removes it from mainHandler.
	 */
	private Runnable dismissRunnable;
	private ImageView backImage;
	private AlertDialog satelliteDialog;
	private TextView actionBarTitle;
	private RelativeLayout startTrackLayout;
	public MapDataLoader.OnDataOpenListener dataOpenListener;
	private ImageView startTrackImage;
	private LinearLayout stopTrackStatusLayout;
	private TextView queryStateText;
	private View stopTrackLine;
	private TextView electricQuantityText;
	private RelativeLayout stopTrackButtonLayout;
	private TextView getAllLocationText;
	private LinearLayout stopTrackSmallLayout;
	private TextView setLocationFrequencyText;
	private ImageView stopTrackSmallImage;
	TextView patrolCardsInfoText;
	private Chronometer patrolTimer;
	private TextView deleteAllLocationText;
	private TextView patrolDistanceText;
	private TextView getLocationFrequencyText;
	private RelativeLayout gpsLayout;
	private TextView getResidualSpaceText;
	private LinearLayout gpsSatelliteLayout;
	TextView bluetoothConnectText;
	private ImageView gpsSatelliteImage;
	private Button bluetoothConnectButton;
	private TextView gpsSatelliteCountText;
	private LinearLayout bluetoothInfoLayout;
	private TextView gpsAccuracyText;
	LinearLayout processLayout;
	private TextView gpsRemindText;
	private TextView processHintText;
	private FrameLayout gpsQuestionLayout;
	ProgressBar processBar;
	private ImageView gpsQuestionImage;
	private LinearLayout whiteListHintLayout;
	private TextView lonLatText;
	private TextView guanHuQuErrorText;
	private LinearLayout bluetoothLayout;
	public FrameLayout centerContentLayoutTop;
	private SketchTool sketchTool;
	public FrameLayout mapScaleLayoutTop;
	private ImageButton selectDetailButton;
	private LinearLayout eventDetailLayout;
	/**
	 * The 15-second timeout posted by showProcessHint. hideProcessHint cancels it, so a hint that
	 * is hidden early does not report a sync failure later.
	 */
	private Runnable hintRunnable;
	private RelativeLayout topAreaLayout;
	private View quickLayerView;
	private LinearLayout eventEditLayout;
	private ImageView eventClearImage; // 事件记录的三个图标
	private ImageView eventCenterPointImage;
	private ImageView eventFinishImage;
	private RelativeLayout pointInputLayout;
	private EditText pointAreaInput;
	public TrackRecorder trackRecorder;
	public EventMapHelper eventMapHelper;
	public GpsStatusPresenter gpsStatusHelper;
	private EventEditor eventEditor;
	public LocationNotifier locationNotifier;
	public FragmentTabHost tabHost;
	public LayoutInflater inflater;
	public LinearLayout teamInfoLayout;
	public FrameLayout tabContentLayout;
	private PatrolOverlay mapOverlay;
	/**
	 * Set by setDeviceCallback. The timeout in showProcessHint calls it without a null check, so
	 * onCreate_try registers it before any card sync can show a hint.
	 */
	private PatrolCardsCallback locationCallback = null;
	/**
	 * Tab order: index i of this array pairs with mImageViewArray[i] and textViewArray[i] in
	 * getTabItemView. Index 0 is the map tab, whose click hides the fragment container so the map
	 * underneath shows.
	 */
	public Class[] fragmentArray = {EmptyFragment.class, CollectFragment.class, HomeFragment.class, XhMySettingFragment.class};
	public int[] mImageViewArray = {R.drawable.xh_main_tab_map_btn, R.drawable.xh_main_tab_collect_btn,
			R.drawable.xh_main_tab_xinxi_btn, R.drawable.xh_main_tab_me_btn};
	/**
	 * These labels are also the tab tags given to newTabSpec, so onTabChanged compares tabId
	 * against these exact strings. Renaming one means changing the matching branch there.
	 */
	public String[] textViewArray = {"地图", "采集", "信息", "我的"};
	/**
	 * True while the event-map page opened from an intent is showing. It is set in onNewIntent_try
	 * and cleared by closeEventMap.
	 */
	private boolean useEventMapPage = false;
	/**
	 * Cleared when a data open completes in dataOpenListener and in releaseMapObjects.
	 */
	public boolean mapDataOpening = false;
	/**
	 * Tag of the last tab chosen in onTabChanged. It starts as empty, and onResumeMain switches to
	 * the map tab while it is empty.
	 */
	public String selectedTabTag;
	private Handler mainHandler;
	/**
	 * Fine and coarse location, requested together with request code 10000 by checkPermissions and
	 * re-requested in onRequestPermissionsResult.
	 */
	private final String[] locationPermissions;
	/**
	 * Guards bindLocationService so the location service is started and bound at most once per
	 * activity instance.
	 */
	private boolean serviceBound;
	@SuppressLint("HandlerLeak")
	private Handler trackTimeoutHandler;
	private String sketchType;
	private Handler hintHandler;
	@SuppressLint("HandlerLeak")
	MessageHandler exitHandler;

	/**
	 * Runs on the thread that constructs the activity, which on Android is the main thread. Every
	 * Handler created here with no Looper argument therefore posts to the main looper.
	 */
	public XHMainActivity() {
		new SimpleDateFormat("");
		selectedTabTag = "";
		mainHandler = new Handler();
		locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION};
		AppTracker.init();
		serviceBound = false;
		trackTimeoutHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				new LoginTimeoutChecker().check(XHMainActivity.this.context);
			}
		};
		sketchType = "";
		hintHandler = new Handler();
		exitHandler = new MessageHandler(this) {
			@Override
			public void handleMessageTry(Message msg) throws Exception {
				BaseMainActivity.exitPending = false;
			}
		};
	}

	/**
	 * Shows the loading dialog and starts auto-connection unless a system connection is already in
	 * progress. After 2 s it tries connectionBlueTooth: a result of 1 goes on to the firmware
	 * check, and any other value shows a reconnect-or-cancel list. Choosing reconnect calls this
	 * method again, so each retry waits another 2 s.
	 */
	private void reconnectDevice() {
		showLoadingDialog();
		if (!BlueToothStateManage.getBlueToothStateManage().isSystemConnectionRunning()) {
			BlueToothManage.getInstance().openAutoConnection(this);
		}
		new Handler().postDelayed(() -> {
			dismissLoadingDialog();
			// The lambda was posted on a Handler built on the calling thread, so this connect
			// attempt also runs there. The result is then handed to runOnUiThread for the dialog
			// work.
			int ret = BlueToothManage.getInstance().connectionBlueTooth(this);
			runOnUiThread(() -> {
				if (ret == 1) {
					checkFirmwareVersion();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("连接巡护卡失败，您可以");
					builder.setItems(new CharSequence[]{"重新连接", "取消"}, (dialog, which) -> {
						dialog.dismiss();
						if (which == 0) {
							reconnectDevice();
						}
					});
					AlertDialog userInfoDialog = builder.create();
					userInfoDialog.show();
					WindowManager.LayoutParams lp = userInfoDialog.getWindow().getAttributes();
					// Dialog width is 90% of the screen, for example 1080 px wide gives 1080 * 9 /
					// 10 = 972 px. The attributes are applied after show() because the window is
					// only fully set up once shown.
					lp.width = getScreenWidth(context) * 9 / 10;
					lp.gravity = Gravity.CENTER;
					userInfoDialog.getWindow().setAttributes(lp);
				}
			});
		}, 2000L);
	}

	/**
	 * 刷新设备状态
	 */
	private void refreshDeviceState() {
		// Enables auto-connection, then reports the stored card address in the notice for result 0
		// and an empty text for result -2. Other results change no notice, and auto-connection is
		// reopened in every case.
		BlueToothStateManage.getBlueToothStateManage().setOpenAutoConnection(true);
		int ret = BlueToothManage.getInstance().connectionBlueTooth(context);
		if (ret == 0) {
			locationNotifier.showNotice(2, "" + BlueToothStateManage.getBlueToothStateManage().getBlueToothMac(context));
		} else if (ret == -2) {
			locationNotifier.showNotice(2, "");
		}
		BlueToothManage.getInstance().openAutoConnection(context);
	}

	/**
	 * 方法描述：采点模式下，点击返回按钮，显示普通地图模式
	 */
	private void closeEventMap() {
		// Does nothing unless the event-map page is open. Otherwise it clears the flag, lets the
		// helper restore the title area, and hides the team panel.
		if (eventMapHelper.isEventMapPage()) {
			useEventMapPage = false;
			eventMapHelper.close(titleFunctionView);
			teamInfoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns 22 or 23 unchanged when those were the last status codes seen, and 21 for any other
	 * code. onLocationUpdate sends 23 for network-provider fixes and 22 for other fixes, and
	 * onProviderEnabled sends 21.
	 */
	private int getGpsStatusCode() {
		if (gpsStatusHelper.getLastEventCode() == 22) {
			return 22;
		}
		if (gpsStatusHelper.getLastEventCode() == 23) {
			return 23;
		}
		return 21;
	}

	/**
	 * 在用户数据目录中查找文件名含当前用户手机号的文件
	 */
	private String getLastTrackFilePath() {
		// Returns the absolute path of the first entry in the user data directory whose name
		// contains the logged-in user's phone number. It returns "" when there is no user, no
		// phone number, an unreadable directory, or no match. listFiles gives no order, so with
		// several matches the choice depends on directory order.
		XhUser xhUser = UserSession.getInstance().getUser();
		String result = "";
		if (xhUser == null) {
			return "";
		}
		String user_phone_num = xhUser.getUser_phone_num();
		if (TextUtils.isEmpty(user_phone_num)) {
			return "";
		}
		File[] files = new File(AppSettings.getInstance().getUserDataPath()).listFiles();
		if (files != null && files.length != 0) {
			for (File file : files) {
				if (file != null && file.getName().contains(user_phone_num)) {
					return file.getAbsolutePath();
				}
			}
		}
		return result;
	}

	/**
	 * getQueryState(false) reporting false means the card did not start recording. The user then
	 * gets the same reconnect-or-cancel choice as in reconnectDevice.
	 */
	final void startCardRecord() {
		if (!PatrolCardsModel.getInstance().getQueryState(false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("开启巡护卡记录轨迹失败，您可以");
			builder.setItems(new CharSequence[]{"重新连接", "取消"}, (dialog, which) -> {
				dialog.dismiss();
				if (which == 0) {
					reconnectDevice();
				}
			});
			builder.create().show();
		}
	}

	private void initSketchTool() {
		// A new SketchTool is made on every toolbar build. setupSketch, which runs after
		// showEventEditMode in startEventEdit, then configures this fresh instance rather than an
		// older one.
		sketchTool = new SketchTool("SketchTool", "");
	}

	@SuppressLint("MissingPermission")
	private void showSatelliteTimeout() {
		if (!locationNotifier.hasLocation()) {
			// 震动
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000L);
			satelliteDialog = DialogUtils.showConfirmDialog(context, "", "长时间未能搜索到卫星信号", "",
					"", new DialogUtils.DialogClickListener() {
						@Override
						public void onClickListener_try(View v, Dialog dlg) throws Exception {
							if (v.getId() == R.id.dialog_sure) {
								dlg.dismiss();
								Intent intent = new Intent(XHMainActivity.this, CardExplainActivity.class);
								intent.putExtra("type", "location_notice");
								XHMainActivity.this.startActivity(intent);
							}
						}
					});
			new Handler().postDelayed(dismissRunnable = () -> {
				AlertDialog dialog = satelliteDialog;
				if (dialog != null && dialog.isShowing()) {
					satelliteDialog.dismiss();
				}
			}, 30000L);
		}
	}

	final void connectDevice() {
		// Runs auto-connection on the UI thread, so callers on background threads can use it.
		runOnUiThread(() -> BlueToothManage.getInstance().openAutoConnection(context));
	}

	private void setDeviceCallback() {
		// Registers a new PatrolTrackCallback on the card model and keeps it in locationCallback,
		// which showProcessHint uses for its timeout. onActivityResult_try calls this again after
		// a device connect so the model gets a fresh callback.
		PatrolCardsModel.getInstance().setPatrilCardsCallBack(locationCallback = new PatrolTrackCallback(this), context);
	}

	private void showEventMapMode() {
		// Event-map layout: shows the title bar and hides SOS, the track start and stop controls,
		// both location status blocks and the management-area error text. showMapMode reverses
		// this.
		titleFunctionView.setVisibility(View.VISIBLE);
		sosButton.setVisibility(View.GONE);
		stopTrackStatusLayout.setVisibility(View.GONE);
		stopTrackLine.setVisibility(View.GONE);
		startTrackImage.setVisibility(View.GONE);
		bluetoothLayout.setVisibility(View.GONE);
		gpsLayout.setVisibility(View.GONE);
		guanHuQuErrorText.setVisibility(View.GONE);
	}

	private void checkFirmwareVersion() {
		// Compares the card's firmware with the newest available version. Each version string is
		// cut to characters 1 to 5 with the dots removed, for example "V1.2.3" gives "1.2.3" and
		// then 123. Both strings need at least six characters for substring(1, 6).
		PatrolCardsBean deviceFirmware = BlueToothStateManage.getBlueToothStateManage().getPatrolCardsBean();
		int subVersion = 0;
		int mainVersion;
		if (deviceFirmware != null && !TextUtils.isEmpty(BlueToothStateManage.getBlueToothStateManage().getPatrolCardsBean().getVER())) {
			mainVersion = Integer.valueOf(BlueToothStateManage.getBlueToothStateManage().getPatrolCardsBean().getVER().substring(1, 6).replace(".", ""));
		} else {
			// Falls back to the version last saved in the "patril_cards" preferences when the card
			// reports none. The default "0" is shorter than six characters, so it yields 0.
			String savedVersion = context.getSharedPreferences("patril_cards", Context.MODE_PRIVATE).getString("VER", "0");
			// 没有保存过的版本号时按0处理
			mainVersion = savedVersion.length() >= 6
					? Integer.valueOf(savedVersion.substring(1, 6).replace(".", "")) : 0;
		}
		String s = BlueToothStateManage.getBlueToothStateManage().getNewVersion();
		if (!TextUtils.isEmpty(s)) {
			subVersion = Integer.valueOf(s.substring(1, 6).replace(".", ""));
		}
		Logger.write(TimestampProvider.getInstance().getFormattedNow() + "开启巡护固件版本验证currentVersion：" + mainVersion
				+ "newVersion:" + subVersion);
		// Prompts for an upgrade only when both numbers are known and the current one is lower,
		// for example 123 < 124. Every other case, and the cancel button, marks the query state
		// true so patrol can go on without the upgrade.
		if (mainVersion != 0 && subVersion != 0) {
			if (mainVersion < subVersion) {
				DialogUtils.showConfirmDialog(context, "", "有新的巡护卡固件版本，请尽快进行升级", "", "",
						new DialogUtils.DialogClickListener() {
							@Override
							public void onClickListener_try(View v, Dialog dlg) throws Exception {
								if (v.getId() == R.id.dialog_sure) {
									dlg.dismiss();
									Intent intent = new Intent(XHMainActivity.this, OtaProcessActivity.class);
									XHMainActivity.this.startActivity(intent);
								}
								if (v.getId() == R.id.dialog_cancel) {
									PatrolCardsModel.getInstance().setQueryState(true);//取消升级直接继续巡护
								}
							}
						});
			} else {
				PatrolCardsModel.getInstance().setQueryState(true);//已经是最新的版本
			}
		} else {
			PatrolCardsModel.getInstance().setQueryState(true);
		}
	}

	final void endCurrentTrack() {
		// Stamps the current time (yyyyMMddHHmmss) as endtime on the track row whose
		// track_create_time equals the store's current creation time. Nothing is written when the
		// store is not available.
		String trackFinishTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(System.currentTimeMillis()));
		TrackStore sqLiteHelper = gis.app.base.core.common.data.track.TrackRecorder.getInstance().trackStore;
		if (sqLiteHelper != null) {
			ContentValues trackValues = new ContentValues();
			trackValues.put("endtime", trackFinishTime);
			sqLiteHelper.update("track", trackValues, " track_create_time = ?",
					new String[]{gis.app.base.core.common.data.track.TrackRecorder.getInstance().trackStore.getTrackCreateTime()});
		}
	}

	private void scheduleLastLoginTimeout() {
		// Reads the last login phone and posts it to trackTimeoutHandler 30 s later. onCreate_try
		// calls this as its last step.
		String lastLoginPhone = getSharedPreferences("user_info", MODE_PRIVATE).getString("last_login_phone", "");
		Message msg = new Message();
		msg.obj = lastLoginPhone;
		trackTimeoutHandler.sendMessageDelayed(msg, 30000L);
	}

	private void uploadUserInfo() {
		// Runs only with a network connection. It loads the last-logged-in user from the local
		// database, sends their ids and organisation as JSON to UpdateManager before starting an
		// update check, and mirrors the ids and the session token into AppSettings. Any exception
		// is printed and the remaining steps are skipped.
		if (!NetworkUtils.isConnected()) {
			return;
		}
		try {
			String user_phone_num = getSharedPreferences("user_info", MODE_PRIVATE).getString("last_login_phone", "");
			if (!TextUtils.isEmpty(user_phone_num)) {
				XhUser xhUser = BusinessDatabase.getInstance().getUserDao().getUser(user_phone_num);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("user_phone_num", user_phone_num);
				jsonObject.put("user_id", xhUser.getUser_id());
				jsonObject.put("real_name", xhUser.getUserName());
				jsonObject.put("org_id", xhUser.getOrg_id());
				jsonObject.put("org_bh", xhUser.getOrg_bh());
				jsonObject.put("org_name", xhUser.getOrg_name());
				UpdateManager.getInstance().setUserInfo(jsonObject.toString());
				UpdateManager.getInstance().checkUpdate();

				AppSettings.getInstance().putString("user_phone_num", user_phone_num);
				AppSettings.getInstance().putString("user_id", xhUser.getUser_id());
				AppSettings.getInstance().putString("user_name", xhUser.getUserName());
				AppSettings.getInstance().putString("token", UserSession.getInstance().getToken());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeTeamInfoLayout() {
		// Tabs come back only outside the event-map page, which keeps them hidden itself. This
		// reverses openTeamInfoLayout.
		teamInfoLayout.setVisibility(View.GONE);
		if (!eventMapHelper.isEventMapPage()) {
			tabHost.setVisibility(View.VISIBLE);
		}
	}

	public void finishCardPatrol() {
		// Ends a card patrol. When the card is linked, touches are blocked while the whole track
		// is pulled from the card into processBar. A false return hides the hint and asks the user
		// to retry.
		AppStatus.getInstance().setPhoneState(2); //结束时，手机连接状态
		if (BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {
			showProcessHint("正在同步轨迹，请不要关闭巡护卡");
			String syncPath = BlueToothStateManage.getBlueToothStateManage().getTrackId(context);
			if (!PatrolCardsModel.getInstance().getTrackAllLocationInfo(syncPath, processBar)) {
				hideProcessHint();
				DialogUtils.showMessage(this, "同步失败，确认巡护卡连接后重试");
			}
		} else {
			// With no card linked, the user can force the end: the current track gets an end time,
			// the service closes, the stored track id is cleared and the state becomes 3. The card
			// data stays incomplete.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("未连接巡护卡，强制结束巡护会导致巡护数据不完整，后续可以在“信息”->“我的轨迹”中进行处理");
			builder.setPositiveButton("强制结束", (dialogInterface, i) -> {
				Logger.write(TimestampProvider.getInstance().getFormattedNow() + "");
				endCurrentTrack();
				closeTrackService();
				BlueToothStateManage.getBlueToothStateManage().setTrackId(context, "");
				AppStatus.getInstance().updateTrackState(3, trackListener);
			});
			builder.setNegativeButton("取消", (dialogInterface, i) -> dialogInterface.dismiss());
			AlertDialog userInfoDialog = builder.create();
			userInfoDialog.show();
			WindowManager.LayoutParams lp = userInfoDialog.getWindow().getAttributes();
			lp.width = getScreenWidth(context) * 9 / 10;
			lp.gravity = Gravity.CENTER;
			userInfoDialog.getWindow().setAttributes(lp);
		}
		// Refreshes the GPS message in both branches, because the status code may no longer match
		// a running track.
		GpsStatusPresenter presenter = this.gpsStatusHelper;
		if (presenter != null) {
			presenter.updateGpsMessage(new GpsStatusEvent(getGpsStatusCode()));
		}
	}

	public void dismissLoadingDialog() {
		// LoadingDialog is assigned to a ProgressDialog variable, so isShowing and dismiss come
		// from the platform dialog.
		ProgressDialog dialog = loadingDialog;
		if (dialog != null && dialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void hideProcessHint() {
		// Undoes showProcessHint: it cancels the pending timeout, clears the text, hides the panel
		// and drops FLAG_NOT_TOUCHABLE so the window takes touches again.
		Runnable runnable = this.hintRunnable;
		if (runnable != null) {
			hintHandler.removeCallbacks(runnable);
		}
		processHintText.setText("");
		processLayout.setVisibility(View.GONE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	public void refreshEventEdit() {
		eventEditor.refresh();
	}

	public void onPointFeatureSelected() {
		// The point-area input is shown only while the active sketch draws simple points. Lines
		// and polygons never show it.
		if (sketchListener.getSketchType() == SketchType.SketchSimplePoint) {
			eventEditor.showPointInput();
		}
	}

	public void onPointFeatureRemoved() {
		// Hides the point input for point sketches, then refreshes the editor in every case so its
		// state matches the removed feature.
		if (sketchListener.getSketchType() == SketchType.SketchSimplePoint) {
			eventEditor.hidePointInput();
		}
		refreshEventEdit();
	}

	public void logout() {
		// Clears the teammate display switches and the chosen organisation item, then closes the
		// project before the map document holder and any open tracks. onDestroy_try finally
		// releases map objects and ends the process, so nothing after this call in a caller runs.
		AppStatus.getInstance().setPhoneState(2);
		NoticeLoopManager.requestMessages();
		AppSettings.getInstance().putBoolean("IS_VISIBLE_MY_TEAMMATE", false);
		AppSettings.getInstance().putBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false);
		AppSettings.getInstance().putString("address_org_list_select_item", "");
		ProjectManager.getInstance().closeProject(this);
		// 退出登录之前，先关闭当前打开的项目
		MapDocumentHolder.getInstance().close();
		gis.app.base.core.common.data.track.TrackRecorder.getInstance().closeOpenedTracks();
		clearUserState(true);
		onDestroy_try();
	}

	// 初始化图件监听事件
	public void initDataOpenListener() {
		// Builds the listener that onCreate_try registers with mapDataLoader and releaseMapObjects
		// removes. It has to exist before that addListener call.
		dataOpenListener = new MapDataLoader.OnDataOpenListener() {
			@Override
			public void onDataOpened(String path) {
				// The UI work goes to the main thread. The GuanHuQuRangeUtils registration below
				// runs on whatever thread delivered the callback.
				XHMainActivity.this.runOnUiThread(() -> {
					Logger.write("XhMainActivity: 数据打开完成");
					Log.i(PhoneUtils.defaultValue, "数据打开完成:" + path);
					XHMainActivity activity = XHMainActivity.this;
					if (activity.mapDataOpening) {
						activity.mapDataOpening = false;
					}
					// Centers on the user's position only when no data ended up open. Otherwise
					// the map keeps the extent of the opened data.
					if (!MapDocumentHolder.getInstance().hasOpenedData()) {
						XHMainActivity.this.locateInitialPosition();
					}
				});
				GuanHuQuRangeUtils guanHuQuUtils = GuanHuQuRangeUtils.getInstance();
				guanHuQuUtils.setActivity(XHMainActivity.this);
				MapzoneApplication.getInstance().setGuanHuQuUtils(guanHuQuUtils);
			}

			@Override
			public boolean onDataOpenError(String path) {
				//文档错误，清除一张图文档
				if (path.contains("地图文档解析错误")) {
					// Deleting the backup first matters: openLastProject prefers a backup when one
					// exists, so removing it makes both this reopen and later ones use the primary
					// file.
					String filePath = XHMainActivity.this.getLastTrackFilePath();
					String backupPath = BackupFileHelper.getBackupPath(filePath);
					if (!TextUtils.isEmpty(backupPath)) {
						new File(backupPath).delete();
					}
					ProjectCloser.openProject(XHMainActivity.this.context, filePath);
				} else {
					try {
						String path1 = AppSettings.getInstance().getSpatialReferencePath();
						File file = new File(path1);
						// The spatial reference file is rebuilt from the bundled
						// spatialreference.cfg asset. The FileOutputStream opened with append
						// false truncates it as well.
						if (file.exists()) {
							file.delete();
						}
						file.createNewFile();
						byte[] buffer = new byte[1024];
						BufferedInputStream bis = new BufferedInputStream(XHMainActivity.this.getAssets()
								.open("spatialreference.cfg"));
						FileOutputStream fos = new FileOutputStream(file, false);
						int ld;
						// Copies in chunks of up to 1024 bytes until read returns -1. A 2500-byte
						// asset is written as 1024, 1024 and 452 bytes.
						while ((ld = bis.read(buffer, 0, 1024)) != -1) {
							fos.write(buffer, 0, ld);
						}
						fos.close();
						bis.close();
					} catch (IOException e) {
						Logger.write("释放spatialreference.cfg出问题");
						e.printStackTrace();
					}
					//上传轨迹坐标系
					XHMainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							XhUser xhUser = UserSession.getInstance().getUser();
							String userId = xhUser.getUser_id();
							String orgId = xhUser.getOrg_id();
							String org_bh = xhUser.getOrg_bh();
							String zqcode = xhUser.getZqcode();
							// An empty region code is sent as "0".
							if (TextUtils.isEmpty(zqcode)) {
								zqcode = "0";
							}
							String serverAddress = ServerConfig.getServerAddress();
							String user_phone_num = xhUser.getUser_phone_num();
							TrackUploader.getInstance().uploadCoordinateSystem(XHMainActivity.this, orgId, userId, org_bh,
									zqcode, serverAddress, user_phone_num);
						}
					});
				}
				return true;
			}

			@Override
			public void onDataOpenCanceled(String path) {
			}
		};
	}

	public void locateInitialPosition() {
		// Turns the base tile layers on, then centers at scale 12000 (1:12,000). It uses the
		// current location if either coordinate is positive, and otherwise the last recorded track
		// point. With neither, the map is left where it is. A fix at (0, 0), or one with both
		// coordinates negative, counts as no location here.
		getMapControl().getTileLayerManager().setLayerVisible("天地图行政图", true);
		getMapControl().getTileLayerManager().setLayerVisible("", true);
		double longitude = LocationProvider.getInstance().getLongitude();
		double latitude = LocationProvider.getInstance().getLatitude();
		if (longitude > 0 || latitude > 0) {
			Log.d(PhoneUtils.defaultValue, "" + longitude + "," + latitude);
			getMapControl().centerAt(longitude, latitude);
			getMapControl().setMapScale(12000.0);
		} else {
			TrackPoint gpsPoint = AppStatus.getInstance().getLastTrackPoint();
			if (gpsPoint != null) {
				double pointLongitude = gpsPoint.getLongitude();
				double pointLatitude = gpsPoint.getLatitude();
				if (pointLongitude > 0 || pointLatitude > 0) {
					Log.d(PhoneUtils.defaultValue, "获取最后一条轨迹的最后一个轨迹点并定位,默认在1:1.2万");
					//有轨迹本地数据，就使用最后一个点的坐标作为初始地图位置
					getMapControl().centerAt(pointLongitude, pointLatitude);
					getMapControl().setMapScale(12000.0);
				}
			}
		}
	}

	public void addMapOverlay() {
		// Idempotent. onCreate_try calls it twice and only the first call adds the overlay.
		// removeMapOverlay resets the field so it can be added again.
		if (mapOverlay == null) {
			mapOverlay = new PatrolOverlay(this);
			getMapControl().addOverlay(mapOverlay);
		}
	}

	@SuppressLint("Recycle")
	public void initTabs() {
		// Each tab gets an indicator from getTabItemView and a click listener that hides the
		// fragment container for tab 0 and shows it for the rest. tabHost.setup in initView must
		// already have run before addTab.
		for (int i = 0; i < fragmentArray.length; i++) {
			// 给每个Tab按钮设置图标、文字和内容
			View tabItemView = getTabItemView(i);
			final int index = i;
			tabItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (index == 0) {
						tabContentLayout.setVisibility(View.GONE);
					} else {
						tabContentLayout.setVisibility(View.VISIBLE);
					}
				}
			});
			TabHost.TabSpec spec = tabHost.newTabSpec(textViewArray[i]).setIndicator(tabItemView);
			tabHost.addTab(spec, fragmentArray[i], null);
		}
		// 设置onTabChangedListener，监听TabHost的切换事件
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Map tab: shows the map content and SOS, hides the fragment container, refreshes
				// navigation when ISOPENNAVIGATION is on and a helper exists, and picks the GPS or
				// Bluetooth status block.
				if (tabId.equals("地图")) {
					//地图的情况下
					selectedTabTag = "地图";
					centerContentLayoutTop.setVisibility(View.VISIBLE);
					sosButton.setVisibility(View.VISIBLE);
					tabContentLayout.setVisibility(View.GONE);
					//如果开启了导航模式，则刷新导航
					if (AppSettings.getInstance().getBoolean("ISOPENNAVIGATION", false)
							&& NavigationHelper.getInstance() != null) {
						NavigationHelper.getInstance().refresh();
					}
					updateLocationStatusLayout();
				} else if (tabId.equals("采集")) {
					selectedTabTag = "采集";
					centerContentLayoutTop.setVisibility(View.VISIBLE);
					new InfoPageLoader(XHMainActivity.this, tabHost.getCurrentTabView().getRootView()).load();
				} else if (tabId.equals("信息")) {
					selectedTabTag = "信息";
					MessageTabHelper.getInstance().show();
				} else { //其它页面下
					centerContentLayoutTop.setVisibility(View.GONE);
					sosButton.setVisibility(View.GONE);
					tabContentLayout.setVisibility(View.VISIBLE);
					addressImage.setVisibility(View.INVISIBLE);
					//隐藏图层悬浮的popupwindow
					LayerPopupWindow.getInstance().dismiss();
				}
				if (!selectedTabTag.equals("") && !selectedTabTag.equals("")) {
					titleText.setText(tabId);
				}
			}
		});
	}

	public boolean isUseEventMapPage() {
		return useEventMapPage;
	}

	@Override
	public void openLastProject() {
		String filePath = getLastTrackFilePath();
		String backupPath = BackupFileHelper.getBackupPath(filePath);
		if (!TextUtils.isEmpty(backupPath)) {
			ProjectCloser.openBackupProject(context, backupPath);
		} else if (!TextUtils.isEmpty(filePath)) {
			ProjectCloser.openProject(context, filePath);
		}
	}

	public void updateLocationStatusLayout() {
		// Mode 0 (phone patrol) shows the GPS block and the lon/lat text. Every other mode shows
		// the Bluetooth card block instead.
		if (AppStatus.getInstance().getPatrolMode() == 0) {
			gpsLayout.setVisibility(View.VISIBLE);
			bluetoothLayout.setVisibility(View.GONE);
			lonLatText.setVisibility(View.VISIBLE);
		} else {
			gpsLayout.setVisibility(View.GONE);
			bluetoothLayout.setVisibility(View.VISIBLE);
			lonLatText.setVisibility(View.GONE);
		}
	}

	/**
	 * 方法描述：释放地图的功能对象
	 */
	public void releaseMapObjects() {
		// Teardown in a fixed order: unbind the location service, release the helpers and set them
		// to null, then remove the data listener and overlay, stop network tracking and the
		// EventBus subscription, stop MyJobService and close the map document. Because
		// trackRecorder becomes null, later callers such as closeTrackService check it first.
		AppStatus.getInstance().release();
		ServiceConnection connection = locationConnection;
		if (connection != null) {
			unbindService(connection);
		}
		EventMapHelper helper = this.eventMapHelper;
		if (helper != null) {
			helper.release();
			this.eventMapHelper = null;
		}
		TrackRecorder recorder = this.trackRecorder;
		if (recorder != null) {
			recorder.release();
			this.trackRecorder = null;
		}
		APPConfiguration.ShortCutLayer.bottomMenus.clear();
		if (layerQuickPopup != null) {
			layerQuickPopup = null;
		}
		mapDataLoader.removeListener(dataOpenListener);
		mapDataOpening = false;
		removeMapOverlay();
		NetworkTracker.getInstance().stop();
		//解除注册的GPS状态的监听事件
		if (gpsStatusHelper != null) {
			EventBus.getDefault().unregister(gpsStatusHelper);
		}
		stopService(new Intent(this, MyJobService.class));
		MapDocumentHolder.getInstance().close();
	}

	public void initTrackLine() {
		// Whether the tracking line shows follows IS_VISIBLE_GPS_TRACKING_LINE, which defaults to
		// true. The colors are set only when the map and its geo map exist.
		boolean isVisibleGPSTrackingLine = AppSettings.getInstance().getBoolean("IS_VISIBLE_GPS_TRACKING_LINE", true);
		getMapControl().setTrackStatus(isVisibleGPSTrackingLine);
		if (getMapControl() != null && getMapControl().getGeoMap() != null) {
			getMapControl().getGeoMap().setTrackColor(-256);
			getMapControl().getGeoMap().setTrackLineColor(getResources().getColor(R.color.tracking_line_color));
		}
		getMapControl().refresh();
	}

	/**
	 * 方法描述：提示轨迹跨天
	 */
	public void showCrossDayToast() {
		// Skips the toast when no context is set yet.
		Context context = this.context;
		if (context != null) {
			Toast.makeText(context, "检测轨迹跨天，自动结束", Toast.LENGTH_LONG).show();
		}
	}

	public void showLoadingDialog() {
		// Created once and reused on every later call.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, "", R.anim.frame);
		}
		loadingDialog.show();
	}

	public void showMapMode() {
		// Restores the normal map layout after editing or the event-map page, then refreshes the
		// track buttons and the GPS or Bluetooth block.
		titleFunctionView.setVisibility(View.GONE);
		topAreaLayout.setVisibility(View.VISIBLE);
		editLayerLayout.setVisibility(View.GONE);
		startTrackLayout.setVisibility(View.VISIBLE);
		centerContentLayoutTop.setVisibility(View.VISIBLE);
		mapScaleLayoutTop.setVisibility(View.VISIBLE);
		MainActivity.zoomInButton.setVisibility(View.VISIBLE);//+号按钮可见
		MainActivity.zoomOutButton.setVisibility(View.VISIBLE);//-号按钮可见
		deleteButton.setVisibility(View.GONE);
		eventDetailLayout.setVisibility(View.GONE);
		findViewById(cn.dradavo.mapzone.R.id.right_tool_bar_main_activity).setVisibility(View.GONE);
		eventEditLayout.setVisibility(View.GONE);
		pointInputLayout.setVisibility(View.GONE);
		TabHost tabHost = this.tabHost;
		if (tabHost != null) {
			// SOS stays visible for tab 1 and for -1, which getCurrentTab reports before any tab
			// has been added. initView calls this before initTabs, so at startup SOS is visible.
			if (tabHost.getCurrentTab() != 1 && this.tabHost.getCurrentTab() != -1) {
				sosButton.setVisibility(View.GONE);
			} else {
				sosButton.setVisibility(View.VISIBLE);
			}
		}
		updateTrackStatusViews();
		updateLocationStatusLayout();
	}

	/**
	 * 方法描述：显示轨迹状态
	 */
	public void updateTrackStatusViews() {
		// Track status 1 shows the stop controls and separator. Every other status shows the start
		// button.
		Log.d(PhoneUtils.defaultValue, "track_status: " + AppStatus.getInstance().getTrackStatus());
		if (AppStatus.getInstance().getTrackStatus() == 1) {
			// 在底部显示中止轨迹按钮
			stopTrackStatusLayout.setVisibility(View.VISIBLE);
			stopTrackLine.setVisibility(View.VISIBLE);
			startTrackImage.setVisibility(View.GONE);
		} else {
			// 在底部显示开始轨迹按钮
			stopTrackStatusLayout.setVisibility(View.GONE);
			stopTrackLine.setVisibility(View.GONE);
			startTrackImage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public HashMap<String, TextIconButton> createSketchToolbar() {
		// Rebuilds the sketch tool, then adds one button bean per feature enabled in
		// APPConfiguration. The GNSS-stream button is left out when the sketch type is "DIAN",
		// which setupSketch treats as a point sketch.
		initSketchTool();
		ArrayList<TextIconButtonBean> list = new ArrayList<>();
		if (APPConfiguration.MainBottomEditingToolbar.isShowBufferArea) {
			list.add(new TextIconButtonBean("", cn.dradavo.mapzone.R.drawable.ic_geometry_point));
			list.add(new TextIconButtonBean("", cn.dradavo.mapzone.R.drawable.ic_geometry_polyline));
		}
		if (APPConfiguration.SketchTool.isShowFreeHandPoint) {
			list.add(new TextIconButtonBean("", cn.dradavo.mapzone.R.drawable.ic_sketch_freehand));
		}
		if (APPConfiguration.SketchTool.isShowGnssStreamPoint && !"DIAN".equalsIgnoreCase(sketchType)) {
			list.add(new TextIconButtonBean("", cn.dradavo.mapzone.R.drawable.ic_sketch_gnss_track));
		}
		if (APPConfiguration.SketchTool.isShowFile) {
			list.add(new TextIconButtonBean("", cn.dradavo.mapzone.R.drawable.ic_tool_copy_geometry_pressed));
		}
		if (APPConfiguration.SketchTool.isShowCenterPoint) {
			list.add(new TextIconButtonBean("", cn.dradavo.mapzone.R.drawable.btn_dxm));
		}
		// The handler is bound to the tool just created. setupSketch later passes the same handler
		// to DrawingSketchListener.
		sketchButtonHandler = new SketchButtonHandler(this, sketchTool);
		HashMap<String, TextIconButton> buttons = createButtons(list, sketchButtonHandler.getClickListener());
		if (APPConfiguration.SketchTool.isShowFreeHandPoint) {
			buttons.get("").performClick();
		}
		if (!"DIAN".equalsIgnoreCase(sketchType)) {
			buttons.get("").setEnabled(true);
		}
		if (APPConfiguration.MainBottomEditingToolbar.isShowBufferArea) {
			// Edit types 1 and 2 disable the buffer-area buttons, and any other edit type enables
			// them.
			if (editManager.getEditType() != 1 && editManager.getEditType() != 2) {
				buttons.get("").setEnabled(true);
				buttons.get("").setEnabled(true);
			} else {
				buttons.get("").setEnabled(false);
				buttons.get("").setEnabled(false);
			}
		}
		return buttons;
	}

	public void startTrackByDevice() {
		// Connect results: 1 goes on to the firmware check, -2 and -3 each show their own message
		// dialog, and any other value starts reconnectDevice. The phone state is set to 1 before
		// the branch in all cases.
		int ret = BlueToothManage.getInstance().connectionBlueTooth(this);
		AppStatus.getInstance().setPhoneState(1);
		if (ret == 1) {
			checkFirmwareVersion();
		} else if (ret != -2 && ret != -3) {
			reconnectDevice();
		} else if (ret == -2) {
			DialogUtils.showDialog(context, "", "", new DialogUtils.DialogClickListener() {
				@Override
				public void onClickListener_try(View v, Dialog dlg) throws Exception {
					dlg.dismiss();
				}
			});
		} else {
			DialogUtils.showDialog(context, "", "请手动开启蓝牙，并连接巡护卡", new DialogUtils.DialogClickListener() {
				@Override
				public void onClickListener_try(View v, Dialog dlg) throws Exception {
					dlg.dismiss();
				}
			});
		}
	}

	public void startCardTrackService() {
		// Card patrols call the base service start directly, skipping this class's
		// startTrackService override. They then clear continueTrack, mark tracking and schedule
		// the same five-minute satellite check.
		super.startTrackService();
		continueTrack = false;
		locationNotifier.setTracking(true);
		AppStatus.getInstance().setTracking(true, trackListener);
		mainHandler.postDelayed(dismissRunnable = () -> showSatelliteTimeout(), 300000L);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The delete key always reaches super so text fields keep deleting. While the event-map
		// page is open, any other key closes that page and is not passed to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
			return super.dispatchKeyEvent(event);
		}
		if (eventMapHelper.isEventMapPage()) {
			// 如果是采点模式
			closeEventMap();
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// While the re-login dialog is showing, touches sent to this activity's window are
		// dropped, so the map cannot be used behind it.
		if (ReloginHelper.getDialog() != null && ReloginHelper.getDialog().isShowing()) {
			return false;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * 方法描述：释放地图的overlay
	 */
	public void removeMapOverlay() {
		if (mapOverlay != null) {
			getMapControl().removeOverlay(mapOverlay);
			mapOverlay = null;
		}
	}

	@Override
	public void onTrackStopped() {
		super.onTrackStopped();
		if (!AppSettings.getInstance().getBoolean("TRACK_IS_NORMAL_EXIT", false)) {
			//记录上次异常结束轨迹的创建时间
			Track track = AppStatus.getInstance().getLastTrack();
			if (track != null) {
				String trackCreateTime = track.getCreateTime();
				AppSettings.getInstance().putBoolean("TRACKISOPEN", false);
				AppSettings.getInstance().putString("TRACKCREATETIME", trackCreateTime);
				AppStatus.getInstance().setTrackCreateTime(trackCreateTime);
			}
		}
		super.closeTrackService();
		NetworkTracker.getInstance().stop();
		Logger.write("关闭上次异常结束的轨迹");
		Track track = AppStatus.getInstance().getLastTrack();
		if (track != null) {
			Logger.write("关闭上次异常结束的轨迹->：" + track.getCreateTime());
			String trackCreateTime = track.getCreateTime();
			// The row key falls back from the creation time to the start time and then to the
			// default end time, whichever is first non-empty.
			if (trackCreateTime == null || TextUtils.isEmpty(trackCreateTime)) {
				trackCreateTime = track.getStartTime(); // 取得开始时间
				if (trackCreateTime == null || TextUtils.isEmpty(trackCreateTime)) {
					trackCreateTime = track.getDefaultEndTime(); // 取得默认结束时间
				}
			}
			SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			// In stream mode 1 with an open stream, the track is cut at 23:59:59 of its creation
			// day. xh_time_sum becomes the seconds from creation to then, for example 08:30:00
			// gives 15 h 29 min 59 s = 55,799 s.
			if (gis.app.base.core.common.data.track.TrackRecorder.getInstance().streamOpened && AppStatus.getInstance().getStreamMode() == 1) {
				TrackStore trackDatabase = gis.app.base.core.common.data.track.TrackRecorder.getInstance().trackStore;
				if (trackDatabase != null) {
					ContentValues trackValues = new ContentValues();
					Date strFinish = null;
					Date starFTime;
					try {
						strFinish = dataFormat.parse(trackCreateTime.substring(0, 8) + "235959");
						starFTime = dataFormat.parse(trackCreateTime);
					} catch (ParseException e) {
						e.printStackTrace();
						starFTime = null;
					}
					trackValues.put("xh_time_sum", Long.valueOf((strFinish.getTime() - starFTime.getTime()) / 1000L));
					trackValues.put("endTime", trackCreateTime.substring(0, 8) + "235959");
					trackDatabase.update("track", trackValues, " track_create_time = ?", new String[]{trackCreateTime});
				}
			} else if (TextUtils.isEmpty(track.getEndTime()) || AppStatus.getInstance().getPatrolMode() == 1) {
				String desc = new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(System.currentTimeMillis()));//结束轨迹
				track.setEndTime(desc);
				TrackStore trackDatabase = gis.app.base.core.common.data.track.TrackRecorder.getInstance().trackStore;
				if (trackDatabase != null) {
					Long starTime = null;
					Long entTime;
					try {
						starTime = dataFormat.parse(trackCreateTime).getTime();
						entTime = dataFormat.parse(desc).getTime();
					} catch (ParseException e) {
						e.printStackTrace();
						entTime = null;
					}
					long sumTime = (entTime - starTime) / 1000L;//毫秒求秒
					ContentValues trackValues = new ContentValues();
					trackValues.put("xh_time_sum", Long.valueOf(sumTime));
					trackValues.put("endtime", desc);
					trackDatabase.update("track", trackValues, " track_create_time = ?", new String[]{trackCreateTime});
					Logger.write("关闭上次异常结束的轨迹->endTime：" + desc);
				}
			}
			// Clears the open-track markers. Only track pattern 0 also closes the track by id
			// through the activity's TrackRecorder.
			AppSettings.getInstance().putBoolean("TRACKISOPEN", false);
			AppSettings.getInstance().putString("TRACKCREATETIME", "");
			if (trackRecorder != null && !TextUtils.isEmpty(trackCreateTime)) {
				int trackSettingPattern = Integer.valueOf(AppSettings.getInstance().getInt("track_setting_pattern", 0));
				Logger.write("checkTrack: trackSettingPattern->" + trackSettingPattern);
				if (trackSettingPattern == 0) {
					trackRecorder.closeTrackById(trackCreateTime);
				}
			} else {
				Logger.write("");
			}
		}
		gis.app.base.core.common.data.track.TrackRecorder.getInstance().closeOpenedTracks();
		NetworkTracker.getInstance().stop();
	}

	@Override
	public void onTrackContinueCancelled() {
		AppStatus.getInstance().setTracking(false, trackListener);
		AppStatus.getInstance().setPhoneState(2); //结束时，手机连接状态
		if (BlueToothManage.getInstance().connectionBlueTooth(this) == 1) {
			PatrolCardsModel.getInstance().getQueryState(false);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("未连接巡护卡，强制结束巡护会导致巡护数据不完整，后续可以在“信息”->“我的轨迹”中进行处理");
			builder.setPositiveButton("强制结束", (dialogInterface, i) -> {
				continueTrack = false;
				onTrackStopped();
				gis.app.base.core.common.data.track.TrackRecorder.getInstance();
				gis.app.base.core.common.data.track.TrackRecorder.currentTrack = null;
				AppStatus.getInstance().updateTrackState(3, trackListener);
			});
			builder.setNegativeButton("取消", (dialogInterface, i) -> {
				checkTrackPattern();
				dialogInterface.dismiss();
			});
			AlertDialog userInfoDialog = builder.create();
			userInfoDialog.show();
			WindowManager.LayoutParams lp = userInfoDialog.getWindow().getAttributes();
			lp.width = getScreenWidth(context) * 9 / 10;
			lp.gravity = Gravity.CENTER;
			userInfoDialog.getWindow().setAttributes(lp);
		}
	}

	/**
	 * 方法描述：初始化界面控件
	 */
	public void initView() {
		// Looks up every view and sets this activity as their click listener. It must run before
		// the helpers in onCreate_try are constructed, since they receive these views.
		initTitleBar(false);
		//自定义定位组件
		gpsLocationView = (GPSLocationView) findViewById(cn.dradavo.mapzone.R.id.v_location_map_control);
		titleText = (TextView) findViewById(R.id.xh_main_title_text);
		sosButton = (ImageView) findViewById(R.id.xh_main_page_sos_btn);
		addressWenhaoView = findViewById(R.id.address_wenhao);
		titleFunctionView = findViewById(R.id.title_for_function);
		backImage = (ImageView) findViewById(R.id.xh_action_bar_back_img);
		actionBarTitle = (TextView) findViewById(R.id.xh_action_bar_title_tv);
		tabContentLayout = (FrameLayout) findViewById(R.id.realtabcontent);

		// 底部按钮布局
		startTrackLayout = (RelativeLayout) findViewById(R.id.xh_map_start_track_rl);
		startTrackImage = (ImageView) findViewById(R.id.xh_map_start_track_img);
		lonLatText = (TextView) findViewById(R.id.tv_location_lonlat);
		stopTrackStatusLayout = (LinearLayout) findViewById(R.id.main_map_stop_track_status_child_ll);
		stopTrackLine = findViewById(R.id.main_stop_track_status_view_line1);
		stopTrackButtonLayout = (RelativeLayout) findViewById(R.id.main_map_stop_track_btn_rl);
		stopTrackSmallLayout = (LinearLayout) findViewById(R.id.xh_map_stop_track_small_ll);
		stopTrackSmallImage = (ImageView) findViewById(R.id.xh_map_stop_track_small_img);
		patrolDistanceText = (TextView) findViewById(R.id.patrol_status_distance_tv);
		patrolTimer = (Chronometer) findViewById(R.id.patrol_status_timesum_chronometer);
		gpsLayout = (RelativeLayout) findViewById(R.id.rl_main_map_gps_layout);
		gpsSatelliteLayout = (LinearLayout) findViewById(R.id.ll_main_map_gps_satellite);
		gpsSatelliteImage = (ImageView) findViewById(R.id.img_main_map_gps_satellite);
		gpsSatelliteCountText = (TextView) findViewById(R.id.tv_main_map_gps_satellite_count);
		gpsAccuracyText = (TextView) findViewById(R.id.tv_main_map_gps_accuracy);
		gpsRemindText = (TextView) findViewById(R.id.tv_main_map_gps_remind_message);
		gpsQuestionLayout = (FrameLayout) findViewById(R.id.fl_img_main_gps_question);
		gpsQuestionImage = (ImageView) findViewById(R.id.img_main_gps_question);
		bluetoothLayout = (LinearLayout) findViewById(R.id.ll_main_map_bluetooth);

		gpsSatelliteLayout.setOnClickListener(this);
		gpsSatelliteImage.setOnClickListener(this);
		gpsSatelliteCountText.setOnClickListener(this);
		gpsAccuracyText.setOnClickListener(this);
		gpsRemindText.setOnClickListener(this);
		gpsQuestionLayout.setOnClickListener(this);
		gpsQuestionImage.setOnClickListener(this);

		View ll_tongzhigonggao = findViewById(R.id.ll_tongzhigonggao);
		View ll_peixunzhishi = findViewById(R.id.ll_peixunzhishi);
		View ll_guanhuqu = findViewById(R.id.ll_guanhuqu);
		ll_tongzhigonggao.setOnClickListener(this);
		ll_peixunzhishi.setOnClickListener(this);
		ll_guanhuqu.setOnClickListener(this);

		if (addressWenhaoView != null) {
			addressWenhaoView.setOnClickListener(this);
		}

		eventDetailLayout = (LinearLayout) findViewById(R.id.map_show_event_detail_content_ll);
		teamInfoLayout = (LinearLayout) ((Activity) context).findViewById(R.id.map_team_info_ll);
		guanHuQuErrorText = (TextView) ((Activity) context).findViewById(R.id.tv_guan_hu_qu_error_msg);
		//第一个布局
		topAreaLayout = (RelativeLayout) findViewById(R.id.rl_top_area_main_content);
		quickLayerView = findViewById(R.id.kuaijietuceng);

		View fuzzy_search_bt = findViewById(R.id.fuzzy_search_bt);
		//第一个布局的中间FrameLayout
		centerContentLayoutTop = (FrameLayout) findViewById(R.id.activity_main_layout_center_content);
		//第一个布局右下角放大缩小地图
		mapScaleLayoutTop = (FrameLayout) findViewById(R.id.fl_map_scale_layout_main_activity);
		selectDetailButton = (ImageButton) findViewById(R.id.btn_i_select_detail_main_activity);
		// Turns identify on in the settings every time the view is built.
		AppSettings.getInstance().putBoolean("identify_is_open", true);

		// The base class's static zoom buttons are replaced with this layout's buttons, which
		// showMapMode and showEventEditMode then show and hide.
		MainActivity.zoomInButton = findViewById(R.id.zoom_in_main_activity);
		MainActivity.zoomOutButton = findViewById(R.id.zoom_out_main_activity);
		MainActivity.zoomInButton.setOnClickListener(this);
		MainActivity.zoomOutButton.setOnClickListener(this);

		findViewById(R.id.btn_delete_main_activity).setOnClickListener(this);

		//底部事件编辑布局和其余图标
		eventEditLayout = (LinearLayout) findViewById(R.id.xh_main_map_event_edit_ll);
		eventClearImage = (ImageView) findViewById(R.id.xh_main_map_event_edit_clear_img);
		eventCenterPointImage = (ImageView) findViewById(R.id.xh_main_map_event_edit_center_point_img);
		eventFinishImage = (ImageView) findViewById(R.id.xh_main_map_event_edit_finish_img);
		eventClearImage.setOnClickListener(this);
		eventCenterPointImage.setOnClickListener(this);
		eventFinishImage.setOnClickListener(this);

		//中间面积录入
		pointInputLayout = (RelativeLayout) findViewById(R.id.xh_main_map_event_edit_point_input_area_layout);
		pointAreaInput = (EditText) findViewById(R.id.event_edit_point_area_input_et);

		tabHost = (FragmentTabHost) findViewById(R.id.xh_main_tab_host);
		// Binds the tab host to the fragment manager and the realtabcontent container. This must
		// come before initTabs adds tabs.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		//隐藏分割线
		tabHost.getTabWidget().setDividerDrawable(null);

		inflater = LayoutInflater.from(this);
		// The base layout stays invisible. This screen shows only its own layout on top.
		mainLayout.setVisibility(View.INVISIBLE);

		fuzzy_search_bt.setOnClickListener(this);
		backImage.setOnClickListener(this);
		sosButton.setOnClickListener(this);
		startTrackImage.setOnClickListener(this);
		stopTrackButtonLayout.setOnClickListener(this);
		stopTrackSmallLayout.setOnClickListener(this);
		stopTrackSmallImage.setOnClickListener(this);
		quickLayerView.setOnClickListener(this);
		selectDetailButton.setOnClickListener(this);
		showMapMode();

		// 加载tabHost选项卡
		initTabs();

		addressImage = (ImageView) findViewById(R.id.xh_address);
		addressImage.setOnClickListener(this);

		queryStateText = (TextView) findViewById(R.id.query_state);
		electricQuantityText = (TextView) findViewById(R.id.electric_quantity);
		getAllLocationText = (TextView) findViewById(R.id.get_all_location);
		setLocationFrequencyText = (TextView) findViewById(R.id.set_location_frequency);
		patrolCardsInfoText = (TextView) findViewById(R.id.patrol_cards_info);
		TextView shoujiInfo = (TextView) findViewById(R.id.shouji_info);

		deleteAllLocationText = (TextView) findViewById(R.id.delete_all_location);
		getLocationFrequencyText = (TextView) findViewById(R.id.get_location_frequency);
		getResidualSpaceText = (TextView) findViewById(R.id.get_residual_space);
		bluetoothConnectText = (TextView) findViewById(R.id.bt_blueth_connect);
		bluetoothConnectButton = (Button) findViewById(R.id.iv_bluetooth_connect_state);
		bluetoothInfoLayout = (LinearLayout) findViewById(R.id.ll_bluetooth_info);
		TextView patrolCardStateText = (TextView) findViewById(R.id.tv_patrol_card_state);
		TextView cardMemoryText = (TextView) findViewById(R.id.tv_card_memory);

		bluetoothConnectButton.setEnabled(true);
		processLayout = (LinearLayout) findViewById(R.id.process_layout);
		processHintText = (TextView) findViewById(R.id.process_hint);
		processBar = (ProgressBar) findViewById(R.id.process_bar);

		whiteListHintLayout = (LinearLayout) findViewById(R.id.white_list_setting_hint);
		queryStateText.setOnClickListener(this);
		electricQuantityText.setOnClickListener(this);
		getAllLocationText.setOnClickListener(this);
		setLocationFrequencyText.setOnClickListener(this);
		deleteAllLocationText.setOnClickListener(this);
		getLocationFrequencyText.setOnClickListener(this);
		getResidualSpaceText.setOnClickListener(this);
		bluetoothConnectButton.setOnClickListener(this);
		bluetoothConnectText.setOnClickListener(this);
		whiteListHintLayout.setOnClickListener(this);

		ScaleView scaleView = (ScaleView) findViewById(cn.dradavo.mapzone.R.id.main_scale);
		View mainScaleClick = findViewById(cn.dradavo.mapzone.R.id.main_scale_click);
		// Taps on the wider click area are forwarded to the scale view's own listener.
		mainScaleClick.setOnClickListener(scaleView.getOnClickListener());
	}

	@Override
	public void startGnssLocation() {
		// If GNSS is off, offers to open location settings and returns, and cancel just closes the
		// dialog. Otherwise checkPermissions either prompts or, when everything is already
		// granted, starts background location through onMinimizeChanged(true), and then the
		// default data listener is added.
		if (!checkGnssEnabled(context)) {
			DialogUtils.getInstance();
			DialogUtils.showConfirmDialog(context, AppConstants.appName, "", false, new DialogUtils.DialogClickListener() {
				@Override
				public void onClickListener_try(View v, Dialog dlg) {
					dlg.dismiss();
					if (v.getId() == cn.dradavo.mapzone.R.id.dialog_cancel) {
						return;
					}
					BaseMainActivity activity = XHMainActivity.this;
					activity.openLocationSettings(activity);
				}
			});
			return;
		}
		checkPermissions(this, locationPermissions);
		mapDataLoader.addListener(defaultDataOpenListener);
	}

	/**
	 * 底部轨迹菜单，状态更新
	 */
	@Override
	public void onTrackStarted() {
		// Resumes the last track: state 2, the open-track markers set from its creation time,
		// phone state 1, then the timer and the track line.
		super.onTrackStarted();
		Track track = AppStatus.getInstance().getLastTrack();
		if (track != null) {
			AppStatus.getInstance().updateTrackState(2, trackListener);
			Logger.write("手机继续巡护初始化轨迹值为最后一条轨迹的" + track.getCreateTime());
			String trackCreateTime = track.getCreateTime();
			// 轨迹创建时间
			AppSettings.getInstance().putBoolean("TRACKISOPEN", true);
			AppSettings.getInstance().putString("TRACKCREATETIME", trackCreateTime);
			AppStatus.getInstance().setTrackCreateTime(trackCreateTime);
		}
		AppStatus.getInstance().setPhoneState(1);
		// 绘制现有的轨迹数据
		trackRecorder.startTimer();
		initTrackLine();
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onClick(View v) {
		int i = v.getId();
		// Start patrol needs location permission, including background location on API 29 and
		// later, and the track store attached. Phone mode goes through the GNSS check, while card
		// mode turns off network tracking and connects to the card.
		if (i == R.id.xh_map_start_track_img) {//点击开始巡护
			if (!checkLocationPermission(this)) {
				return;
			}
			gis.app.base.core.common.data.track.TrackRecorder.getInstance().trackStore.attach(context);
			if (AppStatus.getInstance().getPatrolMode() == 0) {// 手机巡护
				Logger.write("" + TimestampProvider.getInstance().getFormattedNow() + "手机巡护模式，点击开始巡护");
				startTrackIfGnssReady();
			} else {
				Logger.write("" + TimestampProvider.getInstance().getFormattedNow() + "");
				gis.app.base.core.common.data.track.TrackRecorder.getInstance().setNetworkTrack(false);
				AppStatus.getInstance().setTracking(false, trackListener);
				startTrackByDevice();
			}
		} else if (i == R.id.main_map_stop_track_btn_rl
				|| i == R.id.xh_map_stop_track_small_ll
				|| i == R.id.xh_map_stop_track_small_img) {
			// Stop patrol asks for confirmation first. Phone mode sets state 3 and closes the
			// service, and card mode hands off to finishCardPatrol so the card track is synced.
			DialogUtils.getInstance().showTwoButtonDialog(context, getString(cn.dradavo.mapzone.R.string.app_name),
					"", "", new DialogClickListener(context) {
						@Override
						public void onClickTry(DialogInterface dialog, int which) throws Exception {
							dialog.dismiss();
							if (AppStatus.getInstance().getPatrolMode() == 0) {// 手机巡护
								Logger.write("" + TimestampProvider.getInstance().getFormattedNow() + "关闭手机轨迹巡护");
								AppStatus.getInstance().setPhoneState(2); //结束时，手机连接状态
								AppStatus.getInstance().updateTrackState(3, XHMainActivity.this.trackListener);
								XHMainActivity.this.closeTrackService();
							} else {
								Logger.write("" + TimestampProvider.getInstance().getFormattedNow() + "");
								XHMainActivity.this.finishCardPatrol();
							}
						}
					}, "", new DialogClickListener(context) {
						@Override
						public void onClickTry(DialogInterface dialog, int which) throws Exception {
						}
					}, true);
		} else if (i == R.id.xh_action_bar_back_img) {
			closeEventMap();
		} else if (i == R.id.xh_main_page_sos_btn) {
			SosHelper.handleSos(this);
		} else if (i == R.id.kuaijietuceng) {
			// 快捷添加图层的Popup Window
			layerQuickPopup = new LayerQuickPopup(this, getMapControl());
			layerQuickPopup.show();
			// The popup clears its own field when dismissed, so releaseMapObjects and the next tap
			// start from null.
			layerQuickPopup.setDismissListener(() -> layerQuickPopup = null);
		} else if (i == R.id.btn_i_select_detail_main_activity) {
			IdentifyHelper.showIdentify(this);
		} else if (i == R.id.fuzzy_search_bt) {
			openActivity(QueryActivity.class);
		} else if (i == cn.dradavo.mapzone.R.id.zoom_out_main_activity) {
			recordOperation("");
			getMapControl().zoomOut();
			// The teammate aggregation display is refreshed after every zoom change while it is
			// switched on.
			if (AppSettings.getInstance().getBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false)) {
				TeammateAggregator.get(this).refresh();
			}
		} else if (i == cn.dradavo.mapzone.R.id.zoom_in_main_activity) {
			recordOperation("");
			getMapControl().zoomIn();
			if (AppSettings.getInstance().getBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false)) {
				TeammateAggregator.get(this).refresh();
			}
		} else if (i == R.id.xh_address) {
			showRollingShutter();
			addressImage.setVisibility(View.INVISIBLE);
		} else if (i == R.id.ll_main_map_gps_satellite || i == R.id.tv_main_map_gps
				|| i == R.id.img_main_map_gps_satellite || i == R.id.tv_main_map_gps_satellite_count
				|| i == R.id.tv_main_map_gps_accuracy) {
			GpsInfoHelper.showGpsInfo(this);
		} else if (i == R.id.fl_img_main_gps_question || i == R.id.img_main_gps_question
				|| i == R.id.tv_main_map_gps_remind_message) {
			startActivity(new Intent(context, GpsLocatingRuleActivity.class));
		} else if (i == R.id.ll_tongzhigonggao) {
			NoticeManager.getInstance().a();
		} else if (i == R.id.ll_peixunzhishi) {
			startActivity(new Intent(this, PXZSActivity.class));
		} else if (i == R.id.ll_guanhuqu) {
			//定位到管护区
			DataTable layer = MapDocumentHolder.getInstance().getTable("XH_MANAGE_AREA");
			if (layer != null) {
				QueryResult features = layer.query("*", "");
				if (features != null && features.getRows().size() > 0) {
					DataRow feature = (DataRow) features.getRows().get(0);
					mapControl.getGeoMap().zoomToShape((Shape) feature.getShape());
					mapControl.getGeoMap().highlightShape((Shape) feature.getShape());
				} else {
					DialogUtils.showMessage(context, "");
				}
			} else {
				DialogUtils.showMessage(context, "管护区定位失败，请查看是否有管护区数据");
			}
		} else if (i == R.id.address_wenhao) {
			openActivity(CallPhoneExplainActivity.class);
		} else if (i == R.id.xh_main_map_event_edit_clear_img) {
			eventEditor.clear();
		} else if (i == R.id.xh_main_map_event_edit_center_point_img) {
			eventEditor.addCenterPoint();
		} else if (i == R.id.xh_main_map_event_edit_finish_img) {
			eventEditor.finish();
		} else if (i == R.id.btn_delete_main_activity) {
			eventEditor.deleteSelected();
		} else if (i == R.id.bt_blueth_connect || i == R.id.query_state) {
			// 无操作
		} else if (i == R.id.electric_quantity) {
			PatrolCardsModel.getInstance().getElectricQuantity();
		} else if (i == R.id.get_all_location) {
			// 无操作
		} else if (i == R.id.delete_all_location) {
			PatrolCardsModel.getInstance().deleteAllLocationInfo();
		} else if (i == R.id.get_location_frequency) {
			PatrolCardsModel.getInstance().getLocationFrequency();
		} else if (i == R.id.get_residual_space) {
			PatrolCardsModel.getInstance().getResidualSpace();
		} else if (i == R.id.ll_blueth_connect_code) {
			// If Bluetooth is off, this tap only turns it on, and the user taps again to start the
			// code scanner.
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.enable();
			} else {
				Intent intent = new Intent(this, CaptureActivity.class);
				intent.setAction("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_FORMATS", "");
				startActivityForResult(intent, 0);
			}
		} else if (i == R.id.iv_bluetooth_connect_state) {
			// Toggles the card info panel and asks the card for its battery level each time the
			// panel opens.
			if (bluetoothInfoLayout.isShown()) {
				bluetoothInfoLayout.setVisibility(View.GONE);
			} else {
				bluetoothInfoLayout.setVisibility(View.VISIBLE);
				// 查询巡护卡状态
				PatrolCardsModel.getInstance().getElectricQuantity();
			}
		} else if (i == R.id.white_list_setting_hint) {
			// Opens the keep-in-background settings page and hides the hint for good.
			Intent intent = new Intent();
			intent.setClass(this, XhKeepBackgroundActivity.class);
			startActivity(intent);
			whiteListHintLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Provider turned off: the signal icon and accuracy go to 0 and status code 1 is sent.
		super.onProviderDisabled(provider);
		Log.e("", "");
		//存储日志
		Logger.write(TimestampProvider.getInstance().getFormattedNow() + "");
		// 更新状态
		gpsStatusHelper.updateSignalIcon(0, 0);
		gpsStatusHelper.setAccuracy(0);
		gpsStatusHelper.updateGpsMessage(new GpsStatusEvent(1));
	}

	@Override
	public void onProviderEnabled(String provider) {
		super.onProviderEnabled(provider);
		Log.e("", "");
		//存储日志
		Logger.write(TimestampProvider.getInstance().getFormattedNow() + "");
		// Provider back on: code 21, the same neutral code getGpsStatusCode falls back to.
		gpsStatusHelper.updateGpsMessage(new GpsStatusEvent(21));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Handles only request code 10000 from checkPermissions. If any result is denied, it asks
		// again only when some permission still warrants a rationale. Permissions the user set to
		// never ask again return false there, so they are not asked in a loop.
		if (requestCode == 10000) {
			boolean isAllGrand = true;
			for (int ret : grantResults) {
				if (ret != PackageManager.PERMISSION_GRANTED) {
					isAllGrand = false;
					break;
				}
			}
			if (!isAllGrand) {
				// 选择了不再询问的权限不再重复申请
				for (String permission : permissions) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
						ActivityCompat.requestPermissions(this, locationPermissions, 10000);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void openTeamInfoLayout(View view) {
		// Hides the tabs and puts the given view in the team panel, replacing any earlier one.
		// closeTeamInfoLayout reverses this.
		tabHost.setVisibility(View.GONE);
		teamInfoLayout.setVisibility(View.VISIBLE);
		teamInfoLayout.removeAllViews();
		teamInfoLayout.addView(view);
	}

	@Override
	public void onTrackResumed() {
		// Resuming a card track: it reconnects and, on result 1, queries the card state. The phone
		// state is set to 1 either way.
		AppStatus.getInstance().setTracking(false, trackListener);
		int ret = BlueToothManage.getInstance().connectionBlueTooth(this);
		AppStatus.getInstance().setPhoneState(1); //继续时，手机连接状态
		if (ret == 1) {
			PatrolCardsModel.getInstance().getQueryState(false);
		} else {
			ToastUtil.show(context, "");
		}
	}

	@Override
	public void showEventEditMode() {
		topAreaLayout.setVisibility(View.GONE);
		editLayerLayout.setVisibility(View.GONE);
		startTrackLayout.setVisibility(View.GONE);
		mapScaleLayoutTop.setVisibility(View.INVISIBLE);
		MainActivity.zoomInButton.setVisibility(View.INVISIBLE);
		MainActivity.zoomOutButton.setVisibility(View.INVISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		eventDetailLayout.setVisibility(View.GONE);
		eventEditLayout.setVisibility(View.VISIBLE);
		pointInputLayout.setVisibility(View.GONE);
		createSketchToolbar();
	}

	@Override
	public void startTrackService() {
		super.startTrackService();
		AppStatus.getInstance().updateTrackState(1, trackListener);
		gpsLocationView.startLocating();
		String appVs = getString(R.string.app_name) + "" + getString(R.string.app_version) + ""
				+ Build.VERSION.RELEASE + "" + Build.MODEL + "" + Build.DEVICE;
		Logger.write("" + appVs);
		updateTrackStatusViews();
		initTrackLine();
		mapControl.getGeoMap().getTrackLayer().setTrackData(getMapControl().getGeoMap().getTrackData());
		// The creation time is cleared, then read back from the store after 1 s, once the new
		// track row is expected to have been written.
		AppStatus.getInstance().setTrackCreateTime("");
		trackRecorder.startTimer();
		mainLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				String trackCreateTime = gis.app.base.core.common.data.track.TrackRecorder.getInstance().trackStore.getTrackCreateTime();
				Log.i("time......", "run: " + trackCreateTime);
				AppStatus.getInstance().setTrackCreateTime(trackCreateTime);
				Logger.write("startTrackService postDelayed：" + System.currentTimeMillis());
			}
		}, 1000L);
		//开启网络追踪
		NetworkTracker.getInstance().start();
		locationNotifier.setTracking(true);
		AppStatus.getInstance().setTracking(true, trackListener);
		mainHandler.postDelayed(dismissRunnable = () -> showSatelliteTimeout(), 300000L);
	}

	/**
	 * 启动手机巡护
	 */
	@Override
	public void startTrackIfGnssReady() {
		// GNSS must be on. After the base start it sets state 2, and when both coordinates are
		// positive it centers on the current fix at the event-map helper's scale.
		if (!checkGnssEnabled(context)) {
			DialogUtils.showMessage(context, "");
			return;
		}
		super.startTrackIfGnssReady();
		String appVs = getString(R.string.app_name) + "" + getString(R.string.app_version) + ""
				+ Build.VERSION.RELEASE + "" + Build.MODEL + "" + Build.DEVICE;
		Logger.write("" + appVs);
		AppStatus.getInstance().updateTrackState(2, trackListener);
		AppStatus.getInstance().setPhoneState(1);
		updateTrackStatusViews();
		trackRecorder.startTimer();
		initTrackLine();
		//更新下当前定位信息到界面上
		double longitude = LocationProvider.getInstance().getLongitude();
		double latitude = LocationProvider.getInstance().getLatitude();
		if (longitude > 0 && latitude > 0) {
			getMapControl().centerAt(longitude, latitude);
			getMapControl().setMapScale(this.eventMapHelper.getMapScale());
			getMapControl().refresh();
		}
		// TRACKISOPEN and TRACKCREATETIME are stored 1.5 s later, after the new track's creation
		// time is available. onTrackStopped and onTrackStarted read them back.
		mainLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				String trackCreateTime = gis.app.base.core.common.data.track.TrackRecorder.getInstance().trackStore.getTrackCreateTime();
				AppStatus.getInstance().setTrackCreateTime(trackCreateTime);
				AppSettings.getInstance().putBoolean("TRACKISOPEN", true);
				AppSettings.getInstance().putString("TRACKCREATETIME", trackCreateTime);
				Logger.write("TrackStartAndEnd" + trackCreateTime);
			}
		}, 1500L);
		NetworkTracker.getInstance().start();
	}

	public void checkFirmwareOnStart() {
		// Only card mode fetches version info and refreshes the device state at startup.
		if (AppStatus.getInstance().getPatrolMode() == 1) {
			FirmwareDownloader.downloadVersionInfo(this, null);
			refreshDeviceState();
		}
	}

	public void showRollingShutter() {
		// Puts the address list straight into realtabcontent with a fragment transaction, outside
		// the tab host, and covers the map. showMapTab or a tab change brings the normal views
		// back.
		centerContentLayoutTop.setVisibility(View.GONE);
		sosButton.setVisibility(View.GONE);
		tabContentLayout.setVisibility(View.VISIBLE);
		addressWenhaoView.setVisibility(View.VISIBLE);
		titleText.setText("");
		AddressListFragment mRollingShutterFragment = AddressListFragment.newInstance();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.realtabcontent, mRollingShutterFragment);
		transaction.commit();
	}

	public void showMapTab() {
		// Selects tab 0 and restores the map views and title without waiting for the tab-change
		// callback.
		tabHost.setCurrentTab(0);
		centerContentLayoutTop.setVisibility(View.VISIBLE);
		sosButton.setVisibility(View.VISIBLE);
		tabContentLayout.setVisibility(View.GONE);
		titleText.setText("地图");
	}

	@Override
	public void closeTrackService() {
		LinearLayout hintLayout = this.whiteListHintLayout;
		if (hintLayout != null) {
			hintLayout.setVisibility(View.GONE);
		}
		Logger.write("closeTrackService1");
		super.closeTrackService();
		LocationNotifier notifier = this.locationNotifier;
		if (notifier != null) {
			notifier.updateNotice(0, 0, false);
		}
		GpsStatusPresenter presenter = this.gpsStatusHelper;
		if (presenter != null) {
			presenter.updateGpsMessage(new GpsStatusEvent(getGpsStatusCode()));
		}
		Logger.write("closeTrackService2");
		TrackRecorder recorder = this.trackRecorder;
		if (recorder != null) {
			recorder.closeTrack();
		}
		Logger.write("closeTrackService3");
		NetworkTracker.getInstance().stop();
		Logger.write("closeTrackService 結束");
		Runnable runnable = dismissRunnable;
		if (runnable != null) {
			mainHandler.removeCallbacks(runnable);
		}
	}

	/**
	 * 方法描述：退出
	 */
	@Override
	public void onExitPressed() {
		// Double press to exit: the first press sets exitPending and schedules exitHandler to
		// clear it after 3 s, and a second press inside that window logs out and ends the process.
		if (!BaseMainActivity.exitPending) {
			BaseMainActivity.exitPending = true;
			Toast.makeText(getApplicationContext(), "再按一次退出" + AppConstants.appName, Toast.LENGTH_SHORT).show();
			exitHandler.sendEmptyMessageDelayed(0, 3000L);
		} else {
			logout();
		}
	}

	@Override
	public void onLastLocationLoaded(Location lastKnownLocation) {
		saveLocation(lastKnownLocation);
	}

	/**
	 * 方法描述：在进入后台时，最小化模式下，记录轨迹
	 */
	@Override
	public void onMinimizeChanged(boolean isMinimize) {
		// On API 21 and later MyJobService is started whatever isMinimize is. Older versions bind
		// the location service instead.
		super.onMinimizeChanged(isMinimize);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// 任务作业
			startService(new Intent(this, MyJobService.class));
		} else {
			bindLocationService(isMinimize);
		}
	}

	/**
	 * 方法描述：得到手机设备的屏幕宽度
	 */
	public int getScreenWidth(Context context) {
		// Width in pixels of the default display, used to size dialogs to 90%.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public void showProcessHint(String hint) {
		// Blocks all touches while a sync runs. If the progress bar is still 0 after 15 s, the
		// hint is hidden and the callback is told the sync failed. Once any progress shows, the
		// hint stays until hideProcessHint is called.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		processBar.setProgress(0);
		processHintText.setText(hint);
		processLayout.setVisibility(View.VISIBLE);
		hintHandler.postDelayed(hintRunnable = () -> {
			if (processBar.getProgress() == 0) {
				hideProcessHint();
				locationCallback.syncTrackAllLocationSucceed(null, false);
			}
		}, 15000L);
	}

	public View getTabItemView(int index) {
		// index must be 0 to 3, the length of the icon and label arrays.
		View view = inflater.inflate(R.layout.xh_activit_main_tab_item_view, null);
		((ImageView) view.findViewById(R.id.imageview)).setImageResource(mImageViewArray[index]);
		((TextView) view.findViewById(R.id.textview)).setText(textViewArray[index]);
		return view;
	}

	@Override
	public void onDestroy_try() {
		try {
			Log.e("", "onDestroy_try:XHmainactivity ");
			super.onDestroy_try();
			releaseMapObjects();
			System.exit(0);
			MapzoneApplication.getInstance().exit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStartMain() throws Exception {
		super.onStartMain();
	}

	@Override
	protected void onRestartMain() throws Exception {
		super.onRestartMain();
		int deviceStatus = BlueToothManage.getInstance().connectionBlueTooth(context);
		//判断是否有连接过设备，有的话，则显示上一次的mac
		if (deviceStatus == 0) {
			locationNotifier.showNotice(2, "" + BlueToothStateManage.getBlueToothStateManage().getBlueToothMac(context));
		} else if (deviceStatus == -2) {
			locationNotifier.showNotice(2, ""); //没有连接过设备
		} else if (deviceStatus == -4) {
			locationNotifier.showNotice(2, "" + BlueToothStateManage.getBlueToothStateManage().getBlueToothMac(context));
		}
	}

	@Override
	protected void onResumeMain() throws Exception {
		// Each resume leaves edit mode and reattaches the track store. While no tab has been
		// chosen yet, which is the case on first resume, it switches to the map tab.
		super.onResumeMain();
		exitEditMode();
		Log.e("", "");
		//存储日志
		Logger.write(TimestampProvider.getInstance().getFormattedNow() + "");
		gis.app.base.core.common.data.track.TrackRecorder.getInstance().trackStore.attach(context);
		if (selectedTabTag.equals("") || selectedTabTag.equals("")) {
			selectedTabTag = "地图";
			showMapTab();
		}
	}

	public void bindLocationService(boolean isMinimize) {
		// Once the service is connected it only marks itself bound. Otherwise it builds the
		// connection callback and starts and binds the service once, guarded by serviceBound.
		if (locationService != null) {
			serviceBound = true;
			return;
		}
		locationConnection = new ServiceConnection() {
			@Override
			@SuppressLint("MissingPermission")
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The GPS status listener and location listener are attached only when fine
				// location is granted. Otherwise the service stays bound without them.
				XHMainActivity.this.serviceBinder = (ZmnServiceBinder) service;
				XHMainActivity activity = XHMainActivity.this;
				activity.locationService = (ZmnLocationService) activity.serviceBinder.getService();
				if (ContextCompat.checkSelfPermission(XHMainActivity.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				XHMainActivity.locationManager.addGpsStatusListener(XHMainActivity.this.locationService);
				XHMainActivity.this.locationService.setLocationListener(XHMainActivity.this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing the reference lets the next bindLocationService call build a new
				// connection.
				XHMainActivity.this.locationService = null;
			}
		};
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!serviceBound) {
			Intent startServiceIntent = new Intent(this, ZmnLocationService.class);
			startService(startServiceIntent);
			bindService(startServiceIntent, locationConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}

	public boolean checkPermissions(final Activity activity, String[] permissions) {
		// Returns whether every permission was granted at call time. When all are granted it also
		// starts background location through onMinimizeChanged(true). Otherwise it shows a dialog
		// whose confirm button requests the location permissions with code 10000.
		boolean hasPermissions = true;
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				hasPermissions = false;
				break;
			}
		}
		if (!hasPermissions) {
			DialogUtils.showConfirmDialog(this, getResources().getString(R.string.app_name), "", false,
					new DialogUtils.DialogClickListener() {
						@Override
						public void onClickListener_try(View v, Dialog dlg) throws Exception {
							int id = v.getId();
							dlg.dismiss();
							if (id == R.id.dialog_cancel) {
								return;
							}
							for (String permission : XHMainActivity.this.locationPermissions) {
								if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
									//引导用户开启权限
									ActivityCompat.requestPermissions(XHMainActivity.this,
											XHMainActivity.this.locationPermissions, 10000);
								}
							}
						}
					});
		} else {
			onMinimizeChanged(true);
		}
		return hasPermissions;
	}

	@Override
	public void onGnssStateChanged(int oldStatus, int newStatus) {
		Log.i("执行onStateChange", "" + oldStatus + "   newState: " + newStatus);
		super.onGnssStateChanged(oldStatus, newStatus);
		if (newStatus != 0) {
			if (newStatus == 5 || newStatus == 7 || newStatus == 12) {
				tabHost.setVisibility(View.GONE);
			}
		} else {
			if (BaseMainActivity.stateRestorer.getPending() != null) {
				BaseMainActivity.stateRestorer.restore(this);
			}
			if (!eventMapHelper.isEventMapPage()) {
				//回到正常的地图操作界面
				tabHost.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Both coordinates pass through CoordinateUtils.normalize before they are stored, and
	 * onLocationUpdate formats the lon/lat text from the same normalized values.
	 */
	public void saveLocation(Location location) {
		//更新当前经纬度
		LocationProvider.getInstance().setLongitude(CoordinateUtils.normalize(location.getLongitude()));
		LocationProvider.getInstance().setLatitude(CoordinateUtils.normalize(location.getLatitude()));
	}

	public String getEditValue(String key) {
		return eventEditor.getValue(key);
	}

	@Override
	public void resumeTrack(boolean hasReturnKey) {
		super.resumeTrack(hasReturnKey);
	}

	@Override
	protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
		// 扫码(200)、手动输入(201)、蓝牙搜索(202, 结果为请求2)连接巡护卡
		if (requestCode == RequestCodes.SCAN_CARD && resultCode == 201) {
			EditText input = new EditText(this);
			new AlertDialog.Builder(this).setTitle("请输入巡护卡编号").setView(input)
					.setPositiveButton("确定", (dialog, which) -> connectCard(input.getText().toString())).show();
		} else if (requestCode == RequestCodes.SCAN_CARD && resultCode == 202) {
			// The search screen reports back under SEARCH_CARD, and its "mac" extra is handled by
			// the next branch.
			startActivityForResult(new Intent(this, SearchBlueToothActivity.class), RequestCodes.SEARCH_CARD);
		} else if (requestCode == RequestCodes.SCAN_CARD || requestCode == RequestCodes.SEARCH_CARD) {
			if (data != null) {
				// Scan results carry the code in "codedContent" and search results carry the
				// address in "mac". Both go through connectCard.
				connectCard(requestCode == RequestCodes.SCAN_CARD ? data.getStringExtra("codedContent") : data.getStringExtra("mac"));
			}
		} else if (requestCode == RequestCodes.DEVICE_CONNECT) {
			// After a device connect: usage mode 1, the code-connection wait flag cleared, the
			// notice updated, a new callback registered and the device state refreshed.
			TrackCardUsageModeManage.getInstance().setTrackCardUsageMode(1);
			BlueToothStateManage.getBlueToothStateManage().setCodeConnectionAwait(false);
			locationNotifier.showNotice(2, "" + BlueToothStateManage.getBlueToothStateManage().getBlueToothMac(context));
			setDeviceCallback();
			refreshDeviceState();
		} else {
			// Any other request code is taken as a firmware file pick. The file at the URI's path
			// is read and sent to the card as an update.
			if (data == null) {
				return;
			}
			String filePath = data.getData().getPath();
			byte[] fileContent = FirmwareFileReader.read(filePath);
			PatrolCardsModel.getInstance().patrilCardsFota(fileContent, filePath);
		}
	}

	/** 巡护卡编号(18位去掉前6位，14位去掉前2位，其余长于12位时去掉前4位)转为蓝牙地址后连接 */
	private void connectCard(String code) {
		String number = code.trim().toUpperCase();
		number = number.length() == 18 ? number.substring(6) : number.length() == 14 ? number.substring(2)
				: number.length() > 12 ? number.substring(4) : number;
		// The regex adds a colon after every pair of characters except the last, so "AABBCCDDEEFF"
		// becomes "AA:BB:CC:DD:EE:FF". The colon-free number is passed as well.
		BlueToothManage.getInstance().codeConnectionBlueTooth(context, number.replaceAll("(.{2})(?!$)", "$1:"), number);
	}

	/**
	 * 判断定位权限
	 */
	public boolean checkLocationPermission(Activity activity) {
		// sdkInt < 30 && sdkInt != 29 is the same as below API 29, where fine and coarse location
		// are enough. From API 29 on, background location is also required and is asked for
		// through its own dialog.
		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt < 30 && sdkInt != 29) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Logger.warn("checkBGLocationPermission");
				checkPermissions(this, locationPermissions);
				return false;
			}
		} else {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Logger.warn("checkBGLocationPermission");
				checkPermissions(this, locationPermissions);
				return false;
			}
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Logger.warn("checkBGLocationPermission");
				showBackgroundLocationDialog(activity);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onTrackEndChoice(boolean hasReturnKey) {
		if (hasReturnKey) {
			AppStatus.getInstance().setTracking(false, trackListener);
			AppStatus.getInstance().setPhoneState(2); //结束时，手机连接状态
			if (BlueToothManage.getInstance().connectionBlueTooth(this) == 1) {
				PatrolCardsModel.getInstance().getQueryState(false);
			} else {
				ToastUtil.show(context, "");
			}
		} else {
			DialogUtils.DialogClickListener action = new DialogUtils.DialogClickListener() {
				@Override
				public void onClickListener_try(View v, Dialog dlg) throws Exception {
					if (v.getId() == cn.dradavo.mapzone.R.id.dialog_sure) {
						XHMainActivity activity = XHMainActivity.this;
						activity.continueTrack = false;
						activity.onTrackStopped();
						gis.app.base.core.common.data.track.TrackRecorder.getInstance();
						gis.app.base.core.common.data.track.TrackRecorder.currentTrack = null;
						AppStatus.getInstance().updateTrackState(3, XHMainActivity.this.trackListener);
						dlg.dismiss();
					} else {
						XHMainActivity.this.resumeTrack(true);
					}
				}
			};
			DialogUtils.getInstance();
			DialogUtils.showConfirmDialog(context, getString(cn.dradavo.mapzone.R.string.app_name), "", "", "", action);
		}
	}

	public void setEditParam(String key, String value) {
		eventEditor.setValue(key, value);
	}

	@Override
	public void onFeaturesSelected() {
		// No selection clears the map selection, and otherwise the first feature is shown. A
		// single feature from the table named in the check opens DetailsActivity keyed by pk_uid
		// and returns early.
		ArrayList<SelectedFeature> layers = (ArrayList) getMapControl().getGeoMap().getSelectedFeatures();
		if (layers.size() <= 0) {
			clearSelection();
		} else {
			showSelectedFeature(layers.get(0));
		}
		if (layers.size() == 1) {
			DataRow containerFeature = layers.get(0).getDataRow();
			// 表名
			String tableName = containerFeature.getTableName();
			if (tableName.equalsIgnoreCase("")) {
				clearSelection();
				Intent intent = new Intent(context, DetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("tableName", tableName);
				bundle.putString("PRIMARY_KEY", containerFeature.getValue("pk_uid"));
				bundle.putString("PRIMARY_NAME", "pk_uid");
				intent.putExtras(bundle);
				startActivity(intent);
				return;
			}
		}
		if (APPConfiguration.DetailSettings.isShowEventEditor) {
			onPointFeatureSelected();
		}
	}

	public void setGuanHuQuErrorVisible(boolean isVisible) {
		// Safe to call before initView, because it checks that the text view exists.
		TextView errorText = this.guanHuQuErrorText;
		if (errorText != null) {
			errorText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	private void setupSketch(String mapObjs) {
		// "XIAN" draws polylines, "DIAN" draws points, and any other value, including empty, draws
		// polygons. Only point sketches report each added point to the editor.
		SketchType addtype = SketchType.SketchSimplePolygon;
		if ("XIAN".equalsIgnoreCase(mapObjs)) {
			addtype = SketchType.SketchSimplePolyline;
		} else if ("DIAN".equalsIgnoreCase(mapObjs)) {
			addtype = SketchType.SketchSimplePoint;
			sketchTool.setOnGeometryListener(new SketchTool.OnGeometryListener() {
				@Override
				public boolean onGeometryAdded(Geometry geo) {
					XHMainActivity.this.eventEditor.onPointAdded("");
					return false;
				}
			});
		}
		DrawingLayer gTrackLayer = null;
		// Reuses the last DrawingLayer found on the map. Only when there is none is a new one
		// added and registered for touches.
		for (Layer item : mapControl.getGeoMap().getLayers()) {
			if (item instanceof DrawingLayer) {
				gTrackLayer = (DrawingLayer) item;
			}
		}
		if (gTrackLayer == null) {
			gTrackLayer = new DrawingLayer(this);
			mapControl.getGeoMap().addLayer(gTrackLayer);
			mapControl.addTouchListener((MapTouchListener) gTrackLayer);
		}
		AppSettings settings = AppSettings.get(context);
		// Sampling spacing comes from the "distancespace" and "timespace" settings, defaulting to
		// 3.0 and 0.1.
		sketchTool.setDistanceSpace(settings.getFloat("distancespace", 3.0F));
		sketchTool.setTimeSpace(settings.getFloat("timespace", 0.1F));
		// Order: clear old points, make the sketch the current map tool, attach the listener, then
		// switch to freehand input and give the tool to the editor.
		sketchTool.executeCommand("CommandClearPoints");
		mapControl.setCurrentTool((MapTool) sketchTool);
		sketchListener = new DrawingSketchListener(this, gTrackLayer, addtype, sketchButtonHandler);
		sketchTool.setSketchListener(sketchListener);
		sketchTool.executeCommand("CommandFreehandPoint");
		eventEditor.setSketchTool(sketchTool);
	}

	/**
	 * 手动编辑
	 */
	public void startEventEdit(String type, String description) {
		// sketchType is set first because createSketchToolbar, reached through showEventEditMode,
		// reads it. setupSketch then configures the newly built tool.
		this.sketchType = type;
		showEventEditMode();
		setupSketch(type);
		eventEditor.setValue("", type);
		eventEditor.start(type, description);
	}

	@Override
	protected void onNewIntent_try(Intent intent) throws Exception {
		super.onNewIntent_try(intent);
		// An intent waiting in PendingIntentStore replaces the one just delivered. An intent with
		// PAGE_FOR_MAP opens the event-map page, and anything else returns to the plain map
		// layout.
		Intent oldIntent = PendingIntentStore.get(context).takeIntent();
		if (oldIntent != null) {
			intent = oldIntent;
		}
		Log.d(PhoneUtils.defaultValue, "重新启动首页,onNewIntent_try..intent-> " + intent + " isUseEventMapPage-->" + useEventMapPage);
		if (intent != null && intent.hasExtra("PAGE_FOR_MAP")) {
			titleFunctionView.setVisibility(View.VISIBLE);
			eventMapHelper.open(intent, actionBarTitle);
			useEventMapPage = eventMapHelper.isEventMapPage();
			if (useEventMapPage) {
				showEventMapMode();
			} else {
				showMapMode();
			}
			return;
		}
		showMapMode();
	}

	/**
	 * 方法描述：提示申请后台定位权限
	 */
	private static void showBackgroundLocationDialog(Activity activity) {
		// Not cancelable, so the only way out is the confirm button, which requests background
		// location with code 22000. onRequestPermissionsResult here acts only on 10000, so only
		// the base class sees that result.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.app_name));
		builder.setCancelable(false);
		builder.setMessage(Html.fromHtml(activity.getString(R.string.location_desc)));
		builder.setView(R.layout.dialog_bg_location_permission);
		builder.setPositiveButton("确定", (dialogInterface, i) -> {
			dialogInterface.dismiss();
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 22000);
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		((TextView) dialog.findViewById(R.id.tv_desc))
				.setText(Html.fromHtml(activity.getString(R.string.location_desc3)));
	}

	/**
	 * 描述：onCreate生命周期
	 */
	@Override
	@SuppressLint("WrongConstant")
	protected void onCreate_try(Bundle savedInstanceState) {
		// Setup order matters: views first, then the data listener, the helpers that take those
		// views, and the device callback that showProcessHint needs.
		super.onCreate_try(savedInstanceState);
		Logger.setEnabled(true);
		Log.d(PhoneUtils.defaultValue, "" + useEventMapPage);
		initView();
		initDataOpenListener();
		NetworkMonitor.getInstance().register(this);
		trackRecorder = new TrackRecorder(this, patrolTimer, stopTrackStatusLayout,
				stopTrackLine, startTrackImage, patrolDistanceText);
		eventMapHelper = new EventMapHelper(this, tabHost, tabContentLayout, centerContentLayoutTop,
				eventDetailLayout, startTrackImage);
		gpsStatusHelper = new GpsStatusPresenter(this, gpsSatelliteImage, gpsSatelliteCountText,
				gpsAccuracyText, gpsRemindText);
		eventEditor = new EventEditor(this, eventEditLayout, eventClearImage, eventCenterPointImage,
				eventFinishImage, pointInputLayout, pointAreaInput);
		locationNotifier = new LocationNotifier(this);
		if (!APPConfiguration.ShortCutLayer.bottomMenus.contains("")) {
			APPConfiguration.ShortCutLayer.bottomMenus.add("");
		}
		// AppStatus.init waits until after the first layout pass, when the menu frame is also
		// hidden.
		mainLayout.post(() -> {
			AppStatus.getInstance().init();
			mainLayout.findViewById(cn.dradavo.mapzone.R.id.fl_menu_main_activity).setVisibility(View.INVISIBLE);
		});
		//初始化图层监听事件
		mapDataLoader.addListener(dataOpenListener);
		//没有打开数据 就定位到1:1.2万
		if (TextUtils.isEmpty(getLastTrackFilePath())) {
			getMapControl().postDelayed(() -> locateInitialPosition(), 1000L);
		}
		addMapOverlay();
		patrolHelper = new PatrolHelper(context);
		PatrolHelper helper = patrolHelper;
		if (helper != null) {
			helper.setTrackRecorder(trackRecorder);
			patrolHelper.start();
		}
		findViewById(R.id.ll_blueth_connect_code).setOnClickListener(this);
		setDeviceCallback();
		//获取之前的远程连接状态
		Intent intent = getIntent();
		if (intent != null) {
			// The remote version defaults to -1 when the launching intent has none.
			int remoteVersion = intent.getIntExtra("remoteVersion", -1);
			eventMapHelper.setRemoteVersion(remoteVersion);
		}
		//上传用户信息
		uploadUserInfo();
		// When offline, the map is redrawn once after 1 s.
		if (!NetworkUtils.isConnected()) {
			this.lonLatText.postDelayed(new Runnable() {
				@Override
				public void run() {
					XHMainActivity.this.mapControl.getGeoMap().refresh();
				}
			}, 1000L);
		}
		checkFirmwareOnStart();
		addMapOverlay();
		new NoticeManager(this);
		new MessageTabHelper(this);
		// These label ratios are static, so they apply to every LabelRenderer in the process.
		LabelRenderer.pointRatio = 0.6F;
		LabelRenderer.lineRatio = 0.7F;
		startTrackLayout.postDelayed(new Runnable() {// 延时检查
			@Override
			public void run() {
				UserManager.getInstance().checkTrtcEnabled();
			}
		}, 10000L);
		scheduleLastLoginTimeout();
	}

	@Override
	public void onLocationUpdate(final Location location) {
		// Each fix updates the stored position, the accuracy and the lon/lat text. Outside an
		// active track, the GPS message is also updated with 23 for network fixes or 22 for other
		// fixes.
		super.onLocationUpdate(location);
		saveLocation(location);
		// 定位后轮询通知公告、刷新附近队友（各自按配置的间隔节流）
		NoticeLoopManager.poll();
		GetTeammateTask.getInstance(this).start();
		gpsStatusHelper.setAccuracy((int) location.getAccuracy());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				XHMainActivity.this.lonLatText.setText(CoordinateFormatter.formatCoordinate(
						CoordinateUtils.normalize(location.getLongitude()), FormatConstants.COORDINATE_FORMAT) + ","
						+ CoordinateFormatter.formatCoordinate(CoordinateUtils.normalize(location.getLatitude()),
						FormatConstants.COORDINATE_FORMAT));
			}
		});
		if (AppStatus.getInstance().getTrackStatus() != 1) {
			if (location.getProvider().equals("network")) {
				gpsStatusHelper.updateGpsMessage(new GpsStatusEvent(23));
			} else {
				gpsStatusHelper.updateGpsMessage(new GpsStatusEvent(22));
			}
		}
		// With a track running, the fix time is formatted as yyyyMMdd in the device time zone and
		// compared with the first eight characters of the track's creation time. A different day
		// ends the track with a toast.
		if (AppStatus.getInstance().getTrackStatus() == 1) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				String trackCreateTime = gis.app.base.core.common.data.track.TrackRecorder.getInstance().trackStore.getTrackCreateTime();
				if (trackCreateTime == null || TextUtils.isEmpty(trackCreateTime) || location == null) {
					return;
				}
				String trackDay = trackCreateTime.substring(0, 8);
				String gpsTime = format.format(Long.valueOf(location.getTime()));
				Logger.write("gpsTime->" + gpsTime + "    trackCreateTime->" + trackDay);
				// 轨迹跨天时自动结束
				if (!TextUtils.isEmpty(gpsTime) && !trackDay.equals(gpsTime)) {
					Logger.write("检测轨迹跨天了，自动结束");
					showCrossDayToast();
					closeTrackService();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.write("" + e.getMessage());
			}
		}
	}

	@Override
	public void onSatelliteUpdate(int count, int used) {
		super.onSatelliteUpdate(count, used);
		Log.e("GPS状态 获取卫星个数", "count:  " + count + " , used: " + used);
		gpsStatusHelper.updateSignalIcon(count, used);
		if (AppStatus.getInstance().getTrackStatus() != 1) {
			gpsStatusHelper.updateGpsMessage(new GpsStatusEvent(getGpsStatusCode()));
		}
	}

	/**
	 * Turns the fix into a TrackPoint through the library recorder and adds it. A null point is
	 * skipped.
	 */
	void recordTrackLocation(Location location, boolean isCardLocation) {
		Log.e("", "TrackService，轨迹记录中 : " + location.getProvider()
				+ "  location位置 x:" + location.getLongitude() + "" + location.getLatitude()
				+ "" + location.getAccuracy());
		TrackPoint trackPoint = gis.app.base.core.common.data.track.TrackRecorder.getInstance().createTrackPoint(location);
		if (trackPoint != null) {
			gis.app.base.core.common.data.track.TrackRecorder.getInstance().addTrackPoint(trackPoint);
		}
	}

	/**
	 * The fragment set here is passed to every AppStatus tracking update, and those calls receive
	 * null until it is set.
	 */
	public void setTrackListener(HomeFragment trackListener) {
		this.trackListener = trackListener;
	}

	@Override
	public void onSelectModeChanged(boolean success) {
	}

	@Override
	public void onMapRefreshed() {
	}

	public void pauseSensor(boolean isPause) {
	}

	/**
	 * Uses the base class's locationCallback field, not this class's card callback of the same
	 * name.
	 */
	public void onGpsToggle(boolean isOn) {
		if (isOn) {
			locationController.start(super.locationCallback);
		} else {
			locationController.stop();
		}
	}

	public void refreshPatrolPattern() {
		updateLocationStatusLayout();
		updateTrackStatusViews();
	}

	public void clearUserState(boolean isVisible) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
	}
}
