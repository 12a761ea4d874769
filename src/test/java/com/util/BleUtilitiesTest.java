/*
 * Tests the static BleUtilities helpers on a GATT that connect() obtains from the shadow device.
 * setUp offers service 180f and fff0 with 2a19, 1601 and 00011601, reports the link up and runs
 * discovery. The first test shows that ids match as substrings of the full UUID and that the first
 * match wins, and that disconnect ends the link. The second shows that no match, or a null GATT or
 * service, gives null.
 */
package com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** The lookups a caller makes on a connected GATT, and disconnect. */
@RunWith(RobolectricTestRunner.class)
public class BleUtilitiesTest {

    private BluetoothGatt gatt;
    private BluetoothGattService fff0;
    private BluetoothGattCharacteristic first1601;

    private static UUID uuid(String id) {
        return UUID.fromString(id + "-0000-1000-8000-00805f9b34fb");
    }

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        gatt = BleUtilities.connect("00:11:22:33:44:55", app, adapter, new BluetoothGattCallback() { });
        fff0 = new BluetoothGattService(uuid("0000fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        first1601 = new BluetoothGattCharacteristic(uuid("00001601"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        fff0.addCharacteristic(new BluetoothGattCharacteristic(uuid("00002a19"), 0, 0));
        fff0.addCharacteristic(first1601);
        // Also contains 1601 but comes after the real one, so a substring search must return the
        // first hit.
        fff0.addCharacteristic(new BluetoothGattCharacteristic(uuid("00011601"), 0, 0));
        // Type 0 is SERVICE_TYPE_PRIMARY; this service is there so the lookup by "fff0" has to
        // choose.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(uuid("0000180f"), 0));
        shadowOf(gatt).addDiscoverableService(fff0);
        shadowOf(gatt).notifyConnection("00:11:22:33:44:55");
        // Discovery moves the discoverable services into the GATT's service list; without it the
        // lookups would see none.
        gatt.discoverServices();
    }

    @Test
    public void lookupsMatchSubstringsFirstWinsAndDisconnectEndsTheLink() {
        // Both 180f and fff0 are listed.
        assertEquals(2, BleUtilities.getServicesFromGATT(gatt).size());
        assertEquals(fff0, BleUtilities.getServiceFromGATT(gatt, "fff0"));
        assertEquals(first1601, BleUtilities.getCharacteristic(BleUtilities.getServiceFromGATT(gatt, "fff0"), "1601"));
        BleUtilities.disconnect(gatt);
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void lookupsGiveNullWhenNothingMatches() {
        assertNull(BleUtilities.getServicesFromGATT(null));
        // ffe0 occurs in neither UUID.
        assertNull(BleUtilities.getServiceFromGATT(gatt, "ffe0"));
        // No characteristic's UUID contains 1602.
        assertNull(BleUtilities.getCharacteristic(fff0, "1602"));
        assertNull(BleUtilities.getCharacteristic(null, "1601"));
    }
}
