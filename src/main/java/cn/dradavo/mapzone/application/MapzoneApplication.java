package cn.dradavo.mapzone.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.listener.TrackPointListener;
import cn.dradavo.mapzone.util.MapProjectManager;
import com.mz_baseas.base.data.table.MapDocumentHolder;
import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application: keeps the running activities (the current one on top) and ends them on exit.
 */
public class MapzoneApplication extends Application {

    private static MapzoneApplication instance;

    private final List<Activity> activities = new ArrayList<>();
    private Activity currentActivity;

    public static MapzoneApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
                if (currentActivity == activity) {
                    currentActivity = activities.isEmpty() ? null : activities.get(activities.size() - 1);
                }
            }
        });
    }

    /** Finishes every running activity: the app closes. */
    public void exit() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** The data file of the open project. */
    public String getProjectPath() {
        return com.calvira.dradavo.util.AppSettings.getInstance().getCurrentProjectPath();
    }

    public void exitApp(Context context) {
        exit();
    }

    private final List<TrackPointListener> trackPointListeners = new ArrayList<>();
    private TrackPointListener guanHuQuUtils;
    private TrackController trackController;
    private TrackDisplay trackDisplay;
    private final MapProjectManager projectManager = new MapProjectManager();

    /** The map control of the newest activity that shows one; null when none does. */
    public MapControl getMapControl() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            MapControl found = findMapControl(activities.get(i).getWindow().peekDecorView());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The map control of the main screen (the oldest activity that shows one). */
    public MapControl getMainMapControl() {
        for (Activity activity : new ArrayList<>(activities)) {
            MapControl found = findMapControl(activity.getWindow().peekDecorView());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static MapControl findMapControl(View view) {
        if (view instanceof MapControl) {
            return (MapControl) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                MapControl found = findMapControl(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public synchronized TrackController getTrackController() {
        if (trackController == null) {
            trackController = new TrackController(this);
        }
        return trackController;
    }

    public synchronized TrackDisplay getTrackDisplay() {
        if (trackDisplay == null) {
            trackDisplay = new TrackDisplay(this);
        }
        return trackDisplay;
    }

    public synchronized void addTrackPointListener(TrackPointListener listener) {
        if (listener != null && !trackPointListeners.contains(listener)) {
            trackPointListeners.add(listener);
        }
    }

    public synchronized void removeTrackPointListener(TrackPointListener listener) {
        trackPointListeners.remove(listener);
    }

    public synchronized List<TrackPointListener> getTrackPointListeners() {
        return new ArrayList<>(trackPointListeners);
    }

    /** The managed-area check that hears recorded points; replaces the previous one. */
    public synchronized void setGuanHuQuUtils(TrackPointListener utils) {
        trackPointListeners.remove(guanHuQuUtils);
        guanHuQuUtils = utils;
        addTrackPointListener(utils);
    }

    /** Ends the navigation in progress. */
    private Class<? extends Activity> mainActivityClass = Activity.class;

    /** The main (map) screen's class; the main screen registers itself when it is created. */
    public Class<? extends Activity> getMainActivityClass() {
        return mainActivityClass;
    }

    public void setMainActivityClass(Class<? extends Activity> mainActivityClass) {
        this.mainActivityClass = mainActivityClass;
    }

    public void stopNavigation() {
        MapDocumentHolder.getInstance().setNavigating(false);
        MapControl mapControl = getMapControl();
        if (mapControl != null) {
            mapControl.refresh();
        }
    }
}
