/*
 * Checks WXEntryActivity through the WXAPIFactory handler: result() builds the extras that
 * handleIntent turns into a response, and relayed() reads the broadcasts the activity sent. The
 * cases are a login, whose code is passed on, a cancelled share, which carries no code even though
 * the intent had one, and an activity first opened with no result and then reused through a new
 * intent.
 */
package com.soltador.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** WeChat opens WXEntryActivity with a result; it relays it as a broadcast and closes. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    // A result as WeChat sends it.
    private static Intent result(int type, int errCode, String errStr, String code) {
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("type", type).putExtra("errCode", errCode).putExtra("errStr", errStr).putExtra("code", code);
    }

    private static List<Intent> relayed() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void loginResultIsRelayedWithItsCodeAndTheActivityCloses() {
        // The activity must broadcast once during create and then finish itself.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, result(1, 0, "ok", "c0de")).create().get();
        Intent relayed = relayed().get(0);
        assertEquals("com.soltador.app.weixinshare", relayed.getAction());
        // The broadcast is limited to the app's own package, so other apps do not receive the
        // code.
        assertEquals("com.soltador.app", relayed.getPackage());
        // The default 9 tells a missing extra apart from a real 0.
        assertEquals(0, relayed.getIntExtra("errCode", 9));
        assertEquals(1, relayed.getIntExtra("type", 9));
        // errStr is relayed under the key msg.
        assertEquals("ok", relayed.getStringExtra("msg"));
        assertEquals("c0de", relayed.getStringExtra("code"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledShareIsRelayedWithoutACode() {
        Robolectric.buildActivity(WXEntryActivity.class, result(2, -2, "cancel", "c0de")).create();
        Intent relayed = relayed().get(0);
        assertEquals(-2, relayed.getIntExtra("errCode", 9));
        assertEquals(2, relayed.getIntExtra("type", 9));
        // Type 2 gives a plain BaseResp, which has no code, so none is relayed.
        assertFalse(relayed.hasExtra("code"));
    }

    @Test
    public void reusedActivityRelaysTheNewResult() {
        ActivityController<WXEntryActivity> controller =
                Robolectric.buildActivity(WXEntryActivity.class, new Intent()).create();
        assertTrue(relayed().isEmpty());
        // The new intent alone must produce the broadcast, with a null code allowed.
        controller.newIntent(result(2, -4, "denied", null));
        assertEquals(-4, relayed().get(0).getIntExtra("errCode", 9));
    }
}
