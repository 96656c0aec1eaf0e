/*
 * Opens an add form with business key "ATTENDANCE" through FormSaveHelper, using the context given
 * at construction. Each new object replaces the static instance, so getInstance returns the most
 * recent one, or null if none has been created.
 */
package com.zallabex.zmnmodule.utils;

import android.content.Context;

import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.utils.weight.FormSaveHelper;

public class KaoQinUtils {
    private Context context;
    public static KaoQinUtils instance;
    String localMsg = "";
    public KaoQinUtils(Context mcontext) {
        context = mcontext;
        instance = this;
    }

    public static KaoQinUtils getInstance() {
        return instance;
    }

    public void showKaoQinForm() {
        // localMsg is reset to empty before each form is opened.
        localMsg = "";
        BusinessContentBean bean = new BusinessContentBean();
        bean.setBnusinessKey("ATTENDANCE");
        FormSaveHelper.saveFormWithAddress(context, bean, "add", localMsg);
    }
}
