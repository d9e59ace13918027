// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// A ListView whose adapter lists the devices DiscoveryManager finds (friendly name, model name
// below) and follows additions and removals. Items are ConnectableDevice objects.
package com.connectsdk.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.ArrayList;
import java.util.List;

public class DevicePickerListView extends ListView {

    public DevicePickerListView(Context context) {
        super(context);
        DeviceAdapter adapter = new DeviceAdapter(context);
        setAdapter(adapter);
        DiscoveryManager manager = DiscoveryManager.getInstance();
        adapter.fill(manager);
        manager.addListener(adapter);
    }

    /** Changed only on the main thread, where discovery callbacks arrive. */
    static final class DeviceAdapter extends BaseAdapter implements DiscoveryManagerListener {
        private final Context context;
        private final List<ConnectableDevice> devices = new ArrayList<>();

        DeviceAdapter(Context context) {
            this.context = context;
        }

        void fill(DiscoveryManager manager) {
            for (ConnectableDevice device : manager.getCompatibleDevices().values()) {
                add(device);
            }
        }

        private void add(ConnectableDevice device) {
            if (device == null || devices.contains(device)) {
                return;
            }
            devices.add(device);
            devices.sort((a, b) -> String.valueOf(a.getFriendlyName()).compareToIgnoreCase(String.valueOf(b.getFriendlyName())));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public ConnectableDevice getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
            ConnectableDevice device = devices.get(position);
            String name = device.getFriendlyName() != null ? device.getFriendlyName() : device.getIpAddress();
            ((TextView) view.findViewById(android.R.id.text1)).setText(name);
            ((TextView) view.findViewById(android.R.id.text2)).setText(device.getModelName() != null ? device.getModelName() : "");
            return view;
        }

        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            add(device);
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            notifyDataSetChanged();
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            if (devices.remove(device)) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        }
    }
}
