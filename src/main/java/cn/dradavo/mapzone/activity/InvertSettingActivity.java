/*
 * Shows InvertFragment under a title bar for the inverse display settings, placing it in the
 * fragment container once on creation.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.InvertFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;

public class InvertSettingActivity extends MzTitleBarActivity {

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        this.setContentView(R.layout.activity_invert_setting);
        this.setTitle("反显设置");
        this.setTitleText("反显设置");
        getFragmentManager().beginTransaction().replace(R.id.fragment_view_invert_setting, new InvertFragment()).commit();
    }

    @Override
    protected void onDestroy_try() throws Exception {
        super.onDestroy_try();
    }

    /**
     * Returns false, taking no action of its own on the title-bar back press.
     */
    @Override
    protected boolean onTitleBackPressed() {
        return false;
    }
}
