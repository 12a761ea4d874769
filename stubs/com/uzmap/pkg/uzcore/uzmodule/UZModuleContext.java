// Stand-in for the APICloud engine's call context of a page's JS call (the engine is not served).
// success() stands for handing ret to the page's callback: it logs ret with tag "UZModuleContext".
package com.uzmap.pkg.uzcore.uzmodule;

import android.util.Log;

import org.json.JSONObject;

public class UZModuleContext {

    /** delete: false keeps the callback for later calls. */
    public void success(JSONObject ret, boolean delete) {
        Log.i("UZModuleContext", ret.toString());
    }
}
