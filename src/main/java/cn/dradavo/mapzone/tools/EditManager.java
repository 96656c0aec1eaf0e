package cn.dradavo.mapzone.tools;

/**
 * Edit state of the map screen: edit type (0 none, 1 add, 2 update) and the current sketch.
 */
public class EditManager {
	private int editType;
	private Object sketch;

	public int getEditType() {
		return editType;
	}

	public void setEditType(int editType) {
		this.editType = editType;
	}

	public Object getSketch() {
		return sketch;
	}

	public void setSketch(Object sketch) {
		this.sketch = sketch;
	}
}
