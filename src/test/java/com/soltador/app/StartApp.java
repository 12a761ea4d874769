/*
 * Runs the whole app once end to end and prints what each side saw, asserting nothing. It binds
 * BleService as the module would, lets the page call initData, plays a device named MyService that
 * is found, offers 1601 in service fff0, stays connected 1.3 s and drops, then opens
 * WXEntryActivity with a login result. The page's results come from the UZModuleContext log lines
 * and the broadcasts of the service and the activity from the shadow application, each in the
 * order sent.
 */
package com.soltador.app;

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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorrobex.moduleDemo.APIModuleDemo;
import com.dorrobex.service.BleService;
import com.soltador.app.wxapi.WXEntryActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.UUID;

/**
 * The app's start (README), not part of the test run. Robolectric is Android; this class plays
 * the other hosts: the APICloud engine and its page, the BLE device, and WeChat.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android: a phone with BLE, on which the module binds BleService.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Created directly so that its binder can be registered before the module calls
        // bindService.
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));

        // The APICloud engine: the page calls initData(callback).
        new APIModuleDemo(new UZWebView(app)).jsmethod_initData(new UZModuleContext());
        // Runs the queued onServiceConnected, which starts the scan the next lines answer.
        shadowOf(Looper.getMainLooper()).idle();

        // The device: "MyService" is found by the scan, connects, is read for a while, drops the link.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("MyService");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("00001601-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x12, 0x34, 0xAB reach the page as [18,52,171] and the broadcast as [18, 52, -85].
        characteristic.setValue(new byte[]{0x12, 0x34, (byte) 0xAB});
        gattService.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(device.getAddress());
        // Leaves the service thread time to relay several reads before the link is dropped and
        // 9003 follows.
        Thread.sleep(1300);
        shadowOf(gatt).notifyDisconnection(device.getAddress());

        // WeChat: opens WXEntryActivity with the result of a login.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)
                .putExtra("type", 1).putExtra("errCode", 0).putExtra("errStr", "").putExtra("code", "081Kq4")).create();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UZModuleContext")) {
            System.out.println("page gets " + item.msg);
        }
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            StringBuilder extras = new StringBuilder();
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                extras.append(' ').append(key).append('=')
                        .append(value instanceof byte[] ? Arrays.toString((byte[]) value) : value);
            }
            System.out.println("broadcast " + intent.getAction() + extras);
        }
    }
}
