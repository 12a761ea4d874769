/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass the intent to an IWXAPI built from
 * Util's app id, and the SDK then calls onReq or onResp. onResp packs the result into a broadcast
 * for this app's own package, logs the outcome, and closes the activity.
 */
package com.soltador.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    
    private IWXAPI api;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        api = WXAPIFactory.createWXAPI(this, Util.getAppId(getApplicationContext()), false);
        
        api.handleIntent(getIntent(), this);
        
        Log.v(TAG, "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return the newest intent.
        setIntent(intent);
        api.handleIntent(intent, this);
        
        Log.v(TAG, "onNewIntent");
    }

    @Override
    public void onReq(BaseReq req) {
        Log.v(TAG, "onReq");
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent();
        intent.putExtra("errCode", resp.errCode);
        intent.putExtra("type", resp.getType());
        intent.putExtra("msg", resp.errStr);
        // Only type 1 responses are cast to SendAuth.Resp and add the authorization code under
        // "code".
        if (resp.getType() == 1) {
            //获取授权
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
        }
        intent.setAction(getPackageName() + ".weixinshare");
        // Limits delivery to receivers inside this app; the action is the package name plus
        // ".weixinshare".
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);   
        
        // Logging only; the broadcast has already gone out whatever the error code.
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            Log.v(TAG, "发送成功");
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            Log.v(TAG, "发送取消");
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            Log.v(TAG, "发送被拒绝");
            break;
        default:
            Log.v(TAG, "发送返回");
            break;
        }

        // Closes after each response, so the activity does not stay on screen.
        finish();
    }
}
