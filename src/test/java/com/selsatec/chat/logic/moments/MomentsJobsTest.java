/*
 * Robolectric tests that drive the moments screens as a user would: tapping through the main
 * screen's me tab, the timeline, and the publish, visibility, location, interaction and detail
 * pages. Each test checks the result both on screen and in the StandInServer's state. Before each
 * test, logIn creates two fresh users in the server's store and installs the first as the app's
 * local user with a new session token, while one server serves the whole class. The tests seed and
 * read server data by calling server.moments.handle directly with JSON bodies, while the app
 * reaches the same server over its REST host. Responses land off the main thread, so waitFor polls
 * each condition while idling the main looper.
 */
package com.selsatec.chat.logic.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ui.Lists;
import app.ui.Touch;
import server.StandInServer;
import server.Store;

/** Moments jobs from the me tab's moments row, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MomentsJobsTest {
    /** One server for the class: the app keeps the REST host it first resolved. */
    private static StandInServer server;
    /**
     * me is the logged-in user, and bob is a second author and viewer; both are recreated for
     * every test.
     */
    private Store.User me, bob;

    /**
     * Runs before each test, so every test gets users whose uids differ from those of earlier
     * tests on the shared server.
     */
    @Before
    public void logIn() throws Exception {
        // the main screen binds the app's service, as the system hands it over
        shadowOf(MyApplication.getInstance()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(MyApplication.getInstance(), com.selsatec.chat.service.GeniusService.class),
                Robolectric.setupService(com.selsatec.chat.service.GeniusService.class).onBind(new Intent()));
        // Only the first test starts the server; later tests reuse it, because the app keeps the
        // host it first resolved.
        if (server == null) {
            server = new StandInServer();
            // start(0) leaves the port choice to the server, and the value it returns is written
            // after the loopback host in the security.server property.
            System.setProperty("security.server", "127.0.0.1:" + server.start(0));
        }
        me = server.store.newUser();
        me.nickname = "Alice";
        bob = server.store.newUser();
        bob.nickname = "Bob";
        UserEntity user = new UserEntity();
        user.setUser_uid(me.uid);
        user.setNickname(me.nickname);
        // The key and token are derived from me.uid and a real store session, so requests the app
        // sends are accepted as coming from me.
        user.setPublicKey("04" + me.uid);
        user.setToken(server.store.newSession(me.uid, "Pixel", "android").token);
        MyApplication.getInstance().getCoreManager().setLocalUserInfo(user);
    }

    /**
     * Publishes through request 23 with visibility_type 1 and returns the post_id from the answer.
     * The content is pasted into the JSON unescaped, so callers must pass text that is already
     * JSON-escaped, as the long-post test does with its newlines.
     */
    private long publish(String uid, String content) {
        return JSON.parseObject(server.moments.handle(23, "{\"uid\":\"" + uid + "\",\"content\":\"" + content + "\",\"visibility_type\":1}"))
                .getLongValue("post_id");
    }

    /**
     * Polls at most 1000 rounds of about 20 ms each, roughly twenty seconds. Each round idles the
     * main looper so callbacks posted from worker threads run. On timeout it returns without
     * failing and leaves the failure to the assertion that follows.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs tasks posted after the final check, so the screen the caller inspects
        // is up to date.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a list shows on its screen. */
    private static List<String> texts(View root) {
        // Order follows a depth-first walk of the view tree, so for a vertical list a smaller
        // index means higher on screen.
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Empty texts are skipped, and EditTexts count as well because they are TextViews.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The main screen on its me tab. */
    private static MainActivity meTab() {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the me tab is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Touch.tap(main.findViewById(R.id.main_tab_me));
        return main;
    }

    /** From the main screen's me tab, the moments row opens the timeline. */
    private MomentsActivity openMoments() {
        return openMoments(meTab());
    }

    private MomentsActivity openMoments(MainActivity main) {
        // Taps the moments row on the me tab, checks that the started intent targets
        // MomentsActivity, and builds the activity from that same intent so its extras carry over.
        Touch.tap(main.findViewById(R.id.main_more_settings_momentsBtn));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MomentsActivity.class.getName(), next.getComponent().getClassName());
        MomentsActivity moments = Robolectric.buildActivity(MomentsActivity.class, next).setup().get();
        while (shadowOf(moments).getNextStartedActivity() != null) ;
        return moments;
    }

    /** The timeline shows the server's posts newest first and keeps the first page in the local cache. */
    @Test
    public void timelineFromServerAndCache() throws Exception {
        // bob's post is published first and mine second, so newest-first means "second post" must
        // appear above "first post".
        publish(bob.uid, "first post");
        publish(me.uid, "second post");
        MomentsActivity moments = openMoments();
        View list = moments.findViewById(R.id.moments_feed_list);
        waitFor(() -> texts(list).contains("first post"));
        List<String> shown = texts(list);
        System.out.println("[moments] " + shown);
        // With depth-first text order, a smaller index for "second post" means it is drawn above
        // the older post.
        assertTrue(shown.indexOf("second post") < shown.indexOf("first post"));
        // The cache is written after the first page arrives, so the test waits for it instead of
        // reading it at once.
        waitFor(() -> TimelineCache.loadTimeline(moments, me.uid) != null);
        List<String> cached = new ArrayList<>();
        // The cached items are read as model.MomentItem and compared by content only, not by
        // order.
        for (Object item : TimelineCache.loadTimeline(moments, me.uid).items) cached.add(((model.MomentItem) item).getContent());
        assertTrue(cached.containsAll(java.util.Arrays.asList("first post", "second post")));
    }

    /** My post that mentions two users of one nickname and a third lists each under their own nickname, in order. */
    @Test
    public void myPostListsEachMentionedUser() throws Exception {
        // sam and otherSam share one nickname, so the mention line must name each uid separately
        // rather than merging them.
        Store.User sam = server.store.newUser(), otherSam = server.store.newUser(), yan = server.store.newUser();
        sam.nickname = "Sam";
        otherSam.nickname = "Sam";
        yan.nickname = "Yan";
        // The mentions go in the order sam, otherSam, yan, which gives "Sam、Sam、Yan" after the
        // resource prefix in the assertion below.
        server.moments.handle(23, "{\"uid\":\"" + me.uid + "\",\"content\":\"with mentions\",\"visibility_type\":1,\"mention_uids\":[\""
                + sam.uid + "\",\"" + otherSam.uid + "\",\"" + yan.uid + "\"]}");
        MomentsActivity moments = openMoments();
        View list = moments.findViewById(R.id.moments_feed_list);
        waitFor(() -> texts(list).contains("with mentions"));
        // Texts are limited to the row that shows the post, so mention text from other rows cannot
        // satisfy the check.
        List<String> shown = texts(row(list, "with mentions"));
        assertTrue(shown.toString(), shown.contains(moments.getString(R.string.moments_mention_users_prefix) + "Sam、Sam、Yan"));
    }

    /** The list's row on the screen that shows this text. */
    private static View row(View list, String text) {
        // Only the list's direct children are searched, that is, the rows currently laid out. If
        // none shows the text, an AssertionError reports everything the list shows.
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            List<String> shown = new ArrayList<>();
            collect(group.getChildAt(i), shown);
            if (shown.contains(text)) return group.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    /** The window the activity showed last (a popup). */
    private static View popup(Activity activity) {
        // The window manager shadow records every view added as a window, and the last one is the
        // most recent: the action popup or the confirm dialog.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1);
    }

    private JSONObject post(long id) {
        // Request 26 with my uid and the post id answers with the post under "post", including its
        // likes and comments arrays.
        return JSON.parseObject(server.moments.handle(26, "{\"uid\":\"" + me.uid + "\",\"post_id\":" + id + "}")).getJSONObject("post");
    }

    /** From a post's action button the user likes it, then comments on it; the server keeps both. */
    @Test
    public void likeAndCommentFromTheTimeline() throws Exception {
        long id = publish(bob.uid, "bob's post");
        MomentsActivity moments = openMoments();
        View list = moments.findViewById(R.id.moments_feed_list);
        waitFor(() -> texts(list).contains("bob's post"));
        // The popup exists only after the action button is tapped, so popup() must be called after
        // this tap.
        Touch.tap(row(list, "bob's post").findViewById(R.id.moments_item_action_btn));
        Touch.tap(popup(moments).findViewById(R.id.moments_action_like));
        // Waits until the server records exactly one like, then checks that the like is mine.
        waitFor(() -> post(id).getJSONArray("likes").size() == 1);
        assertEquals(me.uid, post(id).getJSONArray("likes").getJSONObject(0).getString("uid"));

        // The popup closed after the like, so the action button is tapped again to reopen it for
        // the comment.
        Touch.tap(row(list, "bob's post").findViewById(R.id.moments_item_action_btn));
        Touch.tap(popup(moments).findViewById(R.id.moments_action_comment));
        ((EditText) moments.findViewById(R.id.moments_comment_input)).setText("nice one");
        Touch.tap(moments.findViewById(R.id.moments_comment_send_btn));
        waitFor(() -> post(id).getJSONArray("comments").size() == 1);
        assertEquals("nice one", post(id).getJSONArray("comments").getJSONObject(0).getString("content"));
        // Waits until the comment is drawn anywhere in the list, then checks that it sits inside
        // bob's post's own row.
        waitFor(() -> texts(list).toString().contains("nice one"));
        List<String> shown = new ArrayList<>();
        collect(row(list, "bob's post"), shown);
        assertTrue(shown.toString().contains("nice one"));
    }

    /** Deleting a post: after the user deletes the post above, the long post below still expands when its toggle is tapped. */
    @Test
    public void longPostExpandsAfterThePostAboveIsDeleted() throws Exception {
        // A seven-line text, which the test expects to show collapsed with an expand toggle.
        String longText = "long post\n2\n3\n4\n5\n6\n7";
        // Each newline becomes the JSON escape \n because publish pastes content raw; the server
        // then stores real newlines, so the screen text equals longText.
        publish(me.uid, longText.replace("\n", "\\n"));
        publish(me.uid, "short post");
        MomentsActivity moments = openMoments();
        View list = moments.findViewById(R.id.moments_feed_list);
        waitFor(() -> texts(list).contains("short post") && texts(list).contains(longText));
        // Deleting asks for confirmation, and the confirm button lives in the popup window rather
        // than in the activity's views.
        Touch.tap(row(list, "short post").findViewById(R.id.moments_item_delete));
        Touch.tap(popup(moments).findViewById(R.id.widget_confirm_dialog_confirm));
        waitFor(() -> !texts(list).contains("short post"));
        // The post must be gone from my timeline on the server, not just from the screen.
        assertTrue(timelineOf(me.uid).getJSONArray("posts").toString(), !timelineOf(me.uid).getJSONArray("posts").toString().contains("short post"));
        // The row is looked up again after the delete, because the list may rebind rows when one
        // is removed.
        TextView toggle = row(list, longText).findViewById(R.id.moments_item_expand_toggle);
        assertEquals(moments.getString(R.string.moments_expand_full), toggle.getText().toString());
        Touch.tap(toggle);
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again after the tap, so the assertion reads the row as it is currently bound.
        TextView shown = row(list, longText).findViewById(R.id.moments_item_expand_toggle);
        assertEquals(moments.getString(R.string.moments_collapse), shown.getText().toString());
    }

    private JSONObject timelineOf(String uid) {
        // Request 7 with a uid answers with that user's timeline under "posts", newest first.
        return JSON.parseObject(server.moments.handle(7, "{\"uid\":\"" + uid + "\"}"));
    }

    /** Publishing text: the timeline's text publish page sends the moment; it reaches the server and the timeline. */
    @Test
    public void publishTextMoment() throws Exception {
        MomentsActivity moments = openMoments();
        publishMenu(moments, R.string.moments_publish_menu_text);
        // Builds the publish page from the intent the menu item started, so it opens in text mode
        // as the app requested.
        Activity publish = Robolectric.buildActivity(MomentsPublishActivity.class, shadowOf(moments).getNextStartedActivity()).setup().get();
        ((EditText) publish.findViewById(R.id.moments_publish_content)).setText("hello moments");
        Touch.tap(publish.findViewById(R.id.moments_publish_btn));
        // Reads bob's timeline, so the check proves the moment reaches other users and not only
        // its author.
        waitFor(() -> timelineOf(bob.uid).getJSONArray("posts").toString().contains("hello moments"));
        JSONObject sent = timelineOf(bob.uid).getJSONArray("posts").getJSONObject(0);
        assertEquals("hello moments", sent.getString("content"));
        assertEquals(me.uid, sent.getString("author_uid"));
        // A successful send finishes the publish page.
        assertTrue(publish.isFinishing());
    }

    /** The timeline's camera button, then the publish menu's item with this text. */
    private static void publishMenu(MomentsActivity moments, int item) {
        // Taps the title bar's right button, then takes the latest PopupMenu and clicks each item
        // whose title equals the given string; if none matches, nothing is clicked.
        Touch.tap(moments.getTitleBar().getRightGeneralButton());
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().toString().equals(moments.getString(item)))
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
    }

    /** The document picker's answer: the chosen files as content URIs in ClipData, fed back to the timeline. */
    private Activity pickFromAlbum(MomentsActivity moments, String name, byte[]... files) throws InterruptedException {
        publishMenu(moments, R.string.moments_publish_menu_album);
        Intent chooser = shadowOf(moments).getNextStartedActivity();
        // The timeline starts a chooser whose EXTRA_INTENT wraps an ACTION_OPEN_DOCUMENT request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent picked = new Intent();
        for (int i = 0; i < files.length; i++) {
            // Each file gets its own URI made from its index and the name, for example ".jpg"
            // gives ...DCIM%2F0.jpg and ...DCIM%2F1.jpg, with %3A and %2F being the encoded ':'
            // and '/'.
            android.net.Uri uri = android.net.Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2F" + i + name);
            // After registration, opening this URI through the content resolver returns the file's
            // bytes.
            shadowOf(moments.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(files[i]));
            // The first URI creates the ClipData and later ones are appended, so the pick order is
            // kept.
            if (i == 0) picked.setClipData(android.content.ClipData.newRawUri(null, uri));
            else picked.getClipData().addItem(new android.content.ClipData.Item(uri));
        }
        // Delivers the pick as the result of the chooser the timeline started, which routes it to
        // the timeline's onActivityResult.
        shadowOf(moments).receiveResult(chooser, Activity.RESULT_OK, picked);
        waitFor(() -> shadowOf(moments).peekNextStartedActivity() != null); // a video is copied off the main thread
        Intent next = shadowOf(moments).getNextStartedActivity();
        assertEquals(MomentsPublishActivity.class.getName(), next.getComponent().getClassName());
        // Returns the publish page built from the intent the timeline started after the pick.
        return Robolectric.buildActivity(MomentsPublishActivity.class, next).setup().get();
    }

    private static byte[] jpeg(int color) {
        // A 40x30 bitmap filled with one color and compressed at quality 90, so different colors
        // give different bytes and different digests.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Publishing photos: two photos picked from the album upload to S3 MomentsPicture/, then the moment is published with them. */
    @Test
    public void publishPhotoMoment() throws Exception {
        MomentsActivity moments = openMoments();
        // red is picked first and blue second, so media index 0 should hold red and index 1 blue.
        byte[] red = jpeg(android.graphics.Color.RED), blue = jpeg(android.graphics.Color.BLUE);
        Activity publish = pickFromAlbum(moments, ".jpg", red, blue);
        ((EditText) publish.findViewById(R.id.moments_publish_content)).setText("two photos");
        Touch.tap(publish.findViewById(R.id.moments_publish_btn));
        waitFor(() -> timelineOf(me.uid).getJSONArray("posts").toString().contains("two photos"));
        waitFor(() -> app.moments.MomentCache.getMoments().isEmpty()); // the app took the server's answer
        com.alibaba.fastjson.JSONArray media = timelineOf(me.uid).getJSONArray("posts").getJSONObject(0).getJSONArray("media");
        System.out.println("[moments] media " + media);
        // Both picked photos must become media entries of the published post.
        assertEquals(2, media.size());
        for (int i = 0; i < 2; i++) {
            String url = media.getJSONObject(i).toJSONString();
            byte[] sent = i == 0 ? red : blue;
            // Expected key: MomentsPicture/<uid>/<MD5 hex>.jpg. %032x zero-pads the digest, so a
            // digest starting with a zero byte still gives 32 hex digits.
            String key = "MomentsPicture/" + me.uid + "/" + String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(sent))) + ".jpg";
            // The media entry must contain the key minus its folder prefix, which binds each entry
            // to the bytes that were sent.
            assertTrue(url, url.contains(key.substring("MomentsPicture/".length())));
            // The bytes the server stored under that key must equal the photo that was picked.
            assertTrue(java.util.Arrays.equals(sent, server.store.objects.get(key)));
        }
        // the timeline, opened again, shows the moment with the photos read back from S3
        MomentsActivity again = openMoments();
        // Waits until the newly opened timeline has cached a non-empty first page, whose first
        // item is the newest post.
        waitFor(() -> TimelineCache.loadTimeline(again, me.uid) != null && !TimelineCache.loadTimeline(again, me.uid).items.isEmpty());
        model.MomentItem shown = TimelineCache.loadTimeline(again, me.uid).items.get(0);
        assertEquals("two photos", shown.getContent());
        // Downloads the second image from its URL and expects blue's bytes, which proves both the
        // order and the round trip through storage.
        try (java.io.InputStream in = new java.net.URL(shown.getImages().get(1)).openStream()) {
            assertTrue(java.util.Arrays.equals(blue, in.readAllBytes()));
        }
    }

    /** Publishing a video: a video picked from the album uploads to S3 MomentsVideo/ with its first frame as cover, then is published. */
    @Test
    public void publishVideoMoment() throws Exception {
        MomentsActivity moments = openMoments();
        // A fixed seed makes the 30000 random bytes, and so their MD5, the same on every run.
        byte[] video = new byte[30000];
        new java.util.Random(4).nextBytes(video);
        Activity publish = pickFromAlbum(moments, ".mp4", video);
        // The retriever's shadow answers by path, so the metadata must be registered under the
        // path the publish page was given.
        String path = publish.getIntent().getStringExtra("video_path");
        // what the platform's retriever reads from the file
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "5400");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.ARGB_8888);
        // The frame at time 0 is what the app can use as the cover.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(path, 0L, frame);
        ((EditText) publish.findViewById(R.id.moments_publish_content)).setText("a clip");
        Touch.tap(publish.findViewById(R.id.moments_publish_btn));
        waitFor(() -> timelineOf(me.uid).getJSONArray("posts").toString().contains("a clip"));
        waitFor(() -> app.moments.MomentCache.getMoments().isEmpty()); // the app took the server's answer
        JSONObject media = timelineOf(me.uid).getJSONArray("posts").getJSONObject(0).getJSONArray("media").getJSONObject(0);
        System.out.println("[moments] media " + media + " objects " + server.store.objects.keySet());
        // The published entry must carry media_type 2, the value this test expects for a video.
        assertEquals(2, media.getIntValue("media_type"));
        String md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(video)));
        // object_key is relative to the MomentsVideo/ folder, so the prefix is added to look it up
        // in the store.
        String key = "MomentsVideo/" + media.getString("object_key");
        // The stored key must end in "_5000_", the MD5 of the video bytes, and ".mp4".
        assertTrue(key, key.endsWith("_5000_" + md5 + ".mp4"));
        assertTrue(java.util.Arrays.equals(video, server.store.objects.get(key)));
        // The cover is stored as its own object under MomentsVideo/, named by cover_url.
        assertTrue(media.toJSONString(), server.store.objects.containsKey("MomentsVideo/" + media.getString("cover_url")));
    }

    /** The timeline header's avatar opens my moments page, which lists my posts from the server. */
    @Test
    public void myMomentsPage() throws Exception {
        publish(me.uid, "alpha");
        publish(bob.uid, "beta");
        MomentsActivity moments = openMoments();
        View list = moments.findViewById(R.id.moments_feed_list);
        waitFor(() -> texts(list).contains("alpha"));
        // The row showing my nickname "Alice" is the timeline header, and its avatar opens my
        // profile page.
        Touch.tap(row(list, "Alice").findViewById(R.id.moments_header_avatar));
        Intent next = shadowOf(moments).getNextStartedActivity();
        assertEquals(MomentsUserProfileActivity.class.getName(), next.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(MomentsUserProfileActivity.class, next).setup().get();
        View posts = page.findViewById(R.id.moments_user_profile_list);
        // The page must list my "alpha" and leave out bob's "beta", so it is filtered by author.
        waitFor(() -> texts(posts).toString().contains("alpha"));
        assertTrue(texts(posts).toString(), texts(posts).toString().contains("alpha"));
        assertTrue(!texts(posts).toString().contains("beta"));
    }

    /** Bob's comment on my post shows as one unread interaction on the me tab's moments row and on the timeline's chip; the chip opens the list, which marks it read on the server. */
    @Test
    public void interactionNotificationsAreMarkedRead() throws Exception {
        long id = publish(me.uid, "my post");
        // Request 2 with bob's uid, my post's id and content adds bob's comment, which leaves me
        // one unread interaction.
        server.moments.handle(2, "{\"uid\":\"" + bob.uid + "\",\"post_id\":" + id + ",\"content\":\"great\"}");
        MainActivity main = meTab();
        TextView meTabCount = main.findViewById(R.id.sms_block_info_moments);
        // The count arrives from the server, so the test waits until the row's badge becomes
        // visible.
        waitFor(() -> meTabCount.getVisibility() == View.VISIBLE);
        assertEquals("1 new messages", ((TextView) Touch.reachable(meTabCount)).getText().toString());
        MomentsActivity moments = openMoments(main);
        RecyclerView list = moments.findViewById(R.id.moments_feed_list);
        // Waits until the adapter holds more than one item and item 1 has view type 3, the row
        // read below as the interaction entry.
        waitFor(() -> list.getAdapter().getItemCount() > 1 && list.getAdapter().getItemViewType(1) == 3);
        View entry = Lists.row(list, 1);
        assertEquals("1 new messages", ((TextView) entry.findViewById(R.id.moments_feed_interaction_entry_text)).getText().toString());
        // The chip opens the interactions list.
        Touch.tap(entry.findViewById(R.id.moments_feed_interaction_entry_chip));
        Intent next = shadowOf(moments).getNextStartedActivity();
        assertEquals(MomentsInteractionNotificationActivity.class.getName(), next.getComponent().getClassName());
        Activity notices = Robolectric.buildActivity(MomentsInteractionNotificationActivity.class, next).setup().get();
        View items = notices.findViewById(R.id.moments_interaction_list);
        waitFor(() -> texts(items).toString().contains("great"));
        assertTrue(texts(items).toString().contains("great"));
        // Request 5 reports my unread_count, and marking read happens after the list opens, so the
        // test waits for the count to reach 0.
        waitFor(() -> JSON.parseObject(server.moments.handle(5, "{\"uid\":\"" + me.uid + "\"}")).getIntValue("unread_count") == 0);
        assertEquals(0, JSON.parseObject(server.moments.handle(5, "{\"uid\":\"" + me.uid + "\"}")).getIntValue("unread_count"));
    }

    /** Tapping an interaction in the interactions list loads the post and shows its detail page with the comment. */
    @Test
    public void postDetailFromAnInteraction() throws Exception {
        long id = publish(me.uid, "detail post");
        server.moments.handle(2, "{\"uid\":\"" + bob.uid + "\",\"post_id\":" + id + ",\"content\":\"see detail\"}");
        // Built straight from createIntent, without going through the timeline.
        Activity notices = Robolectric.buildActivity(MomentsInteractionNotificationActivity.class,
                MomentsInteractionNotificationActivity.createIntent(MyApplication.getInstance())).setup().get();
        View items = notices.findViewById(R.id.moments_interaction_list);
        waitFor(() -> texts(items).toString().contains("see detail"));
        // Tapping bob's interaction loads the post first; the detail page starts only after that
        // load, hence the wait below.
        Touch.tap(row(items, "Bob"));
        waitFor(() -> shadowOf(notices).peekNextStartedActivity() != null);
        Intent next = shadowOf(notices).getNextStartedActivity();
        assertEquals(MomentsPostDetailActivity.class.getName(), next.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(MomentsPostDetailActivity.class, next).setup().get();
        waitFor(() -> texts(detail.findViewById(R.id.moments_detail_comment_list)).toString().contains("see detail"));
        assertEquals("detail post", ((TextView) detail.findViewById(R.id.moments_detail_content)).getText().toString());
        assertTrue(texts(detail.findViewById(R.id.moments_detail_comment_list)).toString().contains("see detail"));
    }

    /** Back pressed on the interactions list while the tapped post still loads: the list closes and no detail opens. */
    @Test
    public void backWhileAnInteractionsPostLoads() throws Exception {
        long id = publish(me.uid, "slow post");
        server.moments.handle(2, "{\"uid\":\"" + bob.uid + "\",\"post_id\":" + id + ",\"content\":\"gone back\"}");
        // The controller is kept so the test can later drive the activity through pause, stop and
        // destroy.
        org.robolectric.android.controller.ActivityController<MomentsInteractionNotificationActivity> controller =
                Robolectric.buildActivity(MomentsInteractionNotificationActivity.class,
                        MomentsInteractionNotificationActivity.createIntent(MyApplication.getInstance())).setup();
        MomentsInteractionNotificationActivity notices = controller.get();
        View items = notices.findViewById(R.id.moments_interaction_list);
        waitFor(() -> texts(items).toString().contains("gone back"));
        synchronized (server.moments) { // the server answers the post only once the user has gone back
            // The tap starts loading the post while this thread still holds the server's monitor.
            Touch.tap(row(items, "Bob"));
            // The title bar's left button acts as back and must finish the list at once.
            Touch.tap(notices.getTitleBar().getLeftGeneralButton());
            assertTrue(notices.isFinishing());
            // The activity is destroyed before the monitor is released, so the post's answer can
            // only arrive after destruction.
            controller.pause().stop().destroy();
        }
        // The post appearing in MomentsCache shows that its load did finish after the list was
        // gone.
        waitFor(() -> app.moments.MomentsCache.findById(String.valueOf(id)) != null);
        assertNotNull(app.moments.MomentsCache.findById(String.valueOf(id)));
        // Even though the load completed, the destroyed list must not have started a detail page.
        assertEquals(null, shadowOf(notices).peekNextStartedActivity());
    }

    /** On the publish page the user makes the moment private; the server keeps it from Bob. */
    @Test
    public void privateMomentIsHiddenFromOthers() throws Exception {
        MomentsActivity moments = openMoments();
        // Opened straight from createTextIntent, without the publish menu.
        Activity publish = Robolectric.buildActivity(MomentsPublishActivity.class, MomentsPublishActivity.createTextIntent(moments)).setup().get();
        Touch.tap(publish.findViewById(R.id.moments_publish_visibility_row));
        // The visibility row starts the visibility picker for a result.
        Intent pick = shadowOf(publish).getNextStartedActivity();
        assertEquals(MomentsPublishVisibilityActivity.class.getName(), pick.getComponent().getClassName());
        MomentsPublishVisibilityActivity visibility = Robolectric.buildActivity(MomentsPublishVisibilityActivity.class, pick).setup().get();
        Touch.tap(visibility.findViewById(R.id.moments_visibility_private));
        // The right title bar button confirms the choice and finishes the picker with its result.
        Touch.tap(visibility.getTitleBar().getRightGeneralButton());
        assertTrue(visibility.isFinishing());
        // Hands the picker's result intent back to the publish page as the answer to the intent it
        // started.
        shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, shadowOf(visibility).getResultIntent());

        ((EditText) publish.findViewById(R.id.moments_publish_content)).setText("only me");
        Touch.tap(publish.findViewById(R.id.moments_publish_btn));
        waitFor(() -> timelineOf(me.uid).getJSONArray("posts").toString().contains("only me"));
        // My newest post must be stored with visibility_type 3, the value this test expects for
        // private.
        assertEquals(3, timelineOf(me.uid).getJSONArray("posts").getJSONObject(0).getIntValue("visibility_type"));
        // bob's timeline must leave out the private post.
        assertTrue(!timelineOf(bob.uid).getJSONArray("posts").toString().contains("only me"));
    }

    /** The device's geocoder: the test's fix lies in Berlin. */
    @Implements(android.location.Geocoder.class)
    public static class CityGeocoder {
        /**
         * Reporting a geocoder as present lets the app try reverse geocoding at all.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and maxResults and returns a single Address whose locality is
         * "Berlin".
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address address = new android.location.Address(java.util.Locale.getDefault());
            address.setLocality("Berlin");
            return java.util.Collections.singletonList(address);
        }
    }

    /** The picker's row at this position, scrolled into sight as a user scrolls the list; null until the list holds it. */
    private static View placeRow(androidx.recyclerview.widget.RecyclerView list, int position) {
        // Scrolling and then idling lets the RecyclerView lay out and bind the row. A position not
        // yet in the adapter has no holder, which yields null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? null : row.itemView;
    }

    private static String placeText(androidx.recyclerview.widget.RecyclerView list, int position, int textId) {
        // Null while the row is not bound, so waitFor can poll with equals calls that take null
        // safely.
        View row = placeRow(list, position);
        return row == null ? null : ((TextView) row.findViewById(textId)).getText().toString();
    }

    /** The publish page's location row opens the picker, which names the city and lists the nearby places; a search
     * ("library") lists the matching places, and the one picked is published with the moment. */
    @Test
    @Config(shadows = CityGeocoder.class)
    public void momentWithAPickedLocation() throws Exception {
        // Both location permissions are granted before any screen asks for them.
        shadowOf(MyApplication.getInstance()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5206);
        here.setLongitude(13.4096);
        // A current timestamp keeps the simulated fix from looking old.
        here.setTime(System.currentTimeMillis());
        // Makes the LocationManager report this fix.
        shadowOf((android.location.LocationManager) MyApplication.getInstance().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        MomentsActivity moments = openMoments();
        Activity publish = Robolectric.buildActivity(MomentsPublishActivity.class, MomentsPublishActivity.createTextIntent(moments)).setup().get();
        Touch.tap(publish.findViewById(R.id.moments_publish_location_row));
        Intent pick = shadowOf(publish).getNextStartedActivity();
        assertEquals(MomentsPublishLocationActivity.class.getName(), pick.getComponent().getClassName());
        MomentsPublishLocationActivity picker = Robolectric.buildActivity(MomentsPublishLocationActivity.class, pick).setup().get();
        androidx.recyclerview.widget.RecyclerView places = picker.findViewById(R.id.moments_publish_location_list);
        // Position 1 holds the header with the geocoded city, and position 2 the first nearby
        // place; the test waits for both.
        waitFor(() -> "Berlin".equals(placeText(places, 1, R.id.moments_publish_location_header_text))
                && "Central Station".equals(placeText(places, 2, R.id.location_place_name)));
        assertEquals("Berlin", placeText(places, 1, R.id.moments_publish_location_header_text));
        assertEquals("Central Station", placeText(places, 2, R.id.location_place_name));

        ((EditText) Touch.reachable(picker.findViewById(R.id.moments_publish_location_search))).setText("library"); // typed into the search field
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // the picker waits for the typing to pause
        waitFor(() -> "City Library".equals(placeText(places, 0, R.id.location_place_name)));
        // During the search the list holds only the single match, City Library, at position 0.
        assertEquals(1, places.getAdapter().getItemCount());
        // Picking the search result ends the search, and the wait below expects the picked place
        // at position 2 of the restored list.
        Touch.tap(placeRow(places, 0));
        waitFor(() -> "City Library".equals(placeText(places, 2, R.id.location_place_name)));
        Touch.tap(picker.getTitleBar().getRightGeneralButton());
        // Hands the picker's result back to the publish page as the answer to the intent it
        // started.
        shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        ((EditText) publish.findViewById(R.id.moments_publish_content)).setText("at the library");
        Touch.tap(publish.findViewById(R.id.moments_publish_btn));
        waitFor(() -> timelineOf(me.uid).getJSONArray("posts").toString().contains("at the library"));
        // The moment is stored with the picked place's name as location_name.
        assertEquals("City Library", timelineOf(me.uid).getJSONArray("posts").getJSONObject(0).getString("location_name"));
    }

    /** "Hide location" tapped while a typed search ("library") still waits for the typing to pause: the search is
     * dropped, and the list stays on the hide row and the nearby places. */
    @Test
    public void hideTappedWhileASearchWaitsKeepsTheNearbyList() throws Exception {
        // Only fine location is granted here, which this test expects to be enough for the nearby
        // list.
        shadowOf(MyApplication.getInstance()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5206);
        here.setLongitude(13.4096);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) MyApplication.getInstance().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        Activity publish = Robolectric.buildActivity(MomentsPublishActivity.class, MomentsPublishActivity.createTextIntent(openMoments())).setup().get();
        Touch.tap(publish.findViewById(R.id.moments_publish_location_row));
        MomentsPublishLocationActivity picker = Robolectric.buildActivity(MomentsPublishLocationActivity.class, shadowOf(publish).getNextStartedActivity()).setup().get();
        androidx.recyclerview.widget.RecyclerView places = picker.findViewById(R.id.moments_publish_location_list);
        // The nearby list must be loaded before the search is typed, so the test can check that it
        // survives.
        waitFor(() -> "Central Station".equals(placeText(places, 2, R.id.location_place_name)));
        ((EditText) Touch.reachable(picker.findViewById(R.id.moments_publish_location_search))).setText("library");
        // Position 0 is the hide-location row, tapped before the 300 ms typing pause has passed.
        Touch.tap(placeRow(places, 0));
        // Advances the clock past the pause, so a search that was not dropped would fire now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(places);
        // The list must still show the hide row and the nearby place "Central Station" rather than
        // search results.
        assertTrue(shown.toString(), shown.contains(picker.getString(R.string.moments_publish_location_hide)) && shown.contains("Central Station"));
    }
}
