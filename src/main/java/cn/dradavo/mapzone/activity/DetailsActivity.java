package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mz_baseas.base.data.table.DataTable;
import com.mz_baseas.base.data.table.MapDocumentHolder;

/**
 * Attribute details of one feature: extras tableName, PRIMARY_KEY (key value), PRIMARY_NAME (key field).
 */
public class DetailsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String tableName = getIntent().getStringExtra("tableName");
		String key = getIntent().getStringExtra("PRIMARY_KEY");
		String keyName = getIntent().getStringExtra("PRIMARY_NAME");
		setTitle(tableName);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		StringBuilder sb = new StringBuilder();
		DataTable table = MapDocumentHolder.getInstance().getTable(tableName);
		if (table != null) {
			sb.append(tableName).append("\n").append(keyName).append("：").append(key);
		} else {
			sb.append("没有找到数据表 ").append(tableName);
		}
		text.setText(sb.toString());
		setContentView(text);
	}
}
