/*
 * Runs the transfer-detail activity under Robolectric with the extras a tapped type-20 message
 * supplies, after registering a local user and a friend with the app's core manager. It then
 * checks three things in order: the signed amount text, that tapping the hash block copies the
 * hash to the clipboard, and that the explorer button starts an activity whose data is the BSC
 * explorer URL for the hash.
 */
package com.selsatec.chat.walletNew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.Touch;

/** A type-20 transfer message's detail: direction, copy the hash, open the chain's explorer. */
@RunWith(RobolectricTestRunner.class)
public class TransferDetailJobTest {
    @Test
    public void showsSentTransferCopiesHashAndOpensExplorer() {
        UserEntity me = new UserEntity();
        me.setUser_uid("1024");
        me.setPublicKey("pk-1024"); // a logged-in user holds its key pair
        UserEntity friend = new UserEntity();
        friend.setUser_uid("2048");
        friend.setNickname("Ann");
        friend.setIs_friend(1); // as the roster lists a friend
        // The user and friend are registered before the activity is built, because setup() runs
        // its creation; uid 1024 equals the intent's fromUuid, and the assertion below expects an
        // outgoing transfer.
        MyApplication.getInstance().getCoreManager().setLocalUserInfo(me);
        MyApplication.getInstance().getCoreManager().getFriendManager().addFriend(friend);

        // the extras a tapped type-20 message hands the screen (BaseChattingListAdapter)
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SubCoinGiftDetailsActivity.class)
                .putExtra("fromUuid", "1024").putExtra("toUuid", "2048").putExtra("amount", "0.1")
                .putExtra("transactionHash", "0xabc").putExtra("chainId", "56").putExtra("chainName", "BSC")
                .putExtra("tokenName", "BNB").putExtra("fromWalletAddress", "0xfrom").putExtra("toWalletAddress", "0xto");
        // setup() drives the activity through create, start and resume, so its views exist before
        // findViewById is called.
        SubCoinGiftDetailsActivity activity = Robolectric.buildActivity(SubCoinGiftDetailsActivity.class, intent).setup().get();
        // Expected text is a minus sign, the amount and the token name with no space between them:
        // "0.1" and "BNB" give "-0.1BNB".
        assertEquals("-0.1BNB", ((TextView) activity.findViewById(R.id.send_num)).getText().toString());

        Touch.tap(activity.findViewById(R.id.subtitle_transaction_txhash_block));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The primary clip's first item must equal the transactionHash extra, "0xabc".
        assertEquals("0xabc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Touch.tap(activity.findViewById(R.id.button_claim_browser));
        // getNextStartedActivity yields the intent the tap launched; for chainId 56 its data is
        // the bscscan transaction URL with the hash appended.
        assertEquals("https://bscscan.com/tx/0xabc", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
