/*
 * Drives the BleMeter Unity plug-in from a Robolectric host. Each test resets BleMeter's static
 * state, calls its static entry points in the order Unity's scripts would, and runs the main
 * looper so that posted work executes. It then reads what reached Unity from UnityPlayer.messages,
 * filtered by method name. Bluetooth is played through the adapter, device and GATT shadows:
 * advertisements are pushed into the registered LE scan callbacks, and services are made
 * discoverable before a connection is notified. The last two tests drive BTWrapperEx directly
 * through anonymous subclasses.
 */
package com.solvenex.blemeter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelsanix.ble.wrapper.BTWrapperEx;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * BleMeter run as Unity runs it: this test is the host. UnityPlayer.currentActivity is a Robolectric
 * activity, entry points are called as Unity's C# calls them, what reaches Unity is read from
 * UnityPlayer.messages, and the logger is played through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BleMeterTest {
    /**
     * Address of the logger the tests scan and connect to; the connect tests expect it as the
     * prefix of every DeviceState message after init.
     */
    static final String ADDR = "11:22:33:44:55:66";
    /**
     * Client Characteristic Configuration descriptor UUID; the notify characteristic needs this
     * descriptor so that enabling notifications has somewhere to write ENABLE_NOTIFICATION_VALUE,
     * which the connect test checks.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    BluetoothAdapter adapter;

    @BeforeClass
    public static void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true"); // bindService starts the manifest's service
    }

    @AfterClass
    public static void stopBindingRealServices() {
        // Cleared after the class so that real service binding does not carry over into other test
        // classes run in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Before
    public void host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        ReflectionHelpers.setStaticField(BleMeter.class, "mBTWrapper", null);
        ReflectionHelpers.setStaticField(BleMeter.class, "_unityActivity", null);
        ReflectionHelpers.setStaticField(BleMeter.class, "bConnected", false);
    }

    /**
     * Runs everything queued on the main looper without advancing the clock; callbacks that
     * BleMeter or the library post only reach UnityPlayer.messages after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages sent to Unity's method, without the game object's name. */
    static List<String> sent(String method) {
        List<String> out = new ArrayList<>();
        String prefix = "BleMeterPlugin#." + method + "(";
        for (String m : UnityPlayer.messages) {
            if (m.startsWith(prefix)) out.add(m.substring(prefix.length(), m.length() - 1));
        }
        return out;
    }

    void init() {
        // Must run first in the BleMeter tests: afterwards the only DeviceState message is
        // "init|ok", which later assertions expect at the head of the list.
        ReflectionHelpers.callStaticMethod(BleMeter.class, "initBleService"); // private: Unity calls it by name
        idle();
        assertEquals(asList("init|ok"), sent("DeviceState"));
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    void advertise(BluetoothDevice device, byte... record) {
        // Hands the record to every registered LE scan callback with RSSI -60, as if the adapter
        // heard it; while no scan is running there are no callbacks, so nothing is delivered.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, record);
        }
        idle();
    }

    /** A logger seen by a scan that Unity has stopped again. */
    BluetoothDevice scanned() {
        // BleMeter connects only to an address it has seen in a scan (see the unscanned-address
        // test), so the connect tests start here.
        BleMeter.onUnityStartScan();
        idle();
        BluetoothDevice device = device(ADDR, "NiceLogger");
        advertise(device, (byte) 2, (byte) 1, (byte) 6);
        BleMeter.onUnityStopScan();
        idle();
        return device;
    }

    @Test
    public void scanReportsEveryAdvertisementAndCountsDownUntilUnityStopsIt() {
        init();
        BleMeter.onUnityStartScan();
        idle();
        BluetoothDevice device = device(ADDR, "NiceLogger");
        advertise(device, (byte) 2, (byte) 1, (byte) 6);
        // Both advertisements from the same device are reported, with the record rendered as
        // comma-separated upper-case hex: bytes 0x1B, 0xFF give "1B,FF".
        advertise(device, (byte) 0x1B, (byte) 0xFF);
        assertEquals(asList(ADDR + "-NiceLogger|02,01,06", ADDR + "-NiceLogger|1B,FF"), sent("BleScanResult"));

        // Two seconds give two ScanTimer ticks, counting down by one from 2599999, and the scan is
        // still registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(asList("2599999", "2599998"), sent("ScanTimer"));
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // After Unity stops the scan, two more seconds add no tick and the scan callback is gone.
        BleMeter.onUnityStopScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(2, sent("ScanTimer").size());
    }

    @Test
    public void connectSendReceiveAndDisconnect() {
        init();
        BluetoothDevice device = scanned();
        BleMeter.onUnityDoConnect(ADDR);
        idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleMeter.UUID_SERVICE), 0);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(BleMeter.UUID_WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(BleMeter.UUID_READ),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        // Discovery finds the service with both characteristics, so DeviceState runs 1, 2, 4 and
        // notifications are enabled on the read characteristic.
        shadowOf(gatt).notifyConnection(ADDR);
        idle();
        assertEquals(asList("init|ok", ADDR + "|1", ADDR + "|2", ADDR + "|4"), sent("DeviceState"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(CCCD).getValue());

        // A scan request while connected registers no callback.
        BleMeter.onUnityStartScan();
        idle();
        assertTrue("no scan while connected", shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // The payload is the address followed by comma-separated hex bytes: ",01,FF" is written as
        // {0x01, 0xFF}.
        BleMeter.doSendData(ADDR + ",01,FF");
        idle();
        assertArrayEquals(new byte[]{1, (byte) 0xFF}, shadowOf(gatt).getLatestWrittenBytes());

        notify.setValue(new byte[]{(byte) 0xAA, (byte) 0xBB});
        // A notification of AA BB reaches Unity with each byte preceded by a comma, hence the
        // leading comma in "|,AA,BB".
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();
        assertEquals(asList(ADDR + "|,AA,BB"), sent("OnWriteDataOk"));

        // Disconnecting adds a fifth DeviceState, "|0", closes the GATT, and lets a later scan
        // register again.
        BleMeter.DisConnect(ADDR);
        idle();
        assertEquals(ADDR + "|0", sent("DeviceState").get(4));
        assertTrue(shadowOf(gatt).isClosed());
        BleMeter.onUnityStartScan();
        idle();
        assertFalse("scans again once disconnected", shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectFailsForUnscannedAddressAndMissingServiceAndNothingIsSentUnconnected() {
        init();
        BluetoothDevice device = scanned();
        // An address that no scan reported produces no state message and no GATT.
        BleMeter.onUnityDoConnect("AA:BB:CC:DD:EE:FF");
        idle();
        assertEquals(asList("init|ok"), sent("DeviceState"));

        BleMeter.onUnityDoConnect(ADDR);
        idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The only discoverable service carries the write characteristic's UUID rather than the
        // service UUID, so after 1 and 2 the plug-in reports 3, then 0, and closes the GATT.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString(BleMeter.UUID_WRITE), 0));
        shadowOf(gatt).notifyConnection(ADDR);
        idle();
        assertEquals(asList("init|ok", ADDR + "|1", ADDR + "|2", ADDR + "|3", ADDR + "|0"), sent("DeviceState"));
        assertTrue(shadowOf(gatt).isClosed());

        // After the failed connect, nothing is written.
        BleMeter.doSendData(ADDR + ",01");
        idle();
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void bleManagerTellsWhetherBluetoothIsOn() {
        // BLEManager answers "Yes" or "No" from whether the adapter is enabled.
        BleMeter.BLEManager();
        idle();
        shadowOf(adapter).setEnabled(false);
        BleMeter.BLEManager();
        idle();
        assertEquals(asList("Yes", "No"), sent("DeviceBleState"));
    }

    /** On a phone without BLE nothing is bound, so freeing the wrappers unbinds nothing. */
    @Test
    public void wrappersFreeWithoutBindingOnAPhoneWithoutBle() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // With this flag, unbinding a connection that was never bound throws, so the test fails if
        // freeing a wrapper unbinds without BLE.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does for a connection never bound
        ReflectionHelpers.callStaticMethod(BleMeter.class, "initBleService");
        ReflectionHelpers.callStaticMethod(BleMeter.class, "initBleService"); // frees the first wrapper
        BTWrapperEx wrapper = new BTWrapperEx(UnityPlayer.currentActivity) {};
        // Without BLE, initialisation returns false, and freeing afterwards must not throw.
        assertFalse(wrapper.initalBTWrapper());
        wrapper.freeBTWrapper();
    }

    /** The library's scan underneath: it ends after its seconds, and a name filter keeps only matching names. */
    @Test
    public void scanEndsAfterItsSecondsAndNameFilterDropsOtherDevices() {
        final List<String> events = new ArrayList<>();
        BTWrapperEx wrapper = new BTWrapperEx(UnityPlayer.currentActivity) {
            // Scanning starts only once initialisation has succeeded, with a name filter and a
            // two-second duration.
            @Override public void onInitBTWrapperOk() {
                setValidBTName("NiceLogger");
                doStartScan(2);
            }
            @Override public void onBleScanResult(String address, String name, byte[] data) {
                events.add(name);
            }
            @Override public void onBTScaning(int time) {
                events.add(Integer.toString(time));
            }
            @Override public void onBTScanEnd() {
                events.add("end");
            }
        };
        wrapper.initalBTWrapper();
        idle();
        // "NiceLogger 7" passes the filter; "SerialSPP" and the device with no name are dropped.
        advertise(device(ADDR, "NiceLogger 7"), (byte) 0);
        advertise(device("22:22:33:44:55:66", "SerialSPP"), (byte) 0);
        advertise(device("33:22:33:44:55:66", null), (byte) 0);
        // Three seconds cover the two-second scan: ticks 1 and 0, then the end event, after which
        // no scan callback remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(asList("NiceLogger 7", "1", "0", "end"), events);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        wrapper.freeBTWrapper();
    }
}
