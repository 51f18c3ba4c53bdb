package com.leon.funwallet.redEnvelope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.common.ChatWalletHelper;
import com.leon.funwallet.ConfirmTransactionDialog;
import com.leon.funwallet.EthereumWalletActivity;
import com.leon.funwallet.WaitTrasactionActivity;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.HttpData;
import com.leon.funwallet.tokenSupport.Utils;
import com.selsatec.chat.R;
import com.tencent.qcloud.tuicore.TUILogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.time.Duration;

import chainnode.ChainNode;
import keystore.AndroidKeyStoreProvider;
import server.StandInServer;
import server.Store;
import server.WalletBackend;

/** P8 jobs through the app's own screens, with the wallet backend and chain stand-ins serving HttpData. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RedEnvelopeJobsTest {
    private final StandInServer server = new StandInServer();
    private final WalletBackend backend = server.wallet;
    private final ChainNode chain = server.chain;
    private String address;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        Context context = ApplicationProvider.getApplicationContext();
        ChatWalletHelper helper = new ChatWalletHelper(context);
        helper.createHDKey();
        address = helper.currentWallet.address;
        Constants.addressETH = address;
        HttpData.keyService = new com.leon.funwallet.KeyService(context);
        TUILogin.login(context, 1, "1024", "sig", null);
        System.setProperty("security.server", "127.0.0.1:" + server.start(0));
        chain.credit(ChainNode.BSC, null, address, new BigInteger("1000000000000000000"));
    }

    @After
    public void tearDown() {
        System.clearProperty("security.server");
        server.stop();
    }

    /** Confirms the dialog the screen shows, then waits for the waiting screen to open. */
    private void confirmAndWait(androidx.fragment.app.FragmentActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ConfirmTransactionDialog confirm = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmTransactionDialog) confirm = (ConfirmTransactionDialog) f;
        }
        assertNotNull("confirmation shown", confirm);
        confirm.handleClick(activity.getString(R.string.button_ok), R.string.button_ok);
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("waiting screen opened", next);
        assertEquals(WaitTrasactionActivity.class.getName(), next.getComponent().getClassName());
    }

    /** J79: crypto to a friend from the chat: the hash is committed with both users, then the transfer goes out. */
    @Test
    public void chatTransferIsCommittedThenBroadcast() throws Exception {
        String friendAddress = "0x00000000000000000000000000000000000000f1";
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), EthereumWalletActivity.class)
                .putExtra("tokenName", Constants.chainNameBsc).putExtra("symbol", "BNB")
                .putExtra("openFromConversation", 1).putExtra("sendToUserID", "2048")
                .putExtra("sendToAddress", friendAddress);
        EthereumWalletActivity activity = Robolectric.buildActivity(EthereumWalletActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.amount_text)).setText("0.1");
        ((ViewGroup) activity.findViewById(R.id.layoutButtons)).getChildAt(0).performClick();
        confirmAndWait(activity);

        assertEquals(new BigInteger("100000000000000000"), chain.balance(ChainNode.BSC, null, friendAddress));
        JSONObject transfer = backend.transfers().get(0);
        assertEquals("1024", transfer.getString("fromUuid"));
        assertEquals("2048", transfer.getString("toUuid"));
        assertEquals(chain.transactions.get(0).hash, transfer.getString("txHash"));
        // the landed transfer reaches both users as a type-20 chat message from the server
        assertEquals(2, server.store.messages.size());
        for (Store.Message m : server.store.messages) {
            JSONObject body = JSON.parseObject(m.content);
            assertEquals(20, body.getIntValue("ty"));
            assertEquals(transfer.getString("txHash"), JSON.parseObject(body.getString("m")).getString("txHash"));
        }
    }

    /** J81: a group envelope is committed with its hash, then broadcast to the envelope contract. */
    @Test
    public void groupEnvelopeIsCommittedThenBroadcast() throws Exception {
        Store.Group group = server.store.newGroup("1024", "friends");
        group.members.put("1024", "Ann");
        group.members.put("2048", "Bob");
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SendRedEnvelopeActivity.class)
                .putExtra("tokenName", Constants.chainNameBsc).putExtra("symbol", "BNB")
                .putExtra("openFromConversation", 2).putExtra("groupChatId", group.gid)
                .putExtra("fromNickName", "Ann");
        SendRedEnvelopeActivity activity = Robolectric.buildActivity(SendRedEnvelopeActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.total_num)).setText("0.5");
        ((EditText) activity.findViewById(R.id.red_num)).setText("5");
        ((ViewGroup) activity.findViewById(R.id.layoutButtons)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        assertEquals(0, chain.transactions.size());
        confirmAndWait(activity);

        assertEquals(1, chain.transactions.size());
        ChainNode.Tx tx = chain.transactions.get(0);
        String hash = tx.hash;
        assertEquals(Utils.redEnvelopeAddress_BSC.toLowerCase(), tx.to.toLowerCase());
        // the total plus 0.0002 per share for the claim fees
        assertEquals("501000000000000000", tx.value.toString());

        assertEquals(1, backend.envelopes().size());
        JSONObject envelope = backend.envelopes().get(0);
        assertEquals(group.gid, envelope.getString("groupId"));
        assertEquals("5", envelope.getString("num"));
        assertEquals(hash, envelope.getString("txHash"));
        // the landed envelope reaches each group member as a type-30 group message
        assertEquals(2, server.store.messages.size());
        for (Store.Message m : server.store.messages) {
            assertEquals(45, m.typeu);
            JSONObject body = JSON.parseObject(m.content);
            assertEquals(30, body.getIntValue("ty"));
            assertEquals(envelope.getString("redenvelopeId"), JSON.parseObject(body.getString("m")).getString("redEnvelopeId"));
        }
    }

    /** J81's checks before anything is signed: count 1 to 200, at least 0.001 a share; a refusal confirms nothing. */
    @Test
    public void envelopeLimitsRefuseBeforeConfirming() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SendRedEnvelopeActivity.class)
                .putExtra("tokenName", Constants.chainNameBsc).putExtra("symbol", "BNB").putExtra("groupChatId", "g1");
        SendRedEnvelopeActivity activity = Robolectric.buildActivity(SendRedEnvelopeActivity.class, intent).setup().get();
        String[][] cases = {{"1", "201", activity.getString(R.string.envelope_exceed)},
                {"0.1", "200", activity.getString(R.string.red_envelope_sigle_limit_tips)},
                {"1", "0", activity.getString(R.string.envelope_number)}};
        for (String[] c : cases) {
            ((EditText) activity.findViewById(R.id.total_num)).setText(c[0]);
            ((EditText) activity.findViewById(R.id.red_num)).setText(c[1]);
            ((ViewGroup) activity.findViewById(R.id.layoutButtons)).getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof ConfirmTransactionDialog);
        }
        assertEquals(0, backend.envelopes().size());
    }
}
