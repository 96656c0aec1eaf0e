// Stand-in for the maker's camera library (main.com.mapzone_utils_camera, not served by any registry): the capture screen.
package main.com.mapzone_utils_camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import main.com.mapzone_utils_camera.config.CameraConfig;
import main.java.com.mz_map_adjunct.Adjunct;
import main.java.com.mz_map_adjunct.AdjunctManager;

/**
 * A capture copies the supplied picture (CameraConfig.captureSource) into the folder given as
 * "camera_picture_dir" under a time-stamped name and returns its path as EXTRA_PATH (a capture for a
 * record named by "camera_picture_guid" is also registered with AdjunctManager); with nothing
 * supplied the capture is cancelled.
 */
public class CameraActivity extends Activity {
    public static final String EXTRA_PATH = "camera_result_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dir = getIntent().getStringExtra("camera_picture_dir");
        String source = CameraConfig.captureSource;
        if (dir == null || source == null || !new File(source).isFile()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String name = System.currentTimeMillis() + extension(source);
        File target = new File(dir, name);
        try {
            target.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            String guid = getIntent().getStringExtra("camera_picture_guid");
            if (guid != null) {
                AdjunctManager.getInstance().add(new Adjunct(guid, getIntent().getStringExtra("camera_picture_tableid"), name, 1));
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, target.getAbsolutePath()));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static String extension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? ".jpg" : path.substring(dot);
    }
}
