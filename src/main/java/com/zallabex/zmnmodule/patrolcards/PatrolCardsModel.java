/*
 * Drives a patrol card over Bluetooth LE through one shared instance. It opens a GATT connection,
 * raises the MTU and discovers the card's command service and its firmware-update service, and it
 * reports the link as up only when both are found. Commands are wrapped by writeInfoParse into
 * frames that start with FF FE and end with FF FD, then read or written through
 * readRXCharacteristic and writeRXCharacteristic, which share one retry counter. Replies come back
 * through the GATT callback, where notifications are joined into whole frames and dispatched by
 * their code byte to the registered callbacks. Firmware upload is a separate chain in which each
 * write completion or ack read triggers the next step, with sector and segment indexes held in
 * fields.
 */
package com.zallabex.zmnmodule.patrolcards;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.util.ToastUtil;
import com.calvira.dradavo.view.DialogUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bluetooth.TopDeviceManage;
import com.zallabex.zmnmodule.patrolcards.bean.BlueToothBean;
import com.zallabex.zmnmodule.patrolcards.bean.LocationBean;
import com.zallabex.zmnmodule.patrolcards.bean.LogBean;
import com.zallabex.zmnmodule.patrolcards.bean.PatrolCardsBean;
import com.zallabex.zmnmodule.log.TimestampProvider;
import com.zallabex.zmnmodule.view.CircleProgressView;

import java.io.File;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 巡护卡处理单元
 */
public class PatrolCardsModel implements PatrolCardsInterfaces {

    /**
     * Volatile so that the double-checked lock in getInstance cannot hand another thread a
     * reference to a partly built instance.
     */
    private static volatile PatrolCardsInterfaces mPatrolCardsModel = null;
    //蓝牙服务
    private BluetoothGattService service;
    //蓝牙服务UUID
    private final String uuid1 = "69400001-b5a3-f393-e0a9-e50e24dcca99";
    //巡护开启/关闭
    private final String uuid2 = "69400002-b5a3-f393-e0a9-e50e24dcca99";
    //巡护卡的基本信息：版本号，出厂时间等
    private final String uuid3 = "69400003-b5a3-f393-e0a9-e50e24dcca99";
    //巡护卡的剩余电量：百分点
    private final String uuid4 = "69400004-b5a3-f393-e0a9-e50e24dcca99";
    //巡护卡实时定位信息
    private final String uuid5 = "69400005-b5a3-f393-e0a9-e50e24dcca99";
    //巡护卡同步所有定位记录
    private final String uuid6 = "69400006-b5a3-f393-e0a9-e50e24dcca99";
    //巡护卡删除所有定位记录（清空）
    private final String uuid7 = "69400007-b5a3-f393-e0a9-e50e24dcca99";
    //设置/获取巡护卡定位频率
    private final String uuid8 = "69400008-b5a3-f393-e0a9-e50e24dcca99";
    private final String uuid9 = "69400009-b5a3-f393-e0a9-e50e24dcca99";
    //获取巡护卡存储空间
    private final String uuid10 = "69400010-b5a3-f393-e0a9-e50e24dcca99";
    //获取巡护卡日志
    private final String uuid11 = "69400011-b5a3-f393-e0a9-e50e24dcca99";
    private final String uuid12 = "69400012-b5a3-f393-e0a9-e50e24dcca99";
    private final String uuid13 = "69400013-b5a3-f393-e0a9-e50e24dcca99";
    //设置蓝牙和巡护卡校时
    private final String uuid14 = "69400014-b5a3-f393-e0a9-e50e24dcca99";

    /**
     * Firmware-update service and its two characteristics. otaUuid2 carries upload commands and
     * the card's replies as notifications; otaUuid3 carries segment data and is read back as the
     * acknowledgement bitmap.
     */
    private final String otaUuid1 = "00002600-0000-1000-8000-00805f9b34fb";
    private final String otaUuid2 = "00007000-0000-1000-8000-00805f9b34fb";
    private final String otaUuid3 = "00007001-0000-1000-8000-00805f9b34fb";

    //上下文对象
    private Context context;
    //蓝牙管理对象
    private BluetoothGatt mBluetoothGatt;
    private String TAG = "PatrolCardsModel";

    /**
     * Empty default callbacks, so calls made before a listener is registered have a target without
     * null checks. The sync callback below starts as null and is checked wherever it is used.
     */
    private PatrolCardsCallback mPatrilCardsCallBack = new PatrolCardsCallback() {
    };

    private PatrolCardsCallback mPatrilOtaCallBack = new PatrolCardsCallback() {
    };
    private PatrolCardsCallback mPatrilBlueToothStateBack = new PatrolCardsCallback() {
    };

    private PatrolCardsSyncCallback mPatrolCardsSyncCallback = null;

    /**
     * Notification bytes collected until a whole frame has arrived; reset after each frame is
     * handled or dropped.
     */
    private byte[] characteristicByte = new byte[0];

    /**
     * Log payload gathered across chunks until the last chunk arrives, then parsed and cleared.
     */
    private byte[] log = new byte[0];

    /**
     * Rebuilt by logAnalysis for every complete log and handed to syncAllLog.
     */
    private List<LogBean> logBeans = new ArrayList<>();
    //设定巡护状态
    private boolean isOpenPatrol = true;
    //读取巡护状态
    private boolean isShowPatrolState;
    //同步巡护卡所有点位信息
    private List<LocationBean> locationBeans = new ArrayList<>();

    TopDeviceManage.RTKConnectChangedListener connectChangedListener;

    /**
     * Posts the delayed read and write retries; bound to the looper of the thread that creates the
     * instance.
     */
    private Handler handler = new Handler();

    private long interval;
    //读写失败重试次数
    private int readWriteCount = 0;

    /**
     * Progress views are updated through this handler rather than directly from the GATT callback
     * thread that parses the chunks.
     */
    private Handler mHandler = new Handler();

    /**
     * SimpleDateFormat keeps mutable state, so format is synchronized to let log lines from the
     * GATT callback thread and from callers share this one instance.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };

    private CircleProgressView circleProgress;

    private PatrolCardsModel() {
    }

    /**
     * Lazily creates the shared instance. The second null check inside the lock stops two threads
     * that both passed the first check from each creating one.
     */
    public static PatrolCardsInterfaces getInstance() {
        if (mPatrolCardsModel == null) {
            synchronized (PatrolCardsModel.class) {
                if (mPatrolCardsModel == null) {
                    mPatrolCardsModel = new PatrolCardsModel();
                }
            }
        }
        return mPatrolCardsModel;
    }

    /**
     * Turns off auto-reconnect in the shared state, closes the GATT client, then clears the await
     * and link flags in that state.
     */
    @Override
    public void stopBlueTooth() { //停止蓝牙链接

        Logger.log(df.format(System.currentTimeMillis()) + "主动断开蓝牙，退出程序、切换巡护模式、解绑巡护卡");
        //只有这个地方设置值
        BlueToothStateManage.getBlueToothStateManage().setOpenAutoConnection(false);

        //关闭连接和确认绑定状态
        connectClose();
        BlueToothStateManage.getBlueToothStateManage().setCodeConnectionAwait(false);
        BlueToothStateManage.getBlueToothStateManage().setBlueToothLinkState(false);
    }

    //同步结果返回
    @Override
    public void setPatrilCardsCallBack(PatrolCardsCallback mPatrilCardsCallBack, Context context) {

        // This context is later used for retry dialogs, toasts and PatrolCardsBean; the retry
        // dialogs are shown only when it is non-null.
        this.mPatrilCardsCallBack = mPatrilCardsCallBack;
        this.context = context;

    }

    @Override
    public void setBlueToothOtaCallBack(PatrolCardsCallback mPatrilOtaCallBack) {

        this.mPatrilOtaCallBack = mPatrilOtaCallBack;

    }

    //接口回调
    @Override
    public void setBlueToothStataCallBack(PatrolCardsCallback mPatrilBlueToothStateBack) {

        this.mPatrilBlueToothStateBack = mPatrilBlueToothStateBack;

    }

    @Override
    public void setPatrolCardsSyncCallback(PatrolCardsSyncCallback mPatrolCardsSyncCallback) {

        this.mPatrolCardsSyncCallback = mPatrolCardsSyncCallback;

    }

    /**
     * Connects to the MAC saved in the shared state. The running flag is set first. If
     * getRemoteDevice rejects the address (it throws on a malformed MAC) or anything else in the
     * try throws, the flag is cleared again, and a toast names the address when one was stored.
     */
    @Override   //连接蓝牙
    public void connectBluetooth(final Context context) {
        BlueToothStateManage.getBlueToothStateManage().setSystemConnectionRunning(true);
        String mac = BlueToothStateManage.getBlueToothStateManage().getBlueToothMac(context);
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
            BlueToothBean blueToothBean = new BlueToothBean(mac, bluetoothDevice.getName(), bluetoothDevice);
            connectBluetooth(context, blueToothBean);
        } catch (Exception e) {

            BlueToothStateManage.getBlueToothStateManage().setSystemConnectionRunning(false);
            if (!TextUtils.isEmpty(mac)) {
                ToastUtil.show(context, "Mac地址不合法" + mac);
            }
        }
    }

    /**
     * Closes the GATT client without waiting for a disconnect callback; mBluetoothGatt keeps the
     * closed object until the next connect replaces it.
     */
    @Override   //关闭连接
    public void connectClose() {

        if (null != mBluetoothGatt) {

            mBluetoothGatt.close();
            Logger.log(df.format(System.currentTimeMillis()) + "蓝牙在代码主动断开");
        }
    }


    //开始连接。
    @Override   //外部调用蓝牙连接
    public void connectBluetooth(final Context context, final BlueToothBean blueToothBean) {
        //开始进行蓝牙连接
        Logger.log(df.format(System.currentTimeMillis()) + "开始进行蓝牙连接");
        //断开连接
        connectClose();

        // Any earlier client is closed first, so one client is live at a time. The connection is
        // direct (autoConnect false) and proceeds as connected → requestMtu → onMtuChanged →
        // discoverServices → onServicesDiscovered, which decides whether the link is reported up.
        mBluetoothGatt = blueToothBean.getDevice().connectGatt(context, false, //AutoConnect
                new BluetoothGattCallback() {

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                        byte[] data = characteristic.getValue();

                        Logger.log(System.currentTimeMillis() + "writeOtaCharacteristic：" + characteristic.getUuid().toString() + "监听参数：" + byteToArray(data));

                        // Notifications on the upload command characteristic are handled whole;
                        // any other notification is treated as a piece of a framed reply that may
                        // span several notifications.
                        if (characteristic.getUuid().toString().equals(otaUuid2)) {

                            characteristicOtaDispose(data);

                        } else {

                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < data.length; i++) {
                                sb.append(data[i]).append(",");
                            }

                            Logger.log(System.currentTimeMillis() + "UUID：" + characteristic.getUuid().toString() + "监听参数：" + byteToArray(data));

                            sb.delete(0, sb.length());

                            // Fragments are appended before any check, so a frame split over two
                            // notifications is rebuilt: FF FE 06 … in the first and … FF FD in the
                            // second give one frame.
                            characteristicByte = BytesUtils.byteMerger(characteristicByte, data);

                            try {

                                // A buffer that does not start with FF FE cannot begin a frame, so
                                // it is dropped. A buffer holding one byte makes index 1 throw,
                                // and the catch drops it as well.
                                if (!(characteristicByte[0] == -1 && characteristicByte[1] == -2)) { //帧头

                                    characteristicByte = new byte[0];
                                    return;
                                }

                                // Without the FF FD trailer the frame is still arriving, so the
                                // bytes are kept for the next notification.
                                if (characteristicByte[characteristicByte.length - 1] != -3 || characteristicByte[characteristicByte.length - 2] != -1) { //帧尾
                                    return;
                                } else {

                                    byte[] newBytes = Arrays.copyOfRange(characteristicByte, 0, characteristicByte.length);

                                    characteristicDispose(newBytes);
                                    characteristicByte = new byte[0];
                                }

                            } catch (Exception e) {

                                // Any parse exception discards the partial frame, so the next FF
                                // FE starts clean.
                                characteristicByte = new byte[0];
                                Logger.log(df.format(System.currentTimeMillis()) + "解析崩溃:" + e.toString());
                            }
                        }
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                        try {

                            byte[] data = characteristic.getValue();
                            Logger.log(df.format(System.currentTimeMillis()) + "writeOtaCharacteristic：" + characteristic.getUuid().toString() + "监听参数：" + byteToArray(data));

                            // Reads are taken as single whole values. The ack bitmap from otaUuid3
                            // is passed on raw; other values are handled only when they start with
                            // FF FE and end with FF FD. Values too short for this indexing throw
                            // and are only logged.
                            if (characteristic.getUuid().toString().equals(otaUuid3)) {

                                characteristicReadOtaDispose(data);

                            } else if (data[0] == -1 && data[1] == -2 && data[data.length - 1] == -3 && data[data.length - 2] == -1) { //帧头

                                characteristicReadDispose(data);

                            }
                        } catch (Exception e) {

                            Logger.log("解析崩溃:" + e.toString());
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                        Log.i(TAG, "writeOtaCharacteristic: 写入结果" + status);
                        // A failed write on either update characteristic is resent with the value
                        // still set on it. On success, the value just written decides the next
                        // upload step.
                        if (status != 0 && (characteristic.getUuid().toString().equals(otaUuid2) || characteristic.getUuid().toString().equals(otaUuid3))) {

                            gatt.writeCharacteristic(characteristic);

                        } else {

                            if (characteristic.getUuid().toString().equals(otaUuid2)) {

                                // Command writes on otaUuid2: after the first SHA half (01 00) the
                                // second half is sent, after the second half (01 01) the start
                                // request, and after a new-sector command (04 …) the first
                                // segment. Values of two bytes or fewer, such as the integrity
                                // request 05, advance nothing here.
                                if (characteristic.getValue().length > 2) {

                                    if (characteristic.getValue()[0] == 0x01 && characteristic.getValue()[1] == 0x00 && sha256 != null) {

                                        writeOtaInfo(sha256, 1);
                                    } else if (characteristic.getValue()[0] == 0x01 && characteristic.getValue()[1] == 0x01) {

                                        startReqSend();
                                    } else if (characteristic.getValue()[0] == 0x04) {

                                        segment_data_send();
                                    }
                                }

                            } else if (characteristic.getUuid().toString().equals(otaUuid3)) {

                                // Each completed segment write sends the next unacknowledged
                                // segment, so segment_data_send keeps the sector going until no
                                // segments remain.
                                segment_data_send();
                            }
                        }
                    }

                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                        super.onConnectionStateChange(gatt, status, newState);
                        // Any non-success status is handled as a failed connection, whatever
                        // newState says.
                        if (status == BluetoothGatt.GATT_SUCCESS) { //开始连接蓝牙

                            if (newState == BluetoothGatt.STATE_CONNECTED) {

                                Logger.log(df.format(System.currentTimeMillis()) + "蓝牙连接" + BlueToothStateManage.getBlueToothStateManage().getBlueToothMac(context));
                                // Service discovery is started from onMtuChanged, so the segment
                                // size is known before the link is reported up.
                                gatt.requestMtu(mtu); //增加通信

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                                Logger.log(df.format(System.currentTimeMillis()) + "_蓝牙断开");
                                BlueToothStateManage.getBlueToothStateManage().setBlueToothLinkState(false);

                                blueToothStateChange(false);
                                // On a drop, the link flag is cleared and listeners are told, the
                                // shared device bean is emptied, a reconnect is started, and this
                                // client is closed, since each connect opens a new one.
                                TopDeviceManage.GetInstance(null).setBean(null);

                                BlueToothManage.getInstance().autoConnectionBlueTooth(context);
                                // GATT客户端需要调用BluetoothGatt.close()
                                gatt.disconnect();
                                gatt.close();
                            }

                        } else {   //连接出现故障

                            Logger.log(df.format(System.currentTimeMillis()) + "_蓝牙连接失败" + status);
                            BlueToothStateManage.getBlueToothStateManage().setBlueToothLinkState(false);

                            blueToothStateChange(false);

                            BlueToothManage.getInstance().autoConnectionBlueTooth(context);

                            gatt.disconnect();
                            gatt.close();
                        }

                        // Cleared after every state change, success or failure, which ends the
                        // attempt that connectBluetooth marked as running.
                        BlueToothStateManage.getBlueToothStateManage().setSystemConnectionRunning(false);
                    }

                    // Logs every service and characteristic pair the card exposes before checking
                    // for the two required services.
                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                        //获取设备所有的服务
                        List<BluetoothGattService> supportedGattServices = gatt.getServices();
                        List<String> UUIDs = new ArrayList<>();
                        for (BluetoothGattService gattService : supportedGattServices) {
                            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                String sUUIDs = "service:" + gattService.getUuid() + "\n" + "characteristic:" + gattCharacteristic.getUuid();
                                Logger.log(sUUIDs);
                                UUIDs.add(sUUIDs);
                            }
                        }

                        //连接成功的必要条件：同时获取到巡护卡服务和OTA升级服务
                        service = mBluetoothGatt.getService(UUID.fromString(uuid1));
                        // Either service missing reports false to the listeners and leaves the
                        // link flag unchanged; the link flag is set true only when both are
                        // present.
                        otaService = mBluetoothGatt.getService(UUID.fromString(otaUuid1));

                        if (service == null || otaService == null) {
                            Logger.log(TAG + "获取服务失败" + df.format(System.currentTimeMillis()));

                            blueToothStateChange(false);

                        } else {

                            //连接成功
                            BlueToothStateManage.getBlueToothStateManage().setBlueToothLinkState(true);
                            //设置连接成功，通知各ui，刷新界面
                            blueToothStateChange(true);
                        }
                    }

                    @Override
                    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

                        super.onMtuChanged(gatt, mtu, status);

                        // Four bytes are held back so that a segment write, one index byte plus
                        // data, is mtu − 3 bytes, the most a single ATT write carries: 511 gives
                        // 507 bytes of data. Until this runs, the field keeps its default of 19.
                        seg_data_length_max = mtu - 4;
                        Log.i("writeOtaCharacteristic", "onMtuChanged: " + seg_data_length_max);

                        // Discovery starts here so the chain runs in order: MTU first, services
                        // second.
                        mBluetoothGatt.discoverServices();
                    }
                });

        Log.i(TAG, "connectBluetooth: " + mBluetoothGatt);
    }

    /**
     * Number of bytes in the per-sector ack bitmap, one bit per segment; set by image_send.
     */
    private int ack_buf_length;

    /**
     * Handles the ack bitmap read after a sector's segments are sent. When every segment is
     * confirmed, the sector index advances and progress goes out as "idx/max" to one callback and
     * as a percentage to the other; 3 of 12 sectors gives "3/12" and 25. Otherwise the stored
     * bitmap makes segment_data_send resend only the missing segments, scanning from index 0.
     */
    private void characteristicReadOtaDispose(byte[] data) {

        ack = data;

        if (ack_check(data)) {

            sector_idx += 1;

            mPatrilCardsCallBack.fotaProgress(sector_idx + "/" + sector_max);
            mPatrilOtaCallBack.fotaProgress(String.valueOf((int) (((float) sector_idx / (float) sector_max) * 100)));

            if (sector_idx == sector_max) {

                integrity_check_req_send();

            } else {

                image_sector_send();
            }
        } else {

            seg_idx = 0;
            segment_data_send();
        }
    }

    /**
     * Sent once after the last sector. The card's answer arrives as notification 0x06 and ends the
     * upload with a result.
     */
    private void integrity_check_req_send() {

        byte[] val = {0x05};
        writeOtaCharacteristic(val, otaUuid2);
    }

    //检查当前扇区的分包是否全部被确认
    private boolean ack_check(byte[] data) {

        // An empty read counts as acknowledged; otherwise every bitmap byte is inspected.
        boolean result = true;
        if (data.length > 0) {

            // Each full byte must be 0xFF. When the segment count isn't a multiple of 8, the last
            // byte needs only its low n%8 bits; 4 segments need 0x0F.
            int segCount = (int) Math.ceil((double) SECTOR_SIZE / seg_data_length_max);
            for (int i = 0; i < ack_buf_length; i++) {

                // With the default 19-byte segments a sector has 216 segments, so 27 full bytes
                // must all be 0xFF. At 507 bytes it has 9 segments, so byte 0 needs 0xFF and byte
                // 1 needs 0x01. A bitmap shorter than ack_buf_length fails.
                int bits = Math.min(8, segCount - i * 8);
                if (i >= data.length || (data[i] & 0xFF) != ((1 << bits) - 1)) {

                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Notifications on otaUuid2: 0x03 answers the start request and begins sending the image when
     * its status byte is 0, and 0x06 answers the integrity request. Other codes are ignored.
     */
    private void characteristicOtaDispose(byte[] data) {

        switch (data[0]) {

            case 0x03:

                if (data[1] == 0x00) { //镜像开始升级包回应

                    image_send();

                } else {

                    DialogUtils.showMessage(context, "固件升级失败，开始升级命令执行异常，错误码：" + String.valueOf(data[1]));
                }
                break;

            case 0x06:

                if (data[1] == 0x00) {

                    mPatrilCardsCallBack.fotaProgress("完成");
                    mPatrilOtaCallBack.fotaProgress("完成");
                } else {

                    mPatrilCardsCallBack.fotaProgress("失败" + (int) data[1]);
                    mPatrilOtaCallBack.fotaProgress("失败");
                }
                break;
        }
    }

    /**
     * Link changes go to both the main callback and the state callback.
     */
    private void blueToothStateChange(boolean isBind) {

        mPatrilCardsCallBack.blueToothLinkResult(isBind);
        mPatrilBlueToothStateBack.blueToothLinkResult(isBind);
    }

    //发送指令在这里接收
    private void characteristicDispose(byte[] bytes_data) {

        // Drops the five header bytes (FF FE, code, two length bytes) and the three trailer bytes
        // (check byte, FF FD), leaving only the payload.
        byte[] data = Arrays.copyOfRange(bytes_data, 5, bytes_data.length - 3);

        // Dispatch uses the code byte at index 2 of the frame.
        switch (bytes_data[2]) {

            case 0x01://gainLocation
            case 0x05://获取经纬度


                mPatrilCardsCallBack.gainLocation(locationInfoParse(data));

                break;
            case 0x02://巡护状态设定结果

                Log.i("gainPatrolState", "characteristicDispose: ");

                // A first payload byte of 00 means success. On a successful open, payload bytes
                // 1–5 go to the caller as hex and the location interval is then set to 3.
                // isOpenPatrol, saved by setQueryState, tells which request this reply answers.
                if (changeResultsParse(data)) {

                    if (isOpenPatrol) { //开启巡护之后，设置定位频率

                        mPatrilCardsCallBack.patrolStateSetResult(1, BytesUtils.bytesToHexString(new byte[]{data[1], data[2], data[3], data[4], data[5]}));

                        setLocationFrequency(3);

                    } else {

                        mPatrilCardsCallBack.patrolStateSetResult(0, "");
                    }

                } else {

                    mPatrilCardsCallBack.patrolStateSetResult(-1, "");
                }

                break;

            // Location chunks go to one of two parsers, chosen by gainAllLocationType as set by
            // the request: 0 from getTrackAllLocationInfo, 1 from getAllLocationInfo.
            case 0x06:  //获取全部坐标
                if (gainAllLocationType == 0)
                {
                    Log.i(TAG, locationBeans.size()+"allTrackLocationInfoParse: " + df.format(System.currentTimeMillis()));
                    allTrackLocationInfoParse(data);
                } else {

                    allLocationInfoParse(data);
                }
                break;

            case 0x07:

                //删除定位

                mPatrilCardsCallBack.deleteRecordResult(changeResultsParse(data));
                break;

            case 0x08://设置定位回调

                mPatrilCardsCallBack.frequencySetResult(changeResultsParse(data));

                break;

            case 0x0B://获取日志信息

                logParse(data);
                break;
        }
    }

    /**
     * Handles one chunk of a full location dump. Payload bytes 0–1 hold the total, bytes 2–3 the
     * running count, and 46-byte records follow.
     */
    private void allLocationInfoParse(byte[] data) {


        // The previous chunk's timeout is cancelled, so the 15 s wait restarts with every chunk.
        overtimeHandler.removeCallbacks(runnable);

        if (circleProgress != null) {

            // Progress is the running count over the total: 5 of 20 gives 25. A zero in either
            // value skips the update.
            int count = BytesUtils.bytesToInt16(new byte[]{data[0], data[1]});
            int num = BytesUtils.bytesToInt16(new byte[]{data[2], data[3]});
            if (num != 0 && count != 0) {

                float f = (float) num / (float) count * 100f;
                mHandler.post(() -> circleProgress.setProgress((int) f));
            }
        }


        // Records start at offset 4. A 96-byte payload holds (96 − 4) / 46 = 2 records, and any
        // tail shorter than 46 bytes is ignored.
        for (int index = 0; index < (data.length - 4) / 46; index++) {

            byte[] byte2 = Arrays.copyOfRange(data, (index * 46) + 4, (index + 1) * 46 + 4);
            LocationBean locationBean = locationInfoParse(byte2);

            locationBeans.add(locationBean);
        }

        // The transfer ends when the running-count bytes equal the total bytes. locationBeans
        // holds the records of all chunks, since the request cleared it.
        if (data[0] == data[2] && data[1] == data[3]) {

            mPatrilCardsCallBack.syncAllLocationSucceed(locationBeans, true);
        } else {

            // If no chunk arrives for 15 s, a resume request is built from this chunk's counters,
            // swapped and followed by 0xFE. It is tried up to 4 times, 5 s apart, with each retry
            // posted to overtimeHandler. If all tries fail, the partial list is reported as
            // failed.
            overtimeHandler.postDelayed(runnable = () -> {

                Logger.log(df.format(System.currentTimeMillis()) + "未获取到巡护卡全部位置信息，进行续传");

                replenishWithRetry(data, 4);

            }, 15000);
        }
    }

    /**
     * Attempts fall at 15, 20, 25 and 30 s after the last chunk. Each retry is stored in runnable,
     * so a chunk that arrives in the meantime cancels the rest.
     */
    private void replenishWithRetry(byte[] data, int triesLeft) {

        if (replenishLocationInfo(new byte[]{data[2], data[3], data[0], data[1], -2})) {
            return;
        }

        if (triesLeft > 1) {
            overtimeHandler.postDelayed(runnable = () -> replenishWithRetry(data, triesLeft - 1), 5000);
        } else {
            mPatrilCardsCallBack.syncAllLocationSucceed(locationBeans, false);
        }
    }

    /**
     * Handles one log chunk. A first byte of 0xFF marks a log chunk, the bytes at 2–3 and 4–5 are
     * compared as two counters, and the data from byte 6 on is appended to log. Equal counters
     * mark the last chunk, so the gathered log is parsed and cleared.
     */
    private void logParse(byte[] data) {

        overtimeHandler.removeCallbacks(runnable);

        if (data[0] == -1) {

            byte[] byte3 = Arrays.copyOfRange(data, 6, data.length);

            log = BytesUtils.byteMerger(log, byte3);

            if (data[2] == data[4] && data[3] == data[5]) {

                logAnalysis(Arrays.copyOfRange(log, 0, log.length));

                log = new byte[0];
                return;
            }
        }


        // Any chunk that does not finish the log, including one without the 0xFF marker, re-arms a
        // 30 s timeout that reports null to syncAllLog.
        overtimeHandler.postDelayed(runnable = () -> {

            Logger.log(df.format(System.currentTimeMillis()) + "获取巡护卡日志失败，主动弹出");

            mPatrilCardsCallBack.syncAllLog(null);

        }, 30000);
    }

    /**
     * Splits the gathered log into records made of a type byte, a length byte and that many data
     * bytes. For example, 07 03 AA BB CC 09 01 DD gives type 07 with AA BB CC, then type 09 with
     * DD, and the loop ends at index 8.
     */
    private void logAnalysis(byte[] data) {

        logBeans.clear();

        for (int index = 0; index < data.length; index += BytesUtils.bytesToInt8(new byte[]{data[index]}) + 1) {

            // data[++index] moves index onto the length byte, while the end bound still uses the
            // old index because Java evaluates the left operand first. For a record at 0 this
            // copies bytes 2 up to 2 + length. The loop step then adds length + 1, landing on the
            // next type byte.
            byte[] byte2 = Arrays.copyOfRange(data, index + 2, index + BytesUtils.bytesToInt8(new byte[]{data[++index]}) + 2);

            // data[index - 1] is the type byte, since index now sits on the length byte.
            logBeans.add(new LogBean(data[index - 1], byte2));
        }

        mPatrilCardsCallBack.syncAllLog(logBeans);

    }

    /**
     * Uses the same chunk layout and 15 s timeout as allLocationInfoParse. Progress goes to a
     * ProgressBar, and results go to the sync callback when one is set, otherwise to the main
     * callback. A timeout reports the partial list as failed without a resume request.
     */
    private void allTrackLocationInfoParse(byte[] data) {

        overtimeHandler.removeCallbacks(runnable);

        if (processBar != null) {

            int count = BytesUtils.bytesToInt16(new byte[]{data[0], data[1]});
            int num = BytesUtils.bytesToInt16(new byte[]{data[2], data[3]});

            if (num != 0 && count != 0) {

                float f = (float) num / (float) count * 100f;
                mHandler.post(() -> processBar.setProgress((int) f));
            }
        }

        for (int index = 0; index < (data.length - 4) / 46; index++) {

            byte[] byte2 = Arrays.copyOfRange(data, (index * 46) + 4, (index + 1) * 46 + 4);
            LocationBean locationBean = locationInfoParse(byte2);

            locationBeans.add(locationBean);
        }

        if (data[0] == data[2] && data[1] == data[3]) {

            if (mPatrolCardsSyncCallback != null) {

                mPatrolCardsSyncCallback.syncTrackAllLocationSucceed(locationBeans, true);
            } else {

                mPatrilCardsCallBack.syncTrackAllLocationSucceed(locationBeans, true);
            }

        } else {

            overtimeHandler.postDelayed(runnable = () -> {

                Logger.log(df.format(System.currentTimeMillis()) + "未获取到巡护卡全部位置信息，主动弹出");

                if (mPatrolCardsSyncCallback != null) {
                    mPatrolCardsSyncCallback.syncTrackAllLocationSucceed(locationBeans, false);
                } else {
                    mPatrilCardsCallBack.syncTrackAllLocationSucceed(locationBeans, false);
                }

            }, 15000);
        }
    }

    /**
     * A first payload byte of 00 counts as success; any other value counts as failure.
     */
    private boolean changeResultsParse(byte[] data) {

        return (data[0] == 0x00);
    }

    /**
     * Handles whole frames from characteristic reads, stripped like notifications and dispatched
     * on the code byte.
     */
    private void characteristicReadDispose(byte[] bytes_data) {

        byte[] data = Arrays.copyOfRange(bytes_data, 5, bytes_data.length - 3);

        switch (bytes_data[2]) {

            case 0x02:  //获取当前巡护状态

                // isShowPatrolState, set by getQueryState, picks which of the two callbacks gets
                // the state. Payload byte 0 equal to 01 reads as on, and bytes 1–5 are passed on
                // as hex.
                if (isShowPatrolState) {

                    mPatrilCardsCallBack.gainPatrolStateShow(data[0] == 0x01, BytesUtils.bytesToHexString(new byte[]{data[1], data[2], data[3], data[4], data[5]}));
                } else {

                    mPatrilCardsCallBack.gainPatrolState(data[0] == 0x01, BytesUtils.bytesToHexString(new byte[]{data[1], data[2], data[3], data[4], data[5]}));
                }

                break;

            case 0x04://获取当前电量

                mPatrilCardsCallBack.gainElectricQuantity(BytesUtils.bytesToInt8(new byte[]{data[0]}));
                break;

            case 0x03://获取版本号

                // The payload is read as text of comma-separated fields. Each field has a fixed
                // number of leading characters cut off, and some also lose one or two trailing
                // characters. A reply with fewer than eight fields throws here, and
                // onCharacteristicRead catches and logs it.
                String str = BytesUtils.hexStringToString(BytesUtils.bytesToHexString(data));

                String[] strings = str.split(",");

                String factoryName = strings[0].substring(4, strings[0].length());
                String modelName = strings[1].substring(5, strings[1].length() - 1);
                String version = strings[2].substring(4, strings[2].length());

                String sha = strings[3].substring(5, strings[3].length());
                String ESPTime = strings[4].substring(11, strings[4].length() - 2);
                String imageVersion = strings[5].substring(10, strings[5].length() - 2);
                String patrolState = strings[6].substring(5, strings[6].length());
                String dateTime = strings[7].substring(4, strings[7].length());

                // A card clock of all zeros triggers a time set: the current Unix seconds are
                // written to uuid14 with code 0x8E.
                if (dateTime.equals("0/0/0 0:0:0")) {

                    writeRXCharacteristic(BytesUtils.intToByteArray((int) (System.currentTimeMillis() / 1000)), uuid14, (byte) 0x8E);
                }

                // The bean is stored in the shared state and sent to all three callbacks.
                PatrolCardsBean bean = new PatrolCardsBean(context, factoryName, modelName, version, sha, ESPTime, imageVersion, patrolState, dateTime);

                BlueToothStateManage.getBlueToothStateManage().setPatrolCardsBean(bean);
                mPatrilCardsCallBack.gainFirmwareVersion(bean);
                mPatrilBlueToothStateBack.gainFirmwareVersion(bean);
                mPatrilOtaCallBack.gainFirmwareVersion(bean);
                break;

            case 0x05://获取定位状态

                // Reports byte 13 of the location payload, the same offset that locationInfoParse
                // reads as battery level.
                mPatrilCardsCallBack.gainLocationState(BytesUtils.bytesToInt8(new byte[]{data[13]}));
                break;

            case 0x08://获取定位频率

                mPatrilCardsCallBack.gainLocationFrequency(BytesUtils.bytesToInt16(new byte[]{data[0], data[1]}));
                break;

            // Passes two 16-bit values, from payload bytes 0–1 and 2–3.
            case 0x0A://获取巡护卡剩余空间

                mPatrilCardsCallBack.gainResidualSpace(BytesUtils.bytesToInt16(new byte[]{data[0], data[1]}), BytesUtils.bytesToInt16(new byte[]{data[2], data[3]}));
                break;

            // The card clock is read as a 32-bit value. When it is zero, the current Unix seconds
            // are written to uuid14 with code 0x8E; a nonzero value is left as is.
            case 0x0E://获取巡护卡时间，未设置时进行校时

                int time = (int) (System.currentTimeMillis() / 1000);
                int dataInt = BytesUtils.bytesToInt32(new byte[]{data[0], data[1], data[2], data[3]});

                if (dataInt == 0) {

                    writeRXCharacteristic(BytesUtils.intToByteArray(time), uuid14, (byte) 0x8E);
                }
                break;
        }
    }

    //位置信息转换
    private LocationBean locationInfoParse(byte[] data) {

        // Parses one 46-byte record: 4-byte id at 0, 1-byte id2 at 4, 8-byte time at 5–12 (read
        // with the true flag), battery at 13, longitude and latitude as doubles at 14–21 and
        // 22–29, three floats at 30–41, type at 42, star at 43 and the loss flag at 45.
        int id = BytesUtils.bytesToInt32(new byte[]{data[0], data[1], data[2], data[3]});

        int id2 = BytesUtils.bytesToInt8(new byte[]{data[4]});

        //time
        long time = BytesUtils.longFrom8Bytes(new byte[]{data[5], data[6], data[7], data[8], data[9], data[10], data[11], data[12]}, 0, true);

        int batteryLevel = BytesUtils.bytesToInt8(new byte[]{data[13]});

        //gps
        double lon = BytesUtils.bytesToDouble(new byte[]{data[14], data[15], data[16], data[17], data[18], data[19], data[20], data[21]});
        double lat = BytesUtils.bytesToDouble(new byte[]{data[22], data[23], data[24], data[25], data[26], data[27], data[28], data[29]});

        float isnanHdop = BytesUtils.byteTofloat(new byte[]{data[30], data[31], data[32], data[33]});
        float height = BytesUtils.byteTofloat(new byte[]{data[34], data[35], data[36], data[37]});
        float ellipsoidheight = BytesUtils.byteTofloat(new byte[]{data[38], data[39], data[40], data[41]});

        int type = BytesUtils.bytesToInt8(new byte[]{data[42]});
        int star = BytesUtils.bytesToInt8(new byte[]{data[43]});

        int isUnsignedLoss = BytesUtils.bytesToInt8(new byte[]{data[45]});


        LocationBean locationBean = new LocationBean(id, id2, time, batteryLevel, lon, lat, isnanHdop, height, ellipsoidheight, type, star, isUnsignedLoss);

        Logger.log("卡位置信息接收:位置时间" + df.format(time) + "当前时间" + df.format(System.currentTimeMillis()) + "id" + locationBean.getId() + "id2" + locationBean.getId2() + "lon" + locationBean.getLongitude() + "lat" + locationBean.getLatitude());

        return locationBean;
    }

    //巡护卡巡护状态设定
    @Override
    public boolean setQueryState(boolean isOpen) {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡设定巡护状态" + isOpen);
        // Saved so that the 0x02 reply can tell whether an open or a close was requested.
        isOpenPatrol = isOpen;
        // Stays FF when notifications on uuid2 cannot be enabled; otherwise 01 opens and 00
        // closes.
        byte[] bytes_write = new byte[]{-1};

        if (setCharacteristicNotification(uuid2)) {
            bytes_write = isOpen ? new byte[]{0x01} : new byte[]{0x00};
        }

        return writeRXCharacteristic(bytes_write, uuid2, (byte) 0x82);
    }

    @Override
    public boolean getQueryState(boolean isOpen) { //获取状态数据

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡获取巡护状态");

        // Remembered so that the read reply for uuid2 goes to gainPatrolStateShow or to
        // gainPatrolState.
        isShowPatrolState = isOpen;
        return readRXCharacteristic(uuid2);
    }

    //巡护卡基本信息获取
    @Override
    public void getFirmwareVersion() {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡获取基本信息");
        readRXCharacteristic(uuid3);
    }

    //巡护卡剩余电量获取
    @Override
    public void getElectricQuantity() {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡获取剩余电量");
        readRXCharacteristic(uuid4);
    }

    /**
     * Progress target for track syncs; set by each request and updated from the GATT callbacks
     * through mHandler.
     */
    private ProgressBar processBar;

    //同步巡护卡定位记录
    @Override
    public boolean getTrackAllLocationInfo(String time, ProgressBar processBar) {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡准备同步轨迹" + time);

        this.processBar = processBar;

        boolean isSet = setCharacteristicNotification(uuid6);
        if (isSet) {

            Logger.log(df.format(System.currentTimeMillis()) + "请求同步轨迹" + time);

            Log.i(TAG, "开始写入allTrackLocationInfoParse: " + df.format(System.currentTimeMillis()));
            locationBeans.clear();
            // The hex time string becomes the request payload. locationBeans is emptied and type 0
            // is set before the write, so every chunk of this sync is collected and routed to
            // allTrackLocationInfoParse.
            gainAllLocationType = 0;

            return writeRXCharacteristic(BytesUtils.hexStringToByteArray(time), uuid6, (byte) 0x86);
        }

        return false;
    }

    /**
     * Shared by the location, log and resume timeouts. Every scheduled task is stored in runnable,
     * so each incoming chunk cancels whichever one is pending.
     */
    private Handler overtimeHandler = new Handler();
    private Runnable runnable;

    //获取所有坐标
    @Override
    public boolean getAllLocationInfo(CircleProgressView circleProgress) {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡准备同步全部轨迹");

        this.circleProgress = circleProgress;

        if (setCharacteristicNotification(uuid6)) {

            Logger.log(df.format(System.currentTimeMillis()) + "巡护卡准备同步全部轨迹，设置监听完成");

            Log.i(TAG, "开始写入allTrackLocationInfoParse: " + df.format(System.currentTimeMillis()));
            locationBeans.clear();
            gainAllLocationType = 1;
            // Requests the full dump with payload 00 00 00 00 FF; type 1 routes the chunks to
            // allLocationInfoParse.
            return writeRXCharacteristic(new byte[]{0, 0, 0, 0, -1}, uuid6, (byte) 0x86);
        }
        return false;
    }

    //续传定位记录
    private boolean replenishLocationInfo(byte[] hexTime) {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡准备续接同步轨迹");

        // Writes the resume payload straight to uuid6 with code 0x86, bypassing
        // writeRXCharacteristic's retries and dialog, so a refused write returns false for
        // replenishWithRetry to handle.
        if (setCharacteristicNotification(uuid6)) {

            if (mBluetoothGatt == null) {
                return false;
            }

            if (service == null) {
                return false;
            }

            BluetoothGattCharacteristic cha = service.getCharacteristic(UUID.fromString(uuid6));

            if (cha == null) {
                return false;
            }

            if (!BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {

                return false;

            }

            cha.setValue(writeInfoParse(hexTime, (byte) 0x86));


            return mBluetoothGatt.writeCharacteristic(cha);
        }

        return false;
    }

    @Override
    public boolean deleteAllLocationInfo() {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡删除所有定位记录");

        // Payload 00 on uuid7 clears the location records, and deleteAllLog sends 01 to the same
        // characteristic. A 0x07 notification is reported through deleteRecordResult.
        setCharacteristicNotification(uuid7);
        return writeRXCharacteristic(new byte[]{0x00}, uuid7, (byte) 0x87);
    }

    @Override
    public boolean deleteAllLog() {

        setCharacteristicNotification(uuid7);
        return writeRXCharacteristic(new byte[]{0x01}, uuid7, (byte) 0x87);
    }

    //设置定位频率
    @Override
    public boolean setLocationFrequency(int time) {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡设定定位频率" + time);

        // 32767 is the largest value a signed 16-bit field holds; only the first two bytes of
        // intToByteArray's result are sent.
        if (time > 32767) {

            return false;
        }

        if (setCharacteristicNotification(uuid8)) {

            byte[] bytes_time = BytesUtils.intToByteArray(time);

            byte[] newBytes = new byte[]{bytes_time[0], bytes_time[1]};

            return writeRXCharacteristic(newBytes, uuid8, (byte) 0x88);
        }

        return false;
    }

    @Override
    public boolean getLocationFrequency() {

        return readRXCharacteristic(uuid8);
    }

    //获取内存信息
    @Override
    public boolean getResidualSpace() {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡获取存储空间");

        return readRXCharacteristic(uuid10);
    }

    //获取日志
    @Override
    public boolean getAllLog() {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡获取日志");
        setCharacteristicNotification(uuid11);
        // Payload 01 with code 0x8B. The log comes back in notification chunks with code 0x0B,
        // which logParse gathers.
        return writeRXCharacteristic(new byte[]{0x01}, uuid11, (byte) 0x8B);
    }

    //开启定位监听，开启后会不断接收定位
    @Override
    public boolean openLocationListener() {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡开启定位监听，开启后将3s接收一次定位信息");

        // Enables notifications on uuid5 directly. Frames with code 0x01 or 0x05 are passed to
        // gainLocation. service must already be set; resumePatrol checks this first.
        BluetoothGattCharacteristic cha = service.getCharacteristic(UUID.fromString(uuid5));
        if (cha != null) {

            return mBluetoothGatt.setCharacteristicNotification(cha, true);
        }

        return false;
    }

    //恢复巡护流程，重新接收实时定位
    @Override
    public boolean resumePatrol() {

        if (service == null) {
            return false;
        }
        return openLocationListener();
    }

    private boolean autoSync = true;

    @Override
    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    @Override
    public void requestSync() {
        autoSync = true;
    }

    //获取当前坐标
    @Override
    public void getCurrentLocationState() {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡获取定位状态");
        readRXCharacteristic(uuid5);
    }

    /**
     * Enables notifications on one command characteristic. Returns false when the service, the
     * characteristic or the GATT client is missing, or when Android refuses.
     */
    private boolean setCharacteristicNotification(String uuid) {

        if (service == null) {

            return false;
        }

        BluetoothGattCharacteristic cha = service.getCharacteristic(UUID.fromString(uuid));
        if (cha == null) {

            return false;
        }

        if (mBluetoothGatt == null) {

            return false;
        }

        boolean isWork = mBluetoothGatt.setCharacteristicNotification(cha, true);

        return isWork;
    }

    //读取特征值
    /**
     * 获取特征值,读取蓝牙数据
     */
    private synchronized boolean readRXCharacteristic(String uuid) {

        // The reply arrives in onCharacteristicRead. A refused read is retried every 300 ms, and
        // the counter it shares with writeRXCharacteristic resets on any accepted request.
        if (service == null) {

            return false;
        }

        BluetoothGattCharacteristic cha = service.getCharacteristic(UUID.fromString(uuid));

        if (cha == null) {

            return false;
        }

        if (!BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {

            return false;
        }

        // The check comes before the attempt, so after 11 refused requests in a row the next call
        // shows a dialog instead of reading and clears the counter. The dialog text depends on
        // which characteristic failed.
        if (readWriteCount > 10) {

            String str = "获取巡护卡信息失败，请检查设备";
            readWriteCount = 0;

            if (context != null) {

                // Switching on the uuid fields works because they are final Strings set to
                // literals, which makes them compile-time constants.
                switch (uuid) {

                    case uuid2://读取巡护状态
                        str = "获取巡护卡巡护状态失败, 是否重新尝试";
                        break;

                    case uuid3://读取基本信息
                        str = "获取巡护卡信息失败, 是否重新尝试";
                        break;

                    case uuid4://获取巡护卡的剩余电量：百分点
                        str = "获取巡护卡电量失败, 是否重新尝试";
                        break;

                    case uuid8://获取巡护卡定位频率
                        str = "获取巡护卡定位频率失败, 是否重新尝试";
                        break;

                    case uuid10://获取巡护卡存储空间
                        str = "获取巡护卡剩余空间失败, 是否重新尝试";
                        break;

                    case uuid14://获取巡护卡时间
                        str = "获取巡护卡时间失败, 是否重新尝试";
                        break;
                }

                Logger.log(df.format(System.currentTimeMillis()) + "巡护卡读取失败：" + str);

                String finalStr = str;
                DialogUtils.showConfirmDialog(context, "提示", finalStr, "取消", "重试", new DialogUtils.DialogClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) throws Exception {
                        if (v.getId() != R.id.dialog_sure) {

                            readRXCharacteristic(uuid);
                        }

                        dialog.dismiss();
                    }
                });
            }

            return false;
        }

        boolean result = mBluetoothGatt.readCharacteristic(cha);
        Log.i("gainPatrolState", "readRXCharacteristic: ");
        Logger.log(df.format(System.currentTimeMillis()) + "读取信息UUID：" + uuid + "读取结果：" + result);

        if (!result) {

            readWriteCount += 1;

            // Each retry runs all the checks again, so a lost link or a missing service ends the
            // chain with false.
            handler.postDelayed(() -> readRXCharacteristic(uuid), 300);

        } else {

            readWriteCount = 0;
        }

        return result;
    }

    //向特征板写数据
    synchronized private boolean writeRXCharacteristic(byte[] return_hex, final String uuid, byte code) {

        // Frames the payload, writes it to the command characteristic, and lets the reply arrive
        // as a notification. A refused write raises the shared counter and is retried after 200
        // ms.
        if (mBluetoothGatt == null) {

            return false;
        }

        if (service == null) {

            return false;
        }

        BluetoothGattCharacteristic cha = service.getCharacteristic(UUID.fromString(uuid));

        if (cha == null) {

            return false;
        }

        if (!BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {

            return false;
        }

        // Same limit as for reads, on the same counter, so refused reads and refused writes add up
        // together.
        if (readWriteCount > 10) {

            String str = "巡护卡交互失败，请检查设备";
            readWriteCount = 0;

            if (context != null) {


                switch (uuid) {

                    case uuid14:
                        str = "蓝牙校时设置失败，是否重新尝试";
                        break;

                    case uuid2:
                        // For uuid2 the text depends on whether the payload asked to open (01) or
                        // to close.
                        if (return_hex[0] == 0x01) {

                            str = "开启巡护失败，是否重新尝试";

                        } else {

                            str = "结束巡护失败，是否重新尝试";
                        }

                        break;

                    case uuid8:
                        str = "设置定位频率失败，是否重新尝试";
                        break;

                    case uuid6:
                        str = "获取巡护数据失败，是否重新尝试";

                        break;
                    case uuid7:
                        str = "清空巡护信息失败，是否重新尝试";

                        break;
                    case uuid11:
                        str = "获取全部日志失败，是否重新尝试";
                        break;
                }

                Logger.log(df.format(System.currentTimeMillis()) + "巡护卡写入失败：" + str);

                String finalStr = str;
                DialogUtils.showConfirmDialog(context, "提示", finalStr, "取消", "重试", new DialogUtils.DialogClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) throws Exception {

                        if (v.getId() != R.id.dialog_sure) {

                            writeRXCharacteristic(return_hex, uuid, code);
                        }
                        dialog.dismiss();
                    }
                });
            }

            return false;
        }

        byte[] data_byte = writeInfoParse(return_hex, code);
        cha.setValue(data_byte);
        boolean result = mBluetoothGatt.writeCharacteristic(cha);
        Log.i("gainPatrolState", "writeRXCharacteristic: ");
        Logger.log(result + "UUID：" + uuid + "写入参数：" + byteToArray(data_byte));

        if (!result) {

            readWriteCount += 1;

            handler.postDelayed(() -> writeRXCharacteristic(return_hex, uuid, code), 200);

        } else {

            readWriteCount = 0;
        }

        // Returns true once the checks above pass, whether the write was accepted or queued for
        // retry; only the early checks return false.
        return true;
    }

    /**
     * Renders bytes as two-digit uppercase hex, each followed by a comma, for log lines.
     */
    public static String byteToArray(byte[] byte_data) {

        String str = "";

        for (int i = 0; i < byte_data.length; i++) {

            // OR-ing 0x100 keeps three hex digits, so substring(1, 3) yields two with a leading
            // zero: 0x0A gives "10a", upper-cased to "10A", then "0A"; −1 gives "1FF", then "FF".
            int mat = (0x100 | byte_data[i] & 0xFF);
            str += Integer.toHexString(mat).toUpperCase().substring(1, 3);
            str += ",";
        }
        return str;
    }

    /**
     * Builds the frame FF FE, code, two length bytes, payload, check byte, FF FD. The length bytes
     * are the first two bytes of intToByteArray applied to the payload length.
     */
    private byte[] writeInfoParse(byte[] return_hex, byte code) {

        byte[] id = BytesUtils.intToByteArray(return_hex.length);
        byte[] bytes_data = BytesUtils.byteMerger(new byte[]{(byte) code, id[0], id[1]}, return_hex);

        // Starting from byte 0 and folding in bytes 1 onward XORs every byte of the code, length
        // and payload exactly once.
        byte xorCode = bytes_data[0];
        for (int i = 0; i < bytes_data.length; i++) {

            if (i == 0 || i >= bytes_data.length) {
                continue;
            }
            xorCode ^= bytes_data[i];
        }

        boolean isVerifyYes = BytesUtils.isVerifyYes(bytes_data, xorCode); //校验位

        byte[] bytes = BytesUtils.byteMerger(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) code, id[0], id[1]}, return_hex, new byte[]{xorCode, (byte) 0xFF, (byte) 0xFD});

        return bytes;
    }

    @Override
    public boolean setConnectChangedListener(TopDeviceManage.RTKConnectChangedListener connectChangedListener) {

        this.connectChangedListener = connectChangedListener;

        return true;
    }

    @Override
    public boolean verificationPatrolCardsTime() {

        return readRXCharacteristic(uuid14);
    }

    /**
     * Upload state kept across callbacks: the file and its bytes, the SHA sent in two halves, the
     * service, the current sector padded to SECTOR_SIZE, and the ack bitmap last read.
     */
    private String path;
    private byte[] sector_data;
    private byte[] sha256;
    private BluetoothGattService otaService;
    private byte[] ack;
    private int sector_max;
    private File otaFile;
    private byte[] fileByte;
    //MTU
    private int mtu = 511;
    //最大发送分包大小
    private int seg_data_length_max = 19;
    //分页大小
    private int SECTOR_SIZE = 4096;
    //同步定位记录类型：0 同步轨迹，1 同步全部
    private int gainAllLocationType = 0;
    //分页索引
    private int sector_idx = 0;
    //Ota分包索引
    private int seg_idx = 0;

    /**
     * Starts an upload. It stores the SHA and the file, enables notifications on otaUuid2 and
     * returns the result of writing the first SHA half. Every later step is driven by write
     * completions, notifications and reads in the GATT callback.
     */
    @Override
    public boolean patrilCardsFota(byte[] sha_bytes, final String up_path) {

        Logger.log(TimestampProvider.getInstance().getFormattedNow() + "巡护卡固件升级");

        sha256 = sha_bytes;
        path = up_path;
        otaFile = new File(up_path);

        if (otaService == null) {
            ToastUtil.show(context, "蓝牙未连接");
            return false;
        }

        BluetoothGattCharacteristic cha = otaService.getCharacteristic(UUID.fromString(otaUuid2));
        if (cha != null) {
            mBluetoothGatt.setCharacteristicNotification(cha, true);

            return writeOtaInfo(sha_bytes,0);
        }
        return false;
    }

    private boolean writeOtaInfo(byte[] sha, int mode){

        // Writes 01, mode, then 16 bytes of the SHA: mode 0 sends bytes 0–15 and mode 1 sends
        // bytes 16–31.
        byte[] val = BytesUtils.byteMerger(new byte[] {(byte) 1, (byte) mode}, Arrays.copyOfRange(sha, mode * 16, (mode + 1) * 16));

        return writeOtaCharacteristic(val, otaUuid2);
    }

    /**
     * Start request: 02, then the fixed value parsed from hex, the file length and the segment
     * size, each converted by intToByteArray. A successful write with leading bytes 01 01 is not
     * this value, so its completion is answered by notification 0x03.
     */
    private void startReqSend() {

        byte[] s = {0x02};

        byte[] s2 = BytesUtils.intToByteArray(Integer.parseInt("18058000", 16));
        byte[] s3 = BytesUtils.intToByteArray((int) otaFile.length());
        byte[] s4 = BytesUtils.intToByteArray(seg_data_length_max);

        byte[] val = BytesUtils.byteMerger(s, s2, s3, s4);

        writeOtaCharacteristic(val, otaUuid2);
    }

    /**
     * 获取特征值,读取蓝牙数据
     */
    private synchronized boolean readOtaRXCharacteristic(String uuid) {

        // Unlike readRXCharacteristic, this makes a single attempt and does not touch the shared
        // retry counter.
        if (otaService == null) {

            return false;
        }

        BluetoothGattCharacteristic cha = otaService.getCharacteristic(UUID.fromString(uuid));

        if (cha == null) {

            return false;
        }

        if (!BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {

            return false;
        }

        boolean result = mBluetoothGatt.readCharacteristic(cha);
        Logger.log(df.format(System.currentTimeMillis()) + "writeOtaCharacteristic：" + uuid + "读取结果：" + result);

        return result;
    }

    //向特征板写数据
    private synchronized boolean writeOtaCharacteristic(byte[] return_hex, String uuid) {

        // Writes the raw value with no frame around it and returns the write result. A failed
        // status is resent by onCharacteristicWrite.
        if (mBluetoothGatt == null) {
            return false;
        }

        if (otaService == null) {
            return false;
        }

        BluetoothGattCharacteristic cha = otaService.getCharacteristic(UUID.fromString(uuid));

        if (cha == null) {

            return false;
        }

        if (!BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState()) {

            return false;

        }

        cha.setValue(return_hex);
        boolean result = mBluetoothGatt.writeCharacteristic(cha);

        Log.i(TAG, result + "writeOtaCharacteristic: " + byteToArray(return_hex));

        return result;
    }

    /**
     * Sets up the sector loop. With 19-byte segments, ack_buf_length is ceil(ceil(4096/19)/8) =
     * ceil(216/8) = 27, and a 10000-byte file gives sector_max = ceil(10000/4096) = 3. The whole
     * file is read into memory here.
     */
    private void image_send() {

        ack_buf_length = (int) Math.ceil(Math.ceil((double) SECTOR_SIZE / seg_data_length_max) / 8.0);

        sector_idx = 0;
        sector_max = (int) Math.ceil((double) otaFile.length() / SECTOR_SIZE);

        fileByte = BytesUtils.fileConvertToByteArray(otaFile);

        image_sector_send();
    }

    private void image_sector_send() {

        if (sector_idx == sector_max - 1) { // 最后一个扇区，不足一个扇区时用0xFF补齐
            sector_data = Arrays.copyOfRange(fileByte, SECTOR_SIZE * sector_idx, fileByte.length);

            // For a 10000-byte file, the third sector has 10000 − 8192 = 1808 bytes and gets 2288
            // bytes of 0xFF appended.
            if (sector_data.length < SECTOR_SIZE) {

                byte[] newSrc = new byte[SECTOR_SIZE - sector_data.length];

                for (int i = 0; i < newSrc.length; i++) {

                    newSrc[i] = (byte) 0xFF;
                }

                sector_data = BytesUtils.byteMerger(sector_data, newSrc);
            }
        } else {

            sector_data = Arrays.copyOfRange(fileByte, SECTOR_SIZE * sector_idx, SECTOR_SIZE * (sector_idx + 1));
        }

        // Each sector starts at segment 0 with a cleared bitmap, so every segment counts as
        // unsent. The card is then told the sector index, and that write's completion sends the
        // first segment.
        seg_idx = 0;
        ack = new byte[ack_buf_length];

        new_sector_cmd_send();
    }

    private void new_sector_cmd_send() {

        byte[] val1 = BytesUtils.intToByteArray(sector_idx);

        byte[] val2 = new byte[]{0x04, val1[0], val1[1]};

        writeOtaCharacteristic(val2, otaUuid2);
    }

    /**
     * Sends the next segment not yet marked in ack, prefixed by its one-byte index. When none
     * remain, the bitmap is read from otaUuid3 and the read callback chooses between the next
     * sector and a resend.
     */
    private void segment_data_send() {
        //跳过已确认的分包
        try {
            // Bit seg_idx % 8 of byte seg_idx / 8 marks a confirmed segment. An index past the end
            // of ack throws, and the empty catch ends the scan.
            while ((ack[seg_idx / 8] & (1 << (seg_idx % 8))) != 0) {
                seg_idx += 1;
            }
        } catch (Exception e) {

        }

        if (!(seg_idx < Math.ceil((double) SECTOR_SIZE / seg_data_length_max))) {

            readOtaRXCharacteristic(otaUuid3);
            return;
        }

        int length;
        // The last segment carries SECTOR_SIZE % seg_data_length_max bytes when that is nonzero:
        // with 507-byte segments, segment 8 carries 4096 − 8 × 507 = 40 bytes.
        if (seg_idx == Math.ceil((double) SECTOR_SIZE / seg_data_length_max) - 1) {

            length = (SECTOR_SIZE % seg_data_length_max) > 0 ? (SECTOR_SIZE % seg_data_length_max) : seg_data_length_max;

        } else {

            length = seg_data_length_max;
        }

        if (length == seg_data_length_max) {

            byte[] val = {(byte) seg_idx};
            byte[] val1 = Arrays.copyOfRange(sector_data, seg_idx * seg_data_length_max, seg_data_length_max * (seg_idx + 1));
            val = BytesUtils.byteMerger(val, val1);
            writeOtaCharacteristic(val, otaUuid3);
        } else {

            byte[] val = {(byte) seg_idx};
            byte[] val1 = Arrays.copyOfRange(sector_data, seg_idx * seg_data_length_max, sector_data.length);
            val = BytesUtils.byteMerger(val, val1);
            writeOtaCharacteristic(val, otaUuid3);
        }

        // Advanced after the write is queued; the next write completion calls back in with this
        // index.
        seg_idx += 1;
    }

}
