package com.zallabex.zmnmodule.utils.weight;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.bean.ItemBean;
import com.zallabex.zmnmodule.listener.OnItemSelectedListener;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.network3.AppExecutor;
import com.zallabex.zmnmodule.network3.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织机构选择：从服务器取当前用户机构下的机构列表，点击一项交给监听
 */
public class DepartmentPopup extends PopupWindow {
    private final Activity activity;
    private final ListView listView;
    private final List<ItemBean> items = new ArrayList<ItemBean>();
    private OnItemSelectedListener listener;

    public DepartmentPopup(Activity activity) {
        super(activity);
        this.activity = activity;
        listView = new ListView(activity);
        listView.setBackgroundColor(Color.WHITE);
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onItemSelected(position, items.get(position));
            }
        });
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void showPopup(View anchor, int xOffset, int yOffset) {
        showAsDropDown(anchor, xOffset, yOffset);
        loadDepartments();
    }

    private void loadDepartments() {
        String orgBh = UserSession.getInstance().getUser() == null ? "" : UserSession.getInstance().getUser().getOrg_bh();
        AppExecutor.getInstance().getApi().getOrgLevelList(UserSession.getInstance().getToken(), orgBh, new ResponseCallback() {
            @Override
            public void onSuccess(String code, String payload) {
                JSONArray array = JSON.parseObject(payload).getJSONArray("data");
                items.clear();
                List<String> names = new ArrayList<String>();
                for (int i = 0; array != null && i < array.size(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    ItemBean item = new ItemBean();
                    item.setDepartment_bh(object.getString("department_bh"));
                    item.setDepartment_name(object.getString("department_name"));
                    items.add(item);
                    names.add(item.getDepartment_name());
                }
                listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void onFailure(String msg) {
                ToastUtil.show(activity, "获取机构列表失败：" + msg);
            }
        });
    }
}
