package cn.dradavo.mapzone.manager;

import android.app.Activity;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.tools.ProjectCloser;

/**
 * The opened map project of the app.
 */
public class ProjectManager {
	private static final ProjectManager instance = new ProjectManager();

	public static ProjectManager getInstance() {
		return instance;
	}

	public void closeProject(Activity activity) {
		ProjectCloser.closeProject(activity, MapzoneApplication.getInstance().getMapControl());
	}
}
