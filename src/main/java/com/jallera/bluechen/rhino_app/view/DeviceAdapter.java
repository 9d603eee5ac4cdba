/*
 * Backs a ListView with an in-memory list of Bluetooth devices. Each row is the two-line system
 * layout, with the device name above its address. Adding, removing and clearing each change the
 * list first and then notify the view, so the list redraws from the new contents. Row positions
 * also serve as item ids.
 */
package com.jallera.bluechen.rhino_app.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of scanned Bluetooth devices; a row shows the device's name and address.
 */
public class DeviceAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

    public DeviceAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A device already listed is not added again.
     */
    public void addDevice(BluetoothDevice device) {
        // contains relies on BluetoothDevice.equals, which compares addresses. A device reported
        // again by a repeated scan keeps its first row and causes no redraw.
        if (!mDevices.contains(device)) {
            mDevices.add(device);
            notifyDataSetChanged();
        }
    }

    public void removeDevice(int position) {
        // The position must lie in 0..getCount()-1, or List.remove throws
        // IndexOutOfBoundsException.
        mDevices.remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so after removeDevice every later row's id shifts down by one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Both text views are overwritten below, so no text
        // from an earlier device stays on it.
        View row = convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        BluetoothDevice device = mDevices.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
        return row;
    }
}
