/*
 * Runs JoinGroupByQRCodeService end to end against a local HTTP server from GroupServer, which the
 * tests show answering for group 1001 only. Each case starts the service as the app does, drives
 * it on its own thread, then pumps the main looper until the expected outcome shows. The first
 * join goes to the server and caches the group; a later join opens from the cache alone. Unknown
 * groups and group id 0 end in toasts.
 */
package com.taltevo.android.group.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.taltevo.android.R;
import com.taltevo.android.cache.GroupCacheSupport;
import com.taltevo.android.message.conversation.ui.ConversationActivity;
import com.taltevo.android.preferences.LocalPreferences;
import com.taltevo.rest.group.GroupMemberStatus;
import com.taltevo.stubs.GroupServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class JoinGroupByQRCodeServiceTest {

    private Application context;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 is passed and the real port is read back from the server, so the address written
        // below is always the one it listens on.
        server = GroupServer.start(0, 1001);
        // Overrides the group server address, so the service's requests reach this local server.
        LocalPreferences.saveString(context, LocalPreferences.KEY_SERVER_ADDRESS,
                "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the service as the app does, then runs it as the host does, on its own thread. */
    private void join(long groupId, BooleanSupplier done) throws InterruptedException {
        JoinGroupByQRCodeService.startService(context, groupId, 7);
        // Checks that startService sent an explicit intent for this service class.
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(JoinGroupByQRCodeService.class.getName(), intent.getComponent().getClassName());
        // startCommand runs onHandleIntent on the IntentService's worker thread, so the test has
        // to wait for it.
        Robolectric.buildService(JoinGroupByQRCodeService.class, intent).create().startCommand(0, 1);
        // Polls for up to 500 × 20 ms, about 10 s, and idles the main looper each time so Volley
        // deliveries and posted toasts run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the service's work did not end", done.getAsBoolean());
    }

    private void assertConversationOpened(long groupId) {
        Intent conversation = shadowOf(context).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(2, conversation.getIntExtra(ConversationActivity.KEY_CONVERSATION_TYPE, 0));
        assertEquals(groupId, conversation.getLongExtra(ConversationActivity.KEY_CONVERSATION_ID, 0));
        assertTrue((conversation.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void joinsThroughTheServerThenOpensFromTheCache() throws Exception {
        // The cached group appearing marks the end of the first join.
        join(1001, () -> GroupCacheSupport.getByGroupId(context, 1001) != null);
        assertConversationOpened(1001);
        // The server's answer was cached with the ACTIVE member status.
        assertEquals(GroupMemberStatus.ACTIVE.getCode(),
                GroupCacheSupport.getByGroupId(context, 1001).getMemberStatus().byteValue());

        // With the server gone, the second join must succeed from the cached group alone.
        server.stop(0);
        join(1001, () -> shadowOf(context).peekNextStartedActivity() != null);
        assertConversationOpened(1001);
    }

    @Test
    public void aGroupTheServerDoesNotHoldFails() throws Exception {
        // 2002 is not held by the server, so the join ends in the ng_join_fail toast.
        join(2002, () -> ShadowToast.showedToast(context.getString(R.string.ng_join_fail)));
        assertNull(shadowOf(context).getNextStartedActivity());
        // A failed join must not leave a cached group behind.
        assertNull(GroupCacheSupport.getByGroupId(context, 2002));
    }

    @Test
    public void groupIdZeroIsInvalid() throws Exception {
        // Group id 0 is rejected with the toast_invalid_group toast.
        join(0, () -> ShadowToast.showedToast(context.getString(R.string.toast_invalid_group)));
    }
}
