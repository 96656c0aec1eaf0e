/*
 * Decides when to connect or reconnect the patrol card over Bluetooth, reading and setting the
 * flags kept in the BlueToothStateManage instance. connectionBlueTooth turns the current state
 * into a result code: 1 linked, 0 may connect, -2 no stored MAC, -3 adapter off and not enabled,
 * -4 QR-code binding waiting. openAutoConnection, the delayed runnable from
 * autoConnectionBlueTooth, and codeConnectionBlueTooth act on that code by calling
 * PatrolCardsModel.connectBluetooth. queryBlueTooth takes a separate path: it registers a receiver
 * for found devices, runs discovery in a background thread for up to 30 seconds, and passes a
 * device whose address equals the stored MAC to the model for binding.
 */
package com.zallabex.zmnmodule.patrolcards;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.ToastUtil;
import com.zallabex.zmnmodule.patrolcards.bean.BlueToothBean;
import com.zallabex.zmnmodule.log.TimestampProvider;

public class BlueToothManage {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile BlueToothManage mBlueToothManage;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Copy of the stored MAC, refreshed by connectionBlueTooth and queryBlueTooth; the discovery
     * receiver compares found device addresses against it.
     */
    private String bluetoothMac = "";
    /**
     * Kept by queryBlueTooth so the discovery thread can unregister the receiver on the same
     * context when the scan window ends.
     */
    private Context context = null;
    /**
     * Both times are SystemClock.elapsedRealtime() milliseconds: the start of the 30-second
     * discovery window and the start of the last loop pass.
     */
    private long runThreadDuration;
    private long runThreadTime;
    /**
     * new Handler() binds to the Looper of the thread that builds the singleton, so getInstance
     * must first run on a thread that has one, such as the main thread.
     */
    private Handler timedHandler = new Handler();
    /**
     * Only the most recently scheduled auto-connect task is kept; codeConnectionBlueTooth cancels
     * it through this field.
     */
    private Runnable runnable;
    public static BlueToothManage getInstance() {
        if (mBlueToothManage == null) {
            synchronized (BlueToothManage.class) {
                if (mBlueToothManage == null) {
                    mBlueToothManage = new BlueToothManage();
                }
            }
        }
        return mBlueToothManage;
    }


    /**
     * Acts only when auto connection is enabled or no system connection is running. For example,
     * code -2 shows a toast, and code 0 connects only when isAutoConnection is false, so the timed
     * auto-connect path does not connect twice. Code -4 matches no case and does nothing.
     */
    public void openAutoConnection(Context content){
        if (BlueToothStateManage.getBlueToothStateManage().isOpenAutoConnection() ||
                !BlueToothStateManage.getBlueToothStateManage().isSystemConnectionRunning()){
            int i = connectionBlueTooth(content);
            switch (i){
                case -3:
                    ToastUtil.show(content,"拒绝蓝牙开启，需要手动开启");
                    break;
                case -2:
                    ToastUtil.show(content,"没有默认MAC地址");
                    break;
                case -1:
                    break;
                case 0:
                    if (!BlueToothStateManage.getBlueToothStateManage().isAutoConnection()){
                        PatrolCardsModel.getInstance().connectBluetooth(content);
                    }
                    break;
                case 1:
                    ToastUtil.show(content,"已成功连接蓝牙");
                    break;
            }
        }

    }
    /**
     * 扫描蓝牙绑定卡
     */
    public void codeConnectionBlueTooth(Context content,String macName,String macAddress){
        // Binds a card from a scanned QR code. Auto connection is first switched off and the
        // pending timed task cancelled, so neither reconnects to the old card while the new MAC is
        // being stored.
        Logger.log(TimestampProvider.getInstance().getFormattedNow()+"二维码扫描绑定卡流程："+macName);
        //主动断开蓝牙设备，UI层不需要回连
        BlueToothStateManage.getBlueToothStateManage().setOpenAutoConnection(false);
        timedHandler.removeCallbacks(runnable);//关闭定时连接蓝牙的接口
        // While another connection is still running, the await flag makes connectionBlueTooth
        // return -4. The new MAC is saved, and this method calls itself again every 5 seconds
        // until the running connection ends.
        if (BlueToothStateManage.getBlueToothStateManage().isSystemConnectionRunning()){
            BlueToothStateManage.getBlueToothStateManage().setCodeConnectionAwait(true);
            BlueToothStateManage.getBlueToothStateManage().setBlueToothMac(content,macName,macAddress);
            Logger.log("二维码扫描绑定巡护卡，等待中：");
            // This Handler uses the calling thread's Looper, so the retry runs on that same
            // thread.
            new Handler().postDelayed(() -> {
                codeConnectionBlueTooth(content,macName,macAddress);
            }, 5 * 1000);
        }else {
            // Clearing the link flag before connecting matters: otherwise connectionBlueTooth
            // would report 1 (already linked) for the old card and skip connecting to the new one.
            BlueToothStateManage.getBlueToothStateManage().setCodeConnectionAwait(false);
            BlueToothStateManage.getBlueToothStateManage().setBlueToothMac(content,macName,macAddress);
            Logger.log("二维码扫描绑定卡流程1：");
            /**蓝牙连接状态修改为false*/
            BlueToothStateManage.getBlueToothStateManage().setBlueToothLinkState(false);
            Logger.log("二维码扫描绑定卡流程2：");
            //重新开启自动连接
            BlueToothStateManage.getBlueToothStateManage().setOpenAutoConnection(true);
            Logger.log("二维码扫描绑定卡流程3：");
            PatrolCardsModel.getInstance().connectBluetooth(content);
        }
    }

    /**
     * Posts one check, 5 seconds later; the runnable does not reschedule itself, so each further
     * attempt needs another call. Each call replaces the stored runnable reference, but earlier
     * posts still run.
     */
    public synchronized void autoConnectionBlueTooth(Context context){
        runnable = () -> {
            int i = 1;
            Logger.log("蓝牙自动连接中isSystemConnectionRunning: "+BlueToothStateManage.getBlueToothStateManage().isSystemConnectionRunning());

            if (BlueToothStateManage.getBlueToothStateManage().isOpenAutoConnection() ||
                    !BlueToothStateManage.getBlueToothStateManage().isSystemConnectionRunning() ){
                // Set before the check and cleared only on codes -3 or -2, so openAutoConnection
                // holds back its own connect while this path owns reconnection.
                BlueToothStateManage.getBlueToothStateManage().setAutoConnection(true);
                /**自动定时重连蓝牙设备*/
                i = connectionBlueTooth(context);
                Logger.log("蓝牙自动连接中autoConnectionBlueTooth: "+i);
                switch (i){
                    //二维码绑定卡等待中
                    case -4:
                        break;
                    //拒绝蓝牙开启UI层手动开启
                    case -3:
                    case -2:
                        BlueToothStateManage.getBlueToothStateManage().setAutoConnection(false);
                        break;
                    case -1:
                        break;
                    //连接蓝牙
                    case 0://蓝牙状态为断开时，主动连接
                        PatrolCardsModel.getInstance().connectBluetooth(context);
                        break;
                    case 1://蓝牙已连接
                        break;
                }
            }
        };
        // The 5000 ms delay gives any system connection time to settle before the state is
        // checked.
        timedHandler.postDelayed(runnable, 5000L);
    }


    /**
     * 检查蓝牙连接条件
     * 1：已连接；0：可以连接；-2：没有默认MAC地址；-3：拒绝蓝牙开启；-4：二维码绑定卡等待中
     * @param context
     * @return
     */
    public int connectionBlueTooth(Context context){
        // The checks run in order: linked, then MAC, then adapter, then QR wait. A pending QR
        // binding therefore still yields 1 if a link is up, or -3 if the adapter is off.
        if (BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()){
            return 1;
        }
        int reason = 0;
        // Also refreshes the field the discovery receiver matches against.
        bluetoothMac = BlueToothStateManage.getBlueToothStateManage().getBlueToothMac(context);
        if (TextUtils.isEmpty(bluetoothMac)){
            return -2;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()){
            if (BlueToothStateManage.getBlueToothStateManage().isBlueToothOpenConsent()){
                // BluetoothAdapter.enable() only starts turning the radio on, so 0 here can mean
                // the adapter is still powering up when the caller connects.
                boolean enable = adapter.enable();
                if (enable){
                    return reason;
                }else {
                    //拒绝蓝牙开启
                    BlueToothStateManage.getBlueToothStateManage().setBlueToothOpenConsent(false);
                }
            }
            return -3;
        }
        if (BlueToothStateManage.getBlueToothStateManage().isCodeConnectionAwait()){
            return -4;
        }
        return reason;
    }


    public void queryBlueTooth(Context context){
        this.context = context;
        this.bluetoothMac = BlueToothStateManage.getBlueToothStateManage().getBlueToothMac(context);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no stored MAC it returns before registering, so there is no receiver left to
        // unregister.
        if (TextUtils.isEmpty(bluetoothMac)){
            return;
        }
        context.registerReceiver(bluetoothReceiver, filter);
        startDiscovery();
    }
    private void startDiscovery() {
        runThreadDuration = SystemClock.elapsedRealtime();
        new Thread(){
            @Override
            public void run() {
                super.run();
                // Each pass sleeps 3 seconds, starting discovery only if none is running. After 30
                // seconds discovery is cancelled and the receiver removed.
                while (SystemClock.elapsedRealtime() - runThreadDuration < 30000L){
                    if (SystemClock.elapsedRealtime() - runThreadTime < 3000L){
                        return;
                    }
                    runThreadTime = SystemClock.elapsedRealtime();
                    if (bluetoothAdapter.isDiscovering()) {
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else {
                        bluetoothAdapter.startDiscovery();
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                bluetoothAdapter.cancelDiscovery();
                context.unregisterReceiver(bluetoothReceiver);
            }
        }.start();
    }
    /**
     * Handles ACTION_FOUND broadcasts. Devices with no name are skipped, and the address must
     * equal the stored MAC exactly (case-sensitive) before the device is wrapped in a
     * BlueToothBean and bound.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (TextUtils.isEmpty(device.getName())){
                    return;
                }
                if (device.getAddress().equals(bluetoothMac)) {
                    PatrolCardsModel.getInstance().connectBluetooth(context,
                            new BlueToothBean(device.getAddress(),device.getName(),device));
                }
            }
        }
    };

    public interface BlueToothConnectListening{
        /**
         * 蓝牙连接成功
         */
        void onConnectSucceed();
    }
}
