package standin.card;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;

/**
 * Test helper: puts a {@link PatrolCard} stand-in in Bluetooth range under Robolectric. The adapter is
 * switched on, the card's address becomes a named remote device, and every GATT connection the app opens to
 * it is linked to the card through Robolectric's BluetoothGatt shadow: the card's services are discoverable,
 * the app's reads and writes reach the card, and the card's answers and notifications come back as GATT
 * callbacks, each posted to the main looper like a real link.
 */
public final class CardInRange {

    private CardInRange() {
    }

    public static BluetoothDevice put(PatrolCard card) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(card.getAddress());
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(card.getName());
        shadowDevice.setGattConnectionInterceptor(gatt -> link(card, gatt));
        return device;
    }

    /** Reports the card to a running discovery (ACTION_FOUND), then the end of that discovery. */
    public static void announce(Context context, BluetoothDevice device) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private static void link(PatrolCard card, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        Handler main = new Handler(Looper.getMainLooper());
        List<BluetoothGattService> services = card.getServices();
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(c);
                c.setValue(new byte[0]); // the shadow answers no read of a characteristic without a value
            }
        }
        card.setLink((uuid, value) -> main.post(() -> {
            if (shadowGatt.isClosed()) {
                return;
            }
            for (BluetoothGattService service : services) {
                BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                if (c != null) {
                    c.setValue(value);
                    app.onCharacteristicChanged(gatt, c);
                    return;
                }
            }
        }));
        card.setRestart(() -> shadowGatt.notifyDisconnection(card.getAddress()));
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                main.post(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                main.post(() -> app.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] written = c.getValue();
                main.post(() -> {
                    c.setValue(written);
                    app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_SUCCESS);
                });
                card.write(c.getUuid(), written);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = card.read(c.getUuid());
                main.post(() -> {
                    c.setValue(value);
                    app.onCharacteristicRead(g, c, BluetoothGatt.GATT_SUCCESS);
                });
            }
        });
        main.post(gatt::connect);
    }
}
