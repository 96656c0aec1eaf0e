/*
 * Runs a patrol card firmware update: it downloads the firmware file, passes its bytes to
 * PatrolCardsModel for transfer, and shows three step markers and one percentage circle. The
 * download fills 0–20%, transfer reports fill 20–80%, and a background thread animates 80–100%
 * before picking the final screen. showState is the only method that redraws the steps and
 * results, and each result state (4 to 8) shows the action button, which is the only way to leave
 * because back is blocked. A 10-second Handler timeout is rearmed on every transfer report, so a
 * stalled transfer becomes a transfer failure.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.patrolcards.BlueToothStateManage;
import com.zallabex.zmnmodule.device.FirmwareFileReader;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsCallback;
import com.zallabex.zmnmodule.patrolcards.PatrolCardsModel;
import com.zallabex.zmnmodule.patrolcards.bean.PatrolCardsBean;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.network.download.DownloadListener;
import com.zallabex.zmnmodule.network.download.FirmwareDownloader;
import com.zallabex.zmnmodule.view.CircleProgressView;

public class OtaProcessActivity extends MzTitleBarActivity {

    private TextView downloadStepIcon;
    private TextView downloadStepText;
    private TextView uploadStepIcon;
    private TextView uploadStepText;
    private TextView upgradeStepIcon;
    private TextView upgradeStepText;
    private CircleProgressView progressCircle;
    private TextView progressText;

    private TextView upgradeStateText;

    private Button actionButton;
    /**
     * These values must stay equal to the literal case labels in showState, because the switch
     * matches numbers and not these fields.
     */
    private int STATE_DOWNLOADING = 1;
    private int STATE_UPLOADING = 2;
    private int STATE_UPGRADING = 3;
    private int STATE_UPGRADE_FAILED = 4;
    private int STATE_TRANSFER_FAILED = 5;
    private int STATE_SUCCESS = 6;
    private int STATE_PENDING_VERIFY = 7;
    private int STATE_FAILED_WITH_EXCEPTION = 8;
    /**
     * Created with the activity on the main thread, so posted timeouts run on the UI thread, where
     * showState can touch views.
     */
    private Handler handler = new Handler();
    /**
     * Holds the latest pending timeout so fotaProgress can cancel it before posting a new one;
     * only one timeout should be pending at a time.
     */
    private Runnable timeoutRunnable;
    /**
     * Set by gainFirmwareVersion when the card reports its version. It picks the animation speed
     * and whether the final screen compares versions or only shows "pending verification".
     */
    private boolean taskReceived = false;
    /**
     * Kept so onDestroy can interrupt the 80–100% animation and stop it posting UI updates after
     * the activity is gone.
     */
    private Thread progressThread;

    /**
     * Moves the circle from 80 to 100 one point per step on a worker thread, posting each view
     * update to the UI thread. With the version already received a step sleeps 300 ms (21 steps ≈
     * 6.3 s); otherwise 1500 ms (≈ 31.5 s), which gives the version callback time to arrive.
     */
    private void animateProgressToFinish() {
        progressThread = new Thread(() -> {
            try {
                for (int i = 80; i <= 100; i++) {
                    int finalI = i;
                    runOnUiThread(() -> {
                        progressCircle.setProgress(finalI);
                        progressText.setText(finalI + "%");
                        // The result is chosen only at 100, so a version that arrives during the
                        // animation still counts.
                        if (finalI == 100) {
                            if (taskReceived) {
                                // Success only when the version the card reported equals the
                                // expected new version; any other reported version shows the
                                // upgrade-failed state.
                                if (BlueToothStateManage.getBlueToothStateManage().getPatrolCardsBean().getVER().equals(BlueToothStateManage.getBlueToothStateManage().getNewVersion())) {
                                    showState(STATE_SUCCESS);
                                } else {
                                    showState(STATE_FAILED_WITH_EXCEPTION);
                                }
                            } else
                                showState(STATE_PENDING_VERIFY);
                        }
                    });
                    // taskReceived is checked again on each step, so the animation speeds up as
                    // soon as the version arrives mid-run.
                    if (taskReceived)
                        Thread.sleep(300);
                    else
                        Thread.sleep(1500);
                }
            } catch (InterruptedException e) {
                // The catch sits outside the loop, so an interrupt from onDestroy ends the whole
                // animation and not just one step.
                e.printStackTrace();
            }
        });
        progressThread.start();
    }

    /**
     * The remote path and the local path both end in the OTA file name from BlueToothStateManage,
     * so the downloaded file and the one read in onSuccess are the same file.
     */
    private void startFirmwareDownload() {

        showState(STATE_DOWNLOADING);
        FirmwareDownloader.downloadFile("/lht/dradavo/patrolcard/" + BlueToothStateManage.getBlueToothStateManage().getOtaFileName(),
                AppSettings.getInstance().getDataDir() + "/巡护卡固件/" + BlueToothStateManage.getBlueToothStateManage().getOtaFileName(),
                new DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                        // Listener callbacks may come off the UI thread, so each one that touches
                        // views posts through runOnUiThread.
                        Log.i("download", "onProgress: " + progress);
                        // 下载进度映射到0%-20%
                        runOnUiThread(() -> {
                            // Integer division maps 0–100 to 0–20; for example 47 / 5 = 9, so the
                            // circle shows 9%.
                            progressCircle.setProgress(progress / 5);
                            progressText.setText((progress / 5) + "%");
                        });
                    }

                    @Override
                    public void onStart() {
                        // Only logs; the downloading state was already shown before downloadFile
                        // was called.
                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "开始下载固件");
                    }

                    @Override
                    public void onSuccess(String path) {
                        // Reading the file, starting the transfer and arming the timeout all run
                        // on the UI thread, so the timeout is posted only after patrilCardsFota
                        // returns.
                        runOnUiThread(() -> {
                            Logger.log(TimestampProvider.getInstance().getFormattedNow() + "下载固件完成");
                            // The whole firmware file is read into memory and passed with its path
                            // to the model, which sends it to the card.
                            byte[] firmwareData = FirmwareFileReader.read(path);
                            PatrolCardsModel.getInstance().patrilCardsFota(firmwareData, path);
                            // 下载完成后切换到上传步骤
                            showState(STATE_UPLOADING);
                            // 10秒超时逻辑
                            timeoutRunnable = () -> showState(STATE_TRANSFER_FAILED);
                            // If no fotaProgress report arrives within 10 s, the transfer-failed
                            // screen is shown.
                            handler.postDelayed(timeoutRunnable, 10 * 1000);
                        });
                    }

                    // A download failure shows the error text as a toast and the download-failed
                    // screen; no transfer starts.
                    @Override
                    public void onFailure(String error) {
                        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "下载固件失败：" + error);
                        runOnUiThread(() -> {
                            ToastUtil.show(OtaProcessActivity.this.context, error);
                            showState(STATE_UPGRADE_FAILED);
                        });
                    }
                });
    }

    /**
     * Must run before any showState call, because showState uses these fields without null checks.
     */
    private void initView() {
        downloadStepIcon = findViewById(R.id.download_ing);
        downloadStepText = findViewById(R.id.download_ing_text);
        uploadStepIcon = findViewById(R.id.upload_ing);
        uploadStepText = findViewById(R.id.upload_ing_text);
        upgradeStepIcon = findViewById(R.id.upgrade_ing);
        upgradeStepText = findViewById(R.id.upgrade_ing_text);
        progressCircle = findViewById(R.id.circle_progress);
        progressText = findViewById(R.id.progress_text);
        upgradeStateText = findViewById(R.id.upgrade_state);
        TextView upgrade_hint = findViewById(R.id.upgrade_hint);
        actionButton = findViewById(R.id.accomplish);
        // finish() is the only exit from this screen, since onKeyDown swallows back; the button
        // label is set by showState.
        actionButton.setOnClickListener(v -> finish());
    }

    /**
     * 禁用手机自带返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes back so the update can't be left mid-transfer; every other
            // key goes on to the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The annotation turns off lint's resource-type check for this method, where a colour resource
     * id is passed straight to setProgColor.
     */
    @SuppressLint("ResourceType")
    private void showState(int state) {
        // Each case sets all three step icons and labels, so states can follow each other in any
        // order without leftovers from the previous state. The active step gets the in-progress
        // drawable and bold text; the others show their number.
        switch (state) {
            // Downloading, uploading and upgrading states change only the step markers, not the
            // result text or button.
            case 1: //下载中
                downloadStepIcon.setBackgroundResource(R.drawable.img_zhengzaijinxing);
                downloadStepIcon.setText("");
                uploadStepIcon.setBackgroundResource(0);
                uploadStepIcon.setText("2");
                upgradeStepIcon.setBackgroundResource(0);
                upgradeStepIcon.setText("3");
                downloadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                uploadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                upgradeStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                break;
            case 2: //传输中
                downloadStepIcon.setBackgroundResource(0);
                downloadStepIcon.setText("1");
                uploadStepIcon.setBackgroundResource(R.drawable.img_zhengzaijinxing);
                uploadStepIcon.setText("");
                upgradeStepIcon.setBackgroundResource(0);
                upgradeStepIcon.setText("3");
                downloadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                uploadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                upgradeStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                break;
            case 3: //升级中
                downloadStepIcon.setBackgroundResource(0);
                downloadStepIcon.setText("1");
                uploadStepIcon.setBackgroundResource(0);
                uploadStepIcon.setText("2");
                upgradeStepIcon.setBackgroundResource(R.drawable.img_zhengzaijinxing);
                upgradeStepIcon.setText("");
                downloadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                uploadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                upgradeStepText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                break;
            // States 4, 5 and 8 show the failure drawable on the failed step or bold the failed
            // step, recolour the circle and text, and set the button label to exit.
            case 4: // 下载失败
                downloadStepIcon.setBackgroundResource(R.drawable.img_shibai);
                downloadStepIcon.setText("");
                uploadStepIcon.setBackgroundResource(0);
                uploadStepIcon.setText("2");
                upgradeStepIcon.setBackgroundResource(0);
                upgradeStepIcon.setText("3");
                downloadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                uploadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                upgradeStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                upgradeStateText.setText("升级失败，下载固件过程出现异常!");
                actionButton.setText("退出");
                actionButton.setVisibility(View.VISIBLE);
                progressCircle.setProgColor(R.color.info_text_color);
                progressText.setTextColor(getResources().getColor(R.color.info_text_color));
                progressText.setText("升级失败");
                break;
            case 5: // 传输失败
                downloadStepIcon.setBackgroundResource(0);
                downloadStepIcon.setText("1");
                uploadStepIcon.setBackgroundResource(R.drawable.img_shibai);
                uploadStepIcon.setText("");
                upgradeStepIcon.setBackgroundResource(0);
                upgradeStepIcon.setText("3");
                downloadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                uploadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                upgradeStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                upgradeStateText.setText("升级失败，传输固件过程出现异常!");
                actionButton.setText("退出");
                actionButton.setVisibility(View.VISIBLE);
                progressCircle.setProgColor(R.color.info_text_color);
                progressText.setTextColor(getResources().getColor(R.color.info_text_color));
                progressText.setText("升级失败");
                break;
            // States 6 and 7 clear all step markers and keep the progress colours; they differ
            // only in the wording that says whether the version was confirmed.
            case 6: //升级成功
                downloadStepIcon.setBackgroundResource(0);
                downloadStepIcon.setText("1");
                uploadStepIcon.setBackgroundResource(0);
                uploadStepIcon.setText("2");
                upgradeStepIcon.setBackgroundResource(0);
                upgradeStepIcon.setText("3");
                downloadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                uploadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                upgradeStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                upgradeStateText.setText("升级成功!");
                actionButton.setText("完成");
                actionButton.setVisibility(View.VISIBLE);
                progressText.setText("升级成功");
                break;
            case 7: // 等待验证
                downloadStepIcon.setBackgroundResource(0);
                downloadStepIcon.setText("1");
                uploadStepIcon.setBackgroundResource(0);
                uploadStepIcon.setText("2");
                upgradeStepIcon.setBackgroundResource(0);
                upgradeStepIcon.setText("3");
                downloadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                uploadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                upgradeStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                upgradeStateText.setText("升级完成,升级结果待验证");
                actionButton.setText("完成");
                actionButton.setVisibility(View.VISIBLE);
                progressText.setText("升级完成");
                break;
            case 8: // 升级异常
                downloadStepIcon.setBackgroundResource(0);
                downloadStepIcon.setText("1");
                uploadStepIcon.setBackgroundResource(0);
                uploadStepIcon.setText("2");
                upgradeStepIcon.setBackgroundResource(0);
                upgradeStepIcon.setText("3");
                downloadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                uploadStepText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                upgradeStepText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                upgradeStateText.setText("升级失败,升级过程出现异常!");
                actionButton.setText("退出");
                actionButton.setVisibility(View.VISIBLE);
                progressCircle.setProgColor(R.color.info_text_color);
                progressText.setTextColor(getResources().getColor(R.color.info_text_color));
                progressText.setText("升级失败");
                break;
            // Unknown values are ignored and leave the screen as it was.
            default:
                break;
        }
    }

    @Override
    protected void onCreate_try(Bundle bundle) {
        super.onCreate_try(bundle);
        // Layout, title bar and views are set up before the callback is registered and the
        // download starts, because both lead to showState.
        setContentView(R.layout.activity_ota_process);
        setTitle("巡护卡固件升级");
        setPageName("巡护卡固件升级进度界面");
        initTitleBar();
        initView();

        // Registered before startFirmwareDownload so no transfer or version event is missed;
        // onDestroy replaces it with an empty callback.
        PatrolCardsModel.getInstance().setBlueToothOtaCallBack(new PatrolCardsCallback() {

            @Override
            public void fotaProgress(String value) {
                runOnUiThread(() -> {
                    // Any report from the card cancels the pending timeout; only the numeric
                    // branch arms a new one.
                    handler.removeCallbacks(timeoutRunnable); // 取消超时逻辑
                    // The model reports progress as a string: one value means the transfer
                    // finished, another means it failed, and anything else is parsed as a number.
                    if (value.equals("完成")) {
                        showState(STATE_UPGRADING);
                        animateProgressToFinish();
                    } else if (value.equals("失败")) {
                        showState(STATE_TRANSFER_FAILED);
                    } else {
                        // 传输进度映射到20%-80%
                        timeoutRunnable = () -> showState(STATE_TRANSFER_FAILED);
                        // Each numeric report restarts the 10-second window, so the timeout fires
                        // only after 10 s with no reports.
                        handler.postDelayed(timeoutRunnable, 10 * 1000);
                        // Maps 0–100 to 20–80 with integer division before the multiply: 50 gives
                        // 50 / 5 × 3 + 20 = 50, 100 gives 80, and 7 gives 1 × 3 + 20 = 23.
                        progressCircle.setProgress(Integer.valueOf(value) / 5 * 3 + 20);
                        progressText.setText((Integer.valueOf(value) / 5 * 3 + 20) + "%");
                    }
                });
            }

            @Override
            public void gainFirmwareVersion(PatrolCardsBean value) {
                // The flag is set before the card data is stored; the animation thread reads both
                // when it reaches 100.
                taskReceived = true;
                BlueToothStateManage.getBlueToothStateManage().setPatrolCardsBean(value);
            }
        });

        startFirmwareDownload();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending post, including the transfer timeout, so no state
        // change runs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (progressThread != null) {
            progressThread.interrupt();
        }
        // An empty callback replaces this one so the model's later events no longer reach the
        // views or fields of this destroyed activity.
        PatrolCardsModel.getInstance().setBlueToothOtaCallBack(new PatrolCardsCallback() {
        });
        super.onDestroy();
    }
}
