package cn.dradavo.mapzone.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mz_baseas.base.data.table.MapDocumentHolder;

import java.io.File;
import java.util.ArrayList;

import cn.dradavo.mapzone.wiget.LayerItem;
import mapzone.engine.geometry.GeometryType;

/**
 * 可导入的图层：当前打开的数据文档中的数据表
 */
public class ShapeLayerProvider {

    public static ArrayList<LayerItem> getShapeLayers() {
        ArrayList<LayerItem> layers = new ArrayList<LayerItem>();
        String path = MapDocumentHolder.getInstance().getDataPath();
        if (path == null || !new File(path).isFile()) {
            return layers;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? ORDER BY name",
                    new String[]{"table", "sqlite_%"});
            try {
                while (c.moveToNext()) {
                    LayerItem item = new LayerItem();
                    item.setName(c.getString(0));
                    item.setGeometryType(GeometryType.GeometryTypeUnknown);
                    layers.add(item);
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return layers;
    }
}
