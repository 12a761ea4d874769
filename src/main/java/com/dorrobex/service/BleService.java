/*
 * A started or bound service that scans for Bluetooth LE devices, connects to the first one whose
 * name contains "MyService", and reads its characteristics again and again while the link is up.
 * Link state and read results each go out as a broadcast and also to APIModuleDemo with the stored
 * module context. The flow runs from onStartCommand or scan(), which make a handler thread and
 * start the scan, to onLeScan, which connects and stops the scan. The GATT callback then calls
 * setConnected, which starts or stops the read loop. The loop, the callback and the scan share
 * mConnectionState, mConnectState, mBluetoothGatt, serviceHandler and bleBackgroundRunnable.
 */
package com.dorrobex.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dorrobex.moduleDemo.APIModuleDemo;
import com.util.BleUtilities;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

public class BleService extends Service implements BluetoothAdapter.LeScanCallback  {

    /**
     * Returned from onBind, so bound clients reach this same instance through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    private static final String TAG = BleService.class.getSimpleName();

    /**
     * Written by the GATT callback and setConnected; the read loop checks it on the handler thread
     * to decide whether to read again.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * A separate connected flag set only in the GATT callback; onLeScan checks it so it does not
     * start a second connection while linked.
     */
    private boolean mConnectState = false ;

    BluetoothAdapter mBluetoothAdapter ;
    /**
     * Passed to every APIModuleDemo call; it stays null until setModuleContext is called.
     */
    private UZModuleContext moduleContext;

    Handler serviceHandler ;
    BluetoothGatt mBluetoothGatt ;
    BleBackgroundRunnable bleBackgroundRunnable ;

    public void setModuleContext(UZModuleContext moduleContext){
        this.moduleContext = moduleContext;
    }

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }


    /**
     * Each event it reports is sent twice with the same intent: once as a system broadcast and
     * once directly to APIModuleDemo.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // The action is the new state as text; for example, newState 2
            // (BluetoothProfile.STATE_CONNECTED) gives action "2".
            Intent stateIntent = new Intent(String.valueOf(newState));

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                stateIntent.putExtra("data", "1003");
                sendBroadcast(stateIntent);
                APIModuleDemo.jsmethod_initData(moduleContext, stateIntent);


                // Starts the read loop on serviceHandler before service discovery has finished, so
                // early cycles may find no services to read.
                setConnected(true);

                // Attempts to discover services after successful connection.
                mConnectState = true;
                Log.i(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());


            } else if (status == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                mConnectState = false ;
                Log.i(TAG, "Disconnected from GATT server.");
                setConnected(false);
                stateIntent.putExtra("data", "9003");
                sendBroadcast(stateIntent);
                APIModuleDemo.jsmethod_initData(moduleContext, stateIntent);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("success_data:",characteristic.getValue().toString());
                Intent dataIntent = new Intent("send_data");
                // The raw bytes go into the intent as a byte[] extra under "data".
                dataIntent.putExtra("data", characteristic.getValue());
                sendBroadcast(dataIntent);
                APIModuleDemo.jsmethod_showData(moduleContext, dataIntent);
            }
        }


    };


    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String deviceName = device.getName();
        // Unnamed devices report a null name, so they are skipped before the substring test.
        if (deviceName != null && deviceName.contains("MyService")) {
            if (!mConnectState) {
                // The first connection builds a new GATT. Later ones reuse the existing object,
                // and reConnect may return null, which sends the next match back to connect.
                if (mBluetoothGatt == null) {
                    mBluetoothGatt = BleUtilities.connect(device.getAddress(), this, mBluetoothAdapter, mGattCallback);
                } else {
                    mBluetoothGatt = BleUtilities.reConnect(mBluetoothGatt, mGattCallback);
                    Log.d(TAG, "Reconnect");
                }
            }
            // Scanning stops after the first matching advertisement, whether or not a connection
            // attempt was started.
            BleUtilities.scanLeDevice(false, mBluetoothAdapter, this);

        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter is stored only when BLE is present; otherwise a toast is shown and
        // mBluetoothAdapter stays null.
        BleUtilities.ValidationResult vrBle = BleUtilities.detectBle(this);
        if(!vrBle.isSuccess()){
            Toast.makeText(this,vrBle.getMessage(),Toast.LENGTH_SHORT).show();
        }else{
            mBluetoothAdapter = BleUtilities.openBle(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        BleUtilities.ValidationResult vrBle = BleUtilities.detectBle(this);
        if(vrBle.isSuccess()){
            // Quitting the previous looper first means each start leaves only one handler thread
            // running.
            if(serviceHandler!=null) serviceHandler.getLooper().quitSafely();
            HandlerThread serviceHandlerThread = new HandlerThread("serviceHandlerThread4Ble");
            serviceHandlerThread.start();
            serviceHandler =new Handler(serviceHandlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    // Every message from the runnable re-posts it, which keeps the read loop going
                    // until bleBackgroundRunnable is nulled.
                    if(bleBackgroundRunnable!=null) serviceHandler.post(bleBackgroundRunnable);
                }
            };
            BleUtilities.scanLeDevice(true,mBluetoothAdapter,this);
        }
        // Returns Service's default start mode.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shutdown stops the scan, closes the GATT, then quits the handler thread.
        if(mBluetoothAdapter!=null) BleUtilities.scanLeDevice(false,mBluetoothAdapter,this);
        if(mBluetoothGatt!=null) mBluetoothGatt.close();
        if(serviceHandler!=null) serviceHandler.getLooper().quitSafely();
    }


    /**
     * As in onStartCommand, handleMessage re-posts the runnable, and a new scan ends the previous
     * handler thread. Each cycle sleeps 500 ms, sends the message and reads, so reads repeat
     * roughly every 500 ms plus read time for as long as the link is connected.
     */
    public void scan(){
        // Same setup as onStartCommand, so a bound client can restart scanning without calling
        // startService.
        BleUtilities.ValidationResult vrBle = BleUtilities.detectBle(this);
        if(vrBle.isSuccess()){
            Log.d("BLE-Debug","Scan begin");
            if(serviceHandler!=null) serviceHandler.getLooper().quitSafely();
            HandlerThread serviceHandlerThread = new HandlerThread("serviceHandlerThread4Ble");
            serviceHandlerThread.start();
            serviceHandler =new Handler(serviceHandlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    // A link lost during a read has nulled the runnable, which ends the loop.
                    if(bleBackgroundRunnable!=null) serviceHandler.post(bleBackgroundRunnable);
                }
            };

            BleUtilities.scanLeDevice(true,mBluetoothAdapter,this);
            Log.d("BLE-Debug","Scan begin");
        }

    }

    /**
     * The disconnect path removes any pending run and nulls the runnable so handleMessage stops
     * re-posting. The connect path posts a new runnable, which needs serviceHandler to exist, so
     * onStartCommand or scan must run first.
     */
    public void setConnected(boolean connected){
        mConnectionState = (connected)?STATE_CONNECTED:STATE_DISCONNECTED;
        if(!connected){
            try{
                if(bleBackgroundRunnable!=null) {
                    serviceHandler.removeCallbacks(bleBackgroundRunnable);
                    bleBackgroundRunnable=null;
                    this.finalize();
                    System.gc();
                }
            }catch(Throwable throwable){
                throwable.printStackTrace();
            }
        }else if(connected) {
            bleBackgroundRunnable = new BleBackgroundRunnable();
            serviceHandler.post(bleBackgroundRunnable);
        }

    }


    /**
     * Runs on the handler thread, so the sleep blocks that thread and sets the gap between read
     * cycles.
     */
    class BleBackgroundRunnable implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked after the sleep, so a link lost meanwhile ends the loop here.
            if(mConnectionState==STATE_CONNECTED){
                // The message is queued before the reads, and the re-post it triggers runs on the
                // same looper only after this run returns.
                serviceHandler.sendMessage(serviceHandler.obtainMessage());
                List<BluetoothGattService> Services = mBluetoothGatt.getServices();
                for(BluetoothGattService bluetoothGattService:Services){
                    List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = bluetoothGattService.getCharacteristics();
                    for(BluetoothGattCharacteristic tempCharacteristic:bluetoothGattCharacteristics){
                        // Matching is by substring on the full UUID text, so every characteristic
                        // whose UUID contains "1601" anywhere is read; results arrive in
                        // onCharacteristicRead.
                        if(tempCharacteristic.getUuid().toString().contains("1601")){
                            mBluetoothGatt.readCharacteristic(tempCharacteristic);
                        }
                    }
                }
            }
        }
    }
}
