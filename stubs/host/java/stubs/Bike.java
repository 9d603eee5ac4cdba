/*
 * Stand-in for the bike's Bluetooth unit (not app code; tests and the start only). Nothing on
 * these machines is a bike, so this class plays one through Robolectric's Bluetooth shadows: it
 * advertises to the app's LE scans, accepts the app's GATT connection, offers the 0000ffe0
 * service with its 0000ffe1 characteristic, reads every frame the app writes and answers with
 * notifications of at most 20 bytes, later, from its own radio thread.
 *
 * It speaks the frame protocol of logic/BleService and util/Constants: FF FF CTL OPC LEN, LEN
 * bytes, then a checksum (the two's complement of the sum from CTL on). The display (0x21),
 * driver (0x22) and battery (0x24) each keep a parameter memory that reads answer from and
 * writes change; in master mode the display streams the ride once a second of the app's clock.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.UUID;

public class Bike {

    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final int DISPLAY = 0x21, DRIVER = 0x22, BATTERY = 0x24;
    /** The assist modes in the order the up and down keys step through them. */
    static final int[] MODES = {0, 1, 3, 5, 7, 8, 9};
    /** Addresses of the trip and total blocks of the eco, tour, sport and auto modes. */
    static final int[] TRIP_BLOCKS = {0x011C, 0x016C, 0x01A8, 0x01BC};
    static final int[] TOTAL_BLOCKS = {0x0054, 0x00A4, 0x00E0, 0x00F4};
    static final int ERROR_LOG = 0x0298, ERROR_BITMAP = 0x02C0, USERNAME = 0x035E, DEALER = 0x037E;

    public final String name;
    public final String address;
    private final byte[][] memory = new byte[0x25][];
    private final BluetoothDevice device;
    private final HandlerThread radio = new HandlerThread("bike radio");
    private final Handler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final BluetoothGattCharacteristic notifier =
            new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private volatile boolean connected, master, advertising = true;

    // the ride
    private volatile int speed;
    private volatile int assistMode = 1;
    private volatile boolean light;
    private final TreeSet<Integer> errors = new TreeSet<Integer>();
    private int errorLogNext;
    private double soc = 75;
    private long odoCm = 123_450_000L;
    private long tripCm = 1_230_000L;
    private int tripSeconds = 2_460, maxSpeed10 = 285;
    // the battery's records
    private final int designCapacity = 11600, fullChargeCapacity = 10440;
    private int fullCharges = 214, charges8590 = 42, charges = 356;

    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            if (!connected || !master) {
                return;
            }
            tick();
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (advertising && !connected) {
                byte[] record = advertisingRecord();
                for (BluetoothAdapter.LeScanCallback callback
                        : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().toArray(
                        new BluetoothAdapter.LeScanCallback[0])) {
                    // Every scan result here carries a fixed RSSI of -60, while a real radio
                    // reports a signal strength that varies.
                    callback.onLeScan(device, -60, record);
                }
            }
            main.postDelayed(this, 200);
        }
    };

    public Bike(String name, String address) {
        this.name = name;
        this.address = address;
        for (int unit : new int[]{DISPLAY, DRIVER, BATTERY}) {
            memory[unit] = new byte[0x400];
        }
        fillMemory();
        radio.start();
        handler = new Handler(radio.getLooper());
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        main.post(advertise);
    }

    private void fillMemory() {
        put(DISPLAY, 0x0009, 2, 0x15, 1, 0x03);
        put(DRIVER, 0x0009, 3, 0x02, 1, 0x10);
        put(BATTERY, 0x0009, 1, 0x07, 2, 0x01);
        setFrameNumber("RHX26A0000012345");
        setUsername("Rider");
        setDealer("City Bikes", "0412345678");
        // history of each mode: trip and total distance (cm), time (s) and average speed (0.1 km/h)
        int[][] trips = {{1_250_000, 3_600, 125}, {2_210_000, 5_400, 147}, {880_000, 1_500, 211}, {405_000, 1_100, 132}};
        for (int i = 0; i < 4; i++) {
            block(TRIP_BLOCKS[i], trips[i][0], trips[i][1], 180 + 40 * i, 250 + 20 * i, 60 + i, 85 + i, 12 + i, 30 + i, trips[i][2]);
            block(TOTAL_BLOCKS[i], trips[i][0] * 40, trips[i][1] * 38, 170 + 40 * i, 280 + 20 * i, 58 + i, 95 + i, 11 + i, 33 + i, trips[i][2] - 3);
        }
        // the thirteen info fields
        put(DISPLAY, 0x02D4, 0x01);
        putBE(DISPLAY, 0x0040, 12345, 4);
        putBE(DISPLAY, 0x0044, 2_844_000, 4);
        putBE(DISPLAY, 0x004A, 312, 2);
        put(DISPLAY, 0x004D, 92);
        putBE(DISPLAY, 0x01DA, 148, 2);
        put(DISPLAY, 0x01DC, 64);
        put(DISPLAY, 0x01DD, 71);
        putBE(DISPLAY, 0x01DE, 215, 2);
        putBE(DISPLAY, 0x01E2, 152, 2);
        putBE(DISPLAY, 0x01E4, 5_000_000, 4);
        putBE(DISPLAY, 0x0234, 8_840_000, 4);
        putBE(DISPLAY, 0x0270, 3_520_000, 4);
        put(DRIVER, 0x002B, 0x2E, 0x0A, 0xDF, 0x08, 0x4C, 0x3A, 0xB8, 0x50, 0x7D, 0x60, 0x6E, 0x05);
    }

    private void block(int address, int distCm, int seconds, int avgCurrent, int maxSpeed, int avgRpm,
                       int maxRpm, int avgTorque, int maxTorque, int avgSpeed) {
        putBE(DISPLAY, address, distCm, 4);
        putBE(DISPLAY, address + 4, seconds, 4);
        putBE(DISPLAY, address + 8, avgCurrent, 2);
        putBE(DISPLAY, address + 10, maxSpeed, 2);
        put(DISPLAY, address + 12, avgRpm, maxRpm);
        putBE(DISPLAY, address + 14, avgTorque, 2);
        putBE(DISPLAY, address + 16, maxTorque, 2);
        putBE(DISPLAY, address + 18, avgSpeed, 2);
    }

    private synchronized void put(int unit, int address, int... values) {
        for (int i = 0; i < values.length; i++) {
            memory[unit][address + i] = (byte) values[i];
        }
    }

    private synchronized void putBE(int unit, int address, long value, int count) {
        for (int i = 0; i < count; i++) {
            memory[unit][address + i] = (byte) (value >> (8 * (count - 1 - i)));
        }
    }

    private synchronized long getBE(int unit, int address, int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (memory[unit][address + i] & 0xff);
        }
        return value;
    }

    private synchronized void putText(int unit, int address, String text, int count) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(memory[unit], address, address + count, (byte) 0);
        System.arraycopy(bytes, 0, memory[unit], address, Math.min(count, bytes.length));
    }

    /** Bytes of a unit's parameter memory, as a read frame would answer them. */
    public synchronized byte[] memory(int unit, int address, int count) {
        return Arrays.copyOfRange(memory[unit], address, address + count);
    }

    public void setFrameNumber(String frameNumber) { putText(DISPLAY, 0x0027, frameNumber, 16); }
    public void setUsername(String username) { putText(DISPLAY, USERNAME, username, 32); }
    public void setDealer(String dealer, String phone) {
        putText(DISPLAY, DEALER, dealer, 56);
        putText(DISPLAY, DEALER + 56, phone, 28);
    }

    public void setSpeed(int kmh) { speed = kmh; }
    public int getAssistMode() { return assistMode; }
    public boolean isLightOn() { return light; }
    public boolean isConnected() { return connected; }
    public boolean isMaster() { return master; }
    /** Trip distance, odometer and trip average speed in the display's units of 0.1. */
    public synchronized long[] tripOdometerAverage10() {
        return new long[]{tripCm / 10_000, odoCm / 10_000, tripCm * 36 / 100 / tripSeconds};
    }

    /** The driver reports an error: it is logged with the odometer and set in the error bitmap. */
    public synchronized void raiseError(int code) {
        errors.add(code);
        int entry = ERROR_LOG + 5 * (errorLogNext++ % 8);
        put(DISPLAY, entry, code);
        putBE(DISPLAY, entry + 1, odoCm, 4);
        writeBitmap();
    }

    private void writeBitmap() {
        int[] nodes = new int[7];
        for (int code : errors) {
            nodes[(code >> 4) - 1] |= 1 << (code & 0x0F);
        }
        for (int i = 0; i < nodes.length; i++) {
            putBE(DISPLAY, ERROR_BITMAP + 2 * i, nodes[i], 2);
        }
    }

    /** The bike goes out of range: the link drops and it stops advertising. */
    public void loseLink() {
        advertising = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    shadowOf(gatt).notifyDisconnection(address);
                }
            }
        });
    }

    public void powerOff() {
        advertising = false;
        main.removeCallbacks(advertise);
        radio.quitSafely();
    }

    // ---- the radio ----

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(new byte[0]);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                if (!connected) {
                    master = false;
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
                // the app has found the characteristic and turned its notifications on
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        send(frame(0x08, 0x61));
                    }
                }, 100);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] chunk = c.getValue().clone();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onWritten(chunk);
                    }
                });
                app.onCharacteristicWrite(g, c, status);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(address);
            }
        }, 50);
    }

    /** Joins the written chunks into frames; a frame with a wrong checksum is dropped. */
    private void onWritten(byte[] chunk) {
        received.write(chunk, 0, chunk.length);
        byte[] buffer = received.toByteArray();
        int start = 0;
        while (buffer.length - start >= 5) {
            if ((buffer[start] & 0xff) != 0xFF || (buffer[start + 1] & 0xff) != 0xFF) {
                start++;
                continue;
            }
            int total = (buffer[start + 4] & 0xff) + 6;
            if (buffer.length - start < total) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buffer, start, start + total);
            start += total;
            if (checksum(frame, frame.length - 1) == frame[frame.length - 1]) {
                handle(frame);
            }
        }
        received.reset();
        received.write(buffer, start, buffer.length - start);
    }

    private void handle(byte[] f) {
        int ctl = f[2] & 0xff, opc = f[3] & 0xff;
        if (ctl == 0x88 && opc == 0x61) {
            master = false;                                   // slave request: the stream stops
        } else if (ctl == 0x88 && opc == 0x81) {
            key(f[5] & 0xff);
        } else if (ctl == DISPLAY && opc == 0x60) {
            send(frame(0xA1, 0x60));                          // master request: the display runs the bike
            if (!master) {
                master = true;
                handler.postDelayed(stream, 1000);
            }
        } else if ((ctl == DISPLAY || ctl == DRIVER || ctl == BATTERY) && opc == 0x41) {
            int address = (f[5] & 0xff) | (f[6] & 0xff) << 8, count = f[7] & 0xff;
            byte[] payload = new byte[3 + count];
            System.arraycopy(f, 5, payload, 0, 3);
            System.arraycopy(memory(ctl, address, count), 0, payload, 3, count);
            send(frame(ctl | 0x80, 0x41, payload));
        } else if ((ctl == DISPLAY || ctl == DRIVER || ctl == BATTERY) && opc == 0x40) {
            int address = (f[5] & 0xff) | (f[6] & 0xff) << 8, count = f[7] & 0xff;
            synchronized (this) {
                System.arraycopy(f, 8, memory[ctl], address, count);
            }
            send(frame(ctl | 0x80, 0x40));
        } else if (ctl == BATTERY && opc == 0xC1) {
            send(frame(0xA4, 0xC1, capacity()));
        } else if (ctl == BATTERY && opc == 0xC7) {
            send(frame(0xA4, 0xC7, le(fullCharges, 2), le(charges8590, 2), le(charges, 2)));
        }
    }

    private void key(int key) {
        if (key == 0x04) {
            light = !light;
            return;
        }
        int index = Arrays.binarySearch(MODES, assistMode);
        if (key == 0x02 && index < MODES.length - 1) {
            assistMode = MODES[index + 1];
        } else if (key == 0x01 && index > 0) {
            assistMode = MODES[index - 1];
        }
    }

    /** One second of riding in master mode, then the frames the display sends for it. */
    private synchronized void tick() {
        int factor = assistFactor();
        int power = speed > 0 ? factor * speed : 0;
        if (speed > 0) {
            long cm = speed * 100_000L / 3600;
            odoCm += cm;
            tripCm += cm;
            tripSeconds++;
            maxSpeed10 = Math.max(maxSpeed10, speed * 10);
            soc = Math.max(0, soc - power / 3600.0 / 4.17);
            int mode = modeBlock();
            if (mode >= 0) {
                for (int address : new int[]{TRIP_BLOCKS[mode], TOTAL_BLOCKS[mode]}) {
                    long dist = getBE(DISPLAY, address, 4) + cm, time = getBE(DISPLAY, address + 4, 4) + 1;
                    putBE(DISPLAY, address, dist, 4);
                    putBE(DISPLAY, address + 4, time, 4);
                    putBE(DISPLAY, address + 18, dist * 36 / 100 / time, 2);
                }
            }
        }
        int rsoc = (int) soc;
        int avgSpeed10 = (int) tripOdometerAverage10()[2];
        int range10 = factor > 0 ? rsoc * 48 * 10 / factor : 0;
        int flags = errors.isEmpty() ? 0 : 0x02;
        send(frame(0x02, 0x82, new byte[]{0, 0, (byte) assistMode, (byte) (light ? 0x08 : 0), 0, 0, 0, 0},
                le(avgSpeed10, 2), new byte[2], le(range10, 2), le(power, 2), le(maxSpeed10, 2),
                le(tripSeconds / 60, 3), le(tripCm / 10_000, 3), le(odoCm / 10_000, 3), new byte[]{(byte) flags}));
        send(frame(0x82, 0xA1, new byte[]{0}, le(speed, 2), new byte[2], le(power * 10 / 36, 2), new byte[2],
                le(speed > 0 ? 100 + 30 * factor : 0, 2), new byte[]{(byte) (speed * 3), 0, 0, 0, 0, (byte) rsoc, 0}));
        send(frame(0x84, 0xC1, capacity()));
        send(frame(0x84, 0xCF, 0));                            // not charging while it rides
        if (!errors.isEmpty()) {
            send(frame(0x82, 0xA3, errors.first()));
        }
        send(frame(0x08, 0x81));
    }

    private int assistFactor() {
        int[] factors = {0, 2, 3, 4, 5, 7, 4};
        return factors[Arrays.binarySearch(MODES, assistMode)];
    }

    /** eco and eco+ ride in the eco block, tour and tour+ in the tour block; off in none. */
    private int modeBlock() {
        switch (assistMode) {
            case 1: case 3: return 0;
            case 5: case 7: return 1;
            case 8: return 2;
            case 9: return 3;
            default: return -1;
        }
    }

    private byte[] capacity() {
        int rsoc = (int) soc;
        return concat(new byte[]{(byte) rsoc}, le(fullChargeCapacity * rsoc / 100, 2),
                le(fullChargeCapacity, 2), le(designCapacity, 2));
    }

    private byte[] advertisingRecord() {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        return concat(new byte[]{2, 0x01, 0x06, (byte) (text.length + 1), 0x09}, text);
    }

    /** Sends one frame as notifications of at most 20 bytes. */
    private void send(byte[] frame) {
        // This stub notifies as soon as the link is up, whether or not the app has enabled
        // notifications. A real peripheral notifies only after the client sets the
        // characteristic's configuration descriptor.
        if (!connected || app == null) {
            return;
        }
        // This stub always cuts at 20 bytes and ignores any larger MTU the app requests. A real
        // link can carry up to the agreed MTU minus 3 bytes per notification.
        for (int i = 0; i < frame.length; i += 20) {
            notifier.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            app.onCharacteristicChanged(gatt, notifier);
        }
    }

    static byte[] frame(int ctl, int opc, Object... parts) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                payload.write((byte[]) part, 0, ((byte[]) part).length);
            } else {
                payload.write((Integer) part);
            }
        }
        byte[] body = payload.toByteArray();
        byte[] frame = new byte[body.length + 6];
        frame[0] = frame[1] = (byte) 0xFF;
        frame[2] = (byte) ctl;
        frame[3] = (byte) opc;
        frame[4] = (byte) body.length;
        System.arraycopy(body, 0, frame, 5, body.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        return frame;
    }

    static byte checksum(byte[] frame, int end) {
        int sum = 0;
        for (int i = 2; i < end; i++) {
            sum += frame[i] & 0xff;
        }
        return (byte) -sum;
    }

    static byte[] le(long value, int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
