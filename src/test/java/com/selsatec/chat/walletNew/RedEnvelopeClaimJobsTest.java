package com.selsatec.chat.walletNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.tencent.qcloud.tuicore.TUILogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import server.StandInServer;
import server.WalletBackend;

/** J82 claim a red envelope (and the refusals), J83 its claim details, against the wallet backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RedEnvelopeClaimJobsTest {
    private final StandInServer server = new StandInServer();
    private final WalletBackend backend = server.wallet;

    @Before
    public void setUp() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        UserEntity me = new UserEntity();
        me.setUser_uid("1024");
        me.setPublicKey("pk-1024"); // a logged-in user holds its key pair
        me.setNickname("Bob");
        MyApplication.getInstance().getCoreManager().setLocalUserInfo(me);
        TUILogin.login(context, 1, "1024", "sig", null);
        System.setProperty("security.server", "127.0.0.1:" + server.start(0));
        backend.handle("commitRedenvelope", JSON.parseObject("{\"redenvelopeId\":\"e1\",\"pwd\":\"pw\",\"num\":\"2\","
                + "\"allAmount\":\"1\",\"isRandom\":\"0\",\"txHash\":\"0x1\",\"groupId\":\"g1\",\"fromUuid\":\"2048\"}"));
    }

    @After
    public void tearDown() {
        System.clearProperty("security.server");
        server.stop();
    }

    /** The extras a tapped type-30 message hands the claim screen (BaseChattingListAdapter). */
    private ReceiveRedEnvelopeActivity open() throws Exception {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ReceiveRedEnvelopeActivity.class)
                .putExtra("nickName", "Ann").putExtra("userId", "2048").putExtra("chainId", "56")
                .putExtra("chainName", "BSC").putExtra("redEnvelopeNum", 2).putExtra("redEnvelopeId", "e1")
                .putExtra("tokenName", "BNB").putExtra("redEnvelopePwd", "pw").putExtra("redEnvelopeAmount", 1.0)
                .putExtra("tokenAddress", "0x0000000000000000000000000000000000000000");
        ActivityController<ReceiveRedEnvelopeActivity> c = Robolectric.buildActivity(ReceiveRedEnvelopeActivity.class, intent).setup();
        ReceiveRedEnvelopeActivity activity = c.get();
        waitFor(() -> activity.findViewById(R.id.wait_buttons).getVisibility() == View.GONE);
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, done.getAsBoolean());
    }

    /** J82 then J83: claim one equal share, then the detail screen lists the claim. */
    @Test
    public void claimOpensDetailsWithTheShare() throws Exception {
        ReceiveRedEnvelopeActivity activity = open();
        View claim = activity.findViewById(R.id.red_envelope_claim_button);
        assertEquals(View.VISIBLE, claim.getVisibility());
        claim.performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ReceiveEnvelopeDetail.class.getName(), next[0].getComponent().getClassName());
        assertEquals("0.5", backend.envelopes().get(0).getJSONArray("claims").getJSONObject(0).getString("receiveAmount"));

        ReceiveEnvelopeDetail detail = Robolectric.buildActivity(ReceiveEnvelopeDetail.class, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.receive_grid)).getAdapter().getItemCount());
    }

    /** J82 refusals the screen checks: already claimed, none left, and the backend's expired answer. */
    @Test
    public void refusals() throws Exception {
        claimAs("1024");
        ReceiveRedEnvelopeActivity mine = open();
        assertEquals(mine.getString(R.string.received_envelope), ((TextView) mine.findViewById(R.id.red_envelope_status)).getText().toString());

        claimAs("4096");
        TUILogin.login(ApplicationProvider.getApplicationContext(), 1, "8192", "sig", null);
        ReceiveRedEnvelopeActivity late = open();
        assertEquals(late.getString(R.string.envelope_completely), ((TextView) late.findViewById(R.id.red_envelope_status)).getText().toString());
        assertEquals(View.GONE, late.findViewById(R.id.red_envelope_claim_button).getVisibility());
    }

    @Test
    public void expiredEnvelopeIsRefused() throws Exception {
        backend.envelopes().get(0).put("commitTime", 0L);
        ReceiveRedEnvelopeActivity activity = open();
        activity.findViewById(R.id.red_envelope_claim_button).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNotNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, backend.envelopes().get(0).getJSONArray("claims").size());
    }

    private void claimAs(String uid) {
        backend.handle("receiveRedenvelope", JSON.parseObject("{\"redenvelopeId\":\"e1\",\"pwd\":\"pw\",\"receiveUuid\":\"" + uid + "\"}"));
    }
}
