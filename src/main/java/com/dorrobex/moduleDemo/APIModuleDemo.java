/*
 * Bridges an APICloud page to BleService: the page's initData binds the service, hands it this
 * call context and starts a scan, and from then on the static overloads turn the service's intents
 * into JSON results on that same context. Each result is posted with delete false, so the single
 * callback the page passed keeps receiving every state change and every read.
 */
package com.dorrobex.moduleDemo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorrobex.service.BleService;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APICloud module. The page's initData(callback) starts the BLE link; BleService then hands its
 * state and data back to that callback through the static methods.
 */
public class APIModuleDemo extends UZModule {

    public APIModuleDemo(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_initData(final UZModuleContext moduleContext) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast requires a local bind whose binder is BleService's LocalBinder; the
                // context must be set before scan() so the first results already have a callback
                // to reach.
                BleService bleService = ((BleService.LocalBinder) service).getService();
                bleService.setModuleContext(moduleContext);
                bleService.scan();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Binding is asynchronous: onServiceConnected runs later on the main thread, and
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        getContext().bindService(new Intent(getContext(), BleService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** Connection state: {"data":"1003"} on connect, {"data":"9003"} on link loss. */
    public static void jsmethod_initData(UZModuleContext moduleContext, Intent intent) {
        // A missing extra gives null, and org.json's put then removes the key, so the page gets
        // {}.
        callback(moduleContext, intent.getStringExtra("data"));
    }

    /** The bytes read, as values 0-255. */
    public static void jsmethod_showData(UZModuleContext moduleContext, Intent intent) {
        JSONArray values = new JSONArray();
        for (byte b : intent.getByteArrayExtra("data")) {
            // Masking turns Java's signed byte into 0-255: the byte 0xC8 is -56 and is put as 200.
            values.put(b & 0xFF);
        }
        callback(moduleContext, values);
    }

    // A started BleService has no module context: it reports by broadcast only.
    private static void callback(UZModuleContext moduleContext, Object data) {
        if (moduleContext == null) {
            return;
        }
        try {
            JSONObject ret = new JSONObject();
            ret.put("data", data);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
