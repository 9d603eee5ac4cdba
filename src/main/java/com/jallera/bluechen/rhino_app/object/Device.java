package com.jallera.bluechen.rhino_app.object;

import android.bluetooth.BluetoothDevice;

/**
 * A bike stored in the device table: its row id, name and Bluetooth address.
 */
public class Device {

    private int id;
    private String name;
    private String addr;

    public Device(int id, String name, String addr) {
        this.id = id;
        this.name = name;
        this.addr = addr;
    }

    public int getId() {return id;}
    public String getName() {return name;}
    public String getAddr() {return addr;}

    /**
     * True when the scanned device is this stored one, that is, has the same address.
     */
    public boolean checkDevice(BluetoothDevice device) {
        // Addresses are compared as exact, case-sensitive strings. A null scanned device, or a
        // stored row with a null address, never matches.
        return device != null && addr != null && addr.equals(device.getAddress());
    }
}
