package com.leon.funwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.example.common.ChatWalletHelper;
import com.leon.funwallet.tokenSupport.Constants;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.network.http.HttpServiceManager;
import com.selsatec.chat.service.GeniusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.im.WalletLogins;
import app.ui.Lists;
import app.ui.Touch;

import chainnode.ChainNode;
import keystore.AndroidKeyStoreProvider;
import server.StandInServer;
import wallet.core.jni.CoinType;
import wallet.core.jni.HDWallet;

/**
 * Wallet jobs that talk to the chains (balances, tokens, history, receive, send), against the chain-node stand-in,
 * entered as a user enters the wallet: main screen, me tab, its token row.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletChainJobsTest {
    private static final BigInteger ETHER = BigInteger.TEN.pow(18);
    private static final String RECIPIENT = "0x1111111111111111111111111111111111111111";
    private Context context;
    private final StandInServer server = new StandInServer();
    private final ChainNode node = server.chain; // the chains' nodes, reached through the server stand-in
    private String address;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        context = ApplicationProvider.getApplicationContext();
        WalletLogins.start(server);
        HttpServiceManager.getInstance().getServices().clear(); // its REST services keep the host they were made with
        MyApplication.appHealthCheckFlag = 1; // as the splash screen sets it
        ChatWalletHelper helper = new ChatWalletHelper(context); // create a wallet and log in, as LoginActivity does
        helper.createHDKey();
        address = helper.currentWallet.address;
        CryptoAssetManager.getInstance().init(context);
        WalletLogins.login(server, address);
        GeniusService service = Robolectric.buildService(GeniusService.class).create().get(); // the main screen binds it
        shadowOf(MyApplication.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(context, GeniusService.class), service.onBind(null));
        await(() -> !walletThreadsRunning()); // the login's balance refresh
    }

    @After
    public void tearDown() throws Exception {
        await(() -> !walletThreadsRunning());
        WalletLogins.stop(server);
    }

    /**
     * The wallet's view mode, as the me tab's token row opens it: MyFragment hides that row, so no control a user
     * touches opens it (the chats' plus menu opens the wallet only to send); the test starts it as that row's click does.
     */
    private TokenMainActivity openWallet() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Touch.tap(main.findViewById(R.id.main_tab_me));
        assertFalse(main.findViewById(R.id.main_more_settings_TokenBtn).isShown());
        return Robolectric.buildActivity(TokenMainActivity.class, new Intent(context, TokenMainActivity.class)).setup().get();
    }

    /** In the wallet: picks the chain in the chain sheet, then taps the coin's row; returns its detail screen. */
    private NewTokenDetailActivity detail(String chain, String coin) {
        TokenMainActivity wallet = openWallet();
        tap(chainSheet(wallet), chain);
        tap(wallet.findViewById(R.id.list), coin);
        return Robolectric.buildActivity(NewTokenDetailActivity.class, shadowOf(wallet).getNextStartedActivity()).setup().get();
    }

    /** Taps the chain block; its double-tap guard keeps the last tap's time across tests, whose clocks restart. */
    private static View chainSheet(TokenMainActivity wallet) {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 3 && ShadowDialog.getLatestDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Touch.tap(wallet.findViewById(R.id.select_chain_block));
        }
        return ShadowDialog.getLatestDialog().findViewById(R.id.chain_list);
    }

    /** Taps the list's row that shows this text, scrolled to as a user would. */
    private static void tap(View list, String text) {
        Touch.tap(row(list, text));
    }

    /** The list's row that shows this text, scrolled to as a user would. */
    private static View row(View list, String text) {
        RecyclerView rows = (RecyclerView) list;
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = Lists.row(rows, i);
            if (shows(row, text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** The detail screen's send button (the first of its bar): the chain's send screen. */
    private static Intent sendScreen(NewTokenDetailActivity detail) {
        Touch.tap(((ViewGroup) detail.findViewById(R.id.layoutButtons)).getChildAt(0));
        return shadowOf(detail).getNextStartedActivity();
    }

    /** Waits, at most 20 s, with the main looper running; the condition is asked once a round (a pool's next task may start a wallet thread again). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        boolean done;
        while (!(done = condition.getAsBoolean()) && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", done);
    }

    /** A thread of the wallet's (a balance fetch, a send) still runs. */
    private static boolean walletThreadsRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getKey() == Thread.currentThread() ? new StackTraceElement[0] : thread.getValue()) {
                if (frame.getClassName().startsWith("com.leon.funwallet.")) return true;
            }
        }
        return false;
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

    /** The chains' balances are read from the nodes and the asset list shows them. */
    @Test
    public void assetsShowBalancesByChain() throws Exception {
        node.credit(ChainNode.ETH, null, address, ETHER.multiply(BigInteger.valueOf(3)).divide(BigInteger.TWO));
        node.credit(ChainNode.BSC, null, address, ETHER.multiply(BigInteger.valueOf(5)).divide(BigInteger.TWO));
        node.credit(ChainNode.TRON, null, Constants.addressTRON, BigInteger.valueOf(3_000_000));
        node.credit(ChainNode.TON, null, Constants.addressTON, BigInteger.valueOf(4_000_000_000L));
        node.credit(ChainNode.SOLANA, null, Constants.addressSOLANA, BigInteger.valueOf(500_000_000L));
        node.credit(ChainNode.ETH, "0xdac17f958d2ee523a2206206994597c13d831ec7", address, BigInteger.valueOf(9_000_000)); // USDT, listed at 0 by the login's refresh
        node.credit(ChainNode.BSC, "0x55d398326f99059fF775485246999027B3197955", address, ETHER.multiply(BigInteger.valueOf(7)));
        CryptoAssetManager.getInstance().refreshBalances();
        CryptoAssetManager manager = CryptoAssetManager.getInstance();
        await(() -> "1.5".equals(manager.getAsset(Constants.chainNameEth).getBalance())
                && "2.5".equals(manager.getAsset(Constants.chainNameBsc).getBalance())
                && "3".equals(manager.getAsset(Constants.chainNameTRON).getBalance())
                && "4".equals(manager.getAsset(Constants.chainNameTON).getBalance())
                && "0.5".equals(manager.getAsset(Constants.chainNameSOLANA).getBalance()));

        await(() -> !walletThreadsRunning()); // the tokens' balances

        TokenMainActivity main = openWallet();
        assertTrue(shows(main.findViewById(R.id.list), "2.5")); // the list opens on BSC
        assertTrue(shows(row(main.findViewById(R.id.list), "USDT"), "7"));
        View chains = chainSheet(main);
        for (String balance : new String[]{"1.5", "3", "4", "0.5"}) assertTrue(balance, shows(chains, balance));
        tap(chains, Constants.chainNameEth);
        assertTrue(shows(row(main.findViewById(R.id.list), "USDT"), "9"));
    }

    /** Token list menu -> manage tokens -> add a BEP-20 by contract (metadata from the node; a contract the wallet holds is refused) -> saved and listed. */
    @Test
    public void addCustomTokenFromManageScreen() throws Exception {
        String contract = "0x2222222222222222222222222222222222222222";
        node.token(ChainNode.BSC, contract, "Test Coin", "TST", 18);
        String usdt = "0x55d398326f99059fF775485246999027B3197955"; // BSC USDT, listed once the wallet holds some
        node.credit(ChainNode.BSC, usdt, address, ETHER);
        CryptoAssetManager.getInstance().refreshBalances();
        await(() -> CryptoAssetManager.getInstance().getAssetsByChain(Constants.chainNameBsc).stream().anyMatch(a -> usdt.equalsIgnoreCase(a.getTokenContract())));
        TokenMainActivity main = openWallet();
        shadowOf(main).clickMenuItem(R.id.action_manage_tokens);
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_hide_tokens));
        Intent manageIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Constants.chainNameBsc, manageIntent.getStringExtra("chainName"));
        ManageTokenActivity manage = Robolectric.buildActivity(ManageTokenActivity.class, manageIntent).setup().get();
        Touch.tap(manage.findViewById(R.id.btn_add_token));

        AddTokenActivity add = Robolectric.buildActivity(AddTokenActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        EditText contractInput = add.findViewById(R.id.edit_contract_address);
        View save = add.findViewById(R.id.btn_save_token);
        contractInput.setText(contract);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> "TST".equals(((TextView) add.findViewById(R.id.txt_token_symbol)).getText().toString()));
        contractInput.setText(usdt); // already in the wallet: save can't add the token looked up before
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(save.isEnabled());
        contractInput.setText(contract);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(save::isEnabled);
        Touch.tap(save);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(add.isFinishing());
        boolean listed = false;
        for (CryptoAssetManager.CryptoAsset asset : new CustomTokensHelper(context).loadCustomTokens(Constants.chainNameBsc)) {
            listed |= contract.equals(asset.getTokenContract()) && "Test Coin".equals(asset.getName());
        }
        assertTrue(listed);
    }

    /** The add screen is left while its lookup runs: the lookup's answer, coming after, leaves the app running. */
    @Test
    public void leavingAddTokenDuringLookup() throws Exception {
        String contract = "0xe680000000000000000000000000000000000075";
        node.token(ChainNode.BSC, contract, "Left Coin", "LFT", 18);
        TokenMainActivity main = openWallet();
        shadowOf(main).clickMenuItem(R.id.action_manage_tokens);
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_hide_tokens));
        ManageTokenActivity manage = Robolectric.buildActivity(ManageTokenActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Touch.tap(manage.findViewById(R.id.btn_add_token));
        org.robolectric.android.controller.ActivityController<AddTokenActivity> add =
                Robolectric.buildActivity(AddTokenActivity.class, shadowOf(manage).getNextStartedActivity()).setup();
        EditText contractInput = add.get().findViewById(R.id.edit_contract_address);
        assertTrue(contractInput.isShown() && contractInput.getWidth() > 0 && contractInput.getHeight() > 0);
        contractInput.setText(contract);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the lookup starts
        add.pause().stop().destroy();
        await(() -> !walletThreadsRunning());
        shadowOf(Looper.getMainLooper()).idle(); // its answer reaches the destroyed screen
        assertTrue(add.get().isDestroyed());
    }

    /** On Solana, a token's mint scanned from a QR code fills the contract field whole. */
    @Test
    public void scannedSolanaMintFillsTheField() throws Exception {
        TokenMainActivity main = openWallet();
        tap(chainSheet(main), Constants.chainNameSOLANA);
        shadowOf(main).clickMenuItem(R.id.action_manage_tokens);
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_hide_tokens));
        ManageTokenActivity manage = Robolectric.buildActivity(ManageTokenActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Touch.tap(manage.findViewById(R.id.btn_add_token));
        AddTokenActivity add = Robolectric.buildActivity(AddTokenActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        Touch.tap(add.findViewById(R.id.btn_scan_qr));
        String mint = "e67TokenMint23456789abcdefghijkmnopqrstuvwxy"; // holds a T and 33 letters or digits
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), AddTokenActivity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", mint));
        assertEquals(mint, ((EditText) add.findViewById(R.id.edit_contract_address)).getText().toString());
    }

    /** A token's history lists the node's transfers; a row opens the explorer. */
    @Test
    public void historyListsTransfersAndOpensExplorer() throws Exception {
        node.credit(ChainNode.ETH, null, address, ETHER);
        node.transfer(ChainNode.ETH, "0xabc", address, RECIPIENT, null, ETHER.divide(BigInteger.valueOf(4)));
        NewTokenDetailActivity detail = detail(Constants.chainNameEth, "Ethereum");
        androidx.recyclerview.widget.RecyclerView list = detail.findViewById(R.id.transaction_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertTrue(shows(list, "- 0.25"));
        Touch.tap(Lists.row(list, 0));
        assertEquals("https://cn.etherscan.com/tx/0xabc", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    /** A 6-decimal ERC-20's history shows its transfers at the token's decimals. */
    @Test
    public void tokenHistoryShowsAmountsAtTheTokensDecimals() throws Exception {
        String usdt = "0xdac17f958d2ee523a2206206994597c13d831ec7";
        node.token(ChainNode.ETH, usdt, "Tether USD", "USDT", 6);
        node.credit(ChainNode.ETH, usdt, address, BigInteger.valueOf(9_000_000));
        node.transfer(ChainNode.ETH, "0xdef", address, RECIPIENT, usdt, BigInteger.valueOf(2_500_000));
        RecyclerView list = detail(Constants.chainNameEth, "USDT").findViewById(R.id.transaction_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertTrue(shows(list, "- 2.5"));
    }

    /** A chain's detail -> receive: the chain's address, its QR, and the copy button. */
    @Test
    public void receiveShowsAddressQrAndCopies() {
        NewTokenDetailActivity detail = detail(Constants.chainNameTRON, "TRX");
        Touch.tap(((ViewGroup) detail.findViewById(R.id.layoutButtons)).getChildAt(1));
        NewMyAddressActivity receive = Robolectric.buildActivity(NewMyAddressActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals(Constants.addressTRON, ((TextView) receive.findViewById(R.id.tv_address)).getText().toString());
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable) ((ImageView) receive.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        assertEquals(Constants.addressTRON, com.king.zxing.util.CodeUtils.parseQRCode(qr));
        Touch.tap(receive.findViewById(R.id.btn_copy_address));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Constants.addressTRON, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The network fee the last send's confirmation showed. */
    private String feeShown;

    /** The send screen's flow: balance shown, recipient and amount typed, send, confirm; returns the next screen. */
    private <T extends FragmentActivity> Intent send(Class<T> screen, Intent intent, String symbol, String to, String amount) throws Exception {
        T send = Robolectric.buildActivity(screen, intent.putExtra("symbol", symbol)).setup().get();
        await(() -> ((TextView) send.findViewById(R.id.available_amount)).getText().toString().contains(symbol));
        ((EditText) send.findViewById(R.id.address_input)).setText(to);
        ((EditText) send.findViewById(R.id.amount_text)).setText(amount);
        sendAndConfirm(send);
        await(() -> shadowOf(send).peekNextStartedActivity() != null);
        return shadowOf(send).getNextStartedActivity();
    }

    /** Taps send, then the confirmation's OK; keeps the fee it showed. */
    private void sendAndConfirm(FragmentActivity send) throws Exception {
        Touch.tap(((ViewGroup) send.findViewById(R.id.layoutButtons)).getChildAt(0));
        await(() -> send.getSupportFragmentManager().findFragmentByTag("ConfirmTransactionDialog") != null);
        ConfirmTransactionDialog confirm = (ConfirmTransactionDialog) send.getSupportFragmentManager().findFragmentByTag("ConfirmTransactionDialog");
        feeShown = ((TextView) confirm.getDialog().findViewById(R.id.fee_text)).getText().toString();
        Touch.tap(((ViewGroup) confirm.getDialog().findViewById(R.id.layoutButtons)).getChildAt(0)); // OK
    }

    /** Send ETH, then a BEP-20: confirm dialog, signed raw transaction to the node, wait screen, balance moves. */
    @Test
    public void sendEthMovesBalance() throws Exception {
        node.credit(ChainNode.ETH, null, address, ETHER);
        Intent next = send(EthereumWalletActivity.class, sendScreen(detail(Constants.chainNameEth, "Ethereum")), "ETH", RECIPIENT, "0.25");
        assertEquals(WaitTrasactionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ETHER.divide(BigInteger.valueOf(4)), node.balance(ChainNode.ETH, null, RECIPIENT));
        assertEquals(ETHER.multiply(BigInteger.valueOf(3)).divide(BigInteger.valueOf(4)), node.balance(ChainNode.ETH, null, address));

        String usdt = "0x55d398326f99059fF775485246999027B3197955"; // a BEP-20: transfer(address,uint256) to the contract
        node.credit(ChainNode.BSC, usdt, address, ETHER.multiply(BigInteger.TEN));
        send(EthereumWalletActivity.class, sendScreen(detail(Constants.chainNameBsc, "USDT")), "USDT", RECIPIENT, "4");
        assertEquals(ETHER.multiply(BigInteger.valueOf(4)), node.balance(ChainNode.BSC, usdt, RECIPIENT));
    }

    /** Send TRX, then a TRC-20: createtransaction, signed id broadcast and checked by the node, wait screen, balance moves. */
    @Test
    public void sendTrxMovesBalance() throws Exception {
        String recipient = new HDWallet(128, "").getAddressForCoin(CoinType.TRON);
        node.credit(ChainNode.TRON, null, Constants.addressTRON, BigInteger.valueOf(5_000_000));
        Intent next = send(TRONWalletActivity.class, sendScreen(detail(Constants.chainNameTRON, "TRX")), "TRX", recipient, "1.5");
        assertEquals(WaitTrasactionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BigInteger.valueOf(1_500_000), node.balance(ChainNode.TRON, null, recipient));

        String usdt = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"; // a TRC-20: triggersmartcontract, same signature check
        node.credit(ChainNode.TRON, usdt, Constants.addressTRON, BigInteger.valueOf(9_000_000));
        send(TRONWalletActivity.class, sendScreen(detail(Constants.chainNameTRON, "USDT")), "USDT", recipient, "2");
        assertEquals(BigInteger.valueOf(2_000_000), node.balance(ChainNode.TRON, usdt, recipient));
    }

    /** Send TON, then a jetton: the signed message goes to toncenter's message API, the node checks it against the deployed wallet's key. */
    @Test
    public void sendTonMovesBalance() throws Exception {
        HDWallet wallet = new HDWallet(new ChatWalletHelper(context).unpackMnemonic(), "");
        node.deployTon(Constants.addressTON, wallet.getKeyForCoin(CoinType.TON).getPublicKeyEd25519().data());
        node.credit(ChainNode.TON, null, Constants.addressTON, BigInteger.valueOf(3_000_000_000L));
        String recipient = new HDWallet(128, "").getAddressForCoin(CoinType.TON);
        Intent next = send(TONWalletActivity.class, sendScreen(detail(Constants.chainNameTON, "TON")), "TON", recipient, "1.25");
        assertEquals(WaitTrasactionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BigInteger.valueOf(1_250_000_000L), node.balance(ChainNode.TON, null, recipient));

        String jetton = new HDWallet(128, "").getAddressForCoin(CoinType.TON); // a jetton master; the send goes through the owner's jetton wallet
        node.credit(ChainNode.TON, jetton, Constants.addressTON, BigInteger.valueOf(7_000_000));
        send(TONWalletActivity.class, new Intent(context, TONWalletActivity.class).putExtra("tokenName", "Tether USD")
                .putExtra("tokenType", "tonSubCoin").putExtra("tokenContract", jetton).putExtra("tokenDecimals", 6), "USDT", recipient, "3");
        assertEquals(BigInteger.valueOf(3_000_000), node.balance(ChainNode.TON, jetton, recipient));
    }

    /**
     * Send SOL, then an SPL token: blockhash, simulation of the transaction for the fee (its compute units: 150 for a SOL
     * transfer, 31,200 for creating the recipient's token account and the transfer, priced by the screen at the coin's or the
     * token's decimals), signed transfer to sendTransaction, balance moves.
     */
    @Test
    public void sendSolMovesBalance() throws Exception {
        node.credit(ChainNode.SOLANA, null, Constants.addressSOLANA, BigInteger.valueOf(2_000_000_000L));
        String recipient = new HDWallet(128, "").getAddressForCoin(CoinType.SOLANA);
        Intent next = send(SOLANAWalletActivity.class, sendScreen(detail(Constants.chainNameSOLANA, "SOL")), "SOL", recipient, "0.5");
        assertEquals(WaitTrasactionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BigInteger.valueOf(500_000_000L), node.balance(ChainNode.SOLANA, null, recipient));
        assertEquals("~ 0.00002SOL", feeShown);

        String mint = "Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB"; // USDT, an SPL token the recipient has no account of yet
        node.credit(ChainNode.SOLANA, mint, Constants.addressSOLANA, BigInteger.valueOf(8_000_000));
        send(SOLANAWalletActivity.class, sendScreen(detail(Constants.chainNameSOLANA, "USDT")), "USDT", recipient, "2.5");
        assertEquals(BigInteger.valueOf(2_500_000), node.balance(ChainNode.SOLANA, mint, recipient));
        assertEquals("~ 3.125SOL", feeShown);
    }

    /** A SOL, then an ETH transfer from a chat whose record the wallet backend can't take: nothing is sent, and the loading cover leaves the screen. */
    @Test
    public void chatTransfersWithBackendDownFreeTheScreen() throws Exception {
        node.credit(ChainNode.SOLANA, null, Constants.addressSOLANA, BigInteger.valueOf(2_000_000_000L));
        node.credit(ChainNode.ETH, null, address, ETHER);
        server.http("/wallet.service.example/", (m, p, h, b) -> new StandInServer.HttpReply(503, "application/json", new byte[0]));
        chatTransferStaysUnsent(SOLANAWalletActivity.class, Constants.chainNameSOLANA, "SOL", new HDWallet(128, "").getAddressForCoin(CoinType.SOLANA));
        chatTransferStaysUnsent(EthereumWalletActivity.class, Constants.chainNameEth, "ETH", RECIPIENT);
    }

    /** The chat's transfer screen for this coin: 0.5 typed, send and confirm; the cover leaves and nothing reaches the node. */
    private <T extends FragmentActivity> void chatTransferStaysUnsent(Class<T> screen, String chain, String symbol, String to) throws Exception {
        T send = Robolectric.buildActivity(screen, new Intent(context, screen).putExtra("tokenName", chain).putExtra("symbol", symbol)
                .putExtra("openFromConversation", 1).putExtra("sendToAddress", to).putExtra("sendToUserID", "2")).setup().get();
        await(() -> ((TextView) send.findViewById(R.id.available_amount)).getText().toString().contains(symbol));
        ((EditText) send.findViewById(R.id.amount_text)).setText("0.5");
        sendAndConfirm(send);
        ViewGroup content = send.findViewById(android.R.id.content);
        await(() -> !walletThreadsRunning() && content.getChildCount() == 1);
        assertTrue(node.transactions.isEmpty());
    }

    /** A TRC-20 send whose transfer the node can't create: nothing is sent, the loading cover leaves the screen and the user is told. */
    @Test
    public void trc20SendTheNodeCantCreateFreesTheScreenAndSaysSo() throws Exception {
        String usdt = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t";
        node.credit(ChainNode.TRON, usdt, Constants.addressTRON, BigInteger.valueOf(9_000_000));
        server.http("/api.trongrid.io/", (m, p, h, b) -> {
            ChainNode.Reply r = p.endsWith("/triggersmartcontract") ? null : node.serve(p, null, new String(b, java.nio.charset.StandardCharsets.UTF_8));
            return new StandInServer.HttpReply(r == null ? 503 : r.status, "application/json", r == null ? new byte[0] : r.body);
        });
        TRONWalletActivity send = Robolectric.buildActivity(TRONWalletActivity.class,
                sendScreen(detail(Constants.chainNameTRON, "USDT")).putExtra("symbol", "USDT")).setup().get();
        await(() -> ((TextView) send.findViewById(R.id.available_amount)).getText().toString().contains("USDT"));
        ((EditText) send.findViewById(R.id.address_input)).setText(new HDWallet(128, "").getAddressForCoin(CoinType.TRON));
        ((EditText) send.findViewById(R.id.amount_text)).setText("2");
        sendAndConfirm(send);
        ViewGroup content = send.findViewById(android.R.id.content);
        await(() -> !walletThreadsRunning() && content.getChildCount() == 1);
        assertEquals(context.getString(R.string.network_error_tips), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(node.transactions.isEmpty());
    }

    /** The send checks of each chain's screen: a lone decimal point or an amount over the balance keeps the button off; an invalid or empty address opens no dialog. */
    @Test
    public void sendsRefuseBadAddressAndAmountOverBalance() throws Exception {
        node.credit(ChainNode.ETH, null, Constants.addressETH, ETHER);
        node.credit(ChainNode.TRON, null, Constants.addressTRON, BigInteger.valueOf(1_000_000));
        node.credit(ChainNode.TON, null, Constants.addressTON, BigInteger.valueOf(1_000_000_000L));
        node.credit(ChainNode.SOLANA, null, Constants.addressSOLANA, BigInteger.valueOf(1_000_000_000L));
        HDWallet other = new HDWallet(128, "");
        checkSend(EthereumWalletActivity.class, Constants.chainNameEth, "ETH", RECIPIENT);
        checkSend(TRONWalletActivity.class, Constants.chainNameTRON, "TRX", other.getAddressForCoin(CoinType.TRON));
        checkSend(TONWalletActivity.class, Constants.chainNameTON, "TON", other.getAddressForCoin(CoinType.TON));
        checkSend(SOLANAWalletActivity.class, Constants.chainNameSOLANA, "SOL", other.getAddressForCoin(CoinType.SOLANA));
        assertTrue(node.transactions.isEmpty());
    }

    private <T extends FragmentActivity> void checkSend(Class<T> screen, String chain, String symbol, String to) throws Exception {
        T send = Robolectric.buildActivity(screen, new Intent(context, screen).putExtra("tokenName", chain).putExtra("symbol", symbol)).setup().get();
        await(() -> ((TextView) send.findViewById(R.id.available_amount)).getText().toString().contains(symbol));
        EditText address = send.findViewById(R.id.address_input);
        EditText amount = send.findViewById(R.id.amount_text);
        View button = ((ViewGroup) send.findViewById(R.id.layoutButtons)).getChildAt(0);
        address.setText(to);
        amount.setText("."); // a lone decimal point, as typed first
        assertFalse(symbol, button.isEnabled());
        amount.setText("1.5");
        assertFalse(symbol, button.isEnabled());
        amount.setText("0.5");
        assertTrue(symbol, button.isEnabled());
        for (String bad : new String[]{to.substring(0, to.length() - 3), "   "}) {
            address.setText(bad);
            Touch.tap(button);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(symbol + " " + bad, send.getSupportFragmentManager().findFragmentByTag("ConfirmTransactionDialog"));
        }
    }
}
