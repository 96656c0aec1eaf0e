package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallabex.zmnmodule.bean.BusinessContentBean;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理员事件列表：每行显示采集时间、描述和位置
 */
public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.Holder> {
    private final Context context;
    private final List<BusinessContentBean> items = new ArrayList<BusinessContentBean>();

    public EventListAdapter(Context context) {
        this.context = context;
    }

    public void clearData() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addData(List<BusinessContentBean> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(textView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        BusinessContentBean bean = items.get(position);
        String describe = "";
        try {
            describe = new JSONObject(bean.getBnusinessJson()).optString("describe", "");
        } catch (Exception e) {
            // 无描述
        }
        holder.textView.setText(bean.getInsertDate() + "\n" + describe + "\n" + bean.getGpsX() + ", " + bean.getGpsY());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView textView;

        Holder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }
}
