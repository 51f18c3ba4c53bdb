package app.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.im.ImClients.idleUntil;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;
import com.selsatec.android.shortvideo.ShortVideoRecordActivity;
import com.selsatec.android.widget.ImageViewPagerActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainScreens;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.logic.profile.photo.PreviewAndUploadActivity;
import com.selsatec.chat.logic.profile.photo.ViewPhotoActivity;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import com.selsatec.chat.logic.profile.voice.PVoiceFiles;
import com.selsatec.chat.logic.profile.voice.PVoiceViewActivity;
import com.selsatec.chat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;
import com.selvanor.chat.im.dto.MsgType;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.account.AccountService;
import app.ui.Touch;
import app.im.ImClients;
import app.shortvideo.VideoFileUtils;
import app.ui.ChatBubbles;
import app.ui.Lists;
import app.ui.Touch;
import chat.sendmedia.SendMediaHelper;
import keystore.AndroidKeyStoreProvider;
import server.StandInServer;
import server.Store;

/** Media jobs against the server stand-in: uploads land in its S3 bucket, downloads read them back. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /** One stand-in for the class: the app keeps the REST address it first builds. */
    private static final StandInServer server = new StandInServer();
    private Activity activity;
    private Store.User me;
    /** Alice's friend, on the server and in her friend list. */
    private String bob;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("security.server", "127.0.0.1:" + server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("security.server");
    }

    @Before
    public void logIn() throws Exception {
        AndroidKeyStoreProvider.install();
        me = server.store.newUser();
        bob = server.store.newUser().uid;
        server.store.friends.computeIfAbsent(me.uid, k -> new java.util.LinkedHashMap<>()).put(bob, null);
        server.store.friends.computeIfAbsent(bob, k -> new java.util.LinkedHashMap<>()).put(me.uid, null);
        UserEntity user = new UserEntity().setUser_uid(me.uid);
        user.setToken(server.store.newSession(me.uid, "phone", "android").token);
        user.setPublicKey("pk-" + me.uid);
        MyApplication.getInstance().getCoreManager().setCurrentUser(user);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        ImClients.appLogin(activity, me.uid, user.getToken()); // IM login, as the app's login does it
        // the IM login loads the friend list in the background (LoginSessionHandler); Bob is in it once it is done
        idleUntil(() -> MyApplication.getInstance().getCoreManager().getFriendsListProvider().containsFriend(bob));
        assertTrue(MyApplication.getInstance().getCoreManager().getFriendsListProvider().containsFriend(bob));
    }

    @After
    public void tearDown() {
        chats.forEach(chat -> chat.pause().stop().destroy());
        chats.clear();
        AccountService.getInstance().stopService();
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(data)));
    }


    /** The chat with the friend, its plus menu open on the given cell (1 camera, 5 file, 6 short video). */
    private FriendChattingActivity chatPlus(String friend, int cell) throws Exception {
        FriendChattingActivity chat = chat(friend);
        Touch.tap(chat.findViewById(R.id.chatting_list_view_plusBtn));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60)); // the menu opens after the keyboard closes
        Lists.tapItem((android.widget.GridView) chat.findViewById(R.id.chat_functions_grid), cell);
        return chat;
    }

    /** The chat screens a test opened; closed after it, so they no longer watch the app's messages. */
    private static final List<org.robolectric.android.controller.ActivityController<?>> chats = new ArrayList<>();

    private FriendChattingActivity chat(String friend) {
        chats.add(Robolectric.buildActivity(FriendChattingActivity.class, ActivityIntents.getFriendChattingIntent(activity, friend)).setup());
        return (FriendChattingActivity) chats.get(chats.size() - 1).get();
    }

    /** Bob's client sends Alice a message body of type ty (plain: Alice has no RSA keys here); the chat shows it. */
    private void bobSends(FriendChattingActivity chat, String bob, int ty, Object meta) throws Exception {
        com.alibaba.fastjson.JSONObject body = new com.alibaba.fastjson.JSONObject();
        body.put("f", bob);
        body.put("t", me.uid);
        body.put("ty", ty);
        body.put("m", new com.google.gson.Gson().toJson(meta));
        server.im.push(bob, me.uid, body.toJSONString(), UserProtocalsType.MT03_OF_CHATTING_MESSAGE, net.x52im.mobileimsdk.server.protocal.Protocal.genFingerPrint());
        android.widget.ListView list = chat.findViewById(R.id.chatting_list_view_listView);
        idleUntil(() -> list.getAdapter().getCount() > 0);
    }

    /** Taps the bubble of the chat's last message, as a user opens it. */
    private static Intent tapLastMessage(FriendChattingActivity chat) {
        Touch.tap(ChatBubbles.last(chat.findViewById(R.id.chatting_list_view_listView)));
        return shadowOf(chat).getNextStartedActivity();
    }

    /** The first message the server holds for to, of body type ty. */
    private static com.alibaba.fastjson.JSONObject sentTo(String to, int ty) throws Exception {
        java.util.function.Supplier<java.util.Optional<Store.Message>> find = () -> server.store.messages.stream()
                .filter(m -> m.to.equals(to) && com.alibaba.fastjson.JSON.parseObject(m.content).getIntValue("ty") == ty).findFirst();
        idleUntil(() -> find.get().isPresent());
        return com.alibaba.fastjson.JSON.parseObject(find.get().get().content);
    }

    private static byte[] jpeg(int width, int height) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.BLUE);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The camera entry of the chat's plus menu; the photo taken is previewed, sent, uploaded to S3 ChatPicture/ and reaches Bob as an image message. */
    @Test
    public void photoTakenInTheChatIsPreviewedUploadedAndSent() throws Exception {
        FriendChattingActivity chat = chatPlus(bob, 1);
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Files.write(new File(SendMediaHelper.getTempPicPath()).toPath(), jpeg(64, 48)); // what the camera app writes
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent preview = shadowOf(chat).getNextStartedActivity();
        PreviewAndSendActivity send = Robolectric.buildActivity(PreviewAndSendActivity.class, preview).setup().get();
        Touch.tap(send.getSendButton());
        assertTrue(send.isFinishing());
        com.alibaba.fastjson.JSONObject image = sentTo(bob, MsgType.TYPE_IMAGE);
        ImageMeta meta = ImageMeta.fromJSON(image.getString("m"));
        assertEquals(64, meta.getPhotoWidth());
        assertTrue(meta.getPhotoName().startsWith(me.uid + "/" + bob + "/"));
        assertTrue(server.store.objects.containsKey("ChatPicture/" + meta.getPhotoName()));
    }

    /** Bob's photo opens full-screen from its bubble; "save" loads it from S3 and puts it in the gallery. */
    @Test
    public void receivedPhotoOpensFullScreenAndIsSavedToTheGallery() throws Exception {
        String name = bob + "/" + me.uid + "/0e6f1a4c_5289df737df57326fcdd22597afb1fac.jpg";
        server.store.objects.put("ChatPicture/" + name, jpeg(64, 48));
        FriendChattingActivity chat = chat(bob);
        bobSends(chat, bob, MsgType.TYPE_IMAGE, new ImageMeta(64, 48, name));
        Intent full = tapLastMessage(chat);
        assertEquals(ImageViewPagerActivity.class.getName(), full.getComponent().getClassName());
        ImageViewPagerActivity viewer = Robolectric.buildActivity(ImageViewPagerActivity.class, full).setup().get();
        Touch.tap(viewer.findViewById(R.id.common_image_view_saveToGaleryBtn));
        idleUntil(() -> viewer.getString(R.string.image_save_to_gallery_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(viewer.getString(R.string.image_save_to_gallery_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(viewer.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    /** The chat's short video entry opens the recorder; a tap starts recording, the next one ends it and hands the video back. */
    @Test
    public void shortVideoRecordedFromTheChatIsHandedBack() throws Exception {
        Intent record = recordFromChat();
        ShortVideoRecordActivity recorder = recordShortVideo(record, false);
        assertTrue(recorder.isFinishing());
        Intent video = shadowOf(recorder).getResultIntent();
        assertEquals("video", video.getStringExtra("mediaType"));
        assertTrue(video.getStringExtra("path").startsWith(record.getStringExtra(ActivityIntents.KEY_SHORT_VIDEO_RECORD_SAVE_DIR)));
    }

    /** The recorder reports an error mid-recording (and resets itself); the stop tap hands back no video, and the camera is let go. */
    @Test
    @Config(shadows = FailingRecorder.class)
    public void shortVideoWhoseRecorderFailedIsNotHandedBack() throws Exception {
        ShortVideoRecordActivity recorder = recordShortVideo(recordFromChat(), true);
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        assertTrue(shadowOf(FailingRecorder.recording.getCamera()).isReleased());
    }

    /** Home pressed while recording: the preview surface goes, and the recording is cancelled, its recorder (and microphone) let go. */
    @Test
    @Config(shadows = FailingRecorder.class)
    public void shortVideoRecordingEndsWhenTheScreenIsLeft() throws Exception {
        FailingRecorder.recording = null; // set again when this screen's recorder starts
        org.robolectric.android.controller.ActivityController<ShortVideoRecordActivity> screen =
                Robolectric.buildActivity(ShortVideoRecordActivity.class, recordFromChat()).setup();
        android.view.SurfaceView preview = screen.get().findViewById(R.id.common_short_video_record_ac_record_surfaceView);
        for (android.view.SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(preview.getHolder());
        Touch.tap(screen.get().findViewById(R.id.common_short_video_record_ac_record_control));
        screen.pause().stop();
        for (android.view.SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            c.surfaceDestroyed(preview.getHolder()); // the hidden window's surface goes, as on a device
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.recording.getState());
    }

    /** The chat's short video entry, with the device's back camera: the recorder's intent. */
    private Intent recordFromChat() throws Exception {
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo()); // the device's back camera
        ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(10, 1, 2, 2_000_000, 30, 720, 480, 3, 96000, 44100, 1, 1));
        return shadowOf(chatPlus(bob, 6)).getNextStartedActivity();
    }

    /** The recorder: a tap starts recording (the recorder failing then, if asked), the next one ends it. */
    private static ShortVideoRecordActivity recordShortVideo(Intent record, boolean recorderFails) throws Exception {
        ShortVideoRecordActivity recorder = Robolectric.buildActivity(ShortVideoRecordActivity.class, record).setup().get();
        android.view.SurfaceView preview = recorder.findViewById(R.id.common_short_video_record_ac_record_surfaceView);
        for (android.view.SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(preview.getHolder()); // the preview surface is ready: the camera opens
        View control = recorder.findViewById(R.id.common_short_video_record_ac_record_control);
        Touch.tap(control);
        if (recorderFails)
            FailingRecorder.recording.getErrorListener().onError(FailingRecorder.recording.real, android.media.MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the stop button comes back after a second
        Touch.tap(control);
        return recorder;
    }

    /** The recorder's video, handed back to the chat (request 1006), is uploaded to S3 ChatVideo/ and reaches Bob as a video message. */
    @Test
    public void recordedShortVideoIsUploadedAndSent() throws Exception {
        FriendChattingActivity chat = chatPlus(bob, 6);
        File video = new File(VideoFileUtils.getShortVideoDirWithSlash() + "shortvideo_20261216_090000.mp4");
        video.getParentFile().mkdirs();
        byte[] data = new byte[300_000];
        new java.util.Random(4).nextBytes(data);
        Files.write(video.toPath(), data); // what the recorder wrote
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("mediaType", "video").putExtra("path", video.getPath()).putExtra("duration", 3000L));
        com.alibaba.fastjson.JSONObject sent = sentTo(bob, MsgType.TYPE_SHORTVIDEO);
        com.alibaba.fastjson.JSONObject meta = com.alibaba.fastjson.JSON.parseObject(sent.getString("m"));
        assertEquals(md5(data), meta.getString("fileMd5"));
        assertArrayEquals(data, server.store.objects.get("ChatVideo/" + meta.getString("fileName")));
    }

    /** Bob's short video opens from its bubble: the player downloads it from S3 and plays it; "save" puts it in the gallery. */
    @Test
    public void receivedShortVideoDownloadsPlaysAndIsSaved() throws Exception {
        byte[] data = new byte[200_000];
        new java.util.Random(5).nextBytes(data);
        String name = bob + "/" + me.uid + "/0e6f1a4c_3000_" + md5(data) + ".mp4";
        server.store.objects.put("ChatVideo/" + name, data);
        FriendChattingActivity chat = chat(bob);
        bobSends(chat, bob, MsgType.TYPE_SHORTVIDEO, new com.selsatec.chat.logic.chat_root.model.FileMeta(name, md5(data), data.length, null, 480, 640, 3000));
        ShortVideoPlayerActivity player = Robolectric.buildActivity(ShortVideoPlayerActivity.class, tapLastMessage(chat)).setup().get();
        View save = player.findViewById(R.id.common_short_video_player_ac_downloadBtn);
        File saved = new File(VideoFileUtils.getShortVideoDirWithSlash() + name.substring(name.lastIndexOf('/') + 1));
        idleUntil(() -> { // the button shows once the download ends and the video plays, 200 ms later
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return saved.length() == data.length && save.isShown();
        });
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        Touch.tap(save);
        assertEquals(player.getString(R.string.shortvideo_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                shadowOf(player.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    /**
     * Bob's short video tapped twice before the first player has loaded: the second player finds the first one's
     * download running and waits for it, then plays the downloaded file as the first one does.
     */
    @Test
    public void shortVideoOpenedTwiceWaitsForTheFirstDownloadAndPlays() throws Exception {
        byte[] data = new byte[200_000];
        new java.util.Random(6).nextBytes(data);
        String name = bob + "/" + me.uid + "/5b2c9d7e_3000_" + md5(data) + ".mp4";
        server.store.objects.put("ChatVideo/" + name, data);
        FriendChattingActivity chat = chat(bob);
        bobSends(chat, bob, MsgType.TYPE_SHORTVIDEO, new com.selsatec.chat.logic.chat_root.model.FileMeta(name, md5(data), data.length, null, 480, 640, 3000));
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(VideoFileUtils.getShortVideoDirWithSlash()
                + name.substring(name.lastIndexOf('/') + 1)), new ShadowMediaPlayer.MediaInfo(3000, 0)); // the device's player reads the video
        CountDownLatch loads = holdSerialTasks(); // the players' loads queue behind it, as two quick taps queue them
        Robolectric.buildActivity(ShortVideoPlayerActivity.class, tapLastMessage(chat)).setup();
        ShortVideoPlayerActivity second = Robolectric.buildActivity(ShortVideoPlayerActivity.class, tapLastMessage(chat)).setup().get();
        loads.countDown();
        CountDownLatch download = holdSerialTasks(); // both loads have ended; the first player's download queues behind this
        shadowOf(Looper.getMainLooper()).idle();
        View secondVideo = second.findViewById(R.id.common_short_video_player_ac_viewVideoFL);
        assertTrue(!secondVideo.isShown()); // still loading, as the first player is
        download.countDown();
        idleUntil(secondVideo::isShown);
        assertTrue(secondVideo.isShown());
    }

    /** A short video that is gone from S3 shows the player's "load failed" hint instead of a blank screen. */
    @Test
    public void shortVideoMissingOnTheServerShowsLoadFailed() throws Exception {
        String name = bob + "/" + me.uid + "/7a1d3f9b_3000_" + md5(new byte[1]) + ".mp4";
        FriendChattingActivity chat = chat(bob);
        bobSends(chat, bob, MsgType.TYPE_SHORTVIDEO, new com.selsatec.chat.logic.chat_root.model.FileMeta(name, md5(new byte[1]), 1, null, 480, 640, 3000));
        ShortVideoPlayerActivity player = Robolectric.buildActivity(ShortVideoPlayerActivity.class, tapLastMessage(chat)).setup().get();
        android.widget.TextView hint = player.findViewById(R.id.common_short_video_player_ac_viewHintText);
        idleUntil(() -> player.getString(R.string.shortvideo_load_failed).contentEquals(hint.getText()));
        assertTrue(hint.isShown());
    }

    /** Holds AsyncTask's serial executor (screen loads and downloads run on it one by one) once the tasks queued before have run, until the latch is counted down. */
    private static CountDownLatch holdSerialTasks() throws InterruptedException {
        CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            reached.countDown();
            try {
                release.await(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        reached.await();
        return release;
    }

    /** Presses the hold-to-talk button and keeps it down for two seconds of talking (the recorder starts in the background); returns the press time. */
    private static long holdForTwoSeconds(View talk) throws InterruptedException {
        long down = android.os.SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        return down;
    }

    /**
     * Held down, the chat's hold-to-talk button records (the overlay shows); let go after two seconds, the
     * voice goes to S3 ChatVoice/ and reaches Bob (type 2); a tap on its row plays it.
     */
    @Test
    @Config(shadows = Microphone.class)
    public void voiceHeldToTalkIsSentAndPlaysFromItsRow() throws Exception {
        FriendChattingActivity chat = chat(bob);
        View talk = Touch.reachable(chat.findViewById(R.id.chatting_list_view_voiceRecordBtn));
        long down = holdForTwoSeconds(talk);
        assertTrue(chat.findViewById(R.id.chat_voice_recording_group).isShown());
        long up = android.os.SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
        String name = com.selsatec.chat.logic.chat_root.model.VoiceMeta.resolveFileName(sentTo(bob, MsgType.TYPE_VOICE).getString("m"));
        assertEquals(4000, server.store.objects.get("ChatVoice/" + name).length);

        android.widget.ListView list = chat.findViewById(R.id.chatting_list_view_listView);
        Message voice = (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(VoiceLoader.getLocalVoicePath(chat, voice)),
                new ShadowMediaPlayer.MediaInfo(2000, 0)); // the device's player reads the recording
        Touch.tap(ChatBubbles.last(list));
        android.widget.ImageView playing = ChatBubbles.last(list).findViewById(R.id.ev_voice_play_pause_icon);
        assertEquals(R.drawable.ic_pause_right, shadowOf(playing.getDrawable()).getCreatedFromResId());
    }

    /** A recording locked by a swipe up is kept as a draft while the chat is left; back in the chat, the draft's send button sends it. */
    @Test
    @Config(shadows = Microphone.class)
    public void lockedRecordingIsKeptAsADraftWhenTheChatIsLeft() throws Exception {
        FriendChattingActivity chat = chat(bob);
        View talk = Touch.reachable(chat.findViewById(R.id.chatting_list_view_voiceRecordBtn));
        long down = holdForTwoSeconds(talk);
        talk.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, -390, 0)); // swiped up: locked
        chats.get(chats.size() - 1).pause().resume(); // the user leaves the chat and comes back
        Touch.tap((View) chat.findViewById(R.id.chat_voice_recording_icon).getParent());
        android.widget.ListView list = chat.findViewById(R.id.chatting_list_view_listView);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(MsgType.TYPE_VOICE, ((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getMsgType());
    }

    /**
     * Two quick taps on hold-to-talk while the microphone is slow to open: the first tap's
     * microphone opens after the second press, the second's after its lift; both are closed again.
     */
    @Test
    @Config(shadows = SlowMicrophone.class)
    public void quickTapsWhileTheMicrophoneOpensLeaveItOff() throws Exception {
        SlowMicrophone.closed.set(0);
        FriendChattingActivity chat = chat(bob);
        View talk = Touch.reachable(chat.findViewById(R.id.chatting_list_view_voiceRecordBtn));
        touch(talk, MotionEvent.ACTION_DOWN);
        touch(talk, MotionEvent.ACTION_UP);
        touch(talk, MotionEvent.ACTION_DOWN);
        SlowMicrophone.opening.release(); // the first tap's microphone opens; the second's waits for it
        idleUntil(SlowMicrophone.opening::hasQueuedThreads);
        touch(talk, MotionEvent.ACTION_UP);
        SlowMicrophone.opening.release();
        idleUntil(() -> SlowMicrophone.closed.get() == 2);
        assertEquals(2, SlowMicrophone.closed.get());
    }

    /** After 200 ms for the work in flight, a touch of the given action on the view. */
    private static void touch(View view, int action) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A microphone that opens only when the test lets it, and counts the recorders closed. */
    @Implements(android.media.MediaRecorder.class)
    public static class SlowMicrophone extends Microphone {
        static final java.util.concurrent.Semaphore opening = new java.util.concurrent.Semaphore(0);
        static final java.util.concurrent.atomic.AtomicInteger closed = new java.util.concurrent.atomic.AtomicInteger();

        @Implementation
        protected void start() {
            try {
                opening.tryAcquire(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            super.start();
        }

        @Implementation
        protected void stop() {
            super.stop();
            closed.incrementAndGet();
        }
    }

    /** A file picked from the chat's plus menu goes to S3 ChatFile/ in 8 MB parts, then the file message (type 5) reaches the other user. */
    @Test
    public void pickedFileUploadsInPartsAndItsMessageIsSent() throws Exception {
        FriendChattingActivity chat = chatPlus(bob, 5);
        File file = new File(activity.getCacheDir(), "report.pdf");
        byte[] data = new byte[9 * 1024 * 1024];
        new java.util.Random(2).nextBytes(data);
        Files.write(file.toPath(), data);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("paths", new ArrayList<>(List.of(file.getPath())))); // what the picker hands back
        idleUntil(() -> server.store.messages.stream().anyMatch(m -> m.to.equals(bob)));
        Store.Message sent = server.store.messages.stream().filter(m -> m.to.equals(bob)).findFirst().get();
        com.alibaba.fastjson.JSONObject body = com.alibaba.fastjson.JSON.parseObject(sent.content);
        assertEquals(MsgType.TYPE_FILE, body.getIntValue("ty")); // a file message
        com.alibaba.fastjson.JSONObject meta = body.getJSONObject("m");
        assertEquals(md5(data), meta.getString("fileMd5"));
        assertArrayEquals(data, server.store.objects.get("ChatFile/" + meta.getString("fileName")));
    }

    /** The file picker, given an image: the file goes to the photo preview, addressed to the friend's chat. */
    @Test
    public void pickedImageFileIsPreviewedForTheFriend() throws Exception {
        FriendChattingActivity chat = chatPlus(bob, 5);
        File photo = new File(activity.getCacheDir(), "holiday.jpg");
        Files.write(photo.toPath(), jpeg(8, 8));
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("paths", new ArrayList<>(List.of(photo.getPath()))));
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(PreviewAndSendActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(List.of(bob, "0"), app.common.ImageIntents.parseImageIntent(preview).subList(4, 6));
    }

    /** A received file opens in the viewer; a download paused at 1 MB resumes from there (Range) to the whole file, then "open". */
    @Test
    public void receivedFileResumesWherePausedDownloadStopped() throws Exception {
        byte[] data = new byte[3 * 1024 * 1024];
        new java.util.Random(3).nextBytes(data);
        String remote = "400009/" + me.uid + "/0e6f1a4c-1111-2222-3333-444455556666_notes.bin";
        server.store.objects.put("ChatFile/" + remote, data);
        File dir = new File(activity.getFilesDir(), "files");
        dir.mkdirs();
        File local = new File(dir, remote.substring(remote.lastIndexOf('/') + 1));
        Files.write(local.toPath(), java.util.Arrays.copyOf(data, 1024 * 1024)); // what a paused download leaves
        Intent open = ActivityIntents.getBigFileViewerIntent(activity, remote, dir.getPath(), md5(data), data.length, true);
        BigFileViewerActivity viewer = Robolectric.buildActivity(BigFileViewerActivity.class, open).setup().get();
        Button button = viewer.findViewById(R.id.big_file_viewer_activity_oprBtn);
        assertEquals(viewer.getString(R.string.file_action_download), button.getText().toString());
        Touch.tap(button);
        idleUntil(() -> button.getText().toString().equals(viewer.getString(R.string.file_action_open)));
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    }

    /** A device's recorder: once reset, as after an error, its stop throws. */
    @Implements(android.media.MediaRecorder.class)
    public static class FailingRecorder extends Microphone {
        static FailingRecorder recording;
        @org.robolectric.annotation.RealObject android.media.MediaRecorder real;

        @Implementation
        protected void start() {
            super.start();
            recording = this;
        }

        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING) throw new IllegalStateException("stop called in state " + getState());
            super.stop();
        }
    }

    /** The device's microphone: what it recorded is in the recorder's output file once it stops. */
    @Implements(android.media.MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), new byte[4000]);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The first row the voice intro screen shows, once it shows one. */
    private static View firstVoice(PVoiceViewActivity voices) throws Exception {
        android.widget.GridView grid = voices.findViewById(R.id.main_more_profile_pvoice_gridview_id);
        idleUntil(() -> grid.getChildCount() > 0);
        return grid.getChildAt(0);
    }

    /** From my profile the owner records a voice intro (title bar "add"), it is uploaded and listed, plays, and "delete" removes it. */
    @Test
    @Config(shadows = Microphone.class)
    public void voiceIntroIsRecordedUploadedPlayedAndDeleted() throws Exception {
        UserActivity profile = MainScreens.myProfile(me.uid);
        Touch.tap(profile.findViewById(R.id.user_info_profilevoicesBtn));
        PVoiceViewActivity voices = Robolectric.buildActivity(PVoiceViewActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        Touch.tap(voices.getTitleBar().getRightGeneralButton());
        android.app.Dialog recording = ShadowDialog.getLatestDialog();
        android.widget.TextView duration = recording.findViewById(R.id.main_more_profile_pvoice_recording_popup_viewDuration);
        for (int i = 0; i < 200 && !duration.getText().toString().equals("00:02"); i++) { // two seconds of talking
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        Touch.tap(recording.findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend));
        firstVoice(voices);
        String voice = server.store.objects.entrySet().stream().filter(o -> o.getKey().startsWith("ChatVoice/2") && o.getValue().length == 4000)
                .findFirst().get().getKey().substring("ChatVoice/".length()); // named by its length and md5
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(PVoiceFiles.getPVoiceDirWithSlash(voices) + voice),
                new ShadowMediaPlayer.MediaInfo(2000, 0)); // the device's player knows the recording

        Touch.tap(firstVoice(voices).findViewById(R.id.main_more_profile_pvoice_gridview_item_voiceClickableMainFL));
        android.widget.ImageView playing = firstVoice(voices).findViewById(R.id.main_more_profile_pvoice_gridview_item_playStatus_for_voice);
        assertTrue(playing.getDrawable() instanceof android.graphics.drawable.AnimationDrawable);

        Touch.tap(firstVoice(voices).findViewById(R.id.main_more_profile_pvoice_gridview_item_deleteView_RL));
        Touch.tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        idleUntil(() -> voices.findViewById(R.id.main_more_profile_pvoice_gridview_list_noAlarmsLL).isShown());
        assertTrue(voices.findViewById(R.id.main_more_profile_pvoice_gridview_list_noAlarmsLL).isShown());
        assertEquals("[]", PhotosViewActivity.queryFileList(me.uid, 1).getReturnValue());
    }

    /** Cancel tapped on the voice intro's recording popup while the microphone is slow to open: it is closed once it opens. */
    @Test
    @Config(shadows = SlowMicrophone.class)
    public void voiceIntroCancelledWhileTheMicrophoneOpensLeavesItOff() throws Exception {
        SlowMicrophone.closed.set(0);
        UserActivity profile = MainScreens.myProfile(me.uid);
        Touch.tap(profile.findViewById(R.id.user_info_profilevoicesBtn));
        PVoiceViewActivity voices = Robolectric.buildActivity(PVoiceViewActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        Touch.tap(voices.getTitleBar().getRightGeneralButton());
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.main_more_profile_pvoice_recording_popup_btnCalcel));
        SlowMicrophone.opening.release();
        idleUntil(() -> SlowMicrophone.closed.get() == 1);
        assertEquals(1, SlowMicrophone.closed.get());
    }

    /** Another user's voice intro: Bob's profile shows his voice intros; a tap downloads his intro from the file server and plays it. */
    @Test
    public void friendsVoiceIntroIsDownloadedAndPlayed() throws Exception {
        byte[] voice = new byte[3000];
        new java.util.Random(6).nextBytes(voice);
        String name = "3_" + md5(voice) + ".m4a";
        server.store.objects.put("ChatVoice/" + name, voice); // Bob's upload
        server.store.resources.put(bob, new ArrayList<>(List.<String[]>of(new String[] {name, "1"})));
        Activity card = Robolectric.buildActivity(FriendInfoActivity.class, ActivityIntents.getFriendInfoIntent(activity,
                MyApplication.getInstance().getCoreManager().getFriendCache().getFriend(bob))).setup().get();
        View count = card.findViewById(R.id.sns_friend_list_form_item_pvoices_count);
        idleUntil(count::isShown);
        Touch.tap(card.findViewById(R.id.sns_friend_list_form_item_profilevoices_LL));
        PVoiceViewActivity voices = Robolectric.buildActivity(PVoiceViewActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        File local = new File(PVoiceFiles.getPVoiceDirWithSlash(voices) + name);
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(local.getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0)); // the device's player knows the file once it is there
        Touch.tap(firstVoice(voices).findViewById(R.id.main_more_profile_pvoice_gridview_item_voiceClickableMainFL));
        android.widget.ImageView playing = firstVoice(voices).findViewById(R.id.main_more_profile_pvoice_gridview_item_playStatus_for_voice);
        idleUntil(() -> playing.getDrawable() instanceof android.graphics.drawable.AnimationDrawable);
        assertTrue(playing.getDrawable() instanceof android.graphics.drawable.AnimationDrawable);
        assertArrayEquals(voice, Files.readAllBytes(local.toPath()));
    }

    /** The n-th view of a screen that builds its views in code (a vertical LinearLayout as content). */
    private static View part(Activity screen, int n) {
        return ((android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(n);
    }

    /** My profile's photos row opens the album; "add" picks a photo, which is uploaded to S3 ProfilePhoto/ and added to the
     * album; the album lists it and opens it from the file server, and the profile counts it. */
    @Test
    public void profilePhotoIsPickedUploadedListedAndCounted() throws Exception {
        UserActivity profile = MainScreens.myProfile(me.uid);
        Touch.tap(profile.findViewById(R.id.user_info_photosBtn));
        Intent opened = shadowOf(profile).getNextStartedActivity();
        PhotosViewActivity album = Robolectric.buildActivity(PhotosViewActivity.class, opened).setup().get();
        Touch.tap(part(album, 0)); // "add"
        Intent pick = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/7");
        byte[] photo = jpeg(64, 48);
        shadowOf(album.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(photo));
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked)); // the gallery's answer
        Intent preview = shadowOf(album).getNextStartedActivity();
        PreviewAndUploadActivity upload = Robolectric.buildActivity(PreviewAndUploadActivity.class, preview).setup().get();
        Touch.tap(upload.getSendButton());
        idleUntil(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        String name = server.store.objects.keySet().stream().filter(k -> k.startsWith("ProfilePhoto/")).findFirst().get().substring(13);
        assertEquals(md5(server.store.objects.get("ProfilePhoto/" + name)) + ".jpg", name);

        shadowOf(album).receiveResult(preview, Activity.RESULT_OK, null);
        android.widget.GridView grid = (android.widget.GridView) part(album, 1);
        idleUntil(() -> grid.getChildCount() == 1);
        assertEquals(name, ((android.widget.TextView) grid.getChildAt(0)).getText().toString());
        grid.performItemClick(Touch.reachable(grid.getChildAt(0)), 0, 0); // a tap on the album's first photo
        ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, shadowOf(album).getNextStartedActivity()).setup().get();
        android.widget.ImageView image = (android.widget.ImageView) part(viewer, 1);
        idleUntil(() -> image.getDrawable() != null);
        assertArrayEquals(server.store.objects.get("ProfilePhoto/" + name), Files.readAllBytes(new File(viewer.getCacheDir(), "profile_photos/" + name).toPath()));

        album.finish(); // back to the profile, which shows the count
        shadowOf(profile).receiveResult(opened, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        android.widget.TextView count = profile.findViewById(R.id.user_info_photos_count);
        assertTrue(count.isShown());
        assertEquals("1", count.getText().toString());
    }
}
