/*
 * Stand-in for the Bluetooth LE patrol card (a device, named "WT_..."), the hardware that the app's own
 * card code (com.zallabex.zmnmodule.patrolcards.PatrolCardsModel) talks to. It keeps the card's state
 * (battery, location frequency, storage, patrol on/off with its 5-byte track id, the location records it
 * takes while patrolling, its log, its clock, its firmware version; it restarts, dropping the link, once it has taken
 * a new firmware image) and answers the card protocol of
 * PROTOCOLS.md section 2: framed reads and writes on the patrol service 69400001-..., live locations and
 * record/log transfers as notifications, and a firmware image taken by the OTA handshake on service
 * 00002600-... . Only plain Java/Android types here: the GATT link itself (a Robolectric BluetoothGatt) is
 * made by the test helper standin.card.CardInRange in src/test/java, which calls read/write and delivers
 * what this card sends through its Link.
 */
package standin.card;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatrolCard {

    public static final UUID PATROL_SERVICE = patrolCharacteristic(1);
    public static final UUID OTA_SERVICE = UUID.fromString("00002600-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_COMMAND = UUID.fromString("00007000-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_SEGMENT = UUID.fromString("00007001-0000-1000-8000-00805f9b34fb");
    /** Characteristic suffixes of the patrol service (decimal in the UUID, hex in the frame code). */
    private static final int[] PATROL_CHARACTERISTICS = {2, 3, 4, 5, 6, 7, 8, 10, 11, 14};
    private static final int RECORD_SIZE = 46;
    private static final int RECORDS_PER_CHUNK = 10;
    private static final int LOG_BYTES_PER_CHUNK = 400;
    private static final int SECTOR_SIZE = 4096;
    private static final int TOTAL_SPACE_KB = 3072;
    private static final int LOG_SPACE_KB = 100;

    /** Where the card's notifications go (the GATT link). */
    public interface Link {
        void notify(UUID characteristic, byte[] value);
    }

    private static class Record {
        final byte[] trackId;
        final byte[] bytes;

        Record(byte[] trackId, byte[] bytes) {
            this.trackId = trackId;
            this.bytes = bytes;
        }
    }

    private final String address;
    private final String name;
    private Link link;
    /** Drops the GATT link: the card restarts to run a new firmware image. */
    private Runnable restart;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable fixTimer = this::takeFix;

    private String version = "V1.0.5";
    private int battery = 85;
    private int frequency = 5;
    private boolean patrolling;
    private byte[] trackId = new byte[5];
    private final List<Record> records = new ArrayList<>();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /** The card's clock runs with the device's elapsed time (so a test's looper clock moves it too). */
    private final long wallAtStart = System.currentTimeMillis();
    private final long elapsedAtStart = SystemClock.elapsedRealtime();
    private long clockOffsetMs;
    private double longitude = 116.3912;
    private double latitude = 39.9073;
    private int nextRecordId = 1;
    /** Record chunks of the last 0x86 request, kept for a resume request. */
    private List<byte[]> lastChunks = new ArrayList<>();

    private final byte[] sha256 = new byte[32];
    private byte[] image;
    private int imageLength;
    private int segmentSize;
    private int sector;
    private byte[] sectorData;
    private byte[] ack = new byte[0];
    private boolean[] sectorsDone;

    public PatrolCard(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getRecordCount() {
        return records.size();
    }

    public void setLink(Link link) {
        this.link = link;
    }

    public void setRestart(Runnable restart) {
        this.restart = restart;
    }

    private static UUID patrolCharacteristic(int suffix) {
        return UUID.fromString(String.format("694000%02d-b5a3-f393-e0a9-e50e24dcca99", suffix));
    }

    /** The card's GATT table: the patrol service and the OTA service. */
    public List<BluetoothGattService> getServices() {
        int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int perms = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattService patrol = new BluetoothGattService(PATROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int suffix : PATROL_CHARACTERISTICS) {
            patrol.addCharacteristic(new BluetoothGattCharacteristic(patrolCharacteristic(suffix), props, perms));
        }
        BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTA_COMMAND, props, perms));
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTA_SEGMENT, props, perms));
        return Arrays.asList(patrol, ota);
    }

    // ---------------------------------------------------------------- reads

    /** The value of a read: one whole frame on the patrol service, the ack bitmap on 7001. */
    public byte[] read(UUID characteristic) {
        if (OTA_SEGMENT.equals(characteristic)) {
            return readAck();
        }
        switch (suffixOf(characteristic)) {
            case 2:
                return frame(0x02, concat(new byte[]{(byte) (patrolling ? 1 : 0)}, trackId));
            case 3:
                return frame(0x03, info().getBytes(StandardCharsets.US_ASCII));
            case 4:
                return frame(0x04, new byte[]{(byte) battery});
            case 5:
                return frame(0x05, records.isEmpty() ? record(false) : records.get(records.size() - 1).bytes);
            case 8:
                return frame(0x08, le16(frequency));
            case 10:
                return frame(0x0A, concat(le16(residualKb()), le16(TOTAL_SPACE_KB)));
            case 14:
                return frame(0x0E, le32((int) (now() / 1000)));
            default:
                return new byte[0];
        }
    }

    private String info() {
        String rtc = new SimpleDateFormat("yyyy/M/d H:m:s").format(new Date(now()));
        return "VER:" + version + ",VBAT:" + battery + "%,STA:" + (patrolling ? 1 : 0) + ",FREQ:" + frequency
                + ",DATA_FLASH:" + residualKb() + "KB,LOG_FLASH:" + (LOG_SPACE_KB - (log.size() + 1023) / 1024)
                + "KB,MODE:1,RTC:" + rtc;
    }

    private int residualKb() {
        return TOTAL_SPACE_KB - (records.size() * RECORD_SIZE + 1023) / 1024;
    }

    // ---------------------------------------------------------------- writes

    /** A write from the app: a frame on the patrol service, raw OTA values on 7000/7001. */
    public void write(UUID characteristic, byte[] value) {
        if (OTA_COMMAND.equals(characteristic)) {
            otaCommand(value);
            return;
        }
        if (OTA_SEGMENT.equals(characteristic)) {
            otaSegment(value);
            return;
        }
        if (value.length < 8 || (value[0] & 0xFF) != 0xFF || (value[1] & 0xFF) != 0xFE) {
            return;
        }
        int code = value[2] & 0xFF;
        int length = (value[3] & 0xFF) | (value[4] & 0xFF) << 8;
        byte[] payload = Arrays.copyOfRange(value, 5, 5 + length);
        switch (code) {
            case 0x82:
                setPatrol(payload[0]);
                break;
            case 0x86:
                sendRecords(payload);
                break;
            case 0x87:
                if (payload[0] == 0) {
                    records.clear();
                    addLog(3, "records deleted");
                } else {
                    log.reset();
                }
                send(7, frame(0x07, new byte[]{0}));
                break;
            case 0x88:
                int seconds = (payload[0] & 0xFF) | (payload[1] & 0xFF) << 8;
                if (seconds > 0) {
                    frequency = seconds;
                    if (patrolling) {
                        handler.removeCallbacks(fixTimer);
                        handler.postDelayed(fixTimer, frequency * 1000L);
                    }
                }
                send(8, frame(0x08, new byte[]{(byte) (seconds > 0 ? 0 : 1)}));
                break;
            case 0x8B:
                sendLog();
                break;
            case 0x8E:
                long seconds32 = ByteBuffer.wrap(payload, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                clockOffsetMs += seconds32 * 1000 - now();
                addLog(5, "clock set");
                break;
        }
    }

    private void setPatrol(byte request) {
        if (request == 1) {
            if (!patrolling) {
                patrolling = true;
                trackId = bcd(new SimpleDateFormat("yyMMddHHmm").format(new Date(now())));
                addLog(1, "patrol on " + hex(trackId));
                handler.postDelayed(fixTimer, frequency * 1000L);
            }
        } else if (request == 0) {
            if (patrolling) {
                patrolling = false;
                handler.removeCallbacks(fixTimer);
                addLog(2, "patrol off " + hex(trackId));
            }
        } else {
            send(2, frame(0x02, concat(new byte[]{1}, trackId)));
            return;
        }
        send(2, frame(0x02, concat(new byte[]{0}, trackId)));
    }

    /** One fix while patrolling: stored under the track id and sent as a live location. */
    private void takeFix() {
        if (!patrolling) {
            return;
        }
        longitude += 0.00012;
        latitude += 0.00005;
        byte[] bytes = record(true);
        records.add(new Record(trackId, bytes));
        send(5, frame(0x05, bytes));
        handler.postDelayed(fixTimer, frequency * 1000L);
    }

    private byte[] record(boolean stored) {
        ByteBuffer b = ByteBuffer.allocate(RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(stored ? nextRecordId++ : 0);
        b.put((byte) 0);
        b.putLong(now());
        b.put((byte) battery);
        b.putDouble(longitude);
        b.putDouble(latitude);
        b.putFloat(0.9f);
        b.putFloat(52.0f);
        b.putFloat(44.5f);
        b.put((byte) 1);
        b.put((byte) 12);
        b.put((byte) 0);
        b.put((byte) 0);
        return b.array();
    }

    /** 0x86: all records (..FF), a resume after chunk B (..FE), or the records of one track id. */
    private void sendRecords(byte[] request) {
        int kind = request[4] & 0xFF;
        if (kind == 0xFE) {
            int after = (request[0] & 0xFF) | (request[1] & 0xFF) << 8;
            for (int i = after; i < lastChunks.size(); i++) {
                send(6, lastChunks.get(i));
            }
            return;
        }
        List<byte[]> selected = new ArrayList<>();
        for (Record r : records) {
            if (kind == 0xFF || Arrays.equals(r.trackId, request)) {
                selected.add(r.bytes);
            }
        }
        int count = Math.max(1, (selected.size() + RECORDS_PER_CHUNK - 1) / RECORDS_PER_CHUNK);
        lastChunks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(le16(count), 0, 2);
            payload.write(le16(i + 1), 0, 2);
            for (int j = i * RECORDS_PER_CHUNK; j < Math.min(selected.size(), (i + 1) * RECORDS_PER_CHUNK); j++) {
                payload.write(selected.get(j), 0, RECORD_SIZE);
            }
            lastChunks.add(frame(0x06, payload.toByteArray()));
        }
        for (byte[] chunk : lastChunks) {
            send(6, chunk);
        }
    }

    private void addLog(int type, String text) {
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        log.write(type);
        log.write(body.length);
        log.write(body, 0, body.length);
    }

    /** 0x8B: the log entries [type][len][body] in chunks [FF][00][C][D][bytes]; C = D on the last. */
    private void sendLog() {
        byte[] all = log.toByteArray();
        int count = Math.max(1, (all.length + LOG_BYTES_PER_CHUNK - 1) / LOG_BYTES_PER_CHUNK);
        for (int i = 0; i < count; i++) {
            byte[] part = Arrays.copyOfRange(all, Math.min(all.length, i * LOG_BYTES_PER_CHUNK),
                    Math.min(all.length, (i + 1) * LOG_BYTES_PER_CHUNK));
            send(11, frame(0x0B, concat(new byte[]{(byte) 0xFF, 0}, le16(count), le16(i + 1), part)));
        }
    }

    // ---------------------------------------------------------------- firmware update

    private void otaCommand(byte[] value) {
        switch (value[0]) {
            case 0x01:
                System.arraycopy(value, 2, sha256, value[1] * 16, Math.min(16, value.length - 2));
                break;
            case 0x02:
                ByteBuffer b = ByteBuffer.wrap(value, 1, 12).order(ByteOrder.LITTLE_ENDIAN);
                b.getInt();
                imageLength = b.getInt();
                segmentSize = b.getInt();
                if (imageLength <= 0 || segmentSize <= 0) {
                    notifyOta(new byte[]{0x03, 0x01});
                    return;
                }
                int sectors = (imageLength + SECTOR_SIZE - 1) / SECTOR_SIZE;
                image = new byte[sectors * SECTOR_SIZE];
                sectorsDone = new boolean[sectors];
                notifyOta(new byte[]{0x03, 0x00});
                break;
            case 0x04:
                sector = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
                sectorData = new byte[SECTOR_SIZE];
                int segments = (SECTOR_SIZE + segmentSize - 1) / segmentSize;
                ack = new byte[(segments + 7) / 8];
                break;
            case 0x05:
                boolean complete = sectorsDone != null;
                for (int i = 0; complete && i < sectorsDone.length; i++) {
                    complete = sectorsDone[i];
                }
                if (complete) {
                    String text = new String(image, 0, imageLength, StandardCharsets.ISO_8859_1);
                    Matcher m = Pattern.compile("V\\d\\.\\d\\.\\d").matcher(text);
                    if (m.find()) {
                        version = m.group();
                    }
                    addLog(4, "firmware " + version);
                }
                notifyOta(new byte[]{0x06, (byte) (complete ? 0 : 1)});
                if (complete && restart != null) {
                    handler.post(restart);
                }
                break;
        }
    }

    private void otaSegment(byte[] value) {
        int index = value[0] & 0xFF;
        int offset = index * segmentSize;
        int length = Math.min(value.length - 1, SECTOR_SIZE - offset);
        System.arraycopy(value, 1, sectorData, offset, length);
        ack[index / 8] |= 1 << (index % 8);
    }

    /** The ack bitmap of the current sector; once every segment is in, the sector joins the image. */
    private byte[] readAck() {
        int segments = (SECTOR_SIZE + segmentSize - 1) / segmentSize;
        boolean full = true;
        for (int i = 0; i < segments; i++) {
            full &= (ack[i / 8] & (1 << (i % 8))) != 0;
        }
        if (full && sectorData != null && sector < sectorsDone.length) {
            System.arraycopy(sectorData, 0, image, sector * SECTOR_SIZE, SECTOR_SIZE);
            sectorsDone[sector] = true;
        }
        return ack.clone();
    }

    private void notifyOta(byte[] value) {
        if (link != null) {
            link.notify(OTA_COMMAND, value);
        }
    }

    // ---------------------------------------------------------------- frames and bytes

    private void send(int suffix, byte[] frame) {
        if (link != null) {
            link.notify(patrolCharacteristic(suffix), frame);
        }
    }

    /** FF FE code L0 L1 payload X FF FD, X = XOR of code, length and payload. */
    private static byte[] frame(int code, byte[] payload) {
        byte[] head = concat(new byte[]{(byte) code}, le16(payload.length), payload);
        byte x = 0;
        for (byte b : head) {
            x ^= b;
        }
        return concat(new byte[]{(byte) 0xFF, (byte) 0xFE}, head, new byte[]{x, (byte) 0xFF, (byte) 0xFD});
    }

    private static int suffixOf(UUID characteristic) {
        String s = characteristic.toString();
        return s.startsWith("694000") ? Integer.parseInt(s.substring(6, 8)) : -1;
    }

    private long now() {
        return wallAtStart + SystemClock.elapsedRealtime() - elapsedAtStart + clockOffsetMs;
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] le32(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static byte[] bcd(String digits) {
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((digits.charAt(2 * i) - '0') << 4 | (digits.charAt(2 * i + 1) - '0'));
        }
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
