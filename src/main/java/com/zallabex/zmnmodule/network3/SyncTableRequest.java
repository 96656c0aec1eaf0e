/*
 * Builds the JSON body of a table sync request: {"token": ..., "tables": [{tableName: {key:
 * [rows]}}, ...]}. The session token is read once, when the request is constructed. Each addTable
 * call appends a new single-entry object to the tables array, so passing the same table name twice
 * gives two separate entries. Rows go into arrays keyed by an operation name such as "delete", and
 * toString serialises the whole body.
 */
package com.zallabex.zmnmodule.network3;

import com.zallabex.zmnmodule.login.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTableRequest {
    private JSONObject body;
    private String token;
    private JSONArray tables;

    public SyncTableRequest() {
        this.body = new JSONObject();
        this.token = UserSession.getInstance().getToken();
        this.tables = new JSONArray();
        try {
            body.put("token", token);
            // The tables array is stored by reference, so tables added after construction still
            // appear in the serialised body.
            body.put("tables", tables);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Table addTable(String tableName) {
        Table table = new Table(tableName);
        // The wrapper holds this table's own data object, so records added to the returned Table
        // afterwards still show up in the output.
        this.tables.put(table.toJson());
        return table;
    }

    @Override
    public String toString() {
        return body.toString();
    }

    public void addRow(String table, String key, String rowJson) {
        // Each call creates a new table entry holding one row. If rowJson is not a JSON object
        // string, the parse error is printed and the row is dropped.
        addTable(table).addJsonRecord(key, rowJson);
    }

    public void deleteAttachment(String guid, String fileName) {
        JSONObject json = new JSONObject();
        try {
            json.put("FJ_NAME", fileName);
            json.put("GUID", guid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addTable("xh_shijian_fj_tb").addRecord("delete", json);
    }

    class Table {
        String tableName;
        JSONObject data;

        public Table(String tableName) {
            this.data = new JSONObject();
            this.tableName = tableName;
        }

        public JSONObject toJson() {
            JSONObject table = new JSONObject();
            try {
                table.put(tableName, this.data);
            } catch (JSONException e) {
                e.printStackTrace();
                table = null;
            }
            return table;
        }

        public void addJsonRecord(String key, String rowJson) {
            try {
                JSONObject row = new JSONObject(rowJson);
                data.put(key, getRecordArray(key).put(row));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void addRecord(String key, JSONObject jsonobj) {
            try {
                data.put(key, getRecordArray(key).put(jsonobj));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A missing key makes getJSONArray throw, so the first record under a key starts a fresh
         * array.
         */
        private JSONArray getRecordArray(String key) {
            JSONArray array;
            try {
                array = this.data.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
                array = new JSONArray();
            }
            return array;
        }
    }
}
