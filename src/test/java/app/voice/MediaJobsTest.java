package app.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;
import server.StandInServer;
import server.Store;

/** P11 media jobs against the server stand-in: uploads land in its S3 bucket, downloads read them back. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    private final StandInServer server = new StandInServer();
    private Activity activity;
    private Store.User me;

    @Before
    public void logIn() throws Exception {
        AndroidKeyStoreProvider.install();
        System.setProperty("security.server", "127.0.0.1:" + server.start(0));
        me = server.store.newUser();
        UserEntity user = new UserEntity().setUser_uid(me.uid);
        user.setToken(server.store.newSession(me.uid, "phone", "android").token);
        user.setPublicKey("pk-" + me.uid);
        MyApplication.getInstance().getCoreManager().setCurrentUser(user);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("security.server");
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** J100 upload and J101 download: a recorded voice goes to S3 ChatVoice/ and its download URL reads it back. */
    @Test
    public void voiceUploadsToS3AndDownloadsBack() throws Exception {
        File dir = new File(VoiceFileUtils.getVoiceDir(activity));
        dir.mkdirs();
        String name = "3_0123456789abcdef0123456789abcdef.m4a";
        byte[] voice = new byte[5000];
        new java.util.Random(1).nextBytes(voice);
        Files.write(new File(dir, name).toPath(), voice);
        List<String> results = new ArrayList<>();
        VoiceFileUtils.sendVoice(activity, name, new Message.SendStatusSecondaryResult() {
            public void processing() { results.add("processing"); }
            public void processOk() { results.add("ok"); }
            public void processFaild() { results.add("failed"); }
        }, false);
        idleUntil(() -> results.size() > 1);
        assertEquals(List.of("processing", "ok"), results);
        assertArrayEquals(voice, server.store.objects.get("ChatVoice/" + name));
        try (InputStream in = new URL(VoiceFileUtils.getVoiceDownloadUrl(activity, name, false)).openStream()) {
            assertArrayEquals(voice, in.readAllBytes());
        }
    }
}
