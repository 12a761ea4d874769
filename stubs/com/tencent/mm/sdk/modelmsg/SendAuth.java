// Stand-in for the WeChat SDK (a sign-in and share service, not served): the login result.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

    public static class Resp extends BaseResp {
        public String code;
    }
}
