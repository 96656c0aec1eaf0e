package cn.dradavo.mapzone.offline;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline map downloads of the app; leaving the app stops the running ones.
 */
public class DownloadManager {
	private static final DownloadManager instance = new DownloadManager();
	private final List<Thread> running = new ArrayList<Thread>();

	public static DownloadManager getInstance() {
		return instance;
	}

	public synchronized void start(Runnable task) {
		Thread t = new Thread(task, "offline-download");
		running.add(t);
		t.start();
	}

	public synchronized void exitApp(Activity activity) {
		for (Thread t : running) {
			t.interrupt();
		}
		running.clear();
	}
}
