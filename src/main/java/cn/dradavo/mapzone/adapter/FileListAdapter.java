package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.dradavo.mapzone.R;

/**
 * 文件浏览列表：每行显示图标（"icon"，drawable id）与名称（"name"）。
 */
public class FileListAdapter extends BaseAdapter {

    private final Context context;
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

    public FileListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.h9_file_list_item, parent, false));
        Map<String, Object> entry = data.get(position);
        view.setText(String.valueOf(entry.get("name")));
        Object icon = entry.get("icon");
        view.setCompoundDrawablesWithIntrinsicBounds(icon instanceof Integer ? (Integer) icon : 0, 0, 0, 0);
        return view;
    }
}
