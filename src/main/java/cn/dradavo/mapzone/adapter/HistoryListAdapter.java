package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cn.dradavo.mapzone.R;

/**
 * 历史记录列表：每行显示一条历史值。
 */
public class HistoryListAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> items;

    public HistoryListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_history_list, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.history_item_text)).setText(items.get(position));
        return convertView;
    }
}
