package com.selsatec.chat.walletNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Context;
import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import com.alibaba.fastjson.JSONObject;
import com.example.common.ChatWalletHelper;
import com.leon.funwallet.ConfirmTransactionDialog;
import com.leon.funwallet.CryptoAssetManager;
import com.leon.funwallet.EthereumWalletActivity;
import com.leon.funwallet.KeyService;
import com.leon.funwallet.TokenMainActivity;
import com.leon.funwallet.WaitTrasactionActivity;
import com.leon.funwallet.redEnvelope.SendRedEnvelopeActivity;
import com.leon.funwallet.tokenSupport.HttpData;
import com.selsatec.chat.logic.sns_group.GroupsActivity;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;
import com.selsatec.chat.logic.chat_friend.gift.GiftsHistoryActivity;
import com.selsatec.chat.logic.contact.FriendListFragment;
import com.selsatec.chat.logic.main.MainActivity;
import com.alibaba.fastjson.JSON;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.Utils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static com.selsatec.chat.logic.main.MainScreens.contactsRow;
import static com.selsatec.chat.logic.main.MainScreens.contactsTab;
import com.selsatec.chat.logic.main.MainScreens;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.util.function.BooleanSupplier;
import android.view.ViewGroup;
import android.widget.GridView;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.tencent.qcloud.tuicore.TUILogin;
import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selvanor.chat.im.dto.MsgType;
import net.x52im.mobileimsdk.android.core.LocalSocketProvider;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.account.AccountService;
import app.im.ImClients;
import app.im.WalletLogins;
import app.ui.ChatBubbles;
import app.ui.Lists;
import app.ui.Touch;
import chainnode.ChainNode;
import keystore.AndroidKeyStoreProvider;
import server.StandInServer;
import server.Store;
import server.WalletBackend;

/** Jobs a logged-in user reaches from a chat: crypto to a friend, a group red envelope, claim a red envelope (and the refusals), its claim details, gifts, gift history. */
@RunWith(RobolectricTestRunner.class)
public class EnvelopeAndGiftJobsTest {
    private static final StandInServer server = new StandInServer();
    private static int port;
    private final WalletBackend backend = server.wallet;
    private UserEntity me;
    private Store.User ann;
    private Store.Group group;

    /** I log in through the app's IM login, friends and in a group with Ann. */
    @Before
    public void setUp() throws Exception {
        if (port == 0) port = server.start(0);
        System.setProperty("security.server", "127.0.0.1:" + port);
        AndroidKeyStoreProvider.install();
        me = WalletLogins.login(server, "0xb0b" + System.nanoTime());
        Constants.addressETH = "0x00000000000000000000000000000000000000b0"; // the loaded wallet's address
        ann = server.store.newUser();
        ann.nickname = "Ann";
        ann.publicKey = me.getPublicKey(); // so that the test reads what she receives
        server.store.friends.computeIfAbsent(ann.uid, k -> new HashMap<>()).put(me.getUser_uid(), "");
        server.store.friends.computeIfAbsent(me.getUser_uid(), k -> new HashMap<>()).put(ann.uid, "");
        group = server.store.newGroup(ann.uid, "friends");
        group.members.put(ann.uid, "Ann");
        group.members.put(me.getUser_uid(), "Bob");
        // the reply can beat the app's result observer (registered after the send): then the app is logged in, uncalled
        assertTrue(ImClients.appLogin(Robolectric.buildActivity(Activity.class).setup().get(), me.getUser_uid(), me.getToken(),
                () -> AccountService.getInstance().isLoggedIn()));
        TUILogin.login(RuntimeEnvironment.getApplication(), 0, me.getUser_uid(), "sig", null);
        assertTrue(MyApplication.getInstance().getCoreManager().getGroupsProvider().syncGroupsFromServer(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        AccountService.getInstance().stopService();
        if (annDevice != null) annDevice.close();
    }

    private LocalSocketProvider annDevice;
    private final BlockingQueue<Protocal> annIn = new LinkedBlockingQueue<>();

    /** Ann, my friend, on a bare IM client: the chat messages she receives go to annIn. */
    private void annOnline() throws Exception {
        MyApplication app = MyApplication.getInstance();
        assertTrue(app.getCoreManager().getFriendsListProvider().refreshFriendsFromServer(app));
        annDevice = ImClients.logIn(server, ann.uid, annIn);
    }

    /** The text of the next chat message of type ty that Ann receives, decrypted with her key (mine). */
    private String atAnn(int ty) throws Exception {
        return RSAEncryptionHelper.decryptMessage(bodyAtAnn(ty).getString("m"), me.getPrivateKey());
    }

    /** The body of the next chat or group message of type ty that Ann receives. */
    private JSONObject bodyAtAnn(int ty) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Protocal p = annIn.poll(20, TimeUnit.MILLISECONDS);
            if (p != null && JSON.parseObject(p.getDataContent()).getIntValue("ty") == ty) return JSON.parseObject(p.getDataContent());
        }
        throw new AssertionError("no message of type " + ty);
    }

    /** My wallet as the launch screen loads it (HD key, addresses, key service), holding 1 BNB on the chain stand-in. */
    private static void myWallet() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new ChatWalletHelper(app).createHDKey();
        CryptoAssetManager.getInstance().init(app);
        HttpData.keyService = new KeyService(app);
        server.chain.credit(ChainNode.BSC, null, Constants.addressETH, BigInteger.TEN.pow(18));
        CryptoAssetManager.getInstance().refreshBalances(); // init's own read may come before the credit
        waitFor(() -> "1".equals(CryptoAssetManager.getInstance().getAsset(Constants.chainNameBsc).getBalance()));
    }

    /** The chat's plus menu item at position, then BNB in the token list it opens: the send screen's intent. */
    private static Intent walletFromPlusMenu(Activity chat, int plusButton, int position) throws Exception {
        Touch.tap(chat.findViewById(plusButton));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Lists.tapItem((GridView) chat.findViewById(R.id.chat_functions_grid), position);
        TokenMainActivity tokens = Robolectric.buildActivity(TokenMainActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        RecyclerView list = tokens.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Lists.row(list, i);
            if ("BNB".equals(((TextView) row.findViewById(R.id.token_symbol)).getText().toString())) {
                Touch.tap(row);
                break;
            }
        }
        return shadowOf(tokens).getNextStartedActivity();
    }

    /** Amount typed, send, the confirmation accepted: the send screen opens the waiting screen. */
    private static void sendAndConfirm(FragmentActivity activity) throws Exception {
        Touch.tap(((ViewGroup) activity.findViewById(R.id.layoutButtons)).getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ConfirmTransactionDialog confirm = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ConfirmTransactionDialog) confirm = (ConfirmTransactionDialog) f;
        Touch.tap(((ViewGroup) confirm.getView().findViewById(R.id.layoutButtons)).getChildAt(0)); // OK
        assertEquals(WaitTrasactionActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** The first cell of the gift grid a pager of the panel shows. */
    private static void tapFirstGift(View pager, int gridId) {
        Lists.tapItem(((SimpleViewPager) pager).getViews().get(0).findViewById(gridId), 0);
    }

    /** Ann's envelope of num equal shares of 1 BNB: committed with the backend, then its transaction lands on the chain. */
    private String annSendsEnvelope(int num) {
        String id = "e" + System.nanoTime();
        backend.handle("commitRedenvelope", JSON.parseObject("{\"redenvelopeId\":\"" + id + "\",\"pwd\":\"pw\",\"num\":\"" + num
                + "\",\"allAmount\":\"1\",\"isRandom\":\"0\",\"txHash\":\"0x" + id + "\",\"groupId\":\"" + group.gid
                + "\",\"fromUuid\":\"" + ann.uid + "\",\"chainId\":\"56\",\"chainName\":\"BSC\",\"tokenName\":\"BNB\","
                + "\"tokenAddress\":\"0x0000000000000000000000000000000000000000\"}"));
        server.chain.credit(ChainNode.BSC, null, "0xa00", BigInteger.TEN.pow(18));
        server.chain.transfer(ChainNode.BSC, "0x" + id, "0xa00", Utils.redEnvelopeAddress_BSC, null, BigInteger.TEN.pow(18));
        return id;
    }

    /** Opens the group chat and taps the envelope message: the claim screen it starts, once its first fetch answered. */
    private ReceiveRedEnvelopeActivity tapEnvelope() throws Exception {
        openGroupChat();
        Touch.tap(envelopeBubble());
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(ReceiveRedEnvelopeActivity.class.getName(), intent.getComponent().getClassName());
        ReceiveRedEnvelopeActivity activity = Robolectric.buildActivity(ReceiveRedEnvelopeActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.wait_buttons).getVisibility() == View.GONE);
        return activity;
    }

    private GroupChattingActivity chat;

    /** Opens the group chat, once it shows the envelope's message. */
    private void openGroupChat() throws Exception {
        chat = Robolectric.buildActivity(GroupChattingActivity.class,
                ActivityIntents.getGroupChattingIntent(RuntimeEnvironment.getApplication(), group.gid, group.name)).setup().get();
        ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
    }

    /** The envelope's bubble in the chat's newest row, on the screen. */
    private View envelopeBubble() {
        return ChatBubbles.last(chat.findViewById(R.id.multi_chatting_list_view_listView));
    }

    /** The next screen the activity starts, once it starts one. */
    private static Intent nextStarted(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) { // up to 30 s on a loaded machine
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.red_envelope_status)).getText().toString();
    }

    private void claimAs(String id, String uid) {
        backend.handle("receiveRedenvelope", JSON.parseObject("{\"redenvelopeId\":\"" + id + "\",\"pwd\":\"pw\",\"receiveUuid\":\""
                + uid + "\",\"receiveAddress\":\"0x00000000000000000000000000000000000000c0\"}"));
    }

    /** Ann's envelope reaches the group chat; tapping it and claiming takes an equal share, which reaches my wallet, and opens the details. */
    @Test
    public void claimFromTheGroupChat() throws Exception {
        myWallet();
        String id = annSendsEnvelope(2);
        ReceiveRedEnvelopeActivity activity = tapEnvelope();
        View claim = activity.findViewById(R.id.red_envelope_claim_button);
        assertEquals(View.VISIBLE, claim.getVisibility());
        Touch.tap(claim);
        Intent next = nextStarted(activity);
        assertEquals(ReceiveEnvelopeDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(0.5, next.getDoubleExtra("receiveNum", 0), 0);
        openGroupChat(); // opened again, the chat shows the claimed envelope dimmed
        assertEquals(0.8f, envelopeBubble().getAlpha(), 0.001f);
        assertEquals(me.getUser_uid(), backend.envelopes().stream().filter(e -> e.getString("redenvelopeId").equals(id))
                .findFirst().get().getJSONArray("claims").getJSONObject(0).getString("receiveUuid"));
        CryptoAssetManager.getInstance().refreshBalances();
        waitFor(() -> "1.5".equals(CryptoAssetManager.getInstance().getAsset(Constants.chainNameBsc).getBalance()));
    }

    /** After the last share, the details list both claims with their time and address, and the luckiest draw. */
    @Test
    public void claimDetailsListEveryClaim() throws Exception {
        String id = annSendsEnvelope(2);
        claimAs(id, ann.uid);
        ReceiveRedEnvelopeActivity activity = tapEnvelope();
        Touch.tap(activity.findViewById(R.id.red_envelope_claim_button));
        ReceiveEnvelopeDetail detail = Robolectric.buildActivity(ReceiveEnvelopeDetail.class, nextStarted(activity)).setup().get();
        RecyclerView list = detail.findViewById(R.id.receive_grid);
        waitFor(() -> list.getChildCount() == 2 && "Ann".equals(((TextView) list.getChildAt(0).findViewById(R.id.receive_username)).getText().toString()));
        assertEquals(detail.getString(R.string.red_envelope_all_claimed),
                ((TextView) detail.findViewById(R.id.waiting_claim_tips6)).getText().toString());
        String row = ((TextView) list.getChildAt(1).findViewById(R.id.receive_address)).getText().toString();
        assertTrue(row, row.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d {4}0x0000\\.\\.\\.0000b0"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.icon_luckiest_draw).getVisibility());
    }

    /** The claim refusals the screen checks: already claimed, none left, and the backend's expired answer. */
    @Test
    public void refusals() throws Exception {
        String mine = annSendsEnvelope(2);
        claimAs(mine, me.getUser_uid());
        ReceiveRedEnvelopeActivity claimed = tapEnvelope();
        assertEquals(claimed.getString(R.string.received_envelope), status(claimed));

        String gone = annSendsEnvelope(1);
        claimAs(gone, ann.uid);
        ReceiveRedEnvelopeActivity late = tapEnvelope();
        assertEquals(late.getString(R.string.envelope_completely), status(late));
        assertEquals(View.GONE, late.findViewById(R.id.red_envelope_claim_button).getVisibility());

        String old = annSendsEnvelope(1);
        backend.envelopes().stream().filter(e -> e.getString("redenvelopeId").equals(old)).findFirst().get().put("commitTime", 0L);
        ReceiveRedEnvelopeActivity expired = tapEnvelope();
        Touch.tap(expired.findViewById(R.id.red_envelope_claim_button));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("red envelope expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Claiming with the wallet backend out of reach: the envelope opened then closes, and a claim lost then shows the claim button again, which claims once the backend answers. */
    @Test
    public void backendOutOfReach() throws Exception {
        annSendsEnvelope(2);
        String outOfReach = "http://127.0.0.1:" + port + "/out-of-reach";
        ReceiveRedEnvelopeActivity activity;
        View claim;
        try {
            System.setProperty("wallet.chain.node", outOfReach);
            openGroupChat();
            Touch.tap(envelopeBubble());
            ReceiveRedEnvelopeActivity opened = Robolectric.buildActivity(ReceiveRedEnvelopeActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
            waitFor(opened::isFinishing);

            System.clearProperty("wallet.chain.node");
            activity = tapEnvelope();
            claim = activity.findViewById(R.id.red_envelope_claim_button);
            System.setProperty("wallet.chain.node", outOfReach);
            Touch.tap(claim);
            waitFor(() -> claim.getVisibility() == View.VISIBLE);
        } finally {
            System.clearProperty("wallet.chain.node");
        }
        Touch.tap(claim);
        assertEquals(ReceiveEnvelopeDetail.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** The friend chat's plus menu opens the gift panel; a bag gift is sent to Ann (REST, then IM type 3), a catalogue gift asked for (IM type 4). */
    @Test
    public void giftSentAndAskedFromTheFriendChat() throws Exception {
        annOnline();
        server.gifts.grant(me.getUser_uid(), "rose", 1);
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.getFriendChattingIntent(RuntimeEnvironment.getApplication(), ann.uid)).setup().get();
        Touch.tap(chat.findViewById(R.id.chatting_list_view_plusBtn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Lists.tapItem((GridView) chat.findViewById(R.id.chat_functions_grid), 4); // 5: gift
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup bag = panel.findViewById(R.id.chatting_gift_panel_package);
        waitFor(() -> ((SimpleViewPager) bag.getChildAt(0)).getViews().size() == 1);
        tapFirstGift(bag.getChildAt(0), R.id.chatting_gift_package_gridview_id);
        assertEquals("rose", atAnn(MsgType.TYPE_GIFT$SEND));
        // the panel reloads the bag, now empty
        waitFor(() -> bag.findViewById(R.id.chatting_gift_package_null_ll).getVisibility() == View.VISIBLE);

        ViewGroup ask = panel.findViewById(R.id.chatting_gift_panel_forget);
        tapFirstGift(ask.getChildAt(0), R.id.chatting_gift_forget_gridview_id);
        assertEquals("rose", atAnn(MsgType.TYPE_GIFT$GET));
        // an asked-for gift leaves the list once sent
        waitFor(() -> ((SimpleViewPager) ask.getChildAt(0)).getViews().get(0).<GridView>findViewById(R.id.chatting_gift_forget_gridview_id).getAdapter().getCount() == 2);
    }

    /**
     * A gift Ann gave me, from the contacts tab's gift panel (FriendListFragment.showPopup, which no
     * control of the sources calls): a tap on the bag gift opens its history with the giver and price.
     */
    @Test
    public void giftHistoryFromTheContactsTabPanel() throws Exception {
        server.gifts.grant(ann.uid, "rose", 1);
        server.gifts.handle(8, "{\"src_uid\":\"" + ann.uid + "\",\"dest_uid\":\"" + me.getUser_uid() + "\",\"gift_ident\":\"rose\"}");
        MainActivity main = contactsTab();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FriendListFragment) ((FriendListFragment) f).showPopup();
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup bag = panel.findViewById(R.id.chatting_gift_panel_package);
        waitFor(() -> ((SimpleViewPager) bag.getChildAt(0)).getViews().size() == 1);
        tapFirstGift(bag.getChildAt(0), R.id.chatting_gift_package_gridview_id);
        Intent intent = shadowOf(main).getNextStartedActivity();
        GiftsHistoryActivity history = Robolectric.buildActivity(GiftsHistoryActivity.class, intent).setup().get();
        ListView list = history.findViewById(R.id.chatting_gift_history_list_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.chatting_gift_history_list_item_nickname)).getText().toString());
        assertEquals("10", ((TextView) row.findViewById(R.id.chatting_gift_history_list_item_desc)).getText().toString());
    }

    /** A transfer's detail as the user reaches it: Ann's transfer lands, its type-20 message in our chat opens the detail of a received transfer. */
    @Test
    public void transferMessageInTheChatOpensItsDetail() throws Exception {
        annOnline();
        backend.handle("commitTransfer", JSON.parseObject("{\"txHash\":\"0xt1\",\"fromUuid\":\"" + ann.uid + "\",\"toUuid\":\""
                + me.getUser_uid() + "\",\"amount\":\"0.1\",\"fromWalletAddress\":\"0xa00\",\"toWalletAddress\":\"" + Constants.addressETH
                + "\",\"chainId\":\"56\",\"chainName\":\"BSC\",\"tokenName\":\"BNB\","
                + "\"tokenAddress\":\"0x0000000000000000000000000000000000000000\"}"));
        server.chain.credit(ChainNode.BSC, null, "0xa00", BigInteger.TEN.pow(18));
        server.chain.transfer(ChainNode.BSC, "0xt1", "0xa00", Constants.addressETH, null, BigInteger.TEN.pow(17));
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.getFriendChattingIntent(RuntimeEnvironment.getApplication(), ann.uid)).setup().get();
        ListView list = chat.findViewById(R.id.chatting_list_view_listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        Touch.tap(ChatBubbles.last(list));
        Intent intent = shadowOf(chat).getNextStartedActivity();
        SubCoinGiftDetailsActivity detail = Robolectric.buildActivity(SubCoinGiftDetailsActivity.class, intent).setup().get();
        assertEquals("+0.1BNB", ((TextView) detail.findViewById(R.id.send_num)).getText().toString());
        Touch.tap(detail.findViewById(R.id.button_claim_browser));
        assertEquals("https://bscscan.com/tx/0xt1", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    /** Ann's chat (contacts tab) plus "transfer", BNB: 0.1 reaches her wallet on chain and its type-20 message reaches her. */
    @Test
    public void cryptoToAFriendFromTheChat() throws Exception {
        myWallet();
        String annWallet = "0x00000000000000000000000000000000000000f1";
        server.store.addWallet(ann, "eth", annWallet);
        annOnline();
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class, contactsRow(3)).setup().get();
        Intent send = walletFromPlusMenu(chat, R.id.chatting_list_view_plusBtn, 10); // 11: transfer
        EthereumWalletActivity wallet = Robolectric.buildActivity(EthereumWalletActivity.class, send).setup().get();
        ((EditText) wallet.findViewById(R.id.amount_text)).setText("0.1");
        sendAndConfirm(wallet);

        assertEquals(BigInteger.TEN.pow(17), server.chain.balance(ChainNode.BSC, null, annWallet));
        JSONObject transfer = JSON.parseObject(bodyAtAnn(20).getString("m"));
        assertEquals(me.getUser_uid(), transfer.getString("fromUuid"));
        assertEquals(ann.uid, transfer.getString("toUuid"));
        assertEquals(server.chain.transactions.get(0).hash, transfer.getString("txHash"));
    }

    /** The group chat (contacts tab, Groups) plus "red envelope", BNB: 5 shares of 0.5 go to the envelope contract and reach Ann as a type-30 group message. */
    @Test
    public void groupEnvelopeFromTheGroupChat() throws Exception {
        myWallet();
        annOnline();
        Activity groups = Robolectric.buildActivity(GroupsActivity.class, contactsRow(1)).setup().get();
        RecyclerView rows = groups.findViewById(R.id.groupchat_groups_list_listView);
        waitFor(() -> rows.getChildCount() == 1);
        Touch.tap(Lists.row(rows, 0));
        GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, shadowOf(groups).getNextStartedActivity()).setup().get();
        Intent send = walletFromPlusMenu(chat, R.id.multi_chatting_list_view_plusBtn, 10); // 11: red envelope
        SendRedEnvelopeActivity envelope = Robolectric.buildActivity(SendRedEnvelopeActivity.class, send).setup().get();
        ((EditText) envelope.findViewById(R.id.total_num)).setText("0.5");
        ((EditText) envelope.findViewById(R.id.red_num)).setText("5");
        sendAndConfirm(envelope);

        ChainNode.Tx tx = server.chain.transactions.get(0);
        assertEquals(Utils.redEnvelopeAddress_BSC.toLowerCase(), tx.to.toLowerCase());
        assertEquals("501000000000000000", tx.value.toString()); // the total plus 0.0002 a share for the claim fees
        JSONObject body = bodyAtAnn(MsgType.TYPE_REDENVOLOPE);
        assertEquals(group.gid, body.getString("t"));
        JSONObject sent = JSON.parseObject(body.getString("m"));
        assertEquals(5, sent.getIntValue("redEnvelopeNum"));
        assertEquals(tx.hash, backend.envelopes().stream().filter(e -> e.getString("redenvelopeId").equals(sent.getString("redEnvelopeId")))
                .findFirst().get().getString("txHash"));
    }
}
