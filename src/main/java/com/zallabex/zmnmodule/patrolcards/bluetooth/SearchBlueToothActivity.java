/*
 * Screen that scans for nearby Bluetooth devices whose names start with WT_ and lets the user pick
 * one. Discovery starts on every resume and from the re-search menu button. The broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, collects colon-free MAC strings
 * into devices and switches between the loading layout and the list. Tapping a row finishes the
 * activity with result code 1 and the chosen MAC in the extra named mac.
 */
package com.zallabex.zmnmodule.patrolcards.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.MzOnClickListener;
import com.zallabex.zmnmodule.R;

import java.util.ArrayList;
import java.util.List;

public class SearchBlueToothActivity extends MzTitleBarActivity {
    private RecyclerView recyclerView;
    private BaseQuickAdapter adapter;
    private LinearLayout loadLayout;

    private IntentFilter filter;
    /**
     * Null on hardware without Bluetooth, in which case startScan only clears the list.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The receiver, the adapter and the click handler all share this list, so a row position
     * indexes it directly.
     */
    private List<String> devices = new ArrayList<>();

    @SuppressLint("MissingPermission")
    private void startScan() {
        // Each scan starts from an empty list, so devices found by an earlier scan do not carry
        // over.
        if (devices != null)
            devices.clear();
        if (bluetoothAdapter != null) {
            // A running discovery is cancelled first, so pressing re-search restarts discovery
            // instead of leaving the old one running.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {

                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String info = device.getAddress();
                // Only devices whose name begins with WT_ are kept; devices with no name are
                // skipped.
                if (device.getName() != null && device.getName().startsWith("WT_")) {
                    // Colons are stripped, leaving twelve hex digits, and the indexOf check keeps
                    // each device once even when it is found again.
                    info = info.replaceAll(":", "");
                    if (devices.indexOf(info) == -1) {
                        devices.add(info);
                    }
                }
            } else {
                // The filter's other actions, adapter state and bond changes, match neither branch
                // here and fall through to the refresh at the end.
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    Toast.makeText(SearchBlueToothActivity.this, "扫描中", Toast.LENGTH_SHORT).show();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // When discovery ends the list is shown even if it is empty, and the return
                    // keeps the block below from bringing back the loading layout.
                    loadLayout.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    if (devices.size() > 0) {
                        adapter.setList(devices);
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
            }
            // While scanning, the loading layout stays visible until the first matching device
            // arrives.
            if (devices.size() > 0) {
                adapter.setList(devices);
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                loadLayout.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                loadLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * 注册搜索的广播
     */
    void registerScanReceiver() {
        // The receiver is registered for discovery start and finish, each found device, and
        // adapter state and bond state changes.
        filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy_try() throws Exception {
        super.onDestroy_try();
        // Balances the registration made in onCreate, so the receiver is registered once per
        // activity instance.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        // Scans again each time the screen returns to the foreground, discarding earlier results.
        startScan();
    }

    private void initView() {
        loadLayout = findViewById(R.id.load_layout);
        recyclerView = findViewById(R.id.rv);
        LinearLayoutManager ll = new LinearLayoutManager(this);
        ll.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(ll);
        //设置适配器
        adapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.card_blurtooth_item) {

            @Override
            protected void convert(BaseViewHolder helper, String item) {
                helper.setText(R.id.card_number, item);
            }


        };
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // position maps into devices because the adapter was given this same list.
                String mac = devices.get(position);
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                // Result code 1 with the extra mac carries the selected device, without colons,
                // back to the caller.
                setResult(1, intent);
                finish();
            }
        });
    }


    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_search_blue_tooth);
        setTitle("附近巡护卡");
        addMenuButton("重新搜索", new MzOnClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                startScan();
            }
        });
        initView();
        // Registration follows initView because the receiver uses the views and the adapter
        // created there.
        registerScanReceiver();

    }


}
