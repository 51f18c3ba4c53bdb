/*
 * Tests, under Robolectric, the checks made before a recording is sent. A voice recording under
 * one whole second is refused with a toast and left in place. A longer one goes to the rename
 * callback under a name built from its length and digest. A voice upload over 1 MiB reports
 * processing and then failure. A short video must exist and last at least 1000 ms.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The checks before a voice message goes out: too short, too big; a kept recording is named by its md5.
 * The checks before a short video goes out: the file must exist and last a whole second.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest {

    @Test
    public void tooShortOrTooBigIsRefusedAndAKeptRecordingIsRenamed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File recorded = new File(activity.getCacheDir(), "rec.m4a");
        Files.write(recorded.toPath(), new byte[] {1, 2, 3});
        List<Object> renamed = new ArrayList<>();

        // under one second (whole seconds count): refused, the file stays
        assertFalse(VoiceSender.checkAndRenameVoice(activity, recorded.getPath(), 999, 1, (o, name) -> renamed.add(name)));
        // The refusal is shown as the too-short toast from the app's string resources.
        assertEquals(activity.getString(com.selsatec.chat.R.string.chat_sendvoice_voice_is_small), ShadowToast.getTextOfLatestToast());
        assertTrue(recorded.exists());

        // 1999 ms still counts as one whole second, so this call passes and hands the callback the
        // new file name.
        assertTrue(VoiceSender.checkAndRenameVoice(activity, recorded.getPath(), 1999, 1, (o, name) -> renamed.add(name)));
        assertEquals(List.of(VoiceFileUtils.buildVoiceFileName(1999, "5289df737df57326fcdd22597afb1fac")), renamed);
        // The renamed file sits beside the recording in the cache directory.
        assertTrue(new File(activity.getCacheDir(), (String) renamed.get(0)).exists());

        // over 1 MiB: the upload is not started
        File dir = new File(VoiceFileUtils.getVoiceDir(activity));
        // The voice directory is created first so the write below has somewhere to go.
        dir.mkdirs();
        // 1048577 bytes is one byte past 1 MiB (1048576).
        Files.write(new File(dir, "big.m4a").toPath(), new byte[1048577]);
        List<String> results = new ArrayList<>();
        VoiceFileUtils.sendVoice(activity, "big.m4a", new Message.SendStatusSecondaryResult() {
            public void processing() { results.add("processing"); }
            public void processOk() { results.add("ok"); }
            public void processFaild() { results.add("failed"); }
        }, false);
        // Processing is reported before the size check fails.
        assertEquals(List.of("processing", "failed"), results);
    }

    @Test
    public void shortVideoMissingOrUnderASecondIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File video = new File(activity.getCacheDir(), "shortvideo.mp4");
        // No file has been written yet, so even 3000 ms is refused.
        assertFalse(new app.shortvideo.ShortVideoSender(activity, "0", "400002", null, video.getPath(), 3000, false).validateSendFile());
        Files.write(video.toPath(), new byte[1000]);
        assertFalse(new app.shortvideo.ShortVideoSender(activity, "0", "400002", null, video.getPath(), 999, false).validateSendFile());
        assertEquals("视频时间太短，发送已被取消！", ShadowToast.getTextOfLatestToast());
        // 1000 ms is the lower bound, and it is accepted.
        assertTrue(new app.shortvideo.ShortVideoSender(activity, "0", "400002", null, video.getPath(), 1000, false).validateSendFile());
    }
}
