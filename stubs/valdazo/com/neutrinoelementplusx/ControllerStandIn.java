/*
 * Stand-in for the six-circuit power controller (a device, not rebuilt here). It talks to the app
 * through Robolectric's own Bluetooth shadows, so the app's BLE code runs unchanged: powered on,
 * it enables the adapter and BLE, advertises its name to every LE scan callback about once a
 * second, accepts a GATT connection with the service and characteristic the app looks for, keeps
 * what the app writes and answers its requests as indications of at most 20 bytes on the main
 * looper. Currents and faults come from its own state: current = level x load, a circuit past its
 * limit or over 85 C trips, and a supply below the alarm voltage raises the under-voltage bit.
 */
package valdazo.com.neutrinoelementplusx;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Accepts a written frame only when its sync bytes, length byte, end byte and the payload size
 * that payload gives for its command all agree. It records the frame, runs update on the settings
 * held before the frame, and only then stores the new value, so a level write is checked for trips
 * at the old level. Replies are framed and split into 20-byte chunks, each posted 30 ms plus its
 * offset later and dropped if the link has changed in between. Advertising stops while a link is
 * held, and powerOff clears every pending post.
 */
public class ControllerStandIn {

    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** What it advertises; the app keeps devices whose name begins with DISTIData.nameMatchArray. */
    public String name = "Neutrino 1";
    public String version = "4.09";
    public double voltage = 12.6;
    public double temperatureC = 22.0;
    /** Amperes each circuit draws at level 100. */
    public final double[] load = {4, 3, 2, 2, 1, 1};

    public final byte[] levels = {100, 50, 0, 0, 0, 0};
    public final int[] limits = {0x1000, 0x1000, 0x1000, 0x1000, 0x1000, 0x1000};
    public final byte[] delays = new byte[6];
    public final byte[][] names = new byte[6][];
    public byte memoryFlags = 0, pwmFlags = (byte) 0x80;
    public int alarm = 0x1050;
    public final int[] setPoints = new int[6];
    public final byte[] relays = new byte[6];
    public final int[] generalStore1 = {0xF800, 0xF800, 0xF800, 0xF800, 0xF800, 0xF800};
    public int faults;
    /** Every frame it accepted, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    private final double[] currents = new double[6];
    private boolean on;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            byte[] n = name.getBytes(StandardCharsets.US_ASCII);
            byte[] record = new byte[31];
            byte[] head = {2, 0x01, 0x06, (byte) (n.length + 1), 0x09};
            System.arraycopy(head, 0, record, 0, head.length);
            System.arraycopy(n, 0, record, head.length, n.length);
            if (gatt == null) {
                for (BluetoothAdapter.LeScanCallback c : shadowOf(adapter).getLeScanCallbacks()) {
                    c.onLeScan(device, -60, record);
                }
            }
        }
    };

    public ControllerStandIn() {
        for (int i = 0; i < 6; i++) {
            names[i] = Arrays.copyOf(String.format(Locale.US, "%-16s", "Output " + (i + 1)).getBytes(StandardCharsets.US_ASCII), 16);
        }
    }

    public void powerOn() {
        on = true;
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(advertise);
    }

    /** Drops the link (the app sees a disconnection) and stops advertising. */
    public void powerOff() {
        on = false;
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            BluetoothGatt link = gatt;
            gatt = null;
            shadowOf(link).notifyDisconnection(ADDRESS);
        }
    }

    /** The last accepted frame with this command code, or null. */
    public byte[] lastFrame(int command) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((received.get(i)[3] & 0xFF) == command) {
                return received.get(i);
            }
        }
        return null;
    }

    private void accept(BluetoothGatt link) {
        if (!on) {
            return;
        }
        gatt = link;
        ShadowBluetoothGatt shadow = shadowOf(link);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(DISTIData.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(DISTIData.CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        handler.postDelayed(() -> shadow.notifyConnection(ADDRESS), 200);
    }

    /** Payload length of each command the app sends; requests carry none. */
    private static int payload(int command) {
        switch (command) {
            case 0xA3: case 0xA5: return 1;
            case 0xA6: return 2;
            case 0xA8: case 0xAA: return 12;
            case 0xB6: return 6;
            default:
                if (command >= 0xB0 && command <= 0xB5) return 17;
                if ((command >= 0xB8 && command <= 0xBD) || (command >= 0xC0 && command <= 0xC5)) return 1;
                if (command >= 0xC8 && command <= 0xCD) return 2;
                return 0;
        }
    }

    private void receive(byte[] f) {
        if (!on || f.length < 5 || f[0] != (byte) 0xBD || f[1] != (byte) 0xDB || (f[2] & 0xFF) != f.length
                || f[f.length - 1] != (byte) 0xFE || f.length != 5 + payload(f[3] & 0xFF)) {
            return; // not a frame: dropped
        }
        received.add(f);
        update();
        int c = f[3] & 0xFF;
        if (c >= 0xC0 && c <= 0xC5) {
            levels[c - 0xC0] = f[4];
            faults &= ~(3 << (2 * (c - 0xC0)));
        } else if (c >= 0xC8 && c <= 0xCD) {
            limits[c - 0xC8] = word(f, 4);
        } else if (c >= 0xB8 && c <= 0xBD) {
            delays[c - 0xB8] = f[4];
        } else if (c >= 0xB0 && c <= 0xB5) {
            names[c - 0xB0] = Arrays.copyOfRange(f, 4, 20);
        }
        switch (c) {
            case 0xA3: memoryFlags = f[4]; break;
            case 0xA5: pwmFlags = f[4]; break;
            case 0xA6: alarm = word(f, 4); break;
            case 0xA8: words(f, setPoints); break;
            case 0xAA: words(f, generalStore1); break;
            case 0xB6: System.arraycopy(f, 4, relays, 0, 6); break;
            case 0xA0:
                faults &= 0x7FFF;
                reply(0xA0, levels);
                break;
            case 0xA1: reply(0xA1, status()); break;
            case 0xA2: reply(0xA2, namesAndSettings()); break;
            case 0xA7: reply(0xA7, Arrays.copyOf(version.getBytes(StandardCharsets.US_ASCII), 4)); break;
            case 0xA9: reply(0xA9, bytes(setPoints)); break;
            case 0xAB: reply(0xAB, bytes(generalStore1)); break;
            case 0xB7: reply(0xB7, relays); break;
            default: break;
        }
    }

    /** Currents and trips from the levels, loads, limits and temperature, before each frame is handled. */
    private void update() {
        for (int i = 0; i < 6; i++) {
            currents[i] = limits[i] == 0 ? 0 : levels[i] / 100.0 * load[i];
            int trip = currents[i] > bcd(limits[i]) ? 1 : temperatureC > 85 && levels[i] != 0 ? 2 : 0;
            if (trip != 0) {
                levels[i] = 0;
                currents[i] = 0;
                faults |= (trip << (2 * i)) | 0x8000;
            }
        }
        faults = voltage < bcd(alarm) ? faults | 0x2000 : faults & ~0x2000;
    }

    private byte[] status() {
        boolean celsius = (memoryFlags & 0x80) != 0;
        double t = celsius ? temperatureC : temperatureC * 9 / 5 + 32;
        StringBuilder s = new StringBuilder(String.format(Locale.US, "%05.2fV ", voltage));
        s.append(String.format(Locale.US, "%-10s", String.format(Locale.US, "%.1f %s", t, celsius ? "C" : "F")));
        for (double a : currents) {
            s.append(String.format(Locale.US, "%05.2fA ", a));
        }
        byte[] text = s.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] p = Arrays.copyOf(text, text.length + 2);
        p[text.length] = (byte) (faults >> 8);
        p[text.length + 1] = (byte) faults;
        return p;
    }

    private byte[] namesAndSettings() {
        byte[] p = new byte[124];
        for (int i = 0; i < 6; i++) {
            System.arraycopy(names[i], 0, p, 20 * i, 16);
            byte[] settings = {levels[i], (byte) (limits[i] >> 8), (byte) limits[i], delays[i]};
            System.arraycopy(settings, 0, p, 20 * i + 16, 4);
        }
        byte[] tail = {memoryFlags, pwmFlags, (byte) (alarm >> 8), (byte) alarm};
        System.arraycopy(tail, 0, p, 120, 4);
        return p;
    }

    /** A frame as the controller sends it: sync, length, command, payload, 0xFE. */
    static byte[] frame(int command, byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0xBD;
        f[1] = (byte) 0xDB;
        f[2] = (byte) f.length;
        f[3] = (byte) command;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[f.length - 1] = (byte) 0xFE;
        return f;
    }

    /** Frames the payload and sends it back as indications of at most 20 bytes. */
    private void reply(int command, byte[] payload) {
        byte[] f = frame(command, payload);
        final BluetoothGatt link = gatt;
        for (int at = 0; at < f.length; at += 20) {
            final byte[] chunk = Arrays.copyOfRange(f, at, Math.min(at + 20, f.length));
            handler.postDelayed(() -> {
                if (gatt == link) {
                    characteristic.setValue(chunk);
                    app.onCharacteristicChanged(link, characteristic, chunk);
                }
            }, 30 + at);
        }
    }

    private static int word(byte[] f, int at) {
        return ((f[at] & 0xFF) << 8) | (f[at + 1] & 0xFF);
    }

    private static void words(byte[] f, int[] into) {
        for (int i = 0; i < into.length; i++) {
            into[i] = word(f, 4 + 2 * i);
        }
    }

    /** Big-endian 16-bit words as bytes. */
    static byte[] bytes(int... words) {
        byte[] b = new byte[2 * words.length];
        for (int i = 0; i < words.length; i++) {
            b[2 * i] = (byte) (words[i] >> 8);
            b[2 * i + 1] = (byte) words[i];
        }
        return b;
    }

    /** Four BCD digits with two decimals: 0x1050 is 10.50. */
    private static double bcd(int v) {
        return ((v >> 12) & 15) * 10 + ((v >> 8) & 15) + ((v >> 4) & 15) / 10.0 + (v & 15) / 100.0;
    }
}
