// Stand-in for the WeChat SDK (a sign-in and share service, not served): a request from WeChat.
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
}
