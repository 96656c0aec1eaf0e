package cn.dradavo.mapzone.tools;

import android.content.Context;

import com.calvira.dradavo.util.AppSettings;
import com.mz_baseas.base.data.table.MapDocumentHolder;

import java.io.File;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Opens, switches and closes the map project (a project file); the data loader's listeners hear
 * how it went.
 */
public class ProjectCloser {
	public static void openProject(Context context, String path) {
		if (path == null || !new File(path).exists()) {
			MapDataLoader.getInstance().notifyError("工程不存在：" + path);
			return;
		}
		AppSettings.getInstance().setCurrentMapPath(path);
		MapDocumentHolder.getInstance().open(path);
		MapDataLoader.getInstance().notifyOpened(path);
	}

	public static void openBackupProject(Context context, String backupPath) {
		openProject(context, backupPath);
	}

	public static void switchProject(Context context, String path) {
		closeProject(context, null);
		openProject(context, path);
	}

	public static void closeProject(Context context, MapControl mapControl) {
		MapDocumentHolder.getInstance().close();
		if (mapControl != null) {
			mapControl.refresh();
		}
	}
}
