/*
 * Shows stored notices as an expandable list grouped by day. The constructor loads every notice
 * from the business database once. Each notice's msg_time is split at the first space to get a
 * group key; keys keep the order in which they first appear, and each group keeps the database
 * order of its notices. Group rows show the key text. Child rows show a notice's content and time
 * and hide the picture, upload and more controls.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TimelineAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater = null;
    /**
     * Holds the group keys by index so positions can be mapped to keys; it mirrors the key order
     * of noticesByDate.
     */
    private List<String> dates = new ArrayList<String>();
    /**
     * LinkedHashMap preserves insertion order, and every key in it also appears in dates with a
     * non-empty list.
     */
    private LinkedHashMap<String, List<XhNotice>> noticesByDate = new LinkedHashMap<String, List<XhNotice>>();
    public TimelineAdapter(Context context) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //加载数据
        loadNotices();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        TimelineChildHolder holder;

        if (convertView == null) {
            holder = new TimelineChildHolder();
            convertView = inflater.inflate(R.layout.a_timeline_child_status_item, null);
            convertView.setTag(holder);
        } else {
            holder = (TimelineChildHolder) convertView.getTag();
        }
        // The child layout is inflated with a null parent, so width and height are set explicitly
        // on every call.
        convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.bind(convertView, groupPosition, childPosition);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The lookup never yields null for a valid position, because loadNotices adds a key to
        // dates only when it also stores a list with at least one notice.
        return noticesByDate.get(dates.get(groupPosition)).size();
    }

    @Override
    public int getGroupCount() {
        return dates.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh holder is made on every call and is not stored as a tag, so the name view is
        // looked up again each time.
        TimelineAdapter.TimelineGroupHolder holder = new TimelineAdapter.TimelineGroupHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.a_time_line_group_status_item, null);
        }
        holder.nameView = (TextView) convertView.findViewById(R.id.one_status_name);
        holder.nameView.setText(dates.get(groupPosition));

        return convertView;
    }

    private void loadNotices(){
        //遍历数据库
        List<XhNotice> notices = BusinessDatabase.getInstance().getNoticeDao().getAllNotices();
        // A null result from the DAO leaves both collections empty, so the list shows no groups.
        if(null == notices){
            return;
        }
        for(XhNotice notice: notices){
            // The key is the text before the first space in msg_time; a time with no space uses
            // the whole string as the key.
            String date = notice.getMsg_time().split(" ")[0];
            // contains is a linear scan of dates, so loading costs grow with the number of groups
            // times the number of notices.
            if(!dates.contains(date)){
                dates.add(date);
            }
            if(noticesByDate.get(date) == null){
                List<XhNotice> temps = new ArrayList<XhNotice>();
                temps.add(notice);
                noticesByDate.put(date, temps);
            }else{
                noticesByDate.get(date).add(notice);
            }
        }
    }

    @Override
    public XhNotice getChild(int groupPosition, int childPosition) {
        return noticesByDate.get(dates.get(groupPosition)).get(childPosition);
    }

    @Override
    public List<XhNotice> getGroup(int groupPosition) {
        return noticesByDate.get(dates.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;//子列表不能响应点击事件
    }


    private class TimelineChildHolder{

        public ImageView moreButton, uploadButton;
        public TextView contentView, timeView;
        public GridView picGrid;
        public LinearLayout pictureLayout;
        XhNotice notice;

        /**
         * Views are found again on every bind, so a recycled row always refers to its current
         * children. Hiding the optional controls on each bind keeps recycled rows from showing
         * leftover state.
         */
        public void bind(View convertView, int groupPosition, int childPosition) {
            this.notice = noticesByDate.get(dates.get(groupPosition)).get(childPosition);
            moreButton = (ImageView) convertView.findViewById(R.id.time_line_item_more);
            timeView = (TextView) convertView.findViewById(R.id.time_line_item_time);
            LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.time_line_list_item_business_layout);
            contentView = (TextView) convertView.findViewById(R.id.time_line_list_item_business_layout_content);
            uploadButton = (ImageView) convertView.findViewById(R.id.time_line_item_upload);
            picGrid = (GridView) convertView.findViewById(R.id.time_line_item_pic_gridview);
            pictureLayout = (LinearLayout) convertView.findViewById(R.id.layout_picture);

            picGrid.setVisibility(View.GONE);
            pictureLayout.setVisibility(View.GONE);
            contentView.setText(notice.getMsg_content());
            uploadButton.setVisibility(View.GONE);

            timeView.setVisibility(View.VISIBLE);
            timeView.setText(notice.getMsg_time());
            moreButton.setVisibility(View.GONE);


        }


    }

    private class TimelineGroupHolder{
        TextView nameView;
    }
}
