package cn.dradavo.mapzone.tools;

import android.text.TextUtils;

import com.calvira.dradavo.util.AppSettings;

import java.io.File;

/**
 * Backup copies of project files, kept in the backup folder under the same file name.
 */
public class BackupFileHelper {
	/** Path of the backup of filePath, "" when there is none. */
	public static String getBackupPath(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return "";
		}
		File backup = new File(AppSettings.getInstance().getMZBackUpPath(), new File(filePath).getName());
		return backup.exists() ? backup.getAbsolutePath() : "";
	}
}
