package com.zallabex.zmnmodule.network.model;

import java.util.List;

public class TableData {

    public TableData(String one, String two, String three, String four) {
    }

    public void setTable(List<List<String>> table) {
    }
}
