package cn.dradavo.mapzone.bean;

import com.mz_baseas.common.data.doc.QueryRecord;
import com.mz_baseas.mapzone.widget.query.QueryListView;

import java.util.ArrayList;

/**
 * Query results with the picked index, handed to the query result panel.
 */
public class QueryData {
	public final ArrayList<QueryRecord> records;
	public final int index;
	public final QueryListView.OnItemListener listener;

	public QueryData(ArrayList<QueryRecord> records, int index, QueryListView.OnItemListener listener) {
		this.records = records;
		this.index = index;
		this.listener = listener;
	}
}
