package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.service.GeniusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.account.AccountService;
import app.im.ImClients;
import app.ui.Touch;
import keystore.AndroidKeyStoreProvider;
import server.StandInServer;

/** Start and login, from the launcher to the main screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginJobsTest {

    /** One server for the class: the app keeps its hosts once built. */
    private static final StandInServer server = new StandInServer();
    private static int port;
    private Application app;
    private final java.util.List<String> started = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        if (port == 0) port = server.start(0);
        System.setProperty("security.server", "127.0.0.1:" + port);
        AndroidKeyStoreProvider.install();
        app = ApplicationProvider.getApplicationContext();
        com.selsatec.chat.utils.LoginInfoStore.saveLoginInfo(app, null); // a fresh device: no saved login
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // the system binds the main screen to its service
        Intent bind = new Intent(app, GeniusService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(GeniusService.class).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        AccountService.getInstance().stopService();
    }

    /** Screens started and not yet awaited, oldest first. */
    private final java.util.LinkedList<Intent> pending = new java.util.LinkedList<>();

    /**
     * Idles the main looper until an activity of the given class is started; returns its intent. Screens
     * started before it are passed over; those started after it wait for the next call (Robolectric hands
     * back the latest start first, so a screen started within the same idle would otherwise be lost).
     */
    private Intent awaitStart(Class<?> screen) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            int leftOver = pending.size();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                pending.add(leftOver, next);
            while (!pending.isEmpty()) {
                Intent next = pending.removeFirst();
                if (next.getComponent() == null) continue;
                started.add(next.getComponent().getClassName());
                if (next.getComponent().getClassName().equals(screen.getName())) return next;
            }
        }
        throw new AssertionError("not started: " + screen.getName() + ", started: " + started);
    }

    /** First start: the privacy agreement's "Continue", the first-run guide swiped to its last page and its button, the login screen. */
    private void toLoginScreen() throws Exception {
        startApp();
        awaitStart(SplashPrivacyAgreementActivity.class);
        Touch.tap(launch(SplashPrivacyAgreementActivity.class).findViewById(R.id.button_continue));
        guideToLoginScreen();
    }

    /** The launcher starts the app: the splash fades in for two seconds as its window draws, then routes. */
    private void startApp() {
        startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LaunchScreenActivity.class));
    }

    private Activity startApp(Intent intent) {
        Activity splash = Robolectric.buildActivity(LaunchScreenActivity.class, intent).setup().get();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        splash.getWindow().getDecorView().draw(canvas);
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        splash.getWindow().getDecorView().draw(canvas);
        return splash;
    }

    private <T extends Activity> T launch(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    /** The first-run guide, swiped to its last page, whose button opens the login screen. */
    private void guideToLoginScreen() throws Exception {
        Activity guide = Robolectric.buildActivity(com.selsatec.chat.logic.more.HelpActivity.class,
                awaitStart(com.selsatec.chat.logic.more.HelpActivity.class)).setup().get();
        androidx.viewpager.widget.ViewPager pager = guide.findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        Touch.tap(guide.findViewById(R.id.iv_start_weibo));
        awaitStart(LoginActivity.class);
    }

    /** Taps the link in the shown text view: the link span that lies under the link text. */
    private static void tapLink(TextView text, String link) {
        Touch.reachable(text);
        Spanned shown = (Spanned) text.getText();
        int at = shown.toString().lastIndexOf(link) + link.length() / 2;
        shown.getSpans(at, at, ClickableSpan.class)[0].onClick(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Agree (its privacy and terms links open their pages), the first-run guide (first run
     * done), create a wallet, REST login 1013, IM login, main screen with its tabs.
     */
    @Test
    public void firstStartAgreesCreatesWalletAndReachesMainScreen() throws Exception {
        startApp();
        awaitStart(SplashPrivacyAgreementActivity.class);

        SplashPrivacyAgreementActivity privacy = launch(SplashPrivacyAgreementActivity.class);
        TextView tips = privacy.findViewById(R.id.privacy_tag);
        tapLink(tips, privacy.getString(R.string.privacy_tips_policy));
        assertEquals("https://www.privacy-terms.example/general-5", shadowOf(privacy).getNextStartedActivity().getDataString());
        tapLink(tips, privacy.getString(R.string.privacy_tips_service));
        assertEquals("https://www.privacy-terms.example/general-5-1", shadowOf(privacy).getNextStartedActivity().getDataString());
        Touch.tap(privacy.findViewById(R.id.button_continue));
        assertFalse(app.getSharedPreferences("isFirstUse", Context.MODE_PRIVATE).getBoolean("isFirstUse", true));
        guideToLoginScreen();
        assertFalse(app.getSharedPreferences(LaunchScreenActivity.PREF_FILE_NAME, Context.MODE_PRIVATE).getBoolean("isFirstIn", true));

        LoginActivity login = launch(LoginActivity.class);
        Touch.tap(login.findViewById(R.id.button_create));
        awaitStart(MainActivity.class);
        assertNotNull(MyApplication.getInstance().getCoreManager().getLocalUserInfo());
        String uid = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
        assertNotNull(server.store.users.get(uid));
        assertTrue(AccountService.getInstance().isConnectedToServer());

        MainActivity main = launch(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_alarms).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_contacts).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_me).getVisibility());
        assertTrue(main.isAlarmsTab());
    }

    /** A saved wallet logs in by itself at the next start and stays logged in on the main screen. */
    @Test
    public void savedWalletLogsInAutomaticallyAtStart() throws Exception {
        com.example.common.ChatWalletHelper wallet = new com.example.common.ChatWalletHelper(app);
        wallet.createHDKey();
        com.selsatec.chat.utils.LoginInfoStore.saveLoginInfo(app, new com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave(
                "", "", wallet.currentWallet.address, null, null, null));
        app.getSharedPreferences("isFirstUse", Context.MODE_PRIVATE).edit().putBoolean("isFirstUse", false).commit();

        startApp();
        awaitStart(MainActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(started.toString(), started.contains(LoginActivity.class.getName()));
        assertEquals(wallet.currentWallet.address, MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_walletaddress());
        assertTrue(AccountService.getInstance().isConnectedToServer());
    }

    /** Import from a seed phrase; a bad phrase is refused with a notice and sends no login. */
    @Test
    public void importRefusesABadSeedAndLogsInWithAGoodOne() throws Exception {
        toLoginScreen();
        Touch.tap(launch(LoginActivity.class).findViewById(R.id.button_import));
        Intent next = awaitStart(com.selsatec.chat.logic.import_seed.ImportWalletActivity.class);
        Activity importer = Robolectric.buildActivity(com.selsatec.chat.logic.import_seed.ImportWalletActivity.class, next).setup().get();
        android.widget.EditText seed = importer.findViewById(R.id.et_mnemonic);

        seed.setText("apple apple apple apple apple apple apple apple apple apple apple apple");
        tapImport(importer);
        assertEquals(app.getString(R.string.invalid_phrase), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.users.isEmpty() || !started.contains(MainActivity.class.getName()));

        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        wallet.core.jni.HDWallet hd = new wallet.core.jni.HDWallet(128, "");
        seed.setText(hd.mnemonic());
        tapImport(importer); // the import button ignores a second press within three seconds
        // the imported wallet logs in: the server knows it (REST login 1013)
        String address = hd.getAddressForCoin(wallet.core.jni.CoinType.ETHEREUM);
        for (long end = System.currentTimeMillis() + 20000; server.store.userByWallet(address) == null && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(server.store.userByWallet(address));
        Thread.sleep(1000); // the login drops any earlier IM connection on its own thread; let it end
    }

    private static long lastImportTap;

    /** Taps the import page's button once three seconds have passed since the last tap on any import page (it ignores presses within them). */
    private static void tapImport(Activity importer) throws InterruptedException {
        Thread.sleep(Math.max(0, lastImportTap + 3100 - System.currentTimeMillis()));
        Touch.tap(importer.findViewById(R.id.btn_import_wallet));
        lastImportTap = System.currentTimeMillis();
    }

    /** Logs in as the user does on a first start: "Create wallet" on the login screen. */
    private String loginWithNewWallet() throws Exception {
        toLoginScreen();
        Touch.tap(launch(LoginActivity.class).findViewById(R.id.button_create));
        awaitStart(MainActivity.class);
        return MyApplication.getInstance().getCoreManager().getLocalUserInfo().getToken();
    }

    /** "Exit" on the me tab, confirmed: the local user goes, login screen; the logout reaches the server with the session's token, which ends. */
    @Test
    public void exitFromMeTabLogsOutToLoginScreen() throws Exception {
        String token = loginWithNewWallet();
        assertTrue(server.store.sessions.containsKey(token));
        exitFromMeTab();
        assertEquals(null, MyApplication.getInstance().getCoreManager().getLocalUserInfo());
        assertFalse(com.selsatec.chat.utils.LoginInfoStore.getLoginInfo(app).isAutoLogin());
        ImClients.idleUntil(() -> !server.store.sessions.containsKey(token));
        assertFalse(server.store.sessions.containsKey(token));
    }

    private void exitFromMeTab() throws Exception {
        MainActivity main = launch(MainActivity.class);
        Touch.tap(main.findViewById(R.id.main_tab_me));
        Touch.tap(main.findViewById(R.id.main_more_settings_exitSystemBtn));
        Touch.tap(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        awaitStart(LoginActivity.class);
    }

    /** The login screen opens the stored wallets' list; the user taps the row of the given address. */
    private void tapStoredWallet(String address) throws Exception {
        launch(LoginActivity.class);
        Activity wallets = Robolectric.buildActivity(com.selsatec.chat.walletNew.WalletListLoginActivity.class,
                awaitStart(com.selsatec.chat.walletNew.WalletListLoginActivity.class)).setup().get();
        androidx.recyclerview.widget.RecyclerView rows = rows(wallets);
        int row = new callsettings.WalletStore(app).getAddresses().indexOf(address);
        rows.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        Touch.tap(rows.findViewHolderForAdapterPosition(row).itemView);
    }

    /**
     * A stored wallet whose key the device's key store no longer holds: picked in the main screen's
     * wallet switcher (after the fingerprint check), then in the stored wallets' list, it says why and logs nothing in.
     */
    @Test
    public void storedWalletWithUnreadableSeedSaysWhyAndLogsNothingIn() throws Exception {
        loginWithNewWallet();
        String address = "0xc60000000000000000000000000000000000c60a";
        new callsettings.WalletStore(app).addAddress(address);
        String why = "\u2716 Key not found in keystore. Re-import key.";
        MainScreens.allowFingerprint();
        androidx.recyclerview.widget.RecyclerView rows = rows(openWalletList());
        Touch.tap(rows.findViewHolderForAdapterPosition(new callsettings.WalletStore(app).getAddresses().indexOf(address)).itemView);
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ImClients.idleUntil(() -> why.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(why, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        org.robolectric.shadows.ShadowToast.reset();
        tapStoredWallet(address);
        assertEquals(why, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, server.store.userByWallet(address));
    }

    /** Kicked out over IM (the account logged in elsewhere): a prompt, then back to the login screen. */
    @Test
    public void kickoutPromptsAndReturnsToLoginScreen() throws Exception {
        loginWithNewWallet();
        launch(MainActivity.class);
        server.im.kickout(MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid(), 1, "logged in on another device");
        android.app.Dialog prompt = null;
        for (long end = System.currentTimeMillis() + 20000; prompt == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (latest instanceof android.app.AlertDialog && latest.isShowing()) prompt = latest;
        }
        assertNotNull(prompt);
        Touch.tap(((android.app.AlertDialog) prompt).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        awaitStart(LoginActivity.class);
        assertFalse(com.selsatec.chat.utils.LoginInfoStore.getLoginInfo(app).isAutoLogin());
    }

    /** The session ended on the server: the me tab's refused request prompts, the kick-out that follows adds no second prompt. */
    @Test
    public void sessionEndedElsewherePromptsOnce() throws Exception {
        String token = loginWithNewWallet();
        MainActivity main = launch(MainActivity.class);
        server.store.endSession(token);
        Touch.tap(main.findViewById(R.id.main_tab_me));
        ImClients.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        String wallet = com.leon.funwallet.tokenSupport.Constants.addressETH;
        assertTrue(new callsettings.WalletStore(app).getAddresses().contains(wallet));
        server.im.kickout(MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid(), 1, "logged in on another device");
        ImClients.idleUntil(() -> !new callsettings.WalletStore(app).getAddresses().contains(wallet));
        java.util.List<android.app.Dialog> shown = new java.util.ArrayList<>(org.robolectric.shadows.ShadowDialog.getShownDialogs());
        shown.removeIf(d -> !d.isShowing());
        assertEquals(1, shown.size());
        Touch.tap(((android.app.AlertDialog) shown.get(0)).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        awaitStart(LoginActivity.class);
    }

    /**
     * The second-login password set from the me tab (after the fingerprint check) is asked for at
     * the next start's login: a wrong one is refused and cleared, the right one goes on to the IM login and the
     * main screen.
     */
    @Test
    public void secondPasswordSetOnMeTabIsCheckedAtLogin() throws Exception {
        loginWithNewWallet();
        String address = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_walletaddress();
        MainActivity main = launch(MainActivity.class);
        Touch.tap(main.findViewById(R.id.main_tab_me));
        MainScreens.allowFingerprint();
        Touch.tap(main.findViewById(R.id.user_info_secondary_login_btn));
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Activity setting = Robolectric.buildActivity(com.selsatec.chat.logic.more.SecondaryLoginSettingActivity.class,
                awaitStart(com.selsatec.chat.logic.more.SecondaryLoginSettingActivity.class)).setup().get();
        ((android.widget.EditText) setting.findViewById(R.id.edit_new_password)).setText("abc123");
        ((android.widget.EditText) setting.findViewById(R.id.edit_confirm_password)).setText("abc123");
        Touch.tap(setting.findViewById(R.id.btn_confirm));
        Touch.tap(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        ImClients.idleUntil(setting::isFinishing);

        startApp();
        Activity check = Robolectric.buildActivity(LoginSecondaryVerificationActivity.class, awaitStart(LoginSecondaryVerificationActivity.class)).setup().get();
        android.widget.EditText password = check.findViewById(R.id.second_login_verify_password);
        password.setText("abc124");
        Touch.tap(check.findViewById(R.id.second_login_verify_submit));
        String wrong = app.getString(R.string.second_login_verify_wrong);
        ImClients.idleUntil(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).endsWith(wrong));
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith(wrong));
        assertEquals("", password.getText().toString());

        password.setText("abc123");
        Touch.tap(check.findViewById(R.id.second_login_verify_submit));
        awaitStart(MainActivity.class);
        assertEquals(address, MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_walletaddress());
        assertTrue(AccountService.getInstance().isConnectedToServer());
    }

    /**
     * The main screen's wallet switcher adds a wallet (it logs in), switches back after the
     * fingerprint check, deletes the other and adds it again from its seed. After a restart both wallets are
     * still in the switcher. After "Exit" (which drops the wallet in use from the device), a file shared from
     * another app waits for the login (auto-login off): the first wallet logs in from the stored list, and
     * the share goes on to the chooser.
     */
    @Test
    public void walletSwitcherAddsSwitchesDeletesAndStoredWalletLogsInAfterRestartAndExit() throws Exception {
        loginWithNewWallet();
        String first = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_walletaddress();
        Touch.tap(openWalletList().findViewById(R.id.add_wallet_button));
        Touch.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.create_layout));
        awaitStart(com.selsatec.chat.walletNew.EmptyActivity.class);
        awaitStart(MainActivity.class);
        String second = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_walletaddress();
        assertFalse(first.equalsIgnoreCase(second));

        MainScreens.allowFingerprint();
        Touch.tap(rows(openWalletList()).getChildAt(0));
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        awaitStart(MainActivity.class);
        assertEquals(first, MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_walletaddress());
        assertTrue(AccountService.getInstance().isConnectedToServer());

        androidx.recyclerview.widget.RecyclerView rows = rows(openWalletList());
        Touch.longPress(rows.getChildAt(1));
        Touch.tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.delete_text));
        Touch.tap(((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        assertEquals(java.util.Collections.singletonList(first), new callsettings.WalletStore(app).getAddresses());
        assertEquals(1, rows.getAdapter().getItemCount());

        com.example.common.ChatWalletHelper written = new com.example.common.ChatWalletHelper(app); // the seed as the user wrote it down
        written.currentWallet = new com.example.common.Wallet(second);
        Touch.tap(openWalletList().findViewById(R.id.add_wallet_button));
        Touch.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.import_layout));
        Activity importer = Robolectric.buildActivity(com.selsatec.chat.logic.import_seed.ImportWalletActivity.class,
                awaitStart(com.selsatec.chat.logic.import_seed.ImportWalletActivity.class)).setup().get();
        ((android.widget.EditText) importer.findViewById(R.id.et_mnemonic)).setText(written.unpackMnemonic());
        tapImport(importer);
        awaitStart(MainActivity.class);
        assertEquals(second, MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_walletaddress());

        startApp();
        awaitStart(MainActivity.class);
        assertEquals(2, rows(openWalletList()).getAdapter().getItemCount());

        exitFromMeTab();
        java.io.File file = new java.io.File(app.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(file.toPath(), "shared notes".getBytes());
        Activity receiver = Robolectric.buildActivity(ShareReceiveActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(file))).setup().get();
        Intent launcher = awaitStart(LaunchScreenActivity.class);
        Activity splash = startApp(launcher);
        awaitStart(LoginActivity.class);
        shadowOf(receiver).receiveResult(launcher, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        tapStoredWallet(first);
        awaitStart(MainActivity.class);
        assertEquals(first, MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_walletaddress());
        assertTrue(AccountService.getInstance().isConnectedToServer());
        launch(MainActivity.class);
        Intent chooser = awaitStart(com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseActivity.class);
        assertEquals(java.util.Collections.singletonList(android.net.Uri.fromFile(file)),
                chooser.getParcelableArrayListExtra(com.selsatec.chat.utils.ActivityIntents.KEY_SHARED_FILES));
    }

    /** The IM connection lost, the wallet switcher imports the seed of a wallet the device holds: the logout hands over at once, off the main thread, and the page says the wallet is there. */
    @Test
    public void offlineImportOfAStoredWalletSaysItIsThere() throws Exception {
        loginWithNewWallet();
        com.example.common.ChatWalletHelper written = new com.example.common.ChatWalletHelper(app);
        written.currentWallet = new com.example.common.Wallet(MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_walletaddress());
        Activity wallets = openWalletList();
        AccountService.getInstance().stopService();
        Touch.tap(wallets.findViewById(R.id.add_wallet_button));
        Touch.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.import_layout));
        Activity importer = Robolectric.buildActivity(com.selsatec.chat.logic.import_seed.ImportWalletActivity.class,
                awaitStart(com.selsatec.chat.logic.import_seed.ImportWalletActivity.class)).setup().get();
        ((android.widget.EditText) importer.findViewById(R.id.et_mnemonic)).setText(written.unpackMnemonic());
        tapImport(importer);
        String there = app.getString(R.string.already_add_wallet);
        ImClients.idleUntil(() -> there.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(there, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    private Activity openWalletList() throws Exception {
        Touch.tap(launch(MainActivity.class).findViewById(R.id.main_title_wallets));
        Intent list = awaitStart(com.selsatec.chat.walletNew.WalletListActivity.class);
        Activity wallets = Robolectric.buildActivity(com.selsatec.chat.walletNew.WalletListActivity.class, list).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return wallets;
    }

    private static androidx.recyclerview.widget.RecyclerView rows(Activity wallets) {
        return wallets.findViewById(R.id.wallet_recycler_view);
    }

    /** A login reply offering a newer client shows the update prompt; "update now" opens its store page. */
    @Test
    public void loginReplyWithNewerClientPromptsAndOpensTheStore() throws Exception {
        toLoginScreen();
        server.store.latestClientVersion = LoginHelper.getVersionCode() + 1;
        server.store.latestClientUrl = "https://play.google.com/store/apps/details?id=com.selsatec.chat";
        server.store.latestClientNotes = "New version";
        try {
            Touch.tap(launch(LoginActivity.class).findViewById(R.id.button_create));
            android.app.AlertDialog prompt = null;
            for (long end = System.currentTimeMillis() + 20000; prompt == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (latest instanceof android.app.AlertDialog && latest.isShowing()) prompt = (android.app.AlertDialog) latest;
            }
            assertEquals("New version", String.valueOf(shadowOf(prompt).getMessage()));
            Touch.tap(prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
            shadowOf(Looper.getMainLooper()).idle();
            Intent store;
            while ((store = shadowOf(app).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(store.getAction())) ;
            assertEquals(server.store.latestClientUrl, String.valueOf(store.getData()));
            assertFalse(started.contains(MainActivity.class.getName()));
        } finally {
            server.store.latestClientVersion = 0;
        }
    }

    /** The main screen's scan reads a desktop's login QR code; confirming it tells the server, and the page closes. */
    @Test
    public void desktopLoginQrIsConfirmedFromTheMainScreen() throws Exception {
        loginWithNewWallet();
        String scene = server.store.newPcLogin();
        java.io.File frame = java.io.File.createTempFile("frame", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(frame)) {
            com.king.zxing.util.CodeUtils.createQRCode("pigeon://pc-login?scene=" + scene, 400, null)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.frame", frame.getAbsolutePath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = launch(MainActivity.class);
        Touch.tap(main.findViewById(R.id.main_title_scan));
        Intent scan = awaitStart(com.selsatec.chat.logic.qrcode.QRCodeScanActivity.class);
        Activity camera = Robolectric.buildActivity(com.selsatec.chat.logic.qrcode.QRCodeScanActivity.class, scan).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("camera.frame");
        shadowOf(main).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Intent confirm = awaitStart(com.selsatec.chat.logic.pc_login.PcLoginConfirmActivity.class);
        Activity page = Robolectric.buildActivity(com.selsatec.chat.logic.pc_login.PcLoginConfirmActivity.class, confirm).setup().get();
        Touch.tap(page.findViewById(R.id.pc_login_confirm_btn_login));
        for (long end = System.currentTimeMillis() + 20000; !page.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid(), server.store.pcLogins.get(scene).uid);
    }

    /** The wait screen shows its progress; after 30 s without a login, an error leads to the stored wallets. */
    @Test
    public void waitScreenTimesOutToStoredWallets() throws Exception {
        com.selsatec.chat.walletNew.EmptyActivity wait = launch(com.selsatec.chat.walletNew.EmptyActivity.class);
        ImClients.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.selsatec.android.widget.AProgressDialog);
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        android.app.AlertDialog error = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        Touch.tap(error.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        awaitStart(com.selsatec.chat.walletNew.WalletListLoginActivity.class);
    }

    /** "Help" on the me tab opens the guide pages in tutorial mode, one dot a page; the last page stays open. */
    @Test
    public void helpFromMeTabShowsGuidePages() throws Exception {
        loginWithNewWallet();
        MainActivity main = launch(MainActivity.class);
        Touch.tap(main.findViewById(R.id.main_tab_me));
        Touch.tap(main.findViewById(R.id.main_more_settings_helpBtn));
        Intent help = awaitStart(com.selsatec.chat.logic.more.HelpActivity.class);
        Activity guide = Robolectric.buildActivity(com.selsatec.chat.logic.more.HelpActivity.class, help).setup().get();
        androidx.viewpager.widget.ViewPager pager = guide.findViewById(R.id.viewpager);
        int pages = pager.getAdapter().getCount();
        assertTrue(pages > 1);
        assertEquals(pages, ((android.view.ViewGroup) guide.findViewById(R.id.ll)).getChildCount());
        pager.setCurrentItem(pages - 1, false);
        assertFalse(guide.isFinishing());
    }

    /** The register form hands a follow-up screen's OK result to its caller; the success page returns the login, or closes with none when it has no registration data. */
    @Test
    public void registerScreensPassTheLoginResultBack() throws Exception {
        org.robolectric.android.controller.ActivityController<com.selsatec.chat.logic.register.RegisterActivity> form =
                Robolectric.buildActivity(com.selsatec.chat.logic.register.RegisterActivity.class).setup();
        assertNotNull(form.get().findViewById(R.id.register_form_emailEdit));
        Intent login = new Intent().putExtra("uid", "400001");
        form.get().onActivityResult(3, Activity.RESULT_OK, login);
        assertTrue(form.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form.get()).getResultCode());

        com.selvanor.chat.http.logic.dto.UserRegisterDTO dto = new com.selvanor.chat.http.logic.dto.UserRegisterDTO();
        dto.setUser_uid("400001");
        dto.setUser_mail("a@example.com");
        dto.setUser_psw("secret");
        Activity success = Robolectric.buildActivity(com.selsatec.chat.logic.register.RegisterSuccessActivity.class,
                new Intent().putExtra(com.selsatec.chat.utils.ActivityIntents.KEY_USER_REGISTER_DTO, dto)).setup().get();
        assertEquals("a@example.com", ((android.widget.TextView) success.findViewById(R.id.register_sucess_email_text)).getText().toString());
        Touch.tap(success.findViewById(R.id.register_success_go_btn));
        assertTrue(success.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(success).getResultCode());

        Activity bare = Robolectric.buildActivity(com.selsatec.chat.logic.register.RegisterSuccessActivity.class).setup().get();
        Touch.tap(bare.findViewById(R.id.register_success_go_btn));
        assertTrue(bare.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bare).getResultCode());
    }

    /** A forgotten password: a bad address is refused on the form; a known one is sent and confirmed. */
    @Test
    public void forgottenPasswordRequestIsSentForAKnownMail() throws Exception {
        server.store.newUser().mail = "forgot@example.com";
        Activity forgot = launch(com.selsatec.chat.logic.register.ForgetPassWordActivity.class);
        android.widget.EditText mail = forgot.findViewById(R.id.forget_password_edit_text);
        mail.setText("not a mail");
        Touch.tap(forgot.findViewById(R.id.forget_password_next_btn));
        assertEquals(app.getString(R.string.forget_password_mail_address_invalid), String.valueOf(mail.getError()));
        mail.setText(" forgot@example.com ");
        Touch.tap(forgot.findViewById(R.id.forget_password_next_btn));
        String sent = app.getString(R.string.forget_password_send_request_message);
        android.app.AlertDialog done = null;
        for (long end = System.currentTimeMillis() + 20000; done == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (latest instanceof android.app.AlertDialog && latest.isShowing()
                    && sent.equals(String.valueOf(shadowOf((android.app.AlertDialog) latest).getMessage()))) done = (android.app.AlertDialog) latest;
        }
        assertNotNull(done);
        Touch.tap(done.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forgot.isFinishing());
    }
}
