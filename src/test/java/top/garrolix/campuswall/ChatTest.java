/*
 * Robolectric tests that log in as a student and drive ChatActivity and ChatThreadActivity against
 * the test server. The first test follows one path through the chat screens. The list shows unread
 * counts and last messages, and tapping a conversation produces an intent that is then built into
 * a thread screen. The thread is checked for message order and read marks, a message is sent, and
 * a voice clip fetched from the server is registered with ShadowMediaPlayer before its bubble is
 * tapped. The second test checks that a thread without an id finishes.
 */
package top.garrolix.campuswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ChatTest extends StandInTest {
    /** The conversation list, a thread, sending a message, and a voice message playing. */
    @Test
    public void chatConversationThreadSendAndVoice() throws Exception {
        login("student", "student123");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        waitUntil("the conversations", () -> shows(chat, "周一鸣") && shows(chat, "校园墙管理员"));
        assertTrue(shows(chat, "2 条未读"));
        assertTrue(shows(chat, "好呀，九点门口见"));

        click(chat, "周一鸣");
        // getNextStartedActivity takes the recorded intent, which the next lines check and then
        // use to build the thread.
        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatThreadActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(10004, opened.getIntExtra("public_id", -1));
        ChatThreadActivity thread = Robolectric.buildActivity(ChatThreadActivity.class, opened).setup().get();
        View root = thread.getWindow().getDecorView();
        waitUntil("the thread", () -> shows(thread, "好呀，九点门口见"));
        List<TextView> all = texts(root, "");
        // Compares the two messages' positions among all text views in the tree.
        assertTrue("oldest first", all.indexOf(texts(root, "周末一起去图书馆吗？").get(0)) < all.indexOf(texts(root, "好呀，九点门口见").get(0)));
        // Reads the server state under its lock and passes once every message with toId 2 and
        // fromId 4 is marked read.
        waitUntil("the thread marked read", () -> { synchronized (server.state) { return server.state.messages.stream().allMatch(m -> m.toId != 2 || m.fromId != 4 || m.read); } });

        // An empty text is refused before any request.
        click(thread, "发送");
        // Read at once, without waiting, because the empty-text check happens during the tap.
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        EditText input = (EditText) all.stream().filter(view -> view instanceof EditText).findFirst().get();
        input.setText("明天见");
        click(thread, "发送");
        // Waits for the message to show and for the input box to be cleared.
        waitUntil("the sent message", () -> shows(thread, "明天见") && input.getText().length() == 0);

        // The player decodes the clip the stand-in serves to this session: a real WAV of 3 s.
        String url = server.baseUrl() + "/api/v1/chat/voice/2";
        HttpURLConnection connection = ApiClient.open(url, SessionStore.token(context()));
        byte[] wav;
        try (InputStream in = connection.getInputStream()) { wav = in.readAllBytes(); }
        // The canonical WAV header is little-endian. The byte rate sits at offset 28 and the data
        // size at offset 40.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The duration in milliseconds is the data size times 1000 divided by the byte rate. For
        // example, 48000 bytes at 16000 bytes per second gives 3000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
            new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0));
        click(thread, "语音 3″");
        // The playback dialog's text names the clip's length in seconds.
        waitUntil("the voice playing", () -> latestDialog() != null && !texts(latestDialog().getWindow().getDecorView(), "语音 3 秒").isEmpty());
    }

    /** A thread opened without a public id closes at once. */
    @Test
    public void chatThreadWithoutIdCloses() throws Exception {
        login("student", "student123");
        ChatThreadActivity thread = Robolectric.buildActivity(ChatThreadActivity.class).setup().get();
        // setup completes, and the activity is already finishing.
        assertTrue(thread.isFinishing());
    }
}
