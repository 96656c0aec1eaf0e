package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.DataSet;
import com.zallabex.zmnmodule.utils.weight.FormSaveHelper;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 业务数据时间轴：按日期分组，每条显示采集时间、描述和上传状态；点击打开该条数据的表单
 * （24 小时内可修改，之后只能查看）
 */
public class ExpandableEventAdapter extends BaseExpandableListAdapter {
    private static final long EDITABLE_MILLIS = 24 * 60 * 60 * 1000L;
    private final Context context;
    private final DataSet dataSet;
    private final LayoutInflater inflater;

    public ExpandableEventAdapter(Context context, DataSet dataSet) {
        this.context = context;
        this.dataSet = dataSet;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return dataSet.getDateList().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return dataSet.getRowsOfDate(getGroup(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return dataSet.getDateList().get(groupPosition);
    }

    @Override
    public BusinessContentBean getChild(int groupPosition, int childPosition) {
        return dataSet.getRowsOfDate(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.a_time_line_group_status_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.one_status_name)).setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.a_timeline_child_status_item, parent, false);
        }
        final BusinessContentBean bean = getChild(groupPosition, childPosition);
        String time = bean.getInsertDate() == null ? "" : bean.getInsertDate();
        ((TextView) convertView.findViewById(R.id.time_line_item_time)).setText(time.contains(" ") ? time.substring(time.indexOf(' ') + 1) : time);
        ((TextView) convertView.findViewById(R.id.time_line_list_item_business_layout_content)).setText(describe(bean));
        ImageView uploadView = convertView.findViewById(R.id.time_line_item_upload);
        boolean uploaded = "1".equals(bean.getBusinessStatus().getAddStatus());
        uploadView.setImageResource(uploaded ? R.drawable.time_line_ico_uploaded : R.drawable.time_line_ico_not_upload);
        uploadView.setContentDescription(uploaded ? "已上传" : "未上传");
        convertView.findViewById(R.id.time_line_item_more).setVisibility(View.GONE);
        convertView.findViewById(R.id.time_line_item_pic_gridview).setVisibility(View.GONE);
        convertView.findViewById(R.id.layout_picture).setVisibility(View.GONE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormSaveHelper.saveForm(context, bean, isEditable(bean) ? "update" : "query");
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /** 描述文字：事件描述、日志内容或地址，都没有时为空 */
    private static String describe(BusinessContentBean bean) {
        try {
            JSONObject json = new JSONObject(bean.getBnusinessJson());
            for (String key : new String[]{"SJ_MIAOSHU", "RZ_MIAOSHU", "Address_Discribe"}) {
                String value = json.optString(key, "");
                if (!TextUtils.isEmpty(value) && !"null".equals(value)) {
                    return value;
                }
            }
        } catch (Exception e) {
            // 非 JSON 数据不显示描述
        }
        return "";
    }

    private static boolean isEditable(BusinessContentBean bean) {
        try {
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(bean.getInsertDate()).getTime();
            return System.currentTimeMillis() - time < EDITABLE_MILLIS;
        } catch (Exception e) {
            return false;
        }
    }
}
