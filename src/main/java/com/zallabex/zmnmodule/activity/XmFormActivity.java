package com.zallabex.zmnmodule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.MzOnClickListener;
import com.calvira.dradavo.util.AppSettings;
import com.mapzone.common.form.FormTemplateManager;
import com.mapzone.common.form.listener.FormListener;
import com.mapzone.common.form.listener.FormListenerRegistry;
import com.mapzone.common.form.model.FormTemplate;
import com.mapzone.common.form.model.JsonFormData;
import com.mapzone.common.formview.view.MzFormView;
import com.zallabex.zmnmodule.utils.constant.AppConstant;

import java.io.File;

/**
 * 业务表单页：按 formId 显示表单（jsonData 为初始数据，jsonDataIsReadOnly 为只读），
 * 点击“保存”交给该表单注册的监听处理（校验、保存、上传）；
 * 新增时带上地图上刚绘制完成的事件图形（WKT，由 EventEditor 交来，只用一次）
 */
public class XmFormActivity extends MzTitleBarActivity {
    private MzFormView formView;
    private String formId;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        Intent intent = getIntent();
        formId = intent.getStringExtra("formId");
        boolean readOnly = intent.getBooleanExtra("jsonDataIsReadOnly", false);
        JsonFormData formData = new JsonFormData(intent.getStringExtra("jsonData"));
        String wkt = AppSettings.getInstance().getString(AppConstant.WKT, "");
        if ("add".equalsIgnoreCase(intent.getStringExtra("actionOption")) && !wkt.isEmpty()) {
            formData.setValue(AppConstant.WKT, wkt);
            AppSettings.getInstance().putString(AppConstant.WKT, "");
        }
        FormTemplate template = FormTemplateManager.getInstance().getTemplate(formId);
        if (template == null) {
            finish();
            return;
        }
        formView = new MzFormView(this);
        String guid = formData.getValue("MZGUID");
        formView.setAdjunctDir(AppSettings.getInstance().getDataDir() + File.separator + "附件" + File.separator
                + formId + File.separator + guid + "/照片/");
        formView.setForm(template, formData, readOnly);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(formView);
        setContentView(scrollView);
        setTitle(template.getName());
        if (!readOnly) {
            addMenuButton("保存", new MzOnClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    save();
                }
            });
        }
    }

    private void save() {
        FormListener listener = FormListenerRegistry.getInstance().getListener(formId);
        if (listener != null && listener.onSave(this, formView.getFormData(), formView)) {
            finish();
        }
    }

    @Override
    protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
        formView.handleActivityResult(requestCode, resultCode, data);
    }
}
