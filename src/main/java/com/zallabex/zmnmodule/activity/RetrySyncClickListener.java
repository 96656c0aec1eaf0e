/*
 * Handles both buttons of the dialog shown after a track sync fails. Confirm retries only while
 * the patrol card has a Bluetooth link: it shows a progress hint and pulls all location points for
 * the stored track id. Cancel force-ends the track. It ends the current track, closes the track
 * service, clears the stored track id and passes state 3 to AppStatus with the activity's track
 * listener.
 */
package com.zallabex.zmnmodule.activity;

import android.app.Dialog;
import android.view.View;

import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.ToastUtil;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.core.status.AppStatus;

class RetrySyncClickListener extends DialogUtils.DialogClickListener {
    final PatrolTrackCallback requireActivity;

    RetrySyncClickListener(PatrolTrackCallback onSyncDataReceived) {
        this.requireActivity = onSyncDataReceived;
    }

    @Override
    public void onClickListener_try(View view, Dialog dialog) throws Exception {
        if (view.getId() == R.id.dialog_sure) {
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "重新同步");
            // With no link only a toast is shown and the dialog stays open, so the user can
            // reconnect and press confirm again.
            if (!BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {
                ToastUtil.show(this.requireActivity.activity.context, "轨迹同步失败，请检查巡护卡是否连接");
                return;
            }
            // The dialog is closed before the sync call, so it is no longer on screen while the
            // progress hint is up.
            dialog.dismiss();
            this.requireActivity.activity.showProcessHint("正在同步轨迹，请不要关闭巡护卡");
            boolean synced = PatrolCardsModel.getInstance().getTrackAllLocationInfo(BlueToothStateManage.getBlueToothStateManage().getTrackId(this.requireActivity.activity.context), this.requireActivity.activity.processBar);
            // On failure the hint is hidden here and a message dialog takes the place of the
            // closed one; the success branch does not hide the hint.
            if (!synced) {
                this.requireActivity.activity.hideProcessHint();
                DialogUtils.showMessage(this.requireActivity.activity, "轨迹同步失败");
            } else {
                dialog.dismiss();
            }
        }
        // This check is separate from the confirm check, but one view id can match at most one of
        // the two buttons.
        if (view.getId() == R.id.dialog_cancel) {
            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "轨迹同步失败后强制结束");
            this.requireActivity.activity.endCurrentTrack();
            this.requireActivity.activity.closeTrackService();
            // Once the track is ended, the stored track id is reset to an empty string.
            BlueToothStateManage.getBlueToothStateManage().setTrackId(this.requireActivity.activity.context, "");
            AppStatus.getInstance().updateTrackState(3, this.requireActivity.activity.trackListener);
        }
    }
}
