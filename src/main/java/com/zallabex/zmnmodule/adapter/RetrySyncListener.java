/*
 * Handles the confirm button of the retry dialog shown after a failed patrol-card sync. It checks
 * the Bluetooth link, closes the dialog, shows sync progress on the hosting XhListTrackActivity,
 * and asks PatrolCardsModel again for all locations of the holder's track.
 */
package com.zallabex.zmnmodule.adapter;

import android.app.Dialog;
import android.view.View;

import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.ToastUtil;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XhListTrackActivity;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;

class RetrySyncListener extends DialogUtils.DialogClickListener {

    final TrackListAdapter adapter;

    final TrackListAdapter.ChildHolder holder;

    RetrySyncListener(final TrackListAdapter adapter, final TrackListAdapter.ChildHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClickListener_try(View v, Dialog dialog) throws Exception {
        // Only the confirm button acts; any other view id leaves the dialog as it is.
        if (v.getId() == R.id.dialog_sure) {
            // While the card is disconnected the dialog stays open, so the user can reconnect and
            // tap confirm again.
            if (!BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {
                ToastUtil.show(adapter.context, "轨迹同步失败，请检查巡护卡是否连接");
                Logger.log("请检查巡护卡是否保持连接!" + holder.track.getName());
                return;
            }
            dialog.dismiss();
            XhListTrackActivity xhListTrackActivity = (XhListTrackActivity) adapter.context;
            xhListTrackActivity.startSync("正在同步轨迹，请不要关闭巡护卡");
            // A false return means the read never started, so the progress opened on the line
            // above is hidden again and an error is shown.
            if (!PatrolCardsModel.getInstance().getTrackAllLocationInfo(holder.track.getCardTrackId(), adapter.progressBar)) {
                ((XhListTrackActivity) adapter.context).hideProcess();
                DialogUtils.showError(adapter.context, "同步失败，确认巡护卡连接后重试");
                Logger.log("轨迹同步失败，请确认巡护卡连接状态!" + holder.track.getName());
            } else {
                dialog.dismiss();
            }

        }
    }
}
