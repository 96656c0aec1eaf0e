package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TextIconButtonBean;
import cn.dradavo.mapzone.controller.FragmentContainer;
import cn.dradavo.mapzone.controller.ShutterController;
import cn.dradavo.mapzone.controller.StateRestorer;
import cn.dradavo.mapzone.fragment.EditAttributeFragment;
import cn.dradavo.mapzone.fragment.PhotoWallFragment;
import cn.dradavo.mapzone.handler.SelectActionHandler;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzone.tools.EditManager;
import cn.dradavo.mapzone.tools.MapDataLoader;
import cn.dradavo.mapzone.view.CoordinateTopView;
import cn.dradavo.mapzone.wiget.TextIconButton;
import cn.dradavo.mapzone.wiget.box.BoxItem;
import cn.dradavo.mapzone.wiget.box.BoxResult;

import com.calvira.dradavo.location.LocationListener;
import com.mzauthorization.AuthorizationManager;
import com.mzauthorization.DeviceAuthorization;
import com.calvira.dradavo.util.Logger;
import com.mz_baseas.common.data.doc.QueryRecord;
import com.mz_baseas.mapzone.widget.query.QueryListView;

import java.util.ArrayList;
import java.util.HashMap;

import mz.map.engine.core.api.geo.select.SelectedFeature;
import mzmap.core.engine.geo.base.data.feature.Feature;
import mzmap.core.engine.geo.base.data.layer.query.QueryLayer;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Map screen base: drives the create hooks (onInitActivity, then onCreate_try, then openLastProject: the user's data;
 * then shows the content), the lifecycle hooks
 * (onStartMain, onResumeMain, onRestartMain, onDestroy_try, onNewIntent_try, onActivityResult_try),
 * the location service binding and the shutter (tool) states of the map.
 */
public abstract class BaseMainActivity extends FragmentActivity implements LocationListener {
	public static boolean exitPending = false;
	public static StateRestorer stateRestorer = new StateRestorer();
	public static FragmentContainer bottomToolContainer;
	public static FragmentContainer rollingShutterContainer;

	public Context context;
	protected View mainLayout;
	protected MapDataLoader mapDataLoader = MapDataLoader.getInstance();
	protected MapDataLoader.OnDataOpenListener defaultDataOpenListener;
	protected EditManager editManager = new EditManager();
	protected CoordinateTopView coordinateTopView;
	protected ShutterController shutterController;
	protected SelectActionHandler selectActionHandler;
	protected PhotoWallFragment photoWallFragment;
	protected View trackButton;
	protected LocationController locationController = new LocationController();
	protected ServiceConnection locationCallback;
	protected LocationService boundLocationService;
	protected WindowStack windowStack = new WindowStack();
	private EditAttributeFragment editAttributeFragment;
	private String actionInfo = "";
	private double shownScale = -1;

	/** Windows shown over the map (compass window, popups); get answers null when none is open. */
	public static class WindowStack extends ArrayList<Object> {
		@Override
		public Object get(int index) {
			return index >= 0 && index < size() ? super.get(index) : null;
		}
	}

	/** Binds the location service and hands it to bindLocationService. */
	public class LocationController {
		private boolean bound;

		public void start(ServiceConnection callback) {
			if (bound) {
				return;
			}
			bound = true;
			LocationService.setServiceConnection(callback);
			Intent intent = new Intent(BaseMainActivity.this, LocationService.class);
			bindService(intent, callback, Context.BIND_AUTO_CREATE);
		}

		public void stop() {
			if (bound) {
				bound = false;
				unbindService(locationCallback);
			}
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		MapzoneApplication.getInstance().setMainActivityClass(getClass());
		try {
			onInitActivity(savedInstanceState);
			onCreate_try(savedInstanceState);
			openLastProject();
			// the subclass hides the content while it sets itself up: the map screen is ready now
			mainLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Logger.log("BaseMainActivity onCreate: " + e);
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
	}

	protected void onInitActivity(Bundle savedInstanceState) {
		shutterController = ShutterController.getInstance();
		shutterController.setActivity(this);
		locationCallback = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				bindLocationService(((LocationService.LocalBinder) service).getService());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				boundLocationService = null;
			}
		};
	}

	protected void onCreate_try(Bundle savedInstanceState) {
		startGnssLocation();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mainLayout = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		initMapControl();
	}

	protected abstract MapControl initMapControl();

	public abstract MapControl getMapControl();

	public View getCoordinateTopView() {
		return coordinateTopView;
	}

	public ShutterController getShutterController() {
		return shutterController;
	}

	public void startGnssLocation() {
		locationController.start(locationCallback);
	}

	protected void initMapView() {
		MapControl mapControl = getMapControl();
		if (mapControl == null) {
			return;
		}
		// The scale bar and the other map widgets follow the map: each refresh with a new scale
		// refreshes them.
		mapControl.addMapRefreshListener(new MapControl.OnMapRefreshListener() {
			@Override
			public void onMapRefreshed(MapControl map) {
				if (map.getMapScale() != shownScale) {
					shownScale = map.getMapScale();
					refreshAll();
				}
				BaseMainActivity.this.onMapRefreshed();
			}
		});
		onMapReady();
	}

	public void initTitleBar(boolean visible) {
		View titleBar = findViewById(R.id.fl_menu_main_activity);
		if (titleBar != null) {
			titleBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void recordOperation(String operation) {
		Logger.log("操作：" + operation);
	}

	public void setActionInfo(String info) {
		actionInfo = info;
		recordOperation(info);
	}

	protected void setClickListener(View.OnClickListener listener, int[] ids) {
		for (int id : ids) {
			View v = findViewById(id);
			if (v != null) {
				v.setOnClickListener(listener);
			}
		}
	}

	public void setSideBarVisibility(int visibility) {
		View right = findViewById(R.id.rl_right_bar_main_activity);
		if (right != null) {
			right.setVisibility(visibility);
		}
		View left = findViewById(R.id.rl_left_bar_main_activity);
		if (left != null) {
			left.setVisibility(visibility);
		}
	}

	public void refreshMainLayout() {
		exitPending = false;
	}

	public HashMap<String, TextIconButton> createButtons(ArrayList<TextIconButtonBean> list,
			View.OnClickListener listener) {
		HashMap<String, TextIconButton> buttons = new HashMap<String, TextIconButton>();
		LinearLayout bar = (LinearLayout) findViewById(R.id.ll_bottom_tool_buttons);
		if (bar != null) {
			bar.removeAllViews();
		}
		for (TextIconButtonBean bean : list) {
			TextIconButton button = new TextIconButton(this);
			button.setBean(bean);
			button.setOnClickListener(listener);
			buttons.put(bean.getText(), button);
			if (bar != null) {
				bar.addView(button);
			}
		}
		return buttons;
	}

	public HashMap<String, TextIconButton> createSketchToolbar() {
		return new HashMap<String, TextIconButton>();
	}

	protected boolean hasFeatures(ArrayList<Feature> features) {
		return features != null && !features.isEmpty();
	}

	protected EditAttributeFragment getEditAttributeFragment() {
		if (editAttributeFragment == null) {
			editAttributeFragment = new EditAttributeFragment();
		}
		return editAttributeFragment;
	}

	public void deleteSelectedFeature() {
		getMapControl().getGeoMap().clearSelectedFeatures();
		getMapControl().refresh();
	}

	public void clearSelection() {
		getMapControl().getGeoMap().clearSelectedFeatures();
		bottomToolContainer.clear(this);
	}

	public void showSelectedFeature(SelectedFeature feature) {
		recordOperation("选中要素");
	}

	public void exitEditMode() {
		if (shutterController.getState() != 0) {
			shutterController.setState(0);
		}
	}

	protected void onExitEditing() throws Exception {
		editManager.setEditType(0);
	}

	public Object getSketch() {
		return editManager.getSketch();
	}

	public void refreshEditState() {
		getMapControl().refresh();
	}

	protected void initIdentify(View topView) {
		getMapControl().setInEditing(false);
	}

	protected void closeIdentify() {
		getMapControl().setInEditing(true);
	}

	protected void resetMapTool() {
		getMapControl().setCurrentTool(null);
	}

	public void onGnssStateChanged(int fromState, int toState) {
	}

	public void setRollingShutterState(int newState) {
	}

	public ArrayList<BoxResult> buildQueryResults(BoxItem boxItem, QueryLayer layer) {
		return new ArrayList<BoxResult>();
	}

	public boolean onQueryItemSelected(ArrayList<QueryRecord> queryResults, int index,
			QueryListView.OnItemListener listener) {
		return false;
	}

	protected boolean canShowDetail(String tableName, String recordId) {
		return tableName != null && recordId != null;
	}

	public void refreshAll() {
	}

	public void onMapReady() {
	}

	public void onMapRefreshed() {
	}

	public void onSelectModeChanged(boolean success) {
	}

	public void onFeaturesSelected() {
	}

	public void showEventEditMode() {
	}

	public void onTrackResumed() {
	}

	public void onTrackEndChoice(boolean sync) {
	}

	public void openLastProject() {
	}

	public void onLastLocationLoaded(Location lastKnownLocation) {
	}

	public boolean checkGnssEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void openLocationSettings(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public void openActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	/**
	 * The device must carry the licence it was activated with: the saved device information must
	 * be there and name this device; otherwise the user is told so.
	 */
	protected void verifyAuthorization(Context context) {
		DeviceAuthorization authorization = AuthorizationManager.getInstance().getAuthorization();
		if (authorization == null) {
			authorization = new DeviceAuthorization(context);
		}
		String saved = authorization.getSavedInfo().getInfo().get("androidId");
		String local = authorization.getLocalInfo().getInfo().get("androidId");
		if (saved == null || !saved.equals(local)) {
			com.calvira.dradavo.view.DialogUtils.showMessage(context, "本设备未授权，请先激活。");
		}
	}

	protected void bindLocationService(LocationService locationService) {
		boundLocationService = locationService;
		locationService.addListener(this);
	}

	public void closeTrackService() {
		stopService(new Intent(this, TrackService.class));
		com.calvira.dradavo.util.AppSettings.getInstance().putBoolean("TRACKISOPEN", false);
		MapControl mapControl = getMapControl();
		if (mapControl != null) {
			mapControl.setTrackStatus(false);
		}
	}

	public void resumeTrack(boolean hasReturnKey) {
		onTrackResumed();
	}

	public void onMinimizeChanged(boolean isMinimize) {
	}

	// ---- location callbacks of the bound service ----
	@Override
	public void onLocationChanged(Location location) {
		onLocationUpdate(location);
	}

	public void onLocationUpdate(Location location) {
	}

	@Override
	public void onSatelliteStatus(int numSatellites, int numSvsUsedInFix) {
		onSatelliteUpdate(numSatellites, numSvsUsedInFix);
	}

	public void onSatelliteUpdate(int visibleSatellites, int usedSatellites) {
	}

	@Override
	public void onFirstFix(long timeToFirstFix, String model) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// ---- back key ----
	@Override
	public void onBackPressed() {
		if (!handleBackPress()) {
			onExitPressed();
		}
	}

	protected boolean handleBackPress() {
		return false;
	}

	public void onExitPressed() {
		finish();
	}

	// ---- lifecycle hooks ----
	@Override
	protected void onStart() {
		super.onStart();
		try {
			onStartMain();
		} catch (Exception e) {
			Logger.log("onStartMain: " + e);
		}
	}

	protected void onStartMain() throws Exception {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			onRestartMain();
		} catch (Exception e) {
			Logger.log("onRestartMain: " + e);
		}
	}

	protected void onRestartMain() throws Exception {
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			onResumeMain();
		} catch (Exception e) {
			Logger.log("onResumeMain: " + e);
		}
	}

	protected void onResumeMain() throws Exception {
		refreshAll();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			onNewIntent_try(intent);
		} catch (Exception e) {
			Logger.log("onNewIntent_try: " + e);
		}
	}

	protected void onNewIntent_try(Intent intent) throws Exception {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			onActivityResult_try(requestCode, resultCode, data);
		} catch (Exception e) {
			Logger.log("onActivityResult_try: " + e);
		}
	}

	protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		onDestroy_try();
	}

	protected void onDestroy_try() {
		try {
			unregisterListeners();
		} catch (Exception e) {
			Logger.log("unregisterListeners: " + e);
		}
		locationController.stop();
	}

	protected void unregisterListeners() throws Exception {
		if (boundLocationService != null) {
			boundLocationService.removeListener(this);
		}
	}
}
