package com.zallabex.zmnmodule.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 时间轴数据：业务数据按采集日期（insertDate 的日期部分）分组，组和组内顺序与行的顺序一致
 */
public class DataSet {
    private List<BusinessContentBean> rows = new ArrayList<BusinessContentBean>();
    private final LinkedHashMap<String, List<BusinessContentBean>> groups = new LinkedHashMap<String, List<BusinessContentBean>>();

    public void setRows(List<BusinessContentBean> rows) {
        this.rows = new ArrayList<BusinessContentBean>();
        groups.clear();
        if (rows != null) {
            for (BusinessContentBean row : rows) {
                addRow(row);
            }
        }
    }

    public void addRow(BusinessContentBean row) {
        rows.add(row);
        String date = getDate(row);
        List<BusinessContentBean> group = groups.get(date);
        if (group == null) {
            group = new ArrayList<BusinessContentBean>();
            groups.put(date, group);
        }
        group.add(row);
    }

    public List<BusinessContentBean> getRows() {
        return rows;
    }

    public int size() {
        return rows.size();
    }

    public List<String> getDateList() {
        return new ArrayList<String>(groups.keySet());
    }

    public List<BusinessContentBean> getRowsOfDate(String date) {
        List<BusinessContentBean> group = groups.get(date);
        return group == null ? new ArrayList<BusinessContentBean>() : group;
    }

    private static String getDate(BusinessContentBean row) {
        String date = row.getInsertDate();
        if (date == null) {
            return "";
        }
        int space = date.indexOf(' ');
        return space < 0 ? date : date.substring(0, space);
    }
}
