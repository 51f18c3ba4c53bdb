package com.leon.funwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.example.common.ChatWalletHelper;
import com.leon.funwallet.tokenSupport.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import chainnode.ChainNode;
import keystore.AndroidKeyStoreProvider;
import wallet.core.jni.CoinType;
import wallet.core.jni.HDWallet;

/** Wallet jobs that talk to the chains (J69, J70, J71, J73, J74), against the chain-node stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletChainJobsTest {
    private static final BigInteger ETHER = BigInteger.TEN.pow(18);
    private static final String RECIPIENT = "0x1111111111111111111111111111111111111111";
    private Context context;
    private ChainNode node;
    private String address;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        context = ApplicationProvider.getApplicationContext();
        ChatWalletHelper helper = new ChatWalletHelper(context);
        helper.createHDKey();
        address = helper.currentWallet.address;
        Constants.addressETH = address; // as CryptoAssetManager.init sets it at login
        node = new ChainNode();
        System.setProperty("wallet.chain.node", "http://127.0.0.1:" + node.start(0));
    }

    @After
    public void tearDown() {
        System.clearProperty("wallet.chain.node");
        node.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().contains(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** J69: the chains' balances are read from the nodes and the asset list shows them. */
    @Test
    public void assetsShowBalancesByChain() throws Exception {
        node.credit(ChainNode.ETH, null, address, ETHER.multiply(BigInteger.valueOf(3)).divide(BigInteger.TWO));
        node.credit(ChainNode.BSC, null, address, ETHER.multiply(BigInteger.valueOf(5)).divide(BigInteger.TWO));
        CryptoAssetManager.getInstance().init(context);
        CryptoAssetManager manager = CryptoAssetManager.getInstance();
        await(() -> "1.5".equals(manager.getAsset(Constants.chainNameEth).getBalance())
                && "2.5".equals(manager.getAsset(Constants.chainNameBsc).getBalance()));

        TokenMainActivity main = Robolectric.buildActivity(TokenMainActivity.class).setup().get();
        View list = main.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertTrue(shows(list, "2.5")); // the list opens on BSC
    }

    /** J70: token list menu -> manage tokens -> add a BEP-20 by contract (metadata from the node) -> saved and listed. */
    @Test
    public void addCustomTokenFromManageScreen() throws Exception {
        String contract = "0x2222222222222222222222222222222222222222";
        node.token(ChainNode.BSC, contract, "Test Coin", "TST", 18);
        CryptoAssetManager.getInstance().init(context); // as at login
        TokenMainActivity main = Robolectric.buildActivity(TokenMainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_manage_tokens);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_hide_tokens).performClick();
        Intent manageIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Constants.chainNameBsc, manageIntent.getStringExtra("chainName"));
        ManageTokenActivity manage = Robolectric.buildActivity(ManageTokenActivity.class, manageIntent).setup().get();
        manage.findViewById(R.id.btn_add_token).performClick();

        AddTokenActivity add = Robolectric.buildActivity(AddTokenActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.edit_contract_address)).setText(contract);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> "TST".equals(((TextView) add.findViewById(R.id.txt_token_symbol)).getText().toString()));
        add.findViewById(R.id.btn_save_token).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(add.isFinishing());
        boolean listed = false;
        for (CryptoAssetManager.CryptoAsset asset : new CustomTokensHelper(context).loadCustomTokens(Constants.chainNameBsc)) {
            listed |= contract.equals(asset.getTokenContract()) && "Test Coin".equals(asset.getName());
        }
        assertTrue(listed);
    }

    /** J71: a token's history lists the node's transfers; a row opens the explorer. */
    @Test
    public void historyListsTransfersAndOpensExplorer() throws Exception {
        node.credit(ChainNode.ETH, null, address, ETHER);
        node.transfer(ChainNode.ETH, "0xabc", address, RECIPIENT, null, ETHER.divide(BigInteger.valueOf(4)));
        Intent intent = new Intent(context, NewTokenDetailActivity.class).putExtra("chainName", Constants.chainNameEth)
                .putExtra("tokenName", Constants.chainNameEth).putExtra("symbol", "ETH").putExtra("tokenType", "");
        NewTokenDetailActivity detail = Robolectric.buildActivity(NewTokenDetailActivity.class, intent).setup().get();
        androidx.recyclerview.widget.RecyclerView list = detail.findViewById(R.id.transaction_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertTrue(shows(list, "- 0.25"));
        list.getChildAt(0).performClick();
        assertEquals("https://cn.etherscan.com/tx/0xabc", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    private EthereumWalletActivity openEthSend() throws Exception {
        Intent intent = new Intent(context, EthereumWalletActivity.class)
                .putExtra("tokenName", Constants.chainNameEth).putExtra("symbol", "ETH");
        EthereumWalletActivity send = Robolectric.buildActivity(EthereumWalletActivity.class, intent).setup().get();
        await(() -> ((TextView) send.findViewById(R.id.available_amount)).getText().toString().contains("ETH"));
        return send;
    }

    private static View sendButton(EthereumWalletActivity send) {
        return ((ViewGroup) send.findViewById(R.id.layoutButtons)).getChildAt(0);
    }

    /** J73: send ETH: confirm dialog, signed raw transaction to the node, wait screen, balance moves. */
    @Test
    public void sendEthMovesBalance() throws Exception {
        node.credit(ChainNode.ETH, null, address, ETHER);
        EthereumWalletActivity send = openEthSend();
        ((EditText) send.findViewById(R.id.address_input)).setText(RECIPIENT);
        ((EditText) send.findViewById(R.id.amount_text)).setText("0.25");
        sendButton(send).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DialogFragment confirm = (DialogFragment) send.getSupportFragmentManager().findFragmentByTag("ConfirmTransactionDialog");
        ((ConfirmTransactionDialog) confirm).handleClick("", R.string.button_ok);

        await(() -> shadowOf(send).peekNextStartedActivity() != null);
        assertEquals(WaitTrasactionActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ETHER.divide(BigInteger.valueOf(4)), node.balance(ChainNode.ETH, null, RECIPIENT));
        assertEquals(ETHER.multiply(BigInteger.valueOf(3)).divide(BigInteger.valueOf(4)), node.balance(ChainNode.ETH, null, address));
    }

    /** J74: send TRX: createtransaction, signed id broadcast and checked by the node, wait screen, balance moves. */
    @Test
    public void sendTrxMovesBalance() throws Exception {
        HDWallet wallet = new HDWallet(new ChatWalletHelper(context).unpackMnemonic(), "");
        Constants.addressTRON = wallet.getAddressForCoin(CoinType.TRON);
        String recipient = new HDWallet(128, "").getAddressForCoin(CoinType.TRON);
        node.credit(ChainNode.TRON, null, Constants.addressTRON, BigInteger.valueOf(5_000_000));
        Intent intent = new Intent(context, TRONWalletActivity.class).putExtra("tokenName", Constants.chainNameTRON).putExtra("symbol", "TRX");
        TRONWalletActivity send = Robolectric.buildActivity(TRONWalletActivity.class, intent).setup().get();
        await(() -> ((TextView) send.findViewById(R.id.available_amount)).getText().toString().contains("TRX"));
        ((EditText) send.findViewById(R.id.address_input)).setText(recipient);
        ((EditText) send.findViewById(R.id.amount_text)).setText("1.5");
        ((ViewGroup) send.findViewById(R.id.layoutButtons)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((ConfirmTransactionDialog) send.getSupportFragmentManager().findFragmentByTag("ConfirmTransactionDialog")).handleClick("", R.string.button_ok);

        await(() -> shadowOf(send).peekNextStartedActivity() != null);
        assertEquals(WaitTrasactionActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BigInteger.valueOf(1_500_000), node.balance(ChainNode.TRON, null, recipient));
    }

    /** The send checks: an amount over the balance keeps the button off; an empty or invalid address opens no dialog. */
    @Test
    public void sendRefusesBadAddressAndAmountOverBalance() throws Exception {
        node.credit(ChainNode.ETH, null, address, ETHER);
        EthereumWalletActivity send = openEthSend();
        EditText to = send.findViewById(R.id.address_input);
        EditText amount = send.findViewById(R.id.amount_text);
        to.setText(RECIPIENT);
        amount.setText("1.5");
        assertFalse(sendButton(send).isEnabled());
        amount.setText("0.5");
        assertTrue(sendButton(send).isEnabled());
        for (String bad : new String[]{"0x12345", "   "}) {
            to.setText(bad);
            sendButton(send).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(send.getSupportFragmentManager().findFragmentByTag("ConfirmTransactionDialog"));
        }
        assertEquals(BigInteger.ZERO, node.balance(ChainNode.ETH, null, RECIPIENT));
    }
}
