/*
 * Static helpers for Bluetooth LE. They check that the device supports it, get the adapter and ask
 * the user to switch it on, start or stop LE scans, and open or reuse a GATT connection. They also
 * find services and characteristics by UUID substring. ValidationResult carries a pass or fail
 * flag and a message back from the support check.
 */
package com.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class BleUtilities {

    private static final String TAG = BleUtilities.class.getSimpleName();
    public static final int REQUEST_ENABLE_BT = 9901;

    /**
     * Built empty, its flag is false and its message null until the setters run.
     */
    public static class ValidationResult{
        boolean isSuccess ;
        String Message ;

        public ValidationResult(){

        }

        public ValidationResult(boolean _isSuccess,String _Message){
            this.isSuccess = _isSuccess;
            this.Message = _Message;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setIsSuccess(boolean success) {
            isSuccess = success;
        }

        public String getMessage() {
            return Message;
        }

        public void setMessage(String message) {
            Message = message;
        }
    }



    /**
     * Makes two checks, the system feature flag and then the adapter; both failures give the same
     * message, and success sets "Success".
     */
    public static ValidationResult detectBle(Context context){
        ValidationResult result = new ValidationResult();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            result.setMessage("BLE is Not Supported");
            result.setIsSuccess(false);
            return result;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if(mBluetoothAdapter==null){
            result.setMessage("BLE is Not Supported");
            result.setIsSuccess(false);
        }else{
            result.setIsSuccess(true);
            result.setMessage("Success");
        }

        return result;
    }

    /**
     * When Bluetooth is off it launches the system enable prompt and returns right away, so the
     * adapter may still be off when it is returned.
     */
    public static BluetoothAdapter openBle(Context context){
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if(!mBluetoothAdapter.isEnabled()){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // A service context can start an activity only in a new task.
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBtIntent);
        }
        return mBluetoothAdapter;
    }





    /**
     * Enabling stops any scan on the same callback first, so calling it twice restarts the scan
     * instead of registering the callback twice.
     */
    public static void scanLeDevice(final boolean enable,BluetoothAdapter adapter,BluetoothAdapter.LeScanCallback scanCallback) {
        if (enable) {
            adapter.stopLeScan(scanCallback);
            adapter.startLeScan(scanCallback);
        } else {
            adapter.stopLeScan(scanCallback);
        }
    }

    /**
     * Returns null for a missing adapter or address; autoConnect false makes one direct attempt,
     * and its outcome reaches mGattCallback.onConnectionStateChange.
     */
    public static BluetoothGatt connect(final String address,Context context,BluetoothAdapter mBluetoothAdapter,BluetoothGattCallback mGattCallback) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return null;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return null;
        }
        Log.d(TAG, "Trying to create a new connection.");
        return device.connectGatt(context, false, mGattCallback);
    }

    /**
     * Returns null both for a null GATT and for a failed connect(), which closes the old GATT.
     * Callers should treat null as "create a new connection".
     */
    public static BluetoothGatt reConnect(BluetoothGatt mBluetoothGatt,BluetoothGattCallback mGattCallback){
        if (mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // True means a reconnect attempt to the same device was started, not that the link is
            // up yet.
            if (mBluetoothGatt.connect()) {
                return mBluetoothGatt;
            } else {
                mBluetoothGatt.close();
                return null;
            }
        }
        return null ;
    }


    /**
     * The GATT must not be null; the result arrives later through the connection callback.
     */
    public static void disconnect(BluetoothGatt mBluetoothGatt) {
        mBluetoothGatt.disconnect();
    }


    /**
     * Null only for a null GATT; otherwise it returns whatever the last service discovery found,
     * which may be empty.
     */
    public static List<BluetoothGattService> getServicesFromGATT(BluetoothGatt mBluetoothGatt){
        if(mBluetoothGatt==null){
            return null ;
        }
        return mBluetoothGatt.getServices();
    }


    /**
     * Returns the first service in getServices order whose UUID text contains the query.
     * UUID.toString gives lowercase hex, so a query with uppercase hex letters never matches.
     */
    public static BluetoothGattService getServiceFromGATT(BluetoothGatt mBluetoothGatt,String ServiceUUID){
        if(mBluetoothGatt!=null){
            List<BluetoothGattService> bluetoothGattServices =
                    mBluetoothGatt.getServices();
            for(BluetoothGattService service:bluetoothGattServices){
                if(service.getUuid().toString().contains(ServiceUUID)){
                    return service;
                }
            }
        }
        return null;
    }


    /**
     * Uses the same lowercase substring rule on characteristics; returns null for a null service
     * or no match.
     */
    public static BluetoothGattCharacteristic getCharacteristic(BluetoothGattService mService,String mCharacteristicUUID){
        if(mService!=null){
            List<BluetoothGattCharacteristic> Characteristics=mService.getCharacteristics();
            for(BluetoothGattCharacteristic Characteristic:Characteristics){
                if(Characteristic.getUuid().toString().contains(mCharacteristicUUID)){
                    return Characteristic;
                }
            }
        }
        return null;
    }

}
