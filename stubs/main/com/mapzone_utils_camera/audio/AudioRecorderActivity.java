// Stand-in for the maker's camera library (main.com.mapzone_utils_camera, not served by any registry): the audio
// recorder screen. This machine has no microphone: a recording is cancelled.
package main.com.mapzone_utils_camera.audio;

import android.app.Activity;
import android.os.Bundle;

public class AudioRecorderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
