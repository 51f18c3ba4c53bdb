/*
 * Drives the red envelope send screen against a StandInServer that answers both the wallet
 * backend's HTTP calls and the BSC chain. Each test makes an HD wallet, registers its address with
 * Constants and HttpData, and funds it, so the screen can load a balance and sign. One test checks
 * that bad amount and count pairs each raise their toast and never reach confirmation or the
 * backend. The other lets a valid envelope through confirmation and has the backend refuse its
 * commit.
 */
package com.leon.funwallet.redEnvelope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.example.common.ChatWalletHelper;
import com.leon.funwallet.ConfirmTransactionDialog;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.HttpData;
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
import server.WalletBackend;

/** The red envelope send screen's checks, with the wallet backend and chain stand-ins serving HttpData (sending crypto and red envelopes run from the chats in EnvelopeAndGiftJobsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RedEnvelopeJobsTest {
    private final StandInServer server = new StandInServer();
    private final WalletBackend backend = server.wallet;
    private final ChainNode chain = server.chain;
    private String address;

    @Before
    public void setUp() throws Exception {
        // The wallet's keys go through the Android key store, so its provider is installed before
        // createHDKey runs.
        AndroidKeyStoreProvider.install();
        Context context = ApplicationProvider.getApplicationContext();
        ChatWalletHelper helper = new ChatWalletHelper(context);
        helper.createHDKey();
        address = helper.currentWallet.address;
        Constants.addressETH = address;
        HttpData.keyService = new com.leon.funwallet.KeyService(context);
        TUILogin.login(context, 1, "1024", "sig", null);
        // The app reads its server host from this property, with the port that start returns;
        // tearDown clears it so no later test reaches a stopped server.
        System.setProperty("security.server", "127.0.0.1:" + server.start(0));
        // Funds the new address on BSC so the screen's balance load finds money and can enable its
        // send button.
        chain.credit(ChainNode.BSC, null, address, new BigInteger("1000000000000000000"));
    }

    @After
    public void tearDown() {
        System.clearProperty("security.server");
        server.stop();
    }

    /** The red envelope's checks before anything is signed: count 1 to 200, at least 0.001 a share; a refusal confirms nothing. */
    @Test
    public void envelopeLimitsRefuseBeforeConfirming() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SendRedEnvelopeActivity.class)
                .putExtra("tokenName", Constants.chainNameBsc).putExtra("symbol", "BNB").putExtra("groupChatId", "g1");
        SendRedEnvelopeActivity activity = Robolectric.buildActivity(SendRedEnvelopeActivity.class, intent).setup().get();
        // Each row is amount, count and expected toast. 201 envelopes exceed the limit of 200, 0.1
        // split 200 ways is 0.0005 a share and so under 0.001, and a count of 0 asks for a number.
        String[][] cases = {{"1", "201", activity.getString(R.string.envelope_exceed)},
                {"0.1", "200", activity.getString(R.string.red_envelope_sigle_limit_tips)},
                {"1", "0", activity.getString(R.string.envelope_number)}};
        for (String[] c : cases) {
            ((EditText) activity.findViewById(R.id.total_num)).setText(c[0]);
            ((EditText) activity.findViewById(R.id.red_num)).setText(c[1]);
            app.ui.Touch.tap(((ViewGroup) activity.findViewById(R.id.layoutButtons)).getChildAt(0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // No case may have opened the confirm dialog, and the backend must hold no envelope.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof ConfirmTransactionDialog);
        }
        assertEquals(0, backend.envelopes().size());
    }

    /** The backend refuses the envelope's commit: its refusal shows and the loading cover leaves the screen. */
    @Test
    public void refusedCommitFreesTheScreen() throws InterruptedException {
        // Every request under this path gets a JSON reply whose data is "refused", the text the
        // screen is then expected to toast.
        server.http("/wallet.service.example/", (m, p, h, b) -> new StandInServer.HttpReply(200, "application/json",
                "{\"status\":\"1\",\"data\":\"refused\"}".getBytes()));
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SendRedEnvelopeActivity.class)
                .putExtra("tokenName", Constants.chainNameBsc).putExtra("symbol", "BNB").putExtra("groupChatId", "g1");
        SendRedEnvelopeActivity activity = Robolectric.buildActivity(SendRedEnvelopeActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.total_num)).setText("0.5");
        ((EditText) activity.findViewById(R.id.red_num)).setText("5");
        // 0.5 over 5 envelopes is 0.1 a share, inside every limit, so this envelope reaches
        // confirmation.
        android.view.View send = ((ViewGroup) activity.findViewById(R.id.layoutButtons)).getChildAt(0);
        // At most 400 rounds of about 50 ms real time, roughly 20 seconds.
        for (int i = 0; i < 400 && !send.isEnabled(); i++) waitRound(); // the balance loaded
        app.ui.Touch.tap(send);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Confirms by tapping the first child of the dialog's own button row.
            if (f instanceof ConfirmTransactionDialog) app.ui.Touch.tap(((ViewGroup) f.getView().findViewById(R.id.layoutButtons)).getChildAt(0));
        }
        // The commit runs off the main thread, so the test waits in real time and idles the looper
        // until the refusal toast appears.
        for (int i = 0; i < 400 && !"refused".equals(ShadowToast.getTextOfLatestToast()); i++) waitRound();
        assertEquals("refused", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount()); // the layout, no cover
    }

    /**
     * Sleeps so server and network threads make progress, then runs main-looper work due in the
     * next 50 ms of the looper's clock.
     */
    private static void waitRound() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
