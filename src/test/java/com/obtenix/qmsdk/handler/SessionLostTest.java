/*
 * Checks what happens when a request's session is lost. After a real login, the server forgets all
 * sessions, so the next request is answered with 3. The reply must still come back as success, and
 * its data must read like the original retrieveiceserver reply for the same user. This shows that
 * the SDK set up a new session, logged in again as the same user and resent the request to its
 * original URL.
 */
package com.obtenix.qmsdk.handler;

import static com.renbenix.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.Reply;
import com.obtenix.qmsdk.mqtt.MqttUtil;
import com.renbenix.example.ExampleHost;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.stub.server.AppServer;
import com.renbenix.util.Tea;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** A request the server answers with 3 (session lost): new session, login again, the request resent. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SessionLostTest {

    @After
    public void tearDown() {
        if (MqttUtil.getInst() != null) MqttUtil.getInst().finish();
        ExampleHost.stop();
    }

    @Test
    public void reInitsTheSessionLogsInAgainAndResendsTheRequestWithItsUrl() throws Exception {
        ExampleHost.start("obtenix.phone");
        long uid = AppServer.addUser("13800000011", "pw", "Grandma");
        Reply login = new Reply();
        QMCoreApi.loginUser("13800000011", "pw", login);
        assertTrue(waitFor(() -> login.what != null, 5000));
        assertEquals(1, (int) login.what);

        // The server forgets every session, so the next request is answered with 3.
        AppServer.dropSessions();
        Reply ice = new Reply();
        // The request goes through the host net interface with no parameters.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/retrieveiceserver", null, null, ice);
        assertTrue(waitFor(() -> ice.what != null, 5000));

        // The caller sees only the final success, not the intermediate 3.
        assertEquals(1, (int) ice.what);
        // The resent reply is read as a retrieveiceserver reply: credentials kept Tea-encrypted.
        JSONObject first = new JSONObject(ice.data).getJSONArray("iceServers").getJSONObject(0);
        // A username that decrypts to text ending in ":uid" shows that the resent request ran
        // under a new login as the same uid.
        assertTrue(Tea.decrypt(first.getString("username")).endsWith(":" + uid));
        assertEquals(uid, ExampleHost.host.get_me().getId());
    }
}
