// Stand-in for the maker's form library (com.mapzone.common): the host's hooks into a shown form.
package com.mapzone.common.form.listener;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mapzone.common.data.DataItem;
import com.mapzone.common.data.DataSource;
import com.mapzone.common.form.action.AutoAction;
import com.mapzone.common.form.action.ChangeAction;
import com.mapzone.common.form.model.FormAdjunct;
import com.mapzone.common.form.model.FormData;
import com.mapzone.common.form.model.FormField;
import com.mapzone.common.form.param.FormParam;
import com.mapzone.common.formview.view.MzFormView;

import java.util.HashMap;
import java.util.List;

public interface FormListener {
    boolean onItemClick(MzFormView formView, DataItem item);

    /** The save button: the listener checks and stores the data. */
    boolean onSave(Activity activity, FormData formData, MzFormView formView);

    void bindFieldView(View itemView, FormField item, FormData formData);

    View createFieldView(Context ctx, ViewGroup parent, FormField item);

    FormData getFormData(String tableName, String fromValueStr);

    void onDataChanged(ChangeAction changeAction, FormData newFormData);

    boolean interceptValueChange(ChangeAction changeAction, String fromName, String paraName);

    void onParamSet(String fromName, FormParam param);

    void onValueChanged(ChangeAction changeAction, String fromName, String formValueStr);

    AutoAction getAutoAction(String tableName, String fieldName);

    String getValueText(String tablenName);

    String getExtraInfo();

    DataSource getDataSource();

    void onAdjunctAdded(FormAdjunct adjunct);

    void onAdjunctDeleted(FormAdjunct adjunct);

    HashMap<String, String> getWatermarkConfig();

    List<DataItem> getDataItems(String tableName);
}
