// Stand-in for the WeChat SDK (a sign-in and share service, not served). handleIntent builds the
// result from the extras of the intent that WeChat sent ("type", "errCode", "errStr" and, for a
// login, type 1, "code") and hands it to the handler; an intent without a result gives false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

    /**
     * Ignores context, appId and checkSignature; the WeChat SDK uses them to register and verify
     * the app.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return (intent, handler) -> {
            if (intent == null || !intent.hasExtra("type")) {
                return false;
            }
            int type = intent.getIntExtra("type", 0);
            BaseResp resp;
            if (type == 1) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra("code");
                resp = auth;
            } else {
                resp = new BaseResp();
            }
            resp.type = type;
            resp.errCode = intent.getIntExtra("errCode", 0);
            resp.errStr = intent.getStringExtra("errStr");
            handler.onResp(resp);
            return true;
        };
    }
}
