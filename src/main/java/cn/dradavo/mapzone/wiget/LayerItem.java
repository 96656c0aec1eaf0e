package cn.dradavo.mapzone.wiget;

import mapzone.engine.geometry.GeometryType;

/**
 * 图层列表的一项：图层名称与几何类型
 */
public class LayerItem {

    private String name;
    private GeometryType geometryType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(GeometryType geometryType) {
        this.geometryType = geometryType;
    }
}
