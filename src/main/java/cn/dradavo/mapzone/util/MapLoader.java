package cn.dradavo.mapzone.util;

import android.content.Context;

import cn.dradavo.mapzone.application.MapzoneApplication;
import com.mz_baseas.base.data.table.MapDocumentHolder;

import main.cn.forestar.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Loads the opened data document onto the map again (after its data changed).
 */
public class MapLoader {

    public void refresh(Context context) {
        String path = MapDocumentHolder.getInstance().getDataPath();
        if (path != null) {
            MapDocumentHolder.getInstance().open(path);
        }
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        if (mapControl != null) {
            mapControl.getGeoMap().getLayers().clear();
            mapControl.refresh();
        }
    }
}
