package cn.dradavo.mapzone.wiget.box;

/**
 * One queried layer of a box (frame) selection.
 */
public class BoxItem {
	public String name;
}
