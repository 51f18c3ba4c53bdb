/*
 * Drives the chat app's location screens under Robolectric against a StandInServer kept running
 * for the whole class, and checks what reaches a friend's device. aliceAndBob logs Alice in
 * through WalletLogins and the app's IM login, befriends her with Bob, and connects Bob as a bare
 * IM client whose received packets fill bobIn. fix feeds a GPS position to the shadow
 * LocationManager. The tests tap through the chat, the pickers and the sharing screen, then read
 * Bob's packets with atBob and decrypt them. A test must call aliceAndBob before openChat, and
 * tearDown stops the account service and closes Bob's socket after each test.
 */
package app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.main.MainScreens;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationMessageViewActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationPickerActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationPickerBottomSheet;
import com.selsatec.chat.logic.chat_root.sendlocation.LiveLocationSharingActivity;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;
import com.selvanor.chat.im.dto.MsgType;

import net.x52im.mobileimsdk.android.core.LocalSocketProvider;
import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.account.AccountService;
import app.im.ImClients;
import app.im.WalletLogins;
import app.ui.ChatBubbles;
import app.ui.Lists;
import app.ui.Touch;
import keystore.AndroidKeyStoreProvider;
import server.StandInServer;
import server.Store;

/** Location jobs, from the location screens with the intents the app builds. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    /**
     * Shared by every test in the class; aliceAndBob starts it lazily, and nothing here stops it,
     * so later tests reuse the same server and its store.
     */
    private static final StandInServer server = new StandInServer();
    /**
     * Stays 0 until the first start, so the guard in aliceAndBob starts the server once and every
     * test points security.server at the same port.
     */
    private static int port;
    /**
     * Set only by aliceAndBob, so it stays null in searchedPlaceIsSentNotTheDevicesFix, which
     * never logs anyone in; tearDown checks for that.
     */
    private LocalSocketProvider bobDevice;

    @After
    public void tearDown() {
        // Runs after every test, whether or not it logged in, so the next test starts without the
        // previous account's service.
        AccountService.getInstance().stopService();
        if (bobDevice != null) bobDevice.close();
    }

    /**
     * Gives up silently after 5 s of wall clock, so callers assert afterwards. Each round advances
     * the main looper by 50 ms of fake time and sleeps 10 ms of real time, so both posted tasks
     * and background threads make progress.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // A final idle runs whatever became due in the round that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fix(double lat, double lng) {
        // Permissions come first so the app's location requests are allowed; the simulated GPS fix
        // is then delivered to whatever listens on the shadow manager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(here);
    }

    /**
     * me is the app's local user. alice is the same account as the server store holds it, while
     * bob exists only on the server and on his bare client.
     */
    private UserEntity me;
    private Store.User alice, bob;
    private final BlockingQueue<Protocal> bobIn = new LinkedBlockingQueue<>();

    /** Alice logs in through the app's IM login, friends with Bob, whose bare IM client collects what he receives. */
    private void aliceAndBob() throws Exception {
        // Starts the server on a free port the first time only; afterwards the saved port is
        // reused.
        if (port == 0) port = server.start(0);
        System.setProperty("security.server", "127.0.0.1:" + port);
        AndroidKeyStoreProvider.install();
        // nanoTime makes each wallet address unique, so every test gets a fresh account in the
        // shared store.
        me = WalletLogins.login(server, "0xa11ce" + System.nanoTime());
        alice = server.store.users.get(me.getUser_uid());
        bob = server.store.newUser();
        bob.nickname = "Bob";
        // Bob gets Alice's public key, so anything the app encrypts for Bob can be decrypted in
        // the test with me.getPrivateKey(), as locationAtBob and the live-sharing test do.
        bob.publicKey = me.getPublicKey();
        // The friendship is stored both ways before the refresh below pulls it into the app.
        server.store.friends.computeIfAbsent(alice.uid, k -> new HashMap<>()).put(bob.uid, "");
        server.store.friends.computeIfAbsent(bob.uid, k -> new HashMap<>()).put(alice.uid, "");
        String token = me.getToken();
        MyApplication app = MyApplication.getInstance();
        // The app's IM login needs an activity, so a throwaway one is built; it uses Alice's uid
        // and the token from the REST login.
        ImClients.appLogin(Robolectric.buildActivity(Activity.class).setup().get(), alice.uid, token);
        // The refresh must succeed so that Bob's contact row exists before openChat.
        assertTrue(app.getCoreManager().getFriendsListProvider().refreshFriendsFromServer(app));
        // Bob connects last; from here on every packet he receives is queued in bobIn.
        bobDevice = ImClients.logIn(server, bob.uid, bobIn);
    }

    /** The next message of body type ty that Bob receives. */
    private Protocal atBob(int ty) throws Exception {
        Protocal got = null;
        // Each round idles the main looper so the app's queued sends go out, then waits up to 20
        // ms for a packet. Packets of another body type are taken and dropped, so a later call
        // cannot see them.
        for (long end = System.currentTimeMillis() + 5000; got == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Protocal p = bobIn.poll(20, TimeUnit.MILLISECONDS);
            // The type is read from the "ty" field of the packet's JSON data content.
            if (p != null && JSON.parseObject(p.getDataContent()).getIntValue("ty") == ty) got = p;
        }
        // Fails the test with "message type N" when nothing of that type arrives within 5 s.
        assertNotNull("message type " + ty, got);
        return got;
    }

    /** The location message (type 8) Bob receives from Alice, decrypted. */
    private String locationAtBob() throws Exception {
        Protocal got = atBob(MsgType.TYPE_LOCATION);
        assertEquals(alice.uid, got.getFrom());
        // The "m" field is decrypted with Alice's private key; that works because aliceAndBob gave
        // Bob her public key.
        return RSAEncryptionHelper.decryptMessage(JSON.parseObject(got.getDataContent()).getString("m"), me.getPrivateKey());
    }

    /** The main screen's contacts tab, Bob's row: his chat. */
    private FriendChattingActivity openChat() throws Exception {
        // The chat is built from the intent that MainScreens gives for contacts row 3 and is run
        // up to resumed.
        return Robolectric.buildActivity(FriendChattingActivity.class, MainScreens.contactsRow(3)).setup().get();
    }

    /** The chat's plus menu, its location entry (id 8), then the button of the choice sheet. */
    private static void locationChoice(FriendChattingActivity chat, int button) throws InterruptedException {
        Touch.tap(chat.findViewById(R.id.chatting_list_view_plusBtn));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the menu opens after the keyboard closes
        // Grid position 7 is zero-based, so this is the eighth entry of the functions grid.
        Lists.tapItem((GridView) chat.findViewById(R.id.chat_functions_grid), 7);
        // The choice sheet is the latest popup window the app showed; its button is found by the
        // id passed in.
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Touch.tap(sheet.getContentView().findViewById(button));
    }

    /** The chat's location sheet opens the picker; a place picked from the list is sent to Bob as type 8. */
    @Test
    public void placePickedFromTheListReachesTheFriend() throws Exception {
        aliceAndBob();
        fix(52.5205, 13.4095);
        FriendChattingActivity chat = openChat();
        locationChoice(chat, R.id.location_choice_send);
        // The chat starts the picker for a result; the test builds the picker itself from that
        // same intent.
        Intent open = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(LocationPickerActivity.class.getName(), open.getComponent().getClassName());
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, open).setup().get();
        RecyclerView list = picker.findViewById(R.id.location_fullscreen_nearby_list);
        // The nearby list fills in the background, so the test waits until it has more than one
        // entry and a row is laid out.
        idleUntil(() -> list.getAdapter().getItemCount() > 1 && list.getChildCount() > 0);
        Touch.tap(Lists.row(list, 0));
        Touch.tap(picker.findViewById(R.id.location_fullscreen_send));
        // Only once the picker finishes does its result intent hold the LocationMeta under
        // "selected_location".
        idleUntil(picker::isFinishing);
        Intent result = shadowOf(picker).getResultIntent();
        LocationMeta meta = (LocationMeta) result.getSerializableExtra("selected_location");
        assertNotNull(meta);
        // The first row must be the first place that PlacesClient.PLACES lists.
        assertEquals(PlacesClient.PLACES.get(0).getName(), meta.getLocationTitle());

        // The result is handed to the chat by hand with request code 1015, because Robolectric
        // does not return activity results on its own.
        chat.onActivityResult(1015, Activity.RESULT_OK, result);
        String sent = locationAtBob();
        // The assertion message is the decrypted text, so a failure shows what Bob actually
        // received.
        assertTrue(sent, sent.contains(meta.getLocationTitle()));
    }

    /** The device's geocoder: it names each point by its coordinates. */
    @Implements(android.location.Geocoder.class)
    public static class PointGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected java.util.List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address address = new android.location.Address(java.util.Locale.US);
            address.setFeatureName(String.format(java.util.Locale.US, "%.4f, %.4f", latitude, longitude));
            return java.util.Collections.singletonList(address);
        }
    }

    /** A place searched for ("harbour") and picked in the picker is what is sent, its address and coordinates, not the device's fix. */
    @Test
    @Config(shadows = PointGeocoder.class)
    public void searchedPlaceIsSentNotTheDevicesFix() throws Exception {
        // No login and no chat here: the picker starts without an intent, and only its result
        // intent is checked.
        fix(52.5205, 13.4095);
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.location_fullscreen_nearby_list);
        idleUntil(() -> list.getAdapter().getItemCount() > 1 && list.getChildCount() > 0);
        ((android.widget.EditText) Touch.reachable(picker.findViewById(R.id.location_fullscreen_search))).setText("harbour");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // the picker waits for the typing to pause
        // After the pause the list should narrow to the single search hit.
        idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        Touch.tap(Lists.row(list, 0));
        View send = picker.findViewById(R.id.location_fullscreen_send);
        // The row's name must be the geocoder's label for the hit's coordinates; the device's fix
        // would read "52.5205, 13.4095", so this label proves the row is the searched place.
        idleUntil(() -> send.isEnabled() && list.findViewHolderForAdapterPosition(0) != null && "52.5350, 13.4300".equals(
                ((android.widget.TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.location_place_name)).getText().toString()));
        Touch.tap(send);
        idleUntil(picker::isFinishing);
        LocationMeta meta = (LocationMeta) shadowOf(picker).getResultIntent().getSerializableExtra("selected_location");
        assertEquals("52.5350, 13.4300", meta.getLocationTitle());
        // A tolerance of 1e-9 means the coordinates must pass through unchanged, not as the
        // four-decimal label.
        assertEquals(52.535, meta.getLatitude(), 1e-9);
        assertEquals(13.43, meta.getLongitude(), 1e-9);
    }

    /** The bottom-sheet picker on the chat; a place tapped in its list is sent to Bob. */
    @Test
    public void placeTappedInTheBottomSheetReachesTheFriend() throws Exception {
        aliceAndBob();
        fix(52.5205, 13.4095);
        FriendChattingActivity chat = openChat();
        // Here the sheet is shown directly on the chat's fragment manager rather than through the
        // plus menu.
        LocationPickerBottomSheet sheet = new LocationPickerBottomSheet();
        sheet.show(chat.getSupportFragmentManager(), "location");
        // The fragment's view only exists after its transaction runs on the looper, so the wait
        // checks for a null view first.
        idleUntil(() -> sheet.getView() != null && ((RecyclerView) sheet.getView().findViewById(R.id.location_picker_places_list)).getChildCount() > 0);
        RecyclerView list = sheet.getView().findViewById(R.id.location_picker_places_list);
        View first = Lists.row(list, 0);
        // The title is read before the tap so it can be matched against what Bob decrypts.
        String title = ((android.widget.TextView) first.findViewById(R.id.location_place_name)).getText().toString();
        Touch.tap(first);
        String sent = locationAtBob();
        assertTrue(sent, sent.contains(title));
    }

    /** The sheet's "share live" makes a temporary group, invites Bob (type 13); the sharing screen sends the fix to the group (type 102); leaving ends it (type 103) and dismisses the group. */
    @Test
    public void liveLocationShareInvitesTheFriendAndSendsUpdates() throws Exception {
        aliceAndBob();
        fix(52.5205, 13.4095);
        FriendChattingActivity chat = openChat();
        locationChoice(chat, R.id.location_choice_share_live);
        Protocal invite = atBob(MsgType.TM_TYPE_LOCATION_SHARE);
        // The invite is sent to Bob alone, so its "m" decrypts with Alice's private key; the gid
        // is read from the JSON inside.
        String gid = JSON.parseObject(RSAEncryptionHelper.decryptMessage(JSON.parseObject(invite.getDataContent()).getString("m"), me.getPrivateKey())).getString("gid");
        // Choosing "share live" must already have created the group on the server with Alice as a
        // member.
        assertTrue(server.store.groups.get(gid).members.containsKey(alice.uid));
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(LiveLocationSharingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(gid, started.getStringExtra("live_location_gid"));

        server.store.groups.get(gid).members.put(bob.uid, "Bob"); // his join from the invite is tested on its own
        org.robolectric.android.controller.ActivityController<LiveLocationSharingActivity> sharing =
                Robolectric.buildActivity(LiveLocationSharingActivity.class, started).setup();
        // Updates go to the group and are encrypted for it, so they decrypt with the group's
        // private key as the app's groups provider holds it.
        String groupKey = MyApplication.getInstance().getCoreManager().getGroupsProvider().findGroup(gid).getPrivateKey();
        // Two rounds of 2 s of real time plus 2 s of fake looper time; each must yield one update
        // that carries the fixed latitude.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(2000); // the screen spaces its sends by the wall clock
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
            String data = RSAEncryptionHelper.decryptMessage(JSON.parseObject(atBob(MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING).getDataContent()).getString("m"), groupKey);
            assertTrue(data, data.contains("52.5205"));
        }
        Touch.tap(sharing.get().findViewById(R.id.live_location_exit_btn));
        // The end notice decrypts with Alice's private key and must name the group.
        String end = RSAEncryptionHelper.decryptMessage(JSON.parseObject(atBob(MsgType.TM_TYPE_LOCATION_SHARE_END).getDataContent()).getString("m"), me.getPrivateKey());
        assertTrue(end, end.contains(gid));
        assertTrue(sharing.get().isFinishing());
        // Leaving must also dismiss the group on the server.
        assertFalse(server.store.groups.containsKey(gid));
        // The controller is driven to destroyed so the screen's lifecycle ends within this test.
        sharing.pause().stop().destroy();
    }

    /** Bob's bare client sends a message body (typeu 3 to a friend, 44 to a group through the server "0"). */
    private void bobSends(com.alibaba.fastjson.JSONObject body, String to, int typeu) {
        // A common data packet from Bob, with the given typeu and a fresh fingerprint, goes out
        // over his socket.
        Protocal p = new Protocal(Protocal.TYPE_COMMON_DATA, body.toJSONString(), bob.uid, to);
        p.setTypeu(typeu);
        p.setFp(Protocal.genFingerPrint());
        bobDevice.send(p);
    }

    /** Bob's message of body type ty to Alice, its content encrypted with her public key, as his app sends it. */
    private void bobSendsAlice(int ty, String content) {
        com.alibaba.fastjson.JSONObject body = new com.alibaba.fastjson.JSONObject();
        body.put("f", bob.uid);
        body.put("t", alice.uid);
        body.put("ty", ty);
        // me.getPublicKey() is Alice's key; since Bob's key is the same, the app can decrypt with
        // its own private key.
        body.put("m", RSAEncryptionHelper.encryptMessage(content, me.getPublicKey()));
        bobSends(body, alice.uid, UserProtocalsType.MT03_OF_CHATTING_MESSAGE);
    }

    /** Bob's live-location invite (type 13) for gid. */
    private void invite(String gid) {
        // The content is JSON with the group id and Bob as the sharer.
        bobSendsAlice(MsgType.TM_TYPE_LOCATION_SHARE, "{\"gid\":\"" + gid + "\",\"sharedByUid\":\"" + bob.uid + "\",\"sharedByNickName\":\"Bob\"}");
    }

    /** Taps the chat's n-th message (1-based) once it has arrived; the toasts shown before it are forgotten. */
    private static void tapMessage(FriendChattingActivity chat, int n) throws InterruptedException {
        ListView list = chat.findViewById(R.id.chatting_list_view_listView);
        // The wait makes sure the n-th message has reached the list before its bubble is tapped.
        idleUntil(() -> list.getAdapter().getCount() >= n);
        // Toasts are reset just before the tap, so nextToast only sees a toast that the tap
        // caused.
        ShadowToast.reset();
        Touch.tap(ChatBubbles.bubble(list, n - 1));
    }

    /** Bob shares live; Alice taps his invite in the chat, joins his temporary group, her sharing screen sends him her fix and shows him. */
    @Test
    public void tappedLiveLocationInviteJoinsTheGroupAndShares() throws Exception {
        aliceAndBob();
        fix(48.8566, 2.3522);
        // A group owned by Bob, with Bob added as a member by the test.
        Store.Group group = server.store.newGroup(bob.uid, "Bob");
        group.members.put(bob.uid, "Bob");
        invite(group.gid);
        FriendChattingActivity chat = openChat();
        tapMessage(chat, 1);
        // Alice's join must reach the server before the sharing screen is expected.
        idleUntil(() -> group.members.containsKey(alice.uid));
        idleUntil(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(LiveLocationSharingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(group.gid, started.getStringExtra("live_location_gid"));

        org.robolectric.android.controller.ActivityController<LiveLocationSharingActivity> sharing =
                Robolectric.buildActivity(LiveLocationSharingActivity.class, started).setup();
        // 2 s of fake time lets the screen make its first send.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        Protocal update = atBob(MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING);
        assertEquals(alice.uid, update.getFrom());
        // This check reads the raw packet text, not a decrypted body.
        assertTrue(update.getDataContent(), update.getDataContent().contains("48.8566"));
        com.alibaba.fastjson.JSONObject bobs = JSON.parseObject(update.getDataContent()); // Bob's own update shows him on her screen
        // Alice's packet body is reused with the sender switched to Bob and a plain-text position.
        bobs.put("f", bob.uid);
        bobs.put("m", "{\"latitude\":48.86,\"longitude\":2.35,\"angle\":0}");
        bobSends(bobs, "0", UserProtocalsType.MT44_OF_GROUP$CHAT$MSG_A$TO$SERVER);
        RecyclerView avatars = sharing.get().findViewById(R.id.live_location_top_avatar_rv);
        // The two avatars are Alice's and Bob's.
        idleUntil(() -> avatars.getAdapter().getItemCount() == 2);
        assertEquals(2, avatars.getAdapter().getItemCount());
        sharing.pause().stop().destroy();
    }

    /** Alice leaves the sharing screen while Bob's and Carol's markers still turn to their new heading; it closes without a crash. */
    @Test
    public void sharingScreenClosesWhileTwoMarkersTurn() throws Exception {
        aliceAndBob();
        fix(48.8566, 2.3522);
        // Carol is a third group member and not Alice's friend; she only shows up through group
        // updates.
        Store.User carol = server.store.newUser();
        Store.Group group = server.store.newGroup(bob.uid, "Bob");
        group.members.put(bob.uid, "Bob");
        group.members.put(carol.uid, "Carol");
        invite(group.gid);
        FriendChattingActivity chat = openChat();
        tapMessage(chat, 1);
        idleUntil(() -> shadowOf(chat).peekNextStartedActivity() != null);
        org.robolectric.android.controller.ActivityController<LiveLocationSharingActivity> sharing =
                Robolectric.buildActivity(LiveLocationSharingActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        com.alibaba.fastjson.JSONObject update = JSON.parseObject(atBob(MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING).getDataContent());
        // Carol connects so her updates can be sent over her own socket; what she receives is
        // ignored.
        LocalSocketProvider carolDevice = ImClients.logIn(server, carol.uid, new LinkedBlockingQueue<>());
        // The app's message list for the group, used to count the updates it has taken in.
        java.util.List<?> messages = MyApplication.getInstance().getCoreManager().getGroupsMessagesProvider().getOrCreateObservable(chat, group.gid).getItems();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // frames wait for the clock, which stands still: the turns go on
        for (int angle : new int[]{0, 90}) { // the second fix turns each marker, over 1.7 s
            for (String uid : new String[]{bob.uid, carol.uid}) {
                update.put("f", uid);
                update.put("m", "{\"latitude\":48.86,\"longitude\":2.35,\"angle\":" + angle + "}");
                Protocal p = new Protocal(Protocal.TYPE_COMMON_DATA, update.toJSONString(), uid, "0");
                p.setTypeu(UserProtocalsType.MT44_OF_GROUP$CHAT$MSG_A$TO$SERVER);
                p.setFp(Protocal.genFingerPrint());
                (uid.equals(bob.uid) ? bobDevice : carolDevice).send(p);
            }
            // Each round adds one update per sender, so the count is 2 after the angle-0 round and
            // 4 after the angle-90 round.
            long sent = angle == 0 ? 2 : 4;
            // Idles 1 ms of fake time per round, so the markers receive the new angle but their
            // turns are not run to the end.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                    && messages.stream().filter(m -> ((com.selsatec.chat.logic.chat_root.model.Message) m).getMsgType() == MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING).count() < sent; Thread.sleep(10))
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView avatars = sharing.get().findViewById(R.id.live_location_top_avatar_rv);
        // Three avatars: Alice, Bob and Carol.
        assertEquals(3, avatars.getAdapter().getItemCount());
        // The screen is destroyed while both turns are still running, which is the case this test
        // covers.
        sharing.pause().stop().destroy();
        carolDevice.close();
    }

    /** Refused joins of a live location: an invite whose group is gone or full (10 members) joins nothing, opens nothing and says why. */
    @Test
    public void liveLocationInviteToAGoneOrFullGroupIsRefused() throws Exception {
        aliceAndBob();
        // No group with this id is created in the store, so the join is refused as not found.
        invite("999999");
        FriendChattingActivity chat = openChat();
        tapMessage(chat, 1);
        assertTrue(nextToast().endsWith(chat.getString(R.string.live_location_share_group_not_found)));
        Store.Group full = server.store.newGroup(bob.uid, "Bob");
        // Index 0 is Bob, then m1 to m9, which makes ten members and reaches the limit of 10 named
        // in the toast.
        for (int i = 0; i < 10; i++) full.members.put(i == 0 ? bob.uid : "m" + i, "M" + i);
        invite(full.gid);
        // The second invite is the chat's second message.
        tapMessage(chat, 2);
        assertTrue(nextToast().endsWith(chat.getString(R.string.live_location_sharing_group_member_limit, 10)));
        assertFalse(full.members.containsKey(alice.uid));
        // Neither refused tap may start an activity.
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    /** The text of the next toast the app shows. */
    private static String nextToast() throws InterruptedException {
        // Waits for the first toast since the last reset in tapMessage.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Bob's location (type 8, as his app sends it), tapped in Alice's chat, opens on its own screen with its distance; with
     * two map apps the route button offers a choice, and the one tapped gets the route.
     */
    @Test
    public void receivedLocationIsHandedToTheChosenNavigationApp() throws Exception {
        aliceAndBob();
        // Two map apps are installed, so the route button has to offer a choice.
        for (String app : new String[]{"com.tencent.map", "com.autonavi.minimap"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        }
        // Between this fix and the place, 0.001° of latitude is about 111 m and 0.006° of
        // longitude at this latitude about 406 m, so roughly 421 m, which is why the text must
        // match 4 followed by two digits.
        fix(52.52, 13.40);
        LocationMeta meta = new LocationMeta();
        meta.setLocationTitle("Riverside Park");
        meta.setLatitude(52.519);
        meta.setLongitude(13.406);
        // The content is the LocationMeta as Gson JSON, encrypted by bobSendsAlice.
        bobSendsAlice(MsgType.TYPE_LOCATION, new com.google.gson.Gson().toJson(meta));
        FriendChattingActivity chat = openChat();
        tapMessage(chat, 1);
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(LocationMessageViewActivity.class.getName(), open.getComponent().getClassName());
        LocationMessageViewActivity view = Robolectric.buildActivity(LocationMessageViewActivity.class, open).setup().get();
        android.widget.TextView distance = view.findViewById(R.id.view_location_distance);
        idleUntil(() -> distance.getText().toString().matches("4\\d\\d m from you")); // the device's fix comes in the background
        String shown = ((android.widget.TextView) Touch.reachable(distance)).getText().toString();
        assertTrue(shown, shown.matches("4\\d\\d m from you"));
        Touch.tap(view.findViewById(R.id.view_location_route));
        View chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // With only the two packages installed, the third app's button must stay hidden.
        assertEquals(View.GONE, chooser.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_baidu).getVisibility());
        Touch.tap(chooser.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_gaode));
        Intent started = shadowOf(view).getNextStartedActivity();
        assertNotNull(started);
        // The started intent is aimed at the package of the tapped button, and its URI plans a
        // route with the place's name as the destination.
        assertEquals("com.autonavi.minimap", started.getPackage());
        assertTrue(started.getDataString(), started.getDataString().startsWith("amapuri://route/plan") && started.getDataString().contains("dname=Riverside Park"));
    }
}
