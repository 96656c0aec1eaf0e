package cn.dradavo.mapzone.wiget.box;

/**
 * One feature found by a box (frame) selection.
 */
public class BoxResult {
	public String tableName;
	public String recordId;
}
