/*
 * Main map screen activity. It wires the on-screen buttons to zooming, GNSS location, the quick
 * layer popup, fuzzy search, feature creation and deletion, the point-query toggle and track
 * recording. Integer state codes passed to onGnssStateChanged decide which panel or fragment goes
 * into the shared bottom and rolling-shutter containers. A settings observer and a connectivity
 * receiver put the coordinate bar into its no-location display. At startup it reads persisted
 * AppSettings flags and timestamps to close, resume or query an unfinished track and to start
 * TrackService. initViews calls refreshMainLayout, which dereferences mapControl, so mapControl
 * must already be assigned when onInitActivity reaches initViews.
 */
package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.QueryData;
import cn.dradavo.mapzone.bean.TextIconButtonBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.controller.FragmentContainer;
import cn.dradavo.mapzone.controller.ShutterController;
import cn.dradavo.mapzone.fragment.EditAttributeFragment;
import cn.dradavo.mapzone.fragment.FuzzySearchBottomFragment;
import cn.dradavo.mapzone.fragment.FuzzySearchRightFragment;
import cn.dradavo.mapzone.fragment.PhotoWallFragment;
import cn.dradavo.mapzone.fragment.QueryResultFragment;
import cn.dradavo.mapzone.fragment.RollingShutterFragment;
import cn.dradavo.mapzone.fragment.SelectToolFragment;
import cn.dradavo.mapzone.handler.SelectActionHandler;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzone.utils.ServiceUtils;
import cn.dradavo.mapzone.view.CompassViewSmall;
import cn.dradavo.mapzone.view.CompassWindow;
import cn.dradavo.mapzone.view.CoordinateTopView;
import cn.dradavo.mapzone.view.DebugView;
import cn.dradavo.mapzone.view.LayerQuickPopup;
import cn.dradavo.mapzone.view.TrackPanel;
import cn.dradavo.mapzone.wiget.ScaleView;
import cn.dradavo.mapzone.wiget.SketchEditToolBarAdapter;
import cn.dradavo.mapzone.wiget.TextIconButton;
import cn.dradavo.mapzone.wiget.box.BoxItem;
import cn.dradavo.mapzone.wiget.box.BoxResult;

import com.mz_baseas.base.data.table.MapDocumentHolder;
import com.mz_baseas.common.data.doc.QueryRecord;
import com.mz_baseas.common.util.DeviceUtils;
import com.mz_baseas.mapzone.widget.query.QueryListView;
import com.calvira.dradavo.util.NetworkUtils;
import com.calvira.dradavo.error.MzRunnable;
import com.calvira.dradavo.listener.DialogClickListener;
import com.calvira.dradavo.listener.MzOnClickListener;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.view.DialogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mzmap.core.engine.geo.base.data.feature.Feature;
import mzmap.core.engine.geo.base.data.layer.query.QueryLayer;
import geo.map.core.engine.base.data.location.TrackLocator;
import gis.app.base.core.common.data.track.TrackRecorder;
import gis.app.base.core.common.data.track.TrackStore;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.GPSLocationView;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends BaseMainActivity {
	/**
	 * Static, so other code can reach the zoom buttons without an activity reference. initViews
	 * reassigns both fields each time an instance initializes, so they point at the views of the
	 * latest instance.
	 */
	public static View zoomInButton;
	public static View zoomOutButton;
	public MapControl mapControl;
	/**
	 * Set by showLayerQuickPopup and reset to null by the popup's dismiss listener. onResumeMain
	 * refreshes it only while it is non-null.
	 */
	public LayerQuickPopup layerQuickPopup;
	private TextView projectNameView;
	private TrackPanel trackPanel;
	/**
	 * Stays null when the layout has no point-query button. Its tag holds the toggle state as the
	 * string "开" or "关". toggleQueryPoint and the create-feature click both cast the tag to String
	 * and compare it, so the layout must give the button an initial string tag.
	 */
	private ImageButton queryPointButton;
	/**
	 * Overwritten by the click listeners in checkTrackPattern and showCrossDayDialog with the
	 * dialog whose button was pressed last.
	 */
	public DialogInterface dialogInterface;
	protected View deleteButton;
	protected View createFeatureButton;
	protected View editLayerLayout;
	private CompassViewSmall compassViewSmall;
	private CompassWindow compassWindow;
	private ScaleView scaleView;
	/**
	 * Set true by checkTrackPattern when track_pattern is 1. startTrackService then passes it to
	 * TrackService as the "isContinue" extra.
	 */
	public boolean continueTrack = false;

	/**
	 * Single listener for the main buttons, dispatched by view id. initViews registers it on its
	 * id array and also on queryPointButton.
	 */
	private MzOnClickListener mainClickListener = new MzOnClickListener() {
		@Override
		public void onClick_try(View v) {
			int id = v.getId();
			if (id == R.id.main_to_location) {
				startGnssLocation();
			} else if (id == R.id.kuaijietuceng) {
				showLayerQuickPopup();
			} else if (id == R.id.zoom_out_main_activity) {
				setActionInfo("点击缩小");
				mapControl.zoomOut();
			} else if (id == R.id.zoom_in_main_activity) {
				setActionInfo("点击放大");
				mapControl.zoomIn();
			} else if (id == R.id.create_feature_main_activity) {
				// Creating a feature is refused while point query is on. State 2 is the code that
				// onGnssStateChanged maps to showEditPanel.
				if (queryPointButton != null
						&& ((String) queryPointButton.getTag()).equalsIgnoreCase("开")) {
					Toast.makeText(MainActivity.this, "请先关闭点查功能", Toast.LENGTH_LONG).show();
					return;
				}
				setActionInfo("点击创建图层");
				shutterController.setState(2);
			} else if (id == R.id.btn_delete_main_activity) {
				// 删除
				deleteSelectedFeature();
			} else if (id == R.id.fuzzy_search_bt) {// 模糊查询按钮
				// Fuzzy search needs both an opened map document and a configured list of
				// searchable tables. Otherwise the user gets a toast or a message instead.
				if (MapDocumentHolder.getInstance().hasOpenedData()) {
					if (!TextUtils.isEmpty(MapDocumentHolder.getInstance().getConfig().getFuzzyQueryTables())) {
						setActionInfo("点击模糊查询的表");
						// Screen orientation picks the container: landscape uses the right-hand
						// frame and anything else uses the bottom frame. Each tap replaces the
						// frame's content with a new fragment instead of stacking a second one.
						if (DeviceUtils.getScreenOrientation()
								== Configuration.ORIENTATION_LANDSCAPE) {// 横屏
							// 从右往左滑出来
							FuzzySearchRightFragment fuzzySearchRightFragment = new FuzzySearchRightFragment();
							FragmentTransaction transaction = getSupportFragmentManager()
									.beginTransaction();
							transaction.replace(R.id.main_rigjt_fuzzy_search_fl,
									fuzzySearchRightFragment);
							transaction.commit();
						} else {
							// 从底部往上滑出来
							FuzzySearchBottomFragment fuzzySearchFragment = new FuzzySearchBottomFragment();
							FragmentTransaction transaction = getSupportFragmentManager()
									.beginTransaction();
							transaction.replace(
									R.id.main_rigjt_fuzzy_search_fl_bottom,
									fuzzySearchFragment);
							transaction.commit();
						}

					} else {
						DialogUtils.getInstance();
						DialogUtils.showMessage(MainActivity.this,
								"请到高级配置文件中配置可以模糊查询的表");
					}
				} else {
					Toast.makeText(MainActivity.this, "没有加载数据",
							Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.track_main_activity) {
				// A GNSS check comes first. The confirm dialog appears only when the panel is not
				// already recording.
				if (!checkGnssEnabled(context)) {
					DialogUtils.getInstance();
					DialogUtils.showMessage(context, "未开启定位，请打开GNSS。");
					return;
				}
				if (!trackPanel.isRecording()) {
					DialogUtils.DialogClickListener dialogListener = new DialogUtils.DialogClickListener() {
						@Override
						public void onClickListener_try(View view,
														Dialog dialog) {
							// Only the sure button starts recording, shows the track panel and
							// hides the side bar. The dialog is dismissed for either button.
							if (view.getId() == R.id.dialog_sure) {
								setActionInfo("开始记录轨迹");
								trackPanel.setRecording(true);
								if (!trackPanel.isShowing()) {
									trackPanel.show();
								}
								MainActivity.this.setSideBarVisibility(View.INVISIBLE);
							}
							dialog.dismiss();
						}
					};
					DialogUtils.getInstance();
					DialogUtils.showConfirmDialog(context, AppSettings.getInstance().getAppName(), "是否开始记录轨迹？", false,
							dialogListener);
				} else {
					DialogUtils.getInstance();
					DialogUtils.showMessage(context, "已经在记录轨迹");
				}
			} else if (id == R.id.querybypoint_main) {
				toggleQueryPoint();
			}

		}
	};

	// 监听 位置模式的更改
	private final ContentObserver settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// The no-location display is shown only when GPS is off and network location is also
			// unusable. Nothing in this observer restores the normal display.
			if (!isGpsEnabled() && !isNetworkLocationAllowed()) {
				coordinateTopView.showNoLocation();
			}
		}
	};

	// 监听网络连接的变化
	BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isGpsEnabled() && !isNetworkLocationAllowed()) {
				coordinateTopView.showNoLocation();
			}
		}
	};

	/**
	 * 判断是否手动设置使用网络定位 并且网络是否已连接
	 *
	 * @return
	 */
	private boolean isNetworkLocationAllowed() {
		// Returns true only when the "startlocationbynetwork" setting is enabled and a mobile or
		// Wi-Fi network is connected. Any other connection type leaves the result false.
		boolean result = false;

		boolean flag = AppSettings.getInstance().isEnabled("startlocationbynetwork");

		if (flag) {
			ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.this
					.getSystemService(CONNECTIVITY_SERVICE);

			// 检查移动网络是否打开
			NetworkInfo networkInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo != null && networkInfo.isConnected())// 如果连接并且可用
				result = true;

			// 检查WIFI网络是否打开
			networkInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null && networkInfo.isConnected())// 如果连接并且可用
				result = true;

		}
		return result;

	}

	/**
	 * 判断是否开启了GPS定位
	 *
	 * @return
	 */
	private boolean isGpsEnabled() {

		// Uses the context field rather than the activity itself. A missing LocationManager counts
		// as GPS disabled.
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return locationManager != null
				&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public View getCoordinateTopView() {
		return coordinateTopView;
	}

	@Override
	public MapControl getMapControl() {
		return mapControl;
	}

	@Override
	public ShutterController getShutterController() {
		return shutterController;
	}

	@Override
	protected MapControl initMapControl() {
		mapControl = (MapControl) findViewById(R.id.localOSMMapView);
		return mapControl;
	}

	@Override
	public void refreshMainLayout() {
		super.refreshMainLayout();

		// The edit toolbar is always hidden here. The create and delete buttons toggle between
		// VISIBLE and GONE, unlike the INVISIBLE used in initViews, and editing mode is switched
		// on.
		editLayerLayout.setVisibility(View.GONE);
		// 左边的编辑按钮
		if (APPConfiguration.MainPager.isShowCreateButton) {
			createFeatureButton.setVisibility(View.VISIBLE);
		} else {
			createFeatureButton.setVisibility(View.GONE);
		}
		// 删除按钮
		if (APPConfiguration.MainPager.isShowDeleteButton) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		mapControl.setInEditing(true);

		// Selection buttons are built in a fixed order: frame select, append, clear. Each one
		// whose config flag is off is left out of the list.
		ArrayList<TextIconButtonBean> odlList = new ArrayList<TextIconButtonBean>();
		if (APPConfiguration.MainPager.isShowSelectActionRegion) {
			TextIconButtonBean buttonBea = new TextIconButtonBean("框选", R.drawable.ic_select_frame);
			odlList.add(buttonBea);
		}
		if (APPConfiguration.MainPager.isShowSelectActionAdd) {
			TextIconButtonBean buttonBea = new TextIconButtonBean("追加", R.drawable.ic_sketch_selectadd);
			odlList.add(buttonBea);
		}
		if (APPConfiguration.MainPager.isShowSelectActionClear) {
			TextIconButtonBean buttonBea = new TextIconButtonBean("清空", R.drawable.ic_select_clear);
			odlList.add(buttonBea);
		}

		// A new handler is created on every refresh. Its button map is rebuilt from this list,
		// replacing the previous handler.
		selectActionHandler = new SelectActionHandler(this);

		HashMap<String, TextIconButton> newMap = createButtons(odlList, selectActionHandler.getListener());
		selectActionHandler.setButtons(newMap);

		// 刷新选中要素的显示
		ArrayList<Feature> queryResults = (ArrayList<Feature>) mapControl
				.getGeoMap().getSelectedFeatures();
		if (hasFeatures(queryResults)) {
			EditAttributeFragment editAttributeFragment = getEditAttributeFragment();
			bottomToolContainer.show(editAttributeFragment, this);
			editAttributeFragment.setFeatures(queryResults);
		} else {
			bottomToolContainer.clear(this);
		}
	}

	public int getQueryPointVisibility() {
		// A missing button reports VISIBLE, so callers treat an absent button as shown.
		return queryPointButton != null ? queryPointButton.getVisibility() : View.VISIBLE;
	}

	public ScaleView getScaleView() {
		// Lazily looks up the scale view on first use and wires the label's click listener once.
		// Later calls return the cached view.
		if (scaleView == null) {
			scaleView = (ScaleView) findViewById(R.id.main_scale);
			((TextView) findViewById(R.id.main_scale_click))
					.setOnClickListener(scaleView.getOnClickListener());
		}
		return scaleView;
	}

	/**
	 * 初始化坐标模块
	 */
	public void initCoordinateView() {
		if (coordinateTopView == null) {
			coordinateTopView = ((CoordinateTopView) findViewById(R.id.coordinate_top_view_main_activity));
		}
	}

	public void startGnssLocation() {

		// The operation is logged before the base class's locationController starts with the base
		// locationCallback.
		recordOperation("GNSS开启");

		locationController.start(locationCallback);
	}

	protected void showLayerQuickPopup() {
		recordOperation("点击快捷图层");
		// A new popup is built on each call. The dismiss listener clears the field so onResumeMain
		// stops refreshing a closed popup.
		layerQuickPopup = new LayerQuickPopup(this, mapControl);
		layerQuickPopup.show();
		layerQuickPopup.setDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				MainActivity.this.layerQuickPopup = null;
			}
		});
	}

	public void showPhotoWall() {
		/**
		 * 照片墙显示判断：显示样式为只显示照片时，只有一个选中要素才显示照片墙；否则需要达到显示比例尺
		 */
		if (AppSettings.getInstance().getString("PHOTOWALLTYPE",
				"").equalsIgnoreCase("ONLY")
				) {
			// In "ONLY" mode the wall opens only when exactly one feature is selected. The open
			// flag is stored as true even when nothing is shown.
			AppSettings.getInstance().putBoolean(
					"PHOTOWALLISOPEN", true);
			FrameLayout fl_photo_wall = (FrameLayout) findViewById(R.id.main_photo_wall_fragment);
			if (mapControl.getGeoMap().getSelectedFeatures()
					.size() == 1) {
				// The frame is stretched to fill its parent before the fragment is placed in it.
				// The create button becomes INVISIBLE, keeping its layout space.
				fl_photo_wall
						.setLayoutParams(new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));

				photoWallFragment = new PhotoWallFragment(
						this);
				FragmentTransaction beginTransaction = getSupportFragmentManager()
						.beginTransaction();
				beginTransaction.replace(
						R.id.main_photo_wall_fragment,
						photoWallFragment);
				beginTransaction.commit();
				if(createFeatureButton.getVisibility()== android.view.View.VISIBLE)
				{
					createFeatureButton.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// In any other mode the map scale decides. Both branches set PHOTOWALLISOPEN true
			// before the scale check.
			FrameLayout fl_photo_wall = (FrameLayout) findViewById(R.id.main_photo_wall_fragment);
			AppSettings.getInstance().putBoolean(
					"PHOTOWALLISOPEN", true);

			// The scale is truncated to int and compared with the "照片墙显示比例" setting, which
			// defaults to 50000. For example, 30000.7 becomes 30000 and opens the wall, while
			// 60000 does not. A non-numeric setting makes parseInt throw NumberFormatException.
			if ((int) MapzoneApplication.getInstance()
					.getMapControl().getMapTransform().getScale() < Integer.parseInt(AppSettings.getInstance().getString("照片墙显示比例", "50000"))) {
				fl_photo_wall
						.setLayoutParams(new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));

				photoWallFragment = new PhotoWallFragment(
						this);
				FragmentTransaction beginTransaction = getSupportFragmentManager()
						.beginTransaction();
				beginTransaction.replace(
						R.id.main_photo_wall_fragment,
						photoWallFragment);
				beginTransaction.commit();
				if(createFeatureButton.getVisibility()== android.view.View.VISIBLE)
				{
					createFeatureButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * 切换点查开关：打开时关闭，关闭时打开
	 *
	 */
	protected void toggleQueryPoint() {
		recordOperation("点击点查开关");

		// The button's tag is the only record of the state. Turning off closes identify, swaps the
		// icon and resets the map tool; turning on starts identify on the coordinate bar and
		// clears the bottom panel. queryPointButton must be non-null here.
		if (((String) queryPointButton.getTag()).equalsIgnoreCase("开")) {
			closeIdentify();
			queryPointButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_dianchakaiguan_guan));
			queryPointButton.setTag("关");
			resetMapTool();
		} else {
			initIdentify(coordinateTopView);
			queryPointButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_dianchakaiguan_kai));
			queryPointButton.setTag("开");
			bottomToolContainer.clear(this);

		}

	}

	@Override
	public void onProviderDisabled(String provider) {
		// Provider changes go to the base class first and are then mirrored on the coordinate bar.
		super.onProviderDisabled(provider);
		coordinateTopView.setProviderDisabled(provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		super.onProviderEnabled(provider);
		coordinateTopView.setProviderEnabled(provider);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

	/**
	 * 巡护模式下检查上次关闭时是否有未结束的轨迹：跨天则弹出跨天提示，否则询问是否继续记录
	 */
	public void checkTrackPattern() {
		// Runs only when track_pattern is exactly 1; the default of 3 makes it return at once.
		// continueTrack is set before any dialog appears.
		int isStartTrackCardsService = AppSettings.getInstance().getInt("track_pattern", 3);
		Logger.log("巡护状态获取：" + isStartTrackCardsService);
		if (isStartTrackCardsService != 1) {
			return;
		}
		continueTrack = true;

		String createTime = AppSettings.getInstance().getString("TRACKCREATETIMECARD", "");
		// TRACKCREATETIMECARD is expected in yyyyMMddHHmmss form. When its 14 characters start
		// with a day other than today's yyyyMMdd, the cross-day prompt is used. Any other length,
		// including the empty default, falls through to the continue dialog.
		if (createTime.length() == 14 && !createTime.substring(0, 8)
				.equals(new SimpleDateFormat("yyyyMMdd").format(Long.valueOf(new Date().getTime())))) {
			// 轨迹跨天
			showCrossDayDialog(false);
		} else {
			// Both buttons store the clicked dialog in dialogInterface and then run their hook on
			// the UI thread about 200 ms later, via a background thread. "继续" calls
			// onTrackContinueCancelled and "结束" calls onTrackStopped. Casting context to
			// MainActivity requires context to be this activity.
			DialogUtils.getInstance().showTwoButtonDialog(
					context,
					getString(R.string.app_name),
					"程序上次关闭时有未结束的轨迹，是否继续记录轨迹？",
					"继续",
					new DialogClickListener(context) {

						@Override
						public void onClickTry(
								DialogInterface dialog,
								int i) throws Exception {
							((MainActivity) MainActivity.this.context).dialogInterface = dialog;
							new Thread(new MzRunnable(MainActivity.this.context) {

								@Override
								public void run_try(Context arg0)
										throws InterruptedException {
									Thread.sleep(200L);
									Activity activity = MainActivity.this;
									activity.runOnUiThread(new MzRunnable(
											activity) {

										@Override
										public void run_try(
												Context arg0) {
											MainActivity.this.onTrackContinueCancelled();
										}
									});
								}
							}).start();
						}
					}, "结束",
					new DialogClickListener(context) {
						@Override
						public void onClickTry(
								DialogInterface dialog,
								int i) throws Exception {
							((MainActivity) MainActivity.this.context).dialogInterface = dialog;
							new Thread(new MzRunnable(MainActivity.this.context) {

								@Override
								public void run_try(Context arg0)
										throws InterruptedException {
									Thread.sleep(200L);
									Activity activity = MainActivity.this;
									activity.runOnUiThread(new MzRunnable(
											activity) {

										@Override
										public void run_try(
												Context arg0) {
											MainActivity.this.onTrackStopped();
										}
									});
								}
							}).start();
						}
					}, false);
		}
	}

	/**
	 * 根据配置显示创建按钮
	 */
	public void showCreateButtonIfEnabled() {
		// Only ever makes the button visible and never hides it, so a hidden button stays hidden
		// when the flag is off.
		if (APPConfiguration.MainPager.isShowCreateButton) {
			createFeatureButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示编辑创建工具条
	 */
	public void showEditPanel() {
		// Shows the create-edit toolbar and hides the delete button. A new toolbar adapter is
		// bound to shutterController and the current sketch, starting in mode 0.
		editLayerLayout.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.INVISIBLE);

		SketchEditToolBarAdapter sketchEditToolBarAdapter = new SketchEditToolBarAdapter(
				this, shutterController);
		sketchEditToolBarAdapter.init();
		sketchEditToolBarAdapter.setSketch(getSketch());
		sketchEditToolBarAdapter.setMode(0);
	}

	/**
	 * 隐藏编辑工具条和按钮，显示底部选择工具
	 */
	public void hideEditPanelAndShowTool() {
		// The edit toolbar, create button, delete button and right toolbar all become GONE. The
		// bottom container then shows a new SelectToolFragment.
		editLayerLayout.setVisibility(View.GONE);
		createFeatureButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		//右边工具条
		findViewById(R.id.right_tool_bar_main_activity).setVisibility(View.GONE);

		SelectToolFragment selectToolFragment = new SelectToolFragment();
		bottomToolContainer.show(
				selectToolFragment, this);
	}

	@Override
	protected void onExitEditing() throws Exception {
		super.onExitEditing();
		// The editing flag on the map is cleared only after the base class has run its exit steps.
		mapControl.setInEditing(false);
	}

	public void startTrackService() {
		// The track store is attached on every call, even when the service is already running.
		TrackRecorder.getInstance().trackStore.attach(this);
		// A service start happens only when TrackService is not running. On API 26 and above a
		// background start must use startForegroundService. In the already-running branch the flag
		// and status are set, but the track layer is not refreshed.
		if (!ServiceUtils.isServiceRunning(this,
				TrackService.class.getName())) {
			Intent intentService = new Intent(MainActivity.this,
					TrackService.class);
			intentService.putExtra("isStartTrackCardsService",
					true);
			intentService.putExtra("isContinue",
					continueTrack);
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				startForegroundService(intentService);
			} else {
				startService(intentService);
			}
			mapControl.setTrackStatus(true);
			mapControl.refreshTrackLayer();
			AppSettings.getInstance().putBoolean(
					"TRACKISOPEN", true);
		} else {
			mapControl.setTrackStatus(true);
			AppSettings.getInstance().putBoolean(
					"TRACKISOPEN", true);

		}
	}

	protected void startTrackIfGnssReady() {
		TrackRecorder.getInstance().trackStore.attach(this);
		// Same flow as startTrackService but gated on GNSS, and the service intent carries no
		// extras. Without GNSS only a message is shown.
		if (checkGnssEnabled(context)) {
			if (!ServiceUtils.isServiceRunning(this, TrackService.class.getName())) {
				Intent intentService = new Intent(MainActivity.this,
						TrackService.class);

				if (android.os.Build.VERSION.SDK_INT >= 26) {
					startForegroundService(intentService);
				} else {
					startService(intentService);
				}
				mapControl.setTrackStatus(true);
				mapControl.refreshTrackLayer();
				AppSettings.getInstance().putBoolean(
						"TRACKISOPEN", true);
			} else {
				mapControl.setTrackStatus(true);
				AppSettings.getInstance().putBoolean(
						"TRACKISOPEN", true);

			}
		} else {
			DialogUtils.getInstance();
			DialogUtils.showMessage(context, "需要打开GNSS定位");
		}

	}

	public void refreshScale() {
		// Makes sure the lazily found scale view exists before updating it with the map scale and
		// unit.
		getScaleView();
		scaleView.update(mapControl.getMapScale(), mapControl
				.getGeoMap().getScaleUnit());
	}

	@Override
	protected void onInitActivity(Bundle savedInstanceState) {
		super.onInitActivity(savedInstanceState);
		// The content view must be set first, because every later step looks up views in it.
		setContentView(R.layout.activity_main_layout);
		Logger.log("MainActivity，MainActivity界面入口");
		recordOperation("MainActivity程序主界面初始化");

		initCompass();
		// 无法获取传感器时隐藏指南针
		hideCompassIfNoSensor();
		// Creates the shared fragment containers, binds the buttons and calls refreshMainLayout.
		initViews();

		// 初始化坐标模块
		initCoordinateView();

		initMapView();

		registerListeners();

		trackPanel = new TrackPanel(this);

		// Both checks run on each start and each returns early unless its own setting matches:
		// track_setting_pattern 0 here and track_pattern 1 in checkTrackPattern. When both match,
		// both prompts can appear.
		checkUnfinishedTrack();
		checkTrackPattern();

		// 验证注册码是否有效
		if (APPConfiguration.projectFunction.isVerifyAuthorization) {
			verifyAuthorization(context);
		}

	}

	@Override
	public void onGnssStateChanged(int fromState, int toState) {
		Logger.log("MainActivity，执行onStateChange  状态oldStae：" + fromState + "   newState: " + toState);
		// Only toState drives the layout; fromState matters only for code 18. Codes 1, 4, 8, 9, 10
		// and any unlisted value change nothing here.
		switch (toState) {
			case 0:
				refreshMainLayout();
				break;
			case 1:
				break;
			case 2:
				showEditPanel();
				break;
			case 4:
			case 8:
			case 9:
			case 10:
				break;
			case 5:
				refreshEditState();
				break;
			case 6:
				hideEditPanelAndShowTool();
				break;
			case 7:
				// Code 7 hides all five main bars at once.
				setBarsVisibility(View.GONE);
				break;
			case 11:
				refreshEditState();
				break;
			case 18:
				// Code 18 turns on shutter mode, refreshes it and shows the rolling-shutter
				// fragment. When the previous state was 0, the controller is set back to 0 while
				// the fragment stays shown.
				mapControl.getGeoMap().setShutterMode(true);
				mapControl.getGeoMap().refreshShutter();
				showRollingShutterFragment();
				if (fromState == 0) {
					ShutterController.getInstance().setState(fromState);
				}
				break;
			case 24:
				// Errors from showPhotoWall, such as a non-numeric scale setting, are caught and
				// printed. The bottom panel is cleared either way.
				try {
					bottomToolContainer.clear(this);
					showPhotoWall();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 31:
				getSketch();
				break;
			case 32:
				getSketch();
				break;
			default:
				break;

		}
	}

	private void showRollingShutterFragment() {
		RollingShutterFragment scrollFragment = new RollingShutterFragment();
		rollingShutterContainer.show(scrollFragment,MainActivity.this);
	}

	private void initCompass(){
		// One specific device model gets no compass at all. On other devices the small compass is
		// linked to the shared window only when the singleton exists. projectNameView is also
		// found here and is read later by refreshAll.
		compassWindow = CompassWindow.getInstance();
		// 添加指南针
		compassViewSmall = (CompassViewSmall) findViewById(R.id.compass_pointer);
		compassViewSmall.setActivity(this);
		if (android.os.Build.MODEL.equals("DJI RC Pro Enterprise")) {
			// 该设备上隐藏指南针
			compassViewSmall.setVisibility(View.GONE);
		} else {
			if (null != compassWindow) {
				compassWindow.setContext(this);
				compassViewSmall.setCompassWindow(compassWindow);
			}
		}
		// 初始化项目名称
		projectNameView = (TextView) findViewById(R.id.open_project_name);
	}

	private void hideCompassIfNoSensor(){
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The compass becomes INVISIBLE only when the sensor service itself is unavailable.
		if (sensorManager == null && compassViewSmall != null) {
			compassViewSmall.setVisibility(View.INVISIBLE);
		}
	}

	private void initViews(){
		// The containers are static fields of BaseMainActivity, so each initialization replaces
		// them for every user of those fields.
		BaseMainActivity.bottomToolContainer = new FragmentContainer(R.id.main_bottom_uni_tool_fragment);
		BaseMainActivity.rollingShutterContainer = new FragmentContainer(R.id.main_rollingshutter_fragment);
		//点击事件
		int[] idArr = {R.id.main_to_location, R.id.kuaijietuceng, R.id.create_feature_main_activity,R.id.zoom_in_main_activity,
				R.id.zoom_out_main_activity,
				R.id.btn_delete_main_activity,R.id.fuzzy_search_bt,R.id.track_main_activity,R.id.import_wurenji};
		this.setClickListener(mainClickListener, idArr);

		// 删除按钮
		deleteButton = findViewById(R.id.btn_delete_main_activity);

		// 创建按钮
		createFeatureButton = findViewById(R.id.create_feature_main_activity);

		// 编辑图层面板
		editLayerLayout = findViewById(R.id.editlayer_detail_layout);

		// 轨迹按钮
		trackButton = findViewById(R.id.track_main_activity);

		zoomInButton = findViewById(R.id.zoom_in_main_activity);

		zoomOutButton = findViewById(R.id.zoom_out_main_activity);

		// 点查开关，布局中可能没有
		try {
			queryPointButton = (ImageButton) findViewById(R.id.querybypoint_main);
			queryPointButton.setOnClickListener(mainClickListener);
		} catch (Exception e) {

		}

		// These settings use INVISIBLE. The refreshMainLayout call at the end then sets the create
		// and delete buttons again with VISIBLE or GONE, so only the track button keeps this
		// result.
		if (APPConfiguration.MainPager.isShowDeleteButton) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.INVISIBLE);
		}
		if (APPConfiguration.MainPager.isShowCreateButton) {
			createFeatureButton.setVisibility(View.VISIBLE);
		} else {
			createFeatureButton.setVisibility(View.INVISIBLE);
		}
		if (APPConfiguration.MainPager.isShowTrackButton) {
			trackButton.setVisibility(View.VISIBLE);
		} else {
			trackButton.setVisibility(View.INVISIBLE);
		}
		refreshMainLayout();
	}

	private void registerListeners() {
		// 监听位置服务设置的变化
		getContentResolver()
				.registerContentObserver(
						android.provider.Settings.Secure
								.getUriFor("location_providers_allowed"),
						false, settingsObserver);

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(gpsReceiver, filter);
	}

	/**
	 * 检查程序上次关闭时有没有未结束的轨迹：跨天则补录结束时间并结束轨迹，否则询问是否继续记录
	 */
	private void checkUnfinishedTrack() {
		// Runs only when track_setting_pattern is 0, which is also its default. The cross-day
		// close below needs TRACKISOPEN true, a 14-character TRACKCREATETIME and an existing track
		// store.
		int isStartTrackCardsService = Integer.valueOf(AppSettings.getInstance().getInt(
				"track_setting_pattern", 0));
		Logger.log("resetLastTimeTrack:" + isStartTrackCardsService);
		if (isStartTrackCardsService != 0) {
			return;
		}
		boolean isTrackRecording = AppSettings.getInstance().getBoolean(
				"TRACKISOPEN", false);
		if (isTrackRecording) {
			String createTime = AppSettings.getInstance().getString(
					"TRACKCREATETIME", "");
			Log.e("resetLastTimeTrack","trackcreatetime: " + createTime);
			if (createTime.length() == 14) {
				// 获取轨迹数据库对象
				TrackStore timeTrackTable = TrackRecorder.getInstance().trackStore;
				if (timeTrackTable != null) {
					// 上次记录轨迹的日期
					String substring = createTime.substring(0, 8);
					Log.e("resetLastTimeTrack","substring: " + substring);
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					// 当前日期
					String substringCurrent = format.format(Long
							.valueOf(new Date().getTime()));
					if (substringCurrent.length() == 14) {
						substringCurrent = substringCurrent.substring(0,
								8);
						Log.e("resetLastTimeTrack","substringCurrent: "
								+ substringCurrent);
						// 跨天：以上次记录当天的 23:59:59 作为结束时间
						if (!substring.equals(substringCurrent)) {
							// Closes yesterday's track at 23:59:59 of its start day and stores the
							// duration in seconds. A start time ending in 083000 gives 86399 −
							// 30600 = 55799. If parsing fails, only endTime is written.
							ContentValues cv = new ContentValues();
							cv.put("endTime", substring + "235959");
							try {
								// 巡护时长，单位秒
								cv.put("xh_time_sum",
										Long.valueOf((format.parse(
												substring + "235959")
												.getTime() - format
												.parse(createTime)
												.getTime()) / 1000L));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							// Matches the row by its creation time. The flag is then cleared, any
							// running service stopped and the recorder reset, and the return skips
							// the continue prompt.
							timeTrackTable.update("track", cv,
									" track_create_time = ?",
									new String[] { createTime });
							// 关闭轨迹记录的标签
							AppSettings.getInstance().putBoolean(
									"TRACKISOPEN",false);
							if (ServiceUtils.isServiceRunning(this,
									TrackService.class.getName())) {
								Intent intentService = new Intent(
										this,
										TrackService.class);
								stopService(intentService);
							}
							TrackRecorder.getInstance().resetTrack();
							return;
						}
					}
				} else {
					Log.e("resetLastTimeTrack", "trackDataBase == null:");
				}
			}
		}
		// Reached when the track is the same day's, the timestamp is malformed or the store is
		// null.
		if (isTrackRecording) {
			DialogUtils.DialogClickListener dialogListener = new DialogUtils.DialogClickListener() {
				@Override
				public void onClickListener_try(View view, Dialog dialog) {
					dialog.dismiss();
					// The sure button resumes the track: after a 1 s pause on a background thread,
					// work returns to the UI thread. Any other button clears TRACKISOPEN, stops
					// the service and calls onUnfinishedTrackEnded.
					if (view.getId() == R.id.dialog_sure) {
						new Thread(new MzRunnable(MainActivity.this.context) {

							@Override
							public void run_try(Context arg0) throws Exception {
								try {
									Thread.sleep(1000L);
									MainActivity.this.runOnUiThread(new MzRunnable(
											MainActivity.this) {

										@Override
										public void run_try(
												Context context) throws Exception {
											// A resume needs GNSS. onTrackStarted fires only when
											// this call started the service. The track panel opens
											// only if it isn't already recording and the track
											// button is configured on.
											if (MainActivity.this.checkGnssEnabled(context)) {
												if (!ServiceUtils.isServiceRunning(MainActivity.this,
														TrackService.class.getName())) {
													Intent intentService = new Intent(
															MainActivity.this,
															TrackService.class);
													if (Build.VERSION.SDK_INT >= 26) {
														MainActivity.this.startForegroundService(intentService);
													} else {
														// 低版本的适配
														MainActivity.this.startService(intentService);
													}
													MainActivity.this.mapControl.setTrackStatus(true);
													MainActivity.this.mapControl.refreshTrackLayer();
													MainActivity.this.onTrackStarted();
												} else {
													MainActivity.this.mapControl.setTrackStatus(true);
												}
												if (!MainActivity.this.trackPanel.isRecording()
														&& APPConfiguration.MainPager.isShowTrackButton) {
													MainActivity.this.trackPanel.setRecording(true);
													MainActivity.this.trackPanel.show();
													MainActivity.this.setSideBarVisibility(View.INVISIBLE);
												}
											} else {
												DialogUtils.getInstance();
												DialogUtils.showMessage(
														context,
														"GNSS没有打开无法继续记录程序上次关闭时未结束的轨迹。");
											}
										}
									});
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}).start();
					} else {
						AppSettings.getInstance().putBoolean("TRACKISOPEN", false);
						if (ServiceUtils.isServiceRunning(MainActivity.this, TrackService.class.getName())) {
							Intent intentService = new Intent(MainActivity.this, TrackService.class);
							MainActivity.this.stopService(intentService);
						}
						MainActivity.this.onUnfinishedTrackEnded();
					}
				}
			};
			DialogUtils.getInstance();
			DialogUtils.showChoice(context, getString(R.string.app_name),
					"程序上次关闭时有未结束的轨迹，是否继续记录轨迹？",
					"结束", "继续", dialogListener);
		}
	}

	@Override
	protected boolean handleBackPress() {
		// Only the first entry of windowStack is checked. A compass window there is hidden and the
		// back press is consumed.
		Object f = windowStack.get(0);
		if (f instanceof CompassWindow) {
			((CompassWindow) f).setVisibility(View.GONE);
			return true;
		}
		return super.handleBackPress();
	}

	@Override
	protected void unregisterListeners() throws Exception {
		super.unregisterListeners();
		BroadcastReceiver receiver = this.gpsReceiver;
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		getContentResolver().unregisterContentObserver(settingsObserver);
		// Also removes shutterController from the default EventBus.
		EventBus.getDefault().unregister(shutterController);
	}

	@Override
	protected void onStartMain() throws Exception {
		super.onStartMain();
	}

	@Override
	protected void onResumeMain() throws Exception{
		super.onResumeMain();
		// The coordinate bar and debug view are refreshed on every resume, and the quick layer
		// popup too when it is open.
		coordinateTopView.resume();
		((DebugView) findViewById(R.id.debugview)).refresh();
		LayerQuickPopup popup = this.layerQuickPopup;
		if (popup != null) {
			popup.refresh();
		}

		String queryUrl = APPConfiguration.ProjectConfig.interfaceForQueryPoint;

		String getObjectDataUrl = APPConfiguration.ProjectConfig.interfaceForQueryGetDataDetails;

		// 点查与查询详情的接口都配置了才显示点查按钮
		if (queryPointButton != null && !TextUtils.isEmpty(queryUrl) && !TextUtils.isEmpty(getObjectDataUrl)) {
			queryPointButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setRollingShutterState(final int newState) {
		shutterController.setState(newState);
	}

	@Override
	public ArrayList<BoxResult> buildQueryResults(
			BoxItem boxItem, QueryLayer layer) {
		return super.buildQueryResults(boxItem, layer);
	}

	public void showQueryResult(QueryData data) {
		QueryResultFragment fragment = QueryResultFragment.newInstance(
				0, MainActivity.this, data);
		bottomToolContainer.show(fragment, MainActivity.this);
		// State 5 is the code that onGnssStateChanged maps to refreshEditState.
		shutterController.setState(5);
	}

	@Override
	public boolean onQueryItemSelected(ArrayList<QueryRecord> queryResults,
									   int index, QueryListView.OnItemListener listener) {

		QueryRecord r = queryResults.get(index);
		// The detail panel opens only when canShowDetail allows the record's table and id. The
		// method returns false in every case.
		if (canShowDetail(r.getTableName(), r.getRecordId())) {
			showQueryResult(new QueryData(
					queryResults, index,listener));
		}
		return false;
	}

	@Override
	public void onLocationUpdate(Location location) {
		super.onLocationUpdate(location);
		coordinateTopView.updateLocation(location);
	}

	@Override
	public void onSatelliteUpdate(int visibleSatellites, int usedSatellites) {
		boolean isStandNetWork = AppSettings.getInstance().isEnabled("startlocationbynetwork");
		// When network location is enabled and a network is available, an update with zero used
		// satellites is dropped and the previous display stays. In every other case the counts are
		// always shown.
		if (isStandNetWork) {
			if (NetworkUtils
					.isNetworkAvailable()) {
				if (usedSatellites != 0) {
					coordinateTopView.updateSatellites(visibleSatellites,
							usedSatellites);
				}
			} else {
				coordinateTopView.updateSatellites(visibleSatellites, usedSatellites);

			}

		} else {
			coordinateTopView.updateSatellites(visibleSatellites, usedSatellites);

		}
	}

	@Override
	public void refreshAll() {
		super.refreshAll();
		refreshScale();
		coordinateTopView.refresh();
		// projectNameView must already be set by initCompass.
		projectNameView.setText(AppSettings.getInstance().getProjectName());
		// The wall is managed automatically only in "ALL" mode while PHOTOWALLISOPEN is true.
		if (AppSettings.getInstance().getString(
				"PHOTOWALLTYPE", "")
				.equalsIgnoreCase("ALL")
				&& AppSettings.getInstance().getBoolean(
						"PHOTOWALLISOPEN", false)) {
			// With the default threshold of 50000, scale 80000 closes the wall and 20000 reopens
			// it when no fragment exists. A scale exactly at the threshold neither closes nor
			// opens it, because showPhotoWall requires strictly less. The open flags stay true, so
			// zooming back in reopens the wall.
			if ((int) MapzoneApplication.getInstance()
					.getMapControl().getMapTransform().getScale() > Integer.parseInt(AppSettings.getInstance().getString("照片墙显示比例", "50000"))) {
				// 超出显示比例尺时关闭照片墙
				PhotoWallFragment fragment = photoWallFragment;
				if (fragment != null) {
					fragment.closePhotoWall();
					AppSettings.getInstance().putBoolean(
							"PHOTOWALLISOPEN", true);
					AppSettings.getInstance().putBoolean(
							"photolayer_is_open", true);
				}
				photoWallFragment = null;
			} else {
				if (photoWallFragment == null) {
					showPhotoWall();
				}
			}
		}

	}

	@Override
	protected void bindLocationService(LocationService locationService) {
		super.bindLocationService(locationService);

		// The base class binds the service first. Its locator must be a TrackLocator and is handed
		// to the location view only if that view exists in the layout.
		TrackLocator myLocationProvider = (TrackLocator) boundLocationService.getLocator();
		GPSLocationView view = (GPSLocationView) findViewById(R.id.v_location_map_control);
		if (view != null) {
			view.setmMyLocationProvider(myLocationProvider);
			view.setMapControl(mapControl);
		}
	}

	@Override
	public boolean checkGnssEnabled(Context context) {
		return DeviceUtils.isGnssEnabled(context);
	}

	/**
	 * 跨天未结束轨迹的提示，force 为 false 时只提示一次
	 */
	public void showCrossDayDialog(boolean force) {
		Logger.log("跨天继续巡护弹窗：" + force);
		// Without force the prompt appears at most once per TrackRecorder flag. The flag is set
		// before posting, and runOnUiThread lets any thread call this.
		if (!force && TrackRecorder.getInstance().crossDayPrompted) {
			return;
		}
		TrackRecorder.getInstance().setCrossDayPrompted(true);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// "结束并同步" leads to onTrackEndChoice(true) and "强制结束" to onTrackEndChoice(false),
				// each about 200 ms after the click.
				DialogUtils.getInstance().showTwoButtonDialog(
						MainActivity.this.context,
						MainActivity.this.getString(R.string.app_name),
						"检测到您昨日有未结束的轨迹，您可以选择结束并同步",
						"结束并同步",
						new DialogClickListener(MainActivity.this.context) {
							@Override
							public void onClickTry(DialogInterface dialog, int i) throws Exception {
								((MainActivity) MainActivity.this.context).dialogInterface = dialog;
								new Thread(new MzRunnable(MainActivity.this.context) {
									@Override
									public void run_try(Context arg0) throws InterruptedException {
										Thread.sleep(200L);
										Activity activity = MainActivity.this;
										activity.runOnUiThread(new MzRunnable(activity) {
											@Override
											public void run_try(Context arg0) {
												MainActivity.this.onTrackEndChoice(true);
											}
										});
									}
								}).start();
							}
						}, "强制结束",
						new DialogClickListener(MainActivity.this.context) {
							@Override
							public void onClickTry(DialogInterface dialog, int i) throws Exception {
								((MainActivity) MainActivity.this.context).dialogInterface = dialog;
								new Thread(new MzRunnable(MainActivity.this.context) {
									@Override
									public void run_try(Context arg0) throws InterruptedException {
										Thread.sleep(200L);
										Activity activity = MainActivity.this;
										activity.runOnUiThread(new MzRunnable(activity) {
											@Override
											public void run_try(Context arg0) {
												MainActivity.this.onTrackEndChoice(false);
											}
										});
									}
								}).start();
							}
						}, false);
			}
		});
	}

	public void setBarsVisibility(int visibility) {
		// Assumes context is an Activity. All five bars change together.
		Activity activity = (Activity) this.context;
		activity.findViewById(R.id.fl_bottom_bar_main_activity).setVisibility(visibility);
		activity.findViewById(R.id.rl_right_bar_main_activity).setVisibility(visibility);
		activity.findViewById(R.id.rl_left_bar_main_activity).setVisibility(visibility);
		activity.findViewById(R.id.rl_top_area_main_content).setVisibility(visibility);
		activity.findViewById(R.id.fl_menu_main_activity).setVisibility(visibility);
	}

	public void setQueryPointVisibility(int visibility) {
		ImageButton button = this.queryPointButton;
		// Does nothing when the layout has no point-query button.
		if (button != null) {
			button.setVisibility(visibility);
		}
	}

	@Override
	public void onMapReady() {
	}

	/**
	 * 跨天提示中选择结束，sync 为 true 表示结束并同步
	 */
	public void onTrackEndChoice(boolean sync) {
	}

	/**
	 * 上次未结束的轨迹被选择结束
	 */
	public void onUnfinishedTrackEnded() {
		// Ending a leftover track goes through onTrackStopped, so one override of onTrackStopped
		// covers both the prompt in checkUnfinishedTrack and the one in checkTrackPattern.
		onTrackStopped();
	}

	/**
	 * 巡护模式下选择结束上次的轨迹
	 */
	public void onTrackStopped() {
	}

	/**
	 * 继续上次的轨迹后轨迹服务已启动
	 */
	public void onTrackStarted() {
	}

	/**
	 * 巡护模式下选择继续上次的轨迹
	 */
	public void onTrackContinueCancelled() {
	}
}
