/*
 * Runs VHIM against a fresh ImServer under Robolectric. Each test points the SDK singleton at the
 * server and builds two members of channel "room". Results from VHIM are posted to the main
 * looper, which Robolectric does not run on its own, so await sleeps and idles it until a list
 * fills. Every callback appends a string to a shared list, and tests read the entries by their
 * count, in the order they completed.
 */
package com.pelvador.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.ims.message.IBody;
import com.pelvador.ims.message.IVHMessage;
import com.pelvador.message.ConnectServer;

import imserver.ImServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Two members of one channel against the IM server stand-in: alice sends, bob receives.
 */
@RunWith(RobolectricTestRunner.class)
public class VHIMTest {
    private ImServer mServer;
    private VHIM mAlice;
    private VHIM mBob;
    /**
     * Bob's onMessage deliveries in arrival order. The next list holds his onChannelStatus
     * deliveries.
     */
    private final List<String> mBobMessages = new ArrayList<>();
    private final List<String> mBobStatus = new ArrayList<>();
    /**
     * Each entry is "200" for a send success, "code msg" for any failure, or the data string for a
     * ResultCallback success.
     */
    private final List<String> mResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = new ImServer();
        // Port 0 lets the server choose a free port, and the URL it returns becomes the SDK base
        // URL. "alice-info" is the user info that sendIVHMessageUsesBodyAndDefaults later finds as
        // the context.
        PelvadorSDK.getInstance().init(mServer.start(0), "alice-info");
        // Constructing each VHIM already reports event 2006, so alice's report comes first.
        mAlice = new VHIM("room", "alice");
        mBob = new VHIM("room", "bob");
        // Only bob has a message listener; tests that watch alice attach their own.
        mBob.setOnMessageListener(listener(mBobMessages, mBobStatus));
    }

    @After
    public void tearDown() throws Exception {
        // leave() on a member that never joined just returns false, so this teardown works for
        // every test.
        mAlice.leave();
        mBob.leave();
        mServer.stop();
    }

    @Test
    public void creationReportsEvent2006WithChannel() {
        // Entry 0 is alice's creation report from setUp.
        String log = ShadowLog.getLogsForTag("LogReporter").get(0).msg;
        assertTrue(log, log.startsWith("2006 ") && log.contains("\"channelId\":\"room\""));
    }

    @Test
    public void joinOpensConnectionAndReportsStates() throws Exception {
        List<Object> states = new ArrayList<>();
        mBob.setOnConnectChangedListener(stateListener(states));
        assertTrue(mBob.join());
        // The states arrive asynchronously, so the order is checked only after both are in.
        await(states, 2);
        assertEquals(Arrays.<Object>asList(ConnectServer.State.CONNECTING, ConnectServer.State.CONNECTED), states);
        // Bob's own Join comes back as channel status, not as a message.
        assertEquals("bob", new JSONObject(await(mBobStatus, 1)).getString("user_id"));
    }

    @Test
    public void receiveDecodesAndRoutesByEvent() throws Exception {
        joinBoth();
        // Bob joined first, so status 1 is alice's Join.
        assertEquals("alice", new JSONObject(mBobStatus.get(1)).getString("user_id"));
        // Decodes to a service_document payload: valid JSON, but VHIM delivers it to no listener.
        mBob.onMessage("{\"text\":\"%7B%22service_type%22%3A%22service_document%22%7D\"}");
        // Decodes to text that is not JSON, so the second parse throws and the message is dropped.
        mBob.onMessage("{\"text\":\"not json\"}");
        mBob.onMessage("");
        // None of the three calls above reached bob's onMessage.
        assertEquals(0, mBobMessages.size());
        mAlice.leave();
        // Alice's Leave reaches bob through onMessage, and his status count stays at two.
        JSONObject leave = new JSONObject(await(mBobMessages, 1));
        assertEquals("Leave", leave.getString("event"));
        assertEquals(2, mBobStatus.size());
    }

    @Test
    public void leaveClosesConnectionAndSilencesCaller() throws Exception {
        List<Object> alice = new ArrayList<>();
        mAlice.setOnConnectChangedListener(stateListener(alice));
        // One list collects every callback alice gets, so a single size check covers all of them.
        mAlice.setOnMessageListener(listener(alice, alice));
        joinBoth();
        assertTrue(mAlice.leave());
        int before = alice.size();
        // A late delivery from the SDK reaches nobody either.
        mAlice.onMessage("{\"event\":\"Join\"}");
        // Direct calls stand for a delivery that arrives after leave() has cleared the listeners.
        mAlice.onConnectStateChanged(ConnectServer.State.DISCONNECTED, ConnectServer.SERVER_IM);
        mBob.sendMsg("after", callback());
        await(mResults, 1);
        // Message 1 is alice's Leave and message 2 is bob's own text. Waiting for both gives any
        // stray delivery to alice time to land.
        await(mBobMessages, 2);
        mBob.getUserList(1, 10, resultCallback());
        // After alice left, only bob is online.
        assertEquals("[\"bob\"]", new JSONObject(await(mResults, 2)).getJSONArray("list").toString());
        assertEquals(before, alice.size());
    }

    @Test
    public void sendMsgReachesOtherMember() throws Exception {
        joinBoth();
        mAlice.sendMsg("hello world", callback());
        assertEquals("200", await(mResults, 1));
        JSONObject msg = new JSONObject(await(mBobMessages, 1));
        assertEquals("service_im", msg.getString("service_type"));
        assertEquals("alice", msg.getString("sender_id"));
        // The data string is the body exactly as sendMsg built it, key order included.
        assertEquals("{\"type\":\"text\",\"text_content\":\"hello world\"}", msg.getString("data"));
    }

    @Test
    public void sendMsgWithTypePutsContentKeyAndContext() throws Exception {
        joinBoth();
        // This overload passes an empty context, so the message carries no context field.
        mAlice.sendMsg("a.png", VHIM.TYPE_IMAGE, callback());
        await(mResults, 1);
        // A non-empty context takes the longer send call, and the context shows up on the received
        // message.
        mAlice.sendMsg("carol", VHIM.TYPE_DISABLE, "ctx", callback());
        await(mResults, 2);
        JSONObject image = new JSONObject(await(mBobMessages, 1));
        assertEquals("{\"type\":\"image\",\"image_url\":\"a.png\"}", image.getString("data"));
        assertFalse(image.has("context"));
        JSONObject disable = new JSONObject(await(mBobMessages, 2));
        assertEquals("{\"type\":\"disable\",\"target_id\":\"carol\"}", disable.getString("data"));
        assertEquals("ctx", disable.getString("context"));
    }

    @Test
    public void sendMsgWithContextSendsTextAndContext() throws Exception {
        joinBoth();
        // Sends type text with the given context.
        mAlice.sendMsgWithContext("hi", "host-info", callback());
        JSONObject msg = new JSONObject(await(mBobMessages, 1));
        assertEquals("service_im", msg.getString("service_type"));
        assertEquals("{\"type\":\"text\",\"text_content\":\"hi\"}", msg.getString("data"));
        assertEquals("host-info", msg.getString("context"));
    }

    @Test
    public void sendImageTextListsUrls() throws Exception {
        joinBoth();
        mAlice.sendImageText("look", Arrays.asList("a.png", "b.png"), callback());
        // The URLs keep their list order inside image_urls.
        assertEquals("{\"type\":\"image\",\"text_content\":\"look\",\"image_urls\":[\"a.png\",\"b.png\"]}",
                new JSONObject(await(mBobMessages, 1)).getString("data"));
    }

    @Test
    public void sendCustomMsgSendsBodyUnchanged() throws Exception {
        joinBoth();
        mAlice.sendCustomMsg("{\"x\":1}", callback());
        JSONObject msg = new JSONObject(await(mBobMessages, 1));
        assertEquals("service_custom", msg.getString("service_type"));
        assertEquals("{\"x\":1}", msg.getString("data"));
    }

    @Test
    public void sendIVHMessageUsesBodyAndDefaults() throws Exception {
        joinBoth();
        // The message sets no token or channel, so alice's are used; its context comes out as the
        // SDK user info.
        mAlice.sendMsg(new IVHMessage.Builder().setIBody(body("{\"y\":2}")).build(), callback());
        JSONObject msg = new JSONObject(await(mBobMessages, 1));
        assertEquals("alice", msg.getString("sender_id"));
        assertEquals("{\"y\":2}", msg.getString("data"));
        assertEquals("alice-info", msg.getString("context"));
    }

    @Test
    public void ivhMessageOwnTokenAndChannelWin() throws Exception {
        joinBoth();
        // This member is on another channel and never joins.
        VHIM elsewhere = new VHIM("other", "dave");
        // No body, so nothing is sent and no callback fires.
        elsewhere.sendMsg(new IVHMessage.Builder().build(), callback());
        // The message's own token and channel replace "dave" and "other", so the message reaches
        // room as carol.
        elsewhere.sendMsg(new IVHMessage.Builder().setIBody(body("z")).setAccessToken("carol").setChannelId("room").build(), callback());
        await(mResults, 1);
        assertEquals("carol", new JSONObject(await(mBobMessages, 1)).getString("sender_id"));
        // Without a body nothing was sent and no callback came.
        assertEquals(Arrays.asList("200"), mResults);
    }

    @Test
    public void serverRefusalReachesOnFailure() throws Exception {
        // The server's 400 code and msg reach onFailure unchanged.
        new VHIM("", "alice").sendMsg("x", callback());
        assertEquals("400 channel_id is missing", await(mResults, 1));
        mAlice.sendCustomMsg("", callback());
        assertEquals("400 body is missing", await(mResults, 2));
        // GetCallback passes server refusals through the same way.
        new VHIM("", "alice").getUserList(1, 10, resultCallback());
        assertEquals("400 channel_id is missing", await(mResults, 3));
    }

    @Test
    public void bodyThatIsNotJsonReachesOnFailure() throws Exception {
        MockWebServer proxy = new MockWebServer();
        // The HTML body is not JSON, so parsing throws and onFailure gets -1 with the exception
        // message.
        proxy.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
        // An empty body gives -1 with "empty response".
        proxy.enqueue(new MockResponse().setResponseCode(502));
        // Requests after this go to the proxy, which answers with the two queued responses in
        // order.
        PelvadorSDK.getInstance().init(proxy.url("/").toString(), "alice-info");
        mAlice.sendMsg("x", callback());
        assertTrue(await(mResults, 1).startsWith("-1 "));
        mAlice.getUserList(1, 10, resultCallback());
        assertTrue(await(mResults, 2).startsWith("-1 "));
        proxy.shutdown();
    }

    @Test
    public void unreachableServerGivesMinusOne() throws Exception {
        // With the server down the request fails with an IOException, which gives -1 and the
        // network message.
        mServer.stop();
        mAlice.sendMsg("x", callback());
        assertTrue(await(mResults, 1).startsWith("-1 "));
        mAlice.getHistoryList(null, 1, 10, null, null, null, null, null, resultCallback());
        assertTrue(await(mResults, 2).startsWith("-1 "));
    }

    @Test
    public void disabledUserIsRefusedUntilPermitted() throws Exception {
        // Neither member has joined; channel settings and sends work over plain requests.
        mAlice.setChannelMsg(VHIM.TYPE_DISABLE, "bob", callback());
        await(mResults, 1);
        mBob.sendMsg("x", callback());
        // The server refuses a muted user with 403.
        assertEquals("403 user is disabled in this channel", await(mResults, 2));
        mAlice.setChannelMsg(VHIM.TYPE_PERMIT, "bob", callback());
        await(mResults, 3);
        mBob.sendMsg("x", callback());
        assertEquals("200", await(mResults, 4));
        // A null target applies the mute to the whole channel, so even alice is refused.
        mAlice.setChannelMsg(VHIM.TYPE_DISABLE_ALL, null, callback());
        await(mResults, 5);
        mAlice.sendMsg("x", callback());
        assertEquals("403 user is disabled in this channel", await(mResults, 6));
        mAlice.setChannelMsg(VHIM.TYPE_PERMIT_ALL, null, callback());
        await(mResults, 7);
        mAlice.sendMsg("x", callback());
        assertEquals("200", await(mResults, 8));
    }

    @Test
    public void getUserListPagesMembersOnline() throws Exception {
        joinBoth();
        // Page 2 of size 1 holds the second member to join, and total still counts both.
        mAlice.getUserList(2, 1, resultCallback());
        JSONObject data = new JSONObject(await(mResults, 1));
        assertEquals("[\"alice\"]", data.getJSONArray("list").toString());
        assertEquals(2, data.getInt("total"));
    }

    @Test
    public void getHistoryListPagesAndFiltersByServiceType() throws Exception {
        mAlice.sendMsg("one", callback());
        await(mResults, 1);
        mAlice.sendCustomMsg("two", callback());
        await(mResults, 2);
        mAlice.sendMsg("three", callback());
        await(mResults, 3);
        // Two of the three sends were service_im. Page 2 of size 1 is "three", so history lists
        // the oldest first.
        mAlice.getHistoryList(null, 2, 1, null, null, null, VHIM.TYPE_CHAT, null, resultCallback());
        JSONObject data = new JSONObject(await(mResults, 4));
        assertEquals(2, data.getInt("total"));
        assertTrue(data.getJSONArray("list").getJSONObject(0).getString("data").contains("three"));
    }

    /**
     * Bob joins and sees his own Join before alice joins, which fixes status 1 as bob's and status
     * 2 as alice's.
     */
    private void joinBoth() throws InterruptedException {
        mBob.join();
        await(mBobStatus, 1);
        mAlice.join();
        await(mBobStatus, 2);
    }

    /**
     * The wildcards let one List<Object> serve as both the message list and the status list.
     */
    private static VHIM.OnMessageListener listener(final List<? super String> messages, final List<? super String> status) {
        return new VHIM.OnMessageListener() {
            @Override
            public void onMessage(String msg) {
                messages.add(msg);
            }

            @Override
            public void onChannelStatus(String msg) {
                status.add(msg);
            }
        };
    }

    private static PelvadorConnectService.OnConnectStateChangedListener stateListener(final List<Object> states) {
        return new PelvadorConnectService.OnConnectStateChangedListener() {
            @Override
            public void onStateChanged(ConnectServer.State state, int serverType) {
                states.add(state);
            }
        };
    }

    private static IBody body(final String text) {
        return new IBody() {
            @Override
            public String getBodyStr() {
                return text;
            }
        };
    }

    /**
     * Each call returns a new callback, but all of them append to mResults.
     */
    private VHIM.Callback callback() {
        return new VHIM.Callback() {
            @Override
            public void onSuccess() {
                mResults.add("200");
            }

            @Override
            public void onFailure(int code, String msg) {
                mResults.add(code + " " + msg);
            }
        };
    }

    private VHIM.ResultCallback resultCallback() {
        return new VHIM.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                mResults.add(result);
            }

            @Override
            public void onFailure(int code, String msg) {
                mResults.add(code + " " + msg);
            }
        };
    }

    /**
     * Runs the main looper until list holds count items, then returns the count-th.
     */
    private static <T> T await(List<T> list, int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. The sleep lets network threads work, and
        // idle then runs any Runnables posted to the main looper.
        for (int i = 0; i < 500 && list.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the list never filled, instead of hanging.
        assertTrue(list.size() >= count);
        // count is 1-based, so await(list, 1) returns the first entry.
        return list.get(count - 1);
    }
}
