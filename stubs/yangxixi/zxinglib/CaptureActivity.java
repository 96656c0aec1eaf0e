/*
 * Stand-in for the QR/barcode scanner yangxixi.zxinglib.CaptureActivity (a camera host, not served by any
 * registry). The camera preview is replaced by a text field holding the code the camera would read.
 * Results as its callers (XHMainActivity, TeamTrackCardActivity) read them: 200 with the scanned text in
 * extra "codedContent", 201 for manual entry, 202 for the Bluetooth search.
 */
package yangxixi.zxinglib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

public class CaptureActivity extends Activity {

    public static final int RESULT_SCANNED = 200;
    public static final int RESULT_MANUAL = 201;
    public static final int RESULT_BLUETOOTH = 202;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(this);
        hint.setText("将条码放入框内，即可自动扫描");
        root.addView(hint);
        EditText code = new EditText(this);
        code.setId(R.id.capture_code);
        root.addView(code);
        root.addView(button(R.id.capture_scan, "确定", () -> {
            Intent data = new Intent();
            data.putExtra("codedContent", code.getText().toString().trim());
            setResult(RESULT_SCANNED, data);
            finish();
        }));
        root.addView(button(R.id.capture_manual, "手动输入", () -> {
            setResult(RESULT_MANUAL);
            finish();
        }));
        root.addView(button(R.id.capture_bluetooth, "蓝牙搜索", () -> {
            setResult(RESULT_BLUETOOTH);
            finish();
        }));
        setContentView(root);
    }

    private Button button(int id, String text, Runnable action) {
        Button b = new Button(this);
        b.setId(id);
        b.setText(text);
        b.setOnClickListener(v -> action.run());
        return b;
    }
}
