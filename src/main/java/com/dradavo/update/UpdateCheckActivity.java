package com.dradavo.update;

import android.os.Bundle;
import android.widget.TextView;

import com.calvira.R;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.callback.ResultCallback;
import com.calvira.dradavo.util.NetworkUtils;
import com.dradavo.update.grauscaleupdate.UpdateManager;
import com.dradavo.update.grauscaleupdate.model.UpdateResult;
import com.mzauthorization.Authorization;

/**
 * 检查更新：向更新服务器查询新版本；有新版本时 UpdateManager 打开更新提示
 */
public class UpdateCheckActivity extends MzTitleBarActivity {

    private TextView text;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("检查更新");
        setPageName("检查更新界面");
        text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setTextSize(16);
        setContentView(text);

        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO || !NetworkUtils.isServerAvailable()) {
            text.setText("当前网络不可用，请稍后再试");
            return;
        }
        UpdateManager update = UpdateManager.getInstance();
        if (update.requester == null) {
            // 与启动页相同的升级服务参数
            Authorization authorization = new Authorization(this);
            authorization.init();
            update.init(getApplicationContext(), getString(R.string.mapzone_id), getString(R.string.secondary_mapzone_id),
                    authorization.getStartCode(), "", getString(R.string.app_version_code));
        }
        text.setText("正在检查更新…");
        update.requestUpdate(new ResultCallback<UpdateResult>() {
            @Override
            protected void onResult(int status, String msg, UpdateResult result) throws Exception {
                if (status == 1000 && result != null) {
                    text.setText("发现新版本 " + result.getVersion());
                } else if (status == 1001) {
                    text.setText("当前已是最新版本");
                } else {
                    text.setText("检查更新失败：" + msg);
                }
            }
        });
    }
}
