/*
 * Handles the confirm button of a dialog: it starts card recording on the activity held by the
 * callback and then closes the dialog, while other buttons do nothing.
 */
package com.zallabex.zmnmodule.activity;

import android.app.Dialog;
import android.view.View;

import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;

class ConfirmExitClickListener extends DialogUtils.DialogClickListener {
    final PatrolTrackCallback requireActivity;

    ConfirmExitClickListener(PatrolTrackCallback onSyncDataReceived) {
        this.requireActivity = onSyncDataReceived;
    }

    @Override
    public void onClickListener_try(View view, Dialog dialog) throws Exception {
        if (view.getId() == R.id.dialog_sure) {
            // Recording is started before the dismiss.
            this.requireActivity.activity.startCardRecord();
            dialog.dismiss();
        }
    }
}
