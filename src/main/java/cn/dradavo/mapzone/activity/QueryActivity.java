package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mz_baseas.base.data.table.DataRow;
import com.mz_baseas.base.data.table.DataTable;
import com.mz_baseas.base.data.table.MapDocumentHolder;

/**
 * Fuzzy search over the tables of the opened map data that the project configures for it.
 */
public class QueryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("模糊查询");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText input = new EditText(this);
		input.setHint("请输入查询内容");
		input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		input.setSingleLine(true);
		final TextView result = new TextView(this);
		layout.addView(input);
		layout.addView(result);
		setContentView(layout);
		input.setOnEditorActionListener((v, actionId, event) -> {
			result.setText(search(input.getText().toString()));
			return true;
		});
	}

	private String search(String word) {
		if (!MapDocumentHolder.getInstance().hasOpenedData()) {
			return "没有加载数据";
		}
		String tables = MapDocumentHolder.getInstance().getConfig().getFuzzyQueryTables();
		if (TextUtils.isEmpty(tables) || TextUtils.isEmpty(word)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String name : tables.split(",")) {
			DataTable table = MapDocumentHolder.getInstance().getTable(name.trim());
			if (table != null) {
				// 计数任一字段含查询内容的记录
				int count = 0;
				for (DataRow row : table.query("*", "").getRows()) {
					for (String value : row.getValues()) {
						if (value != null && value.contains(word)) {
							count++;
							break;
						}
					}
				}
				sb.append(name.trim()).append("：").append(count).append("\n");
			}
		}
		return sb.toString();
	}
}
