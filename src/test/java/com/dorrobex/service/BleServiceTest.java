/*
 * Drives BleService through APIModuleDemo under Robolectric, with a shadow adapter and device in
 * place of the radio. initData binds a service instance the test holds, scanFinds fires the single
 * LE scan callback, and connect gives the device its GATT service and reports the link up. What
 * the page received is read back from the log lines the UZModuleContext writes, and what the
 * service sent from the shadow application's broadcasts. Output from the service's read thread
 * arrives late, so assertions wait through await or sleeps, and tearDown drops every link so no
 * loop outlives its test.
 */
package com.dorrobex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorrobex.moduleDemo.APIModuleDemo;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The page's initData, connection state, data relay, the started service, no BLE. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    /**
     * Kept so a test can call initData again on the same module, as the page does after a link
     * loss.
     */
    private APIModuleDemo module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The name the service connects to; devices with any other name or none are expected to be
        // skipped.
        shadowOf(device).setName("MyService");
    }

    // Ends each link, and with it the service's read loop, before the next test.
    @After
    public void tearDown() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void bleFeature() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    // The page's initData(callback), with BleService bound as Android would bind it.
    private BleService initData(UZModuleContext page) {
        bleFeature();
        // Created directly rather than by bindService so the test holds the instance; the next
        // call makes bindService hand out this instance's binder.
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));
        module = new APIModuleDemo(new UZWebView(app));
        module.jsmethod_initData(page);
        // Runs the queued onServiceConnected, which sets the context and starts the scan; without
        // it no scan callback would be registered yet.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private void scanFinds(BluetoothDevice found) {
        // Reports the device as found at -50 dBm with an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(found, -50, new byte[0]);
    }

    // The device: service fff0 with a readable characteristic 2a19 first, then 1601.
    private BluetoothGatt connect() {
        scanFinds(device);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Added before notifyConnection so that a discovery the service starts once connected
        // already finds fff0.
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // 2a19 comes first and holds 9, so relaying [1,200] shows that 1601 and not simply the
        // first readable characteristic is read.
        gattService.addCharacteristic(characteristic("00002a19", new byte[]{9}));
        // (byte) 200 is stored as -56: the page should see 200 and the broadcast -56.
        gattService.addCharacteristic(characteristic("00001601", new byte[]{1, (byte) 200}));
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    private static BluetoothGattCharacteristic characteristic(String id, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString(id + "-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        c.setValue(value);
        return c;
    }

    private static List<String> page() {
        return ShadowLog.getLogsForTag("UZModuleContext").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private List<String> broadcasts() {
        // Copies the list first because the service thread may broadcast while it is streamed;
        // send_data carries bytes shown signed, other actions a string, e.g. "2:1003".
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().map(i -> i.getAction() + ":"
                + (i.getAction().equals("send_data") ? Arrays.toString(i.getByteArrayExtra("data"))
                : i.getStringExtra("data"))).collect(Collectors.toList());
    }

    // The read loop runs on the service's own thread.
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 s, then asserts once more so that a timeout
        // fails the test.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void initDataConnectsAndRelaysTheReadsOf1601Only() throws Exception {
        initData(new UZModuleContext());
        connect();
        await(() -> page().size() >= 2);
        assertEquals(Arrays.asList("{\"data\":\"1003\"}", "{\"data\":[1,200]}"), page().subList(0, 2));
        // The broadcasts mirror the page results: action 2 with 1003 for the connect, then the raw
        // bytes, still signed.
        assertEquals(Arrays.asList("2:1003", "send_data:[1, -56]"), broadcasts().subList(0, 2));
    }

    @Test
    public void linkLossIsReportedAndInitDataReconnects() throws Exception {
        initData(new UZModuleContext());
        BluetoothGatt gatt = connect();
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        Thread.sleep(700); // past the next turn of the read loop, which must have ended
        assertEquals("{\"data\":\"9003\"}", page().get(page().size() - 1));
        assertTrue(broadcasts().contains("0:9003"));

        // A new initData with a fresh context binds again and starts a new scan; after the device
        // is found the page must get 1003 and the device must still show a single GATT.
        module.jsmethod_initData(new UZModuleContext());
        shadowOf(Looper.getMainLooper()).idle();
        scanFinds(device);
        assertEquals("{\"data\":\"1003\"}", page().get(page().size() - 1));
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    // The link drops while the page's callback still takes the data of a read.
    @Test
    public void aLinkLostDuringAReadEndsTheReadLoop() throws Exception {
        BleService service = initData(new UZModuleContext() {
            @Override
            public void success(JSONObject ret, boolean delete) {
                // Only read results carry an array, so the link drops exactly while a read is
                // being handed over, not on the 1003 state.
                if (ret.opt("data") instanceof JSONArray) {
                    shadowOf(device).getBluetoothGatts().forEach(g -> shadowOf(g).notifyDisconnection(device.getAddress()));
                }
            }
        });
        AtomicInteger dispatched = new AtomicInteger(); // two lines a message; a spinning loop logs thousands
        // The Looper logs a line before and after each message it dispatches on the service
        // thread, so this counts messages handled.
        service.serviceHandler.getLooper().setMessageLogging(line -> dispatched.incrementAndGet());
        connect();
        await(() -> broadcasts().contains("0:9003"));
        Thread.sleep(300);
        // Under 10 lines means at most four messages, so the loop stopped after the loss instead
        // of posting itself again.
        assertTrue(dispatched.get() < 10);
    }

    @Test
    public void aNewScanEndsTheLastThreadAndDestroyReleasesThreadScanAndGatt() throws Exception {
        BleService service = initData(new UZModuleContext());
        BluetoothGatt gatt = connect();
        Thread first = service.serviceHandler.getLooper().getThread();
        // A second scan must start a new thread and end the first within 2 s.
        service.scan();
        first.join(2000);
        assertFalse(first.isAlive());
        Thread second = service.serviceHandler.getLooper().getThread();
        // Destroying must end the current thread, close the GATT and leave no LE scan callback
        // registered.
        service.onDestroy();
        second.join(2000);
        assertFalse(second.isAlive());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void devicesOfAnotherNameOrNoneAreIgnored() {
        initData(new UZModuleContext());
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        // The first hit has no name set yet, the second the name Other; neither may lead to a GATT
        // or a page result.
        scanFinds(other);
        shadowOf(other).setName("Other");
        scanFinds(other);
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        assertTrue(page().isEmpty());
    }

    @Test
    public void startedServiceReportsByBroadcastOnly() throws Exception {
        bleFeature();
        // Started rather than bound: setModuleContext is never called, so callback() returns early
        // and only the broadcasts show the work.
        Robolectric.buildService(BleService.class).create().startCommand(0, 1);
        connect();
        // Two equal send_data broadcasts show that the loop reads 1601 repeatedly, not once.
        await(() -> broadcasts().stream().filter("send_data:[1, -56]"::equals).count() >= 2);
        assertEquals("2:1003", broadcasts().get(0));
        assertTrue(page().isEmpty());
    }

    @Test
    public void withoutBleTheServiceShowsAToastAndDoesNotScan() {
        // FEATURE_BLUETOOTH_LE is left unset here, so creation alone must toast and the later scan
        // must register nothing.
        BleService service = Robolectric.buildService(BleService.class).create().get();
        assertEquals("BLE is Not Supported", ShadowToast.getTextOfLatestToast());
        service.scan();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
