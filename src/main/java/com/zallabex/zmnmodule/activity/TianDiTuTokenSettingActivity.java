/*
 * Lets the user enter or pick a map tile access token, then stores it in AppSettings under
 * TIANDITU_TOKEN_KEY and sets it on TianDiTuConfig.token. onCreate_try binds the views first, then
 * loadTokenAndHistory fills the input and the history list, then the confirm menu button is added.
 * The history is one semicolon-separated string in the same settings. Tapping a history row only
 * copies it into the input. The confirm button and the title back button both lead to
 * showConfirmDialog, which saves only after the user confirms a new, non-empty token of at most 32
 * characters.
 */
package com.zallabex.zmnmodule.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.HistoryListAdapter;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.MzOnClickListener;
import com.calvira.dradavo.listener.MzOnItemClickListener;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import geo.engine.core.map.layer.tile.online.TianDiTuConfig;

/**
 * 设置自定义天地图访问token界面
 */
public class TianDiTuTokenSettingActivity extends MzTitleBarActivity {
    private EditText tokenInput;
    private Context context = this;
    /**
     * Token read from settings when the screen opened; the exit checks compare the input against
     * it, and it is also the value that addToHistory records.
     */
    private String savedToken;
    private ListView historyList;
    private LinearLayout historyLayout;
    /**
     * Assigned in loadTokenAndHistory; getHistory and addToHistory read it, so they work only
     * after that call has run.
     */
    private AppSettings prefs;

    private void saveToken() {
        // Applies the typed token (applyToken ignores empty input), then adds savedToken, the
        // value loaded at start rather than the new input, to the history string.
        applyToken(tokenInput.getText().toString());
        addToHistory("TIAN_DI_TU_TOKEN_HISTORY");
        Logger.info("设置天地图token: 确定保存");
    }

    /**
     * 加载天地图token及历史记录
     */
    private void loadTokenAndHistory() {
        prefs = AppSettings.getInstance();
        // The "" default keeps savedToken non-null, which the equals call in showConfirmDialog
        // relies on.
        savedToken = prefs.getString("TIANDITU_TOKEN_KEY", "");
        tokenInput.setText(savedToken);
        List<String> historyTokens = getHistory("TIAN_DI_TU_TOKEN_HISTORY");
        // With no history the whole history block is hidden; otherwise the list gets its adapter
        // and is stretched to the height of all its rows.
        if (historyTokens == null || historyTokens.size() == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            HistoryListAdapter adapter = new HistoryListAdapter(this, historyTokens);
            historyList.setAdapter(adapter);
            setListViewHeight(historyList);
        }
    }


    /**
     * 获取历史记录
     *
     * @param historyKey 键
     * @return 内容值
     */
    private List<String> getHistory(String historyKey) {
        List<String> historys = new ArrayList<>();
        String str = prefs.getString(historyKey);
        if (!TextUtils.isEmpty(str)) {
            // Example: ";a;;b;" splits into "", "a", "", "b" (split drops trailing empty strings),
            // and the empty pieces are skipped, giving [a, b].
            String[] custArray = str.split(";");
            if (custArray != null) {
                if (custArray.length != 0) {
                    for (String cust : custArray) {
                        if (!TextUtils.isEmpty(cust) && !cust.equals(";")) {
                            historys.add(cust);
                        }
                    }
                }
            }
            return historys;
        }
        return historys;
    }

    /**
     * 保存token
     *
     * @param token 天地图token
     */
    private void applyToken(String token) {
        // Empty input changes neither the in-memory config nor the stored value.
        if (!TextUtils.isEmpty(token)) {
            TianDiTuConfig.token = token;
            AppSettings.getInstance().putString("TIANDITU_TOKEN_KEY", token);
        }
    }

    /**
     * 保存到历史记录
     *
     * @param historyKey 对应字段名
     */
    private void addToHistory(String historyKey) {
        String str = prefs.getString(historyKey);
        if (!TextUtils.isEmpty(savedToken)) {
            // This is a substring check on the whole history string, so a token that appears
            // inside a longer stored entry also counts as present.
            if (str.contains(savedToken)) {
                return;
            }
            // Example: history ";a;" with savedToken "b" becomes ";a;;b;"; the doubled separators
            // are dropped again by getHistory.
            str = str + ";" + savedToken + ";";
            prefs.putString(historyKey, str + "");
        }
    }

    private void initView() {
        tokenInput = (EditText) this.findViewById(com.zallabex.zmnmodule.R.id.setting_current_tian_di_tu_token_et);
        historyList = (ListView) this.findViewById(com.zallabex.zmnmodule.R.id.setting_history_tian_di_tu_token_listview);
        historyLayout = (LinearLayout) this.findViewById(com.zallabex.zmnmodule.R.id.setting_history_tian_di_tu_token_ll);
        historyList.setOnItemClickListener(new MzOnItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                setActionInfo("设置天地图访问token");
                String name = (String) parent.getItemAtPosition(position);
                // Picking the token already shown in the input changes nothing.
                if (name.equals(tokenInput.getText().toString())) {
                    return;
                } else {
                    tokenInput.setText(name);
                }
            }
        });
    }

    private void confirmExit() {
        String inputToken = tokenInput.getText().toString();
        if (!TextUtils.isEmpty(inputToken)) {
            // A non-empty, unchanged token closes the screen at once; every other case goes to
            // showConfirmDialog, which also closes on empty input.
            if (inputToken.equals(savedToken)) {
                this.finish();
                return;
            }
        }
        showConfirmDialog();
    }

    @Override
    protected boolean onTitleBackPressed() {
        confirmExit();
        // Returning true consumes the back press, so confirmExit alone decides whether the screen
        // closes.
        return true;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        this.setContentView(com.zallabex.zmnmodule.R.layout.activity_tian_di_tu_token_setting);
        setTitle("天地图访问token");
        setPageName("更换天地图访问token界面初始化");
        Logger.info("TianDiTuTokenSettingActivity，执行更换天地图访问token");
        initView();
        //加载天地图token及历史记录
        loadTokenAndHistory();
        //设置确认按钮响应事件
        setupConfirmButton();
    }

    /**
     * 设置确认按钮响应事件
     */
    private void setupConfirmButton() {
        addMenuButton("确定", new MzOnClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                showConfirmDialog();
            }
        });
    }

    /**
     * 显示确认对话框
     */
    private void showConfirmDialog() {

        final String inputToken = tokenInput.getText().toString();
        // Empty or unchanged input leaves nothing to save, so the screen just closes.
        if (TextUtils.isEmpty(inputToken) || savedToken.equals(inputToken)) {
            this.finish();
            return;
        }
        // Input longer than 32 characters only shows a message, and the screen stays open for
        // editing.
        if (inputToken.length() > 32) {
            DialogUtils.showMessage(this, "输入的天地图访问token值超长！");
            return;
        }
        //创建dialog
        DialogUtils.dismissDialog();
        DialogUtils.showConfirmDialog(context,
                getResources().getString(R.string.app_name),
                "确定设置天地图访问token为" + inputToken + "吗？", false, new DialogUtils.DialogClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        dialog.dismiss();
                        // Cancel closes without saving; any other button saves the token and
                        // history before closing.
                        if (v.getId() == R.id.dialog_cancel) {
                            TianDiTuTokenSettingActivity.this.finish();
                        } else {
                            saveToken();
                            TianDiTuTokenSettingActivity.this.finish();
                        }
                    }
                });
    }

    @Override
    public boolean isDefaultEnabled() {
        return false;
    }

    public static void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            //如果没有给ListView填充数据适配器
            return;
        }
        int totalHeight = 0;
        // measure(0, 0) passes an UNSPECIFIED spec, so each row reports its natural height,
        // unconstrained by the list.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            //计算子项View 的宽高
            listItem.measure(0, 0);
            //统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: 3 rows of 40 px with a 1 px divider give 120 + 1 × 2 = 122 px. Here it is only
        // called with a non-empty history.
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        //此时的设置后的params.height已经是实际想要的ListView的高度(即所有子项的总高度)
        listView.setLayoutParams(params);
    }
}
