package az_88363.cloudnest.com.az_88363.devicemgr;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

/**
 * Test stand-in for one logger: plays its side of the BLE link through Robolectric's Bluetooth
 * shadows, as /work/shared/logger-protocol.md describes it. Create it after
 * shadowOf(adapter).setEnabled(true), then set its public state fields.
 * <ul>
 * <li>State: bleName ("NiceLogger"), sn, name (7 chars), meterType (0 T, 1 T1+T2, 2 T+RH,
 * 3 T+RH+P), mode (0 Standby, 1 Record, 2 Stopped), degC, inHg, usePassword, settingLogging,
 * password, alarmFlag (b7 ch1 Hi, b6 ch1 Lo ... b2 ch3 Lo), val1..val3 (raw: °F×10, %×10,
 * hPa×10; 32767-n shows as En), version, battery.
 * Settings for 0x73: settingFlags (b7 start on time, b6 stop on time, b5 stop when full,
 * b4 delayed start, b3 cumulative alarm), sampleRate (s), delayStart (10-min steps), alarmCount
 * (5-min steps), logStart / logStop / clock (seconds since 2000-01-01 local, see since2000).
 * Alarms for 0x61: alarmEnable (b7 Hi1, b6 Lo1, b5 Hi2, b4 Lo2, b3 Hi3, b2 Lo3), limits
 * {Hi1, Lo1, Hi2, Lo2, Hi3, Lo3}. Read-out: records (one short[] of 1, 2 or 3 values per
 * reading, oldest first; advertised as logPoint) and newest (time of the last reading).</li>
 * <li>advertise() sends record() (the 31-byte scan record built from the state) to every LE scan
 * callback registered on the adapter; deliver(bytes) sends any record.</li>
 * <li>GATT: when DeviceMgr.connect opens a gatt on this device, the stand-in plays the connection
 * and the discovery of service fff0 (fff1 write, fff2 notify with its 2902 descriptor) on its own
 * thread. Each write to fff1 is kept in received and answered at once, on the writing thread,
 * with notifications on fff2 computed from the state: 0x73 settings, 0x61 alarms, 0x64 read-out
 * (count and records per frame, newest time, then one notification per frame, the last frame
 * shortened); any other command is applied to the state (0x49 name, 0x4E sn, 0x50 units and
 * password, 0x53 settings, 0x41 alarms, 0x58 start / stop, 0x43 clock) and answered with its
 * command byte. shadowOf(gatt).getGattCallback() is then the stand-in's: it passes connection
 * changes, discovery and notifications on to the app's callback.</li>
 * <li>Faults: silent (keeps writes, never answers), settingsReply GARBAGE or NONE for 0x73,
 * dropLink() ends the link from the logger's side.</li>
 * </ul>
 * The link comes up on another thread, which is why DeviceMgr.btStatus is volatile; the answers
 * arrive inside DeviceMgr.sendData. Set TimeZone.setDefault for fixed read-out times.
 */
public class FakeLogger {
    /**
     * NORMAL answers 0x73. GARBAGE sends only a 3-byte frame starting 0x37. NONE sends nothing.
     */
    public enum Reply { NORMAL, GARBAGE, NONE }

    static final UUID FFF0 = uuid("fff0"), FFF1 = uuid("fff1"), FFF2 = uuid("fff2");

    public final BluetoothDevice device;
    public String bleName = "NiceLogger";
    public long sn = 0x1234abcdL;
    public String name = "Logger1";
    public int meterType, mode, password, alarmFlag, version = 10, battery = 90;
    public boolean degC, inHg, usePassword, settingLogging;
    public short val1 = 770, val2 = 455, val3 = 10132;
    public int settingFlags, sampleRate = 60, delayStart, alarmCount;
    public long logStart, logStop, clock;
    public int alarmEnable;
    public short[] limits = new short[6];
    public List<short[]> records = new ArrayList<>();
    public Date newest = new Date();

    /**
     * volatile: these are set by the test thread and read on the link thread.
     */
    public volatile boolean silent;
    public volatile Reply settingsReply = Reply.NORMAL;
    /**
     * Synchronized: writes arrive on the link thread while the test thread reads.
     */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    volatile BluetoothGatt gatt;
    volatile BluetoothGattCallback app;

    public FakeLogger(String mac) {
        device = adapter().getRemoteDevice(mac);
        // Every gatt connection opened on this device goes through onNewGatt.
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /**
     * Expands a 16-bit id with the Bluetooth base UUID.
     */
    static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Seconds from 2000-01-01 00:00:00 in the default time zone to d, as the logger counts time. */
    public static long since2000(Date d) {
        // GregorianCalendar months start at 0, so this is 1 January in the default zone.
        // 2000-01-01 00:01:00 local gives 60.
        return (d.getTime() - new GregorianCalendar(2000, 0, 1).getTimeInMillis()) / 1000;
    }

    public byte[] record() {
        byte[] r = new byte[31];
        // Flags AD (length 2, type 1, value 6), then manufacturer data (type 0xFF). Its length
        // 0x1B = 27 covers the type byte plus the 26 bytes up to index 30.
        r[0] = 2; r[1] = 1; r[2] = 6; r[3] = 0x1B; r[4] = (byte) 0xFF;
        put(r, 5, sn, 4);
        // The name is cut or space-padded to 7 characters, keeping the low 8 bits of each char.
        for (int i = 0; i < 7; i++) r[9 + i] = (byte) (i < name.length() ? name.charAt(i) : ' ');
        r[16] = (byte) meterType;
        // mode takes the top two bits: mode 2 gives 0x80.
        r[17] = (byte) (mode << 6 | (degC ? 0x20 : 0) | (inHg ? 0x10 : 0) | (usePassword ? 2 : 0) | (settingLogging ? 1 : 0));
        r[18] = (byte) alarmFlag;
        put(r, 19, val1, 2); put(r, 21, val2, 2); put(r, 23, val3, 2);
        put(r, 25, password, 2);
        r[27] = (byte) version;
        // The record count is sent as logPoint, 2 bytes big-endian.
        put(r, 28, records.size(), 2);
        r[30] = (byte) battery;
        return r;
    }

    public void advertise() {
        deliver(record());
    }

    public void deliver(byte[] scanRecord) {
        shadowOf(device).setName(bleName);
        // Iterates a copy, so a callback that stops scanning during onLeScan does not disturb the
        // loop. The RSSI is fixed at -60.
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            cb.onLeScan(device, -60, scanRecord);
        }
    }

    /** The logger ends the link: the app's gatt callback hears STATE_DISCONNECTED. */
    public void dropLink() {
        // Needs a link opened through onNewGatt first. Before that, gatt and app are null.
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    void onNewGatt(final BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        final BluetoothGattCallback appCb = sg.getGattCallback();
        // The shadow hands each write to the callback's onCharacteristicWrite: answer from there.
        // The rest goes on to the app's callback.
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic ch, int status) {
                onWrite(ch.getValue());
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gt, int status, int newState) {
                appCb.onConnectionStateChange(gt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gt, int status) {
                appCb.onServicesDiscovered(gt, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gt, BluetoothGattCharacteristic ch) {
                appCb.onCharacteristicChanged(gt, ch);
            }
        });
        // Set before the thread starts, so send and dropLink see this link.
        gatt = g;
        app = appCb;
        new Thread(new Runnable() {
            public void run() {
                // connectGatt must have returned: the app's callbacks use the gatt it keeps.
                long end = System.currentTimeMillis() + 10000;
                // If the app never stores this gatt within 10 s, the link silently never comes up.
                while (DeviceMgr.getInstance().bluetoothGatt != g) {
                    if (System.currentTimeMillis() > end) return;
                    try { Thread.sleep(5); } catch (InterruptedException e) { return; }
                }
                appCb.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                // The app asked for discovery above; the service is offered now, so the shadow's
                // discovery reports it afterwards, as a real stack does.
                shadowOf(g).addDiscoverableService(service());
                g.discoverServices();
            }
        }).start();
    }

    static BluetoothGattService service() {
        BluetoothGattService s = new BluetoothGattService(FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(FFF1, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(FFF2,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 2902 is the client characteristic configuration descriptor the app writes to turn
        // notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(notify);
        return s;
    }

    void send(byte[] value) {
        // Valid only after discovery has offered service fff0.
        BluetoothGattCharacteristic ch = gatt.getService(FFF0).getCharacteristic(FFF2);
        ch.setValue(value);
        app.onCharacteristicChanged(gatt, ch);
    }

    void onWrite(byte[] c) {
        // Cloned so later changes to the written array do not alter the record.
        received.add(c.clone());
        if (silent) return;
        int cmd = c[0] & 0xFF;
        if (cmd == 0x73) {
            // GARBAGE sends a frame that is not a 0x73 answer, then nothing else.
            if (settingsReply == Reply.GARBAGE) send(new byte[]{0x37, 0x00, 0x01});
            if (settingsReply != Reply.NORMAL) return;
            byte[] r = new byte[14];
            // 14 bytes: command, flags, rate (2), delay, alarm count, start (4), stop (4), all
            // big-endian.
            r[0] = 0x73; r[1] = (byte) settingFlags;
            put(r, 2, sampleRate, 2);
            r[4] = (byte) delayStart; r[5] = (byte) alarmCount;
            put(r, 6, logStart, 4); put(r, 10, logStop, 4);
            send(r);
        } else if (cmd == 0x61) {
            byte[] r = new byte[14];
            r[0] = 0x61; r[1] = (byte) alarmEnable;
            // Negative limits go out in two's complement: -220 becomes FF 24.
            for (int i = 0; i < 6; i++) put(r, 2 + 2 * i, limits[i], 2);
            send(r);
        } else if (cmd == 0x64) {
            readOut(c);
        } else {
            apply(c);
            send(new byte[]{c[0]});
        }
    }

    void readOut(byte[] c) {
        // Frame data is 9×1×2, 4×2×2 or 3×3×2 bytes: 18, 16 or 18, before the two trailing zeros.
        int channels = meterType == 0 ? 1 : meterType == 3 ? 3 : 2;
        int perFrame = meterType == 0 ? 9 : meterType == 3 ? 3 : 4;
        int total = records.size();
        // Address 0 asks for the count and readings per frame. All FF asks for the newest time.
        // Anything else is a 1-based first and last frame, 2 bytes each.
        if (get(c, 1, 4) == 0) {
            send(new byte[]{(byte) (total >> 8), (byte) total, (byte) perFrame});
        } else if (get(c, 1, 4) == 0xFFFFFFFFL) {
            byte[] r = new byte[4];
            put(r, 0, since2000(newest), 4);
            send(r);
        } else {
            // Frames past the data are skipped. With 10 type-0 readings, frame 2 holds only
            // reading 10.
            for (int f = (int) get(c, 1, 2); f <= get(c, 3, 2) && (f - 1) * perFrame < total; f++) {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                for (int i = (f - 1) * perFrame; i < Math.min(f * perFrame, total); i++) {
                    for (int v = 0; v < channels; v++) {
                        // write keeps only the low 8 bits, so the high byte goes first, then the
                        // low byte.
                        frame.write(records.get(i)[v] >> 8);
                        frame.write(records.get(i)[v]);
                    }
                }
                // Every frame ends with two zero bytes.
                frame.write(0);
                frame.write(0);
                send(frame.toByteArray());
            }
        }
    }

    void apply(byte[] c) {
        switch (c[0]) {
            case 0x49: name = new String(c, 1, 7); break;
            case 0x4E: sn = get(c, 1, 4); break;
            case 0x43: clock = get(c, 1, 4); break;
            // 0 sets Record (1). Any other value sets Stopped (2).
            case 0x58: mode = c[1] == 0 ? 1 : 2; break;
            case 0x50:
                degC = (c[1] & 0x80) != 0;
                inHg = (c[1] & 0x40) != 0;
                usePassword = (c[1] & 0x08) != 0;
                password = (int) get(c, 2, 2);
                break;
            case 0x53:
                // The low four bits move to b7..b4 and bit 4 moves to b3. For example, 0x12
                // becomes 0x28. c[2] is not read.
                settingFlags = (c[1] & 0x0F) << 4 | (c[1] & 0x10) >> 1;
                sampleRate = (int) get(c, 3, 2);
                delayStart = c[5] & 0xFF;
                alarmCount = c[6] & 0xFF;
                logStart = get(c, 7, 4);
                logStop = get(c, 11, 4);
                settingLogging = true;
                break;
            case 0x41:
                alarmEnable = 0;
                for (int i = 0; i < 6; i++) {
                    // Each alarm is 3 bytes: an ASCII '1' to switch it on, then a 2-byte limit.
                    // Alarm i sets bit 0x80 >> i.
                    if (c[1 + 3 * i] == '1') alarmEnable |= 0x80 >> i;
                    limits[i] = (short) get(c, 2 + 3 * i, 2);
                }
                break;
        }
    }

    /**
     * Big-endian. Only the low n bytes of v are written, and higher bits are dropped.
     */
    static void put(byte[] b, int at, long v, int n) {
        for (int i = 0; i < n; i++) b[at + i] = (byte) (v >> (8 * (n - 1 - i)));
    }

    /**
     * Unsigned big-endian, so four FF bytes give 0xFFFFFFFFL, not -1.
     */
    static long get(byte[] b, int at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) v = v << 8 | (b[at + i] & 0xFF);
        return v;
    }
}
