package cn.dradavo.mapzone.tools;

import java.util.ArrayList;

/**
 * Opens map data (a project file) and tells the listeners how it went.
 */
public class MapDataLoader {
	public interface OnDataOpenListener {
		void onDataOpened(String path);

		boolean onDataOpenError(String path);

		void onDataOpenCanceled(String path);
	}

	private static final MapDataLoader instance = new MapDataLoader();
	private final ArrayList<OnDataOpenListener> listeners = new ArrayList<OnDataOpenListener>();

	public static MapDataLoader getInstance() {
		return instance;
	}

	public void addListener(OnDataOpenListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(OnDataOpenListener listener) {
		listeners.remove(listener);
	}

	public void notifyOpened(String path) {
		for (OnDataOpenListener l : new ArrayList<OnDataOpenListener>(listeners)) {
			l.onDataOpened(path);
		}
	}

	public void notifyError(String message) {
		for (OnDataOpenListener l : new ArrayList<OnDataOpenListener>(listeners)) {
			l.onDataOpenError(message);
		}
	}
}
