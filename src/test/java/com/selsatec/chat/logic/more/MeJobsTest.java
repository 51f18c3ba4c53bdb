package com.selsatec.chat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.leon.funwallet.tokenSupport.Constants;
import com.king.zxing.util.CodeUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LaunchScreenActivity;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.MainScreens;
import com.selsatec.chat.logic.pc_login.PcLoginConfirmActivity;
import com.selsatec.chat.logic.qrcode.QRCodeGenerateActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.logic.sns_friend.SendMailActivity;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import com.selsatec.chat.network.http.HttpServiceManager;
import com.selsatec.chat.service.GeniusService;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.walletNew.DeviceMainActivity;
import com.selsatec.chat.walletNew.MyPromotionActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.ui.Lists;
import app.ui.Touch;
import secondpwd.SecondPwdStore;
import server.StandInServer;
import server.Store;

/**
 * The "me" part's jobs from the main screen's me tab, as the app joins them, against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    private StandInServer server;
    private Store.User me;
    private Store.Session session;
    private java.util.Set<Thread> threadsBefore;

    @Before
    public void logIn() throws Exception {
        server = new StandInServer();
        System.setProperty("security.server", "127.0.0.1:" + server.start(0));
        HttpServiceManager.getInstance().getServices().clear(); // its REST services keep the host they were made with
        MyApplication.appHealthCheckFlag = 1; // as the splash screen sets it on the app's start
        me = server.store.newUser();
        me.nickname = "Alice";
        me.publicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAAlice";
        session = server.store.newSession(me.uid, "Pixel-abc123", "android");
        UserEntity user = new UserEntity();
        user.setUser_uid(me.uid);
        user.setNickname(me.nickname);
        user.setToken(session.token);
        user.setPublicKey(me.publicKey);
        MyApplication.getInstance().getCoreManager().setLocalUserInfo(user);
        // the main screen binds the app's own background service
        GeniusService service = Robolectric.buildService(GeniusService.class).create().get();
        shadowOf(MyApplication.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(MyApplication.getInstance(), GeniusService.class), service.onBind(null));
        threadsBefore = Thread.getAllStackTraces().keySet();
    }

    /** Threads a test started (tasks, raw threads) end here, while the server still answers; what they post is dropped with this test's looper. */
    @After
    public void stop() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-") && !threadsBefore.contains(t))); ) {
            Thread.sleep(20);
        }
        server.stop();
        System.clearProperty("camera.frame");
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity meTab(int rowId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Touch.tap(main.findViewById(R.id.main_tab_me));
        Touch.tap(main.findViewById(rowId));
        return main;
    }

    /** The me tab shows who is signed in; its storage row opens storage management, which clears the cache. */
    @Test
    public void meTabShowsMeAndStorageIsCleared() throws Exception {
        Activity main = meTab(R.id.main_more_settings_storageBtn);
        assertEquals("Alice", ((android.widget.TextView) main.findViewById(R.id.main_more_settings_currentUserInfoView)).getText().toString());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StorageManagementActivity.class.getName(), next.getComponent().getClassName());

        File cached = new File(UserActivity.getFilesDirPath() + "/image/download/a.jpg");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).write(new byte[2048]);
        Activity storage = Robolectric.buildActivity(StorageManagementActivity.class, next).setup().get();
        Touch.tap(storage.findViewById(R.id.storage_management_clear_all));
        assertFalse(cached.exists());
    }

    /**
     * Alice signs in on her tablet and her PC too, and stays signed in here; the devices row opens the list, which shows
     * this device and the two others; the tablet's row signs it out, "terminate all" the PC, and this device stays.
     */
    @Test
    public void devicesAreListedAndSignedOut() throws Exception {
        Store.Session tablet = server.store.newSession(me.uid, "iPad_7F3A21", "ios");
        Store.Session pc = server.store.newSession(me.uid, "Windows PC_0C11E5", "windows");
        Activity main = meTab(R.id.main_more_settings_deviceBtn);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceMainActivity.class.getName(), next.getComponent().getClassName());
        Activity devices = Robolectric.buildActivity(DeviceMainActivity.class, next).setup().get();
        waitFor(() -> devices.findViewById(R.id.device_fragment).getVisibility() == android.view.View.VISIBLE);
        assertEquals("Pixel-abc123", ((TextView) devices.findViewById(R.id.tv_current_device_name)).getText().toString());
        androidx.recyclerview.widget.RecyclerView others = devices.findViewById(R.id.rv_other_devices);
        assertEquals(2, others.getAdapter().getItemCount());

        others.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.recyclerview.widget.RecyclerView.ViewHolder tabletRow = others.findViewHolderForAdapterPosition(0);
        assertNotNull("the other devices' list shows no row", tabletRow);
        Touch.tap(tabletRow.itemView);
        confirmSignOut(R.id.kick_single_device_dialog_btn_ok);
        waitFor(() -> !server.store.sessions.containsKey(tablet.token));
        assertFalse(server.store.sessions.containsKey(tablet.token));
        assertTrue(server.store.sessions.containsKey(pc.token));

        Touch.tap(devices.findViewById(R.id.btn_terminate_all));
        confirmSignOut(R.id.kick_all_device_dialog_btn_ok);
        waitFor(() -> !server.store.sessions.containsKey(pc.token));
        assertFalse(server.store.sessions.containsKey(pc.token));
        assertTrue(server.store.sessions.containsKey(session.token));
    }

    /** The sign-out sheet's OK, then the dialog's. */
    private static void confirmSignOut(int okId) {
        Touch.tap(shadowOf(MyApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(okId));
        Touch.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    /** My QR card holds the add-user code; the main screen's scan of a group card routes to joining it. */
    @Test
    public void myCardAndScannedGroupCodeRoute() throws Exception {
        Activity card = Robolectric.buildActivity(QRCodeGenerateActivity.class,
                ActivityIntents.getAddUserQrIntent(MyApplication.getInstance())).setup().get();
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.qrcode_generate_activity_qrIv)).getDrawable()).getBitmap();
        assertEquals("Pigeon_chat://add_user/" + me.uid, CodeUtils.parseQRCode(qr));

        Intent join = MainScreens.scanned(CodeUtils.createQRCode("Pigeon_chat://join_group/g1_" + me.uid, 400, null));
        assertEquals(JoinGroupActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("g1_" + me.uid, join.getStringExtra(ActivityIntents.KEY_QRV_4_JOIN_GROUP));
    }

    /** The scanned code's routing rules: desktop-login codes come first (either form), unknown text that is no wallet address is refused. */
    @Test
    public void scannedTextIsRoutedByItsForm() {
        Activity from = Robolectric.buildActivity(MainActivity.class).setup().get();
        QRCodeScanActivity.handleScanResult(from, "PIGEON://pc-login?scene=abc");
        assertEquals(PcLoginConfirmActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        QRCodeScanActivity.handleScanResult(from, "Pigeon_chat://pc_login/xyz");
        assertEquals("Pigeon_chat://pc_login/xyz", shadowOf(from).getNextStartedActivity().getStringExtra("__pc_login_qrcode__"));
        QRCodeScanActivity.handleScanResult(from, "just some words");
        assertEquals(null, shadowOf(from).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(from.getString(R.string.qrcode_scan_activity_not_invalid_qrcode)));
    }

    /**
     * The me tab's second-login row, after the fingerprint check, opens the setup page: the password is set on the
     * server and kept here (a too-short one is refused before any request); then the row offers reset and disable in its
     * popup, each confirmed on the server.
     */
    @Test
    public void secondLoginPasswordIsSetResetAndDisabled() throws Exception {
        MainScreens.allowFingerprint();
        Activity main = meTab(R.id.user_info_secondary_login_btn);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle(); // the prompt answers on the main thread
        Activity page = opened(main, SecondaryLoginSettingActivity.class);
        ((android.widget.EditText) page.findViewById(R.id.edit_new_password)).setText("12345");
        ((android.widget.EditText) page.findViewById(R.id.edit_confirm_password)).setText("12345");
        Touch.tap(page.findViewById(R.id.btn_confirm));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(page.getString(R.string.second_login_password_rule)));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        ((android.widget.EditText) page.findViewById(R.id.edit_new_password)).setText("abc123");
        ((android.widget.EditText) page.findViewById(R.id.edit_confirm_password)).setText("abc123");
        Touch.tap(page.findViewById(R.id.btn_confirm));
        confirm();
        waitFor(page::isFinishing);
        assertTrue(me.needSecondPwdCheck);
        assertTrue(SecondPwdStore.isEnabled(page, me.uid));

        Activity reset = secondLoginPopupOpens(R.id.secondary_login_popmenu_dialog_btn_reset, "reset");
        ((android.widget.EditText) reset.findViewById(R.id.edit_old_password)).setText("abc123");
        ((android.widget.EditText) reset.findViewById(R.id.edit_new_password)).setText("xyz789");
        ((android.widget.EditText) reset.findViewById(R.id.edit_confirm_password)).setText("xyz789");
        Touch.tap(reset.findViewById(R.id.btn_confirm));
        confirm();
        waitFor(reset::isFinishing);
        assertTrue(reset.isFinishing());

        Activity disable = secondLoginPopupOpens(R.id.secondary_login_popmenu_dialog_btn_disable, "disable");
        ((android.widget.EditText) disable.findViewById(R.id.edit_disable_password)).setText("xyz789"); // the reset one
        Touch.tap(disable.findViewById(R.id.btn_confirm));
        waitFor(disable::isFinishing);
        assertFalse(me.needSecondPwdCheck);
        assertFalse(SecondPwdStore.isEnabled(disable, me.uid));
    }

    /** Me tab -> second-login row -> the popup's button; returns the page it opens in the given mode. */
    private Activity secondLoginPopupOpens(int button, String mode) {
        Activity main = meTab(R.id.user_info_secondary_login_btn);
        Touch.tap(shadowOf(MyApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(button));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(mode, next.getStringExtra("mode"));
        return Robolectric.buildActivity(SecondaryLoginSettingActivity.class, next).setup().get();
    }

    /** The notification row opens the push-content setting; choosing simple content is saved on the server and kept locally. */
    @Test
    public void detailedPushContentIsSaved() throws Exception {
        Activity main = meTab(R.id.main_more_settings_notificationBtn);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationSettingsActivity.class.getName(), next.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(NotificationSettingsActivity.class, next).setup().get();
        ((android.widget.RadioButton) page.findViewById(R.id.radio_simple)).setChecked(true);
        UserEntity user = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        waitFor(() -> user.getOriginalePushMessage() == 0);
        assertEquals(0, user.getOriginalePushMessage());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(page.getString(R.string.operation_success)));
    }

    private Activity opened(Activity from, Class<? extends Activity> page) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(page, next).setup().get();
    }

    /** The language row opens the language list; applying German keeps it and restarts the main screen. */
    @Test
    public void languageIsSwitched() {
        Activity page = opened(meTab(R.id.main_more_settings_language), LanguageSwitchActivity.class);
        Lists.tapItem((ListView) page.findViewById(R.id.language_list_view), 8);
        Touch.tap(page.findViewById(R.id.apply_button));
        assertEquals("de", page.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("selectedLanguage", null));
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** The theme row opens the theme page; choosing dark is kept by its view model and applied. */
    @Test
    public void darkThemeIsChosen() {
        Activity page = opened(meTab(R.id.main_more_settings_darkmode), SelectThemeActivity.class);
        Touch.tap(page.findViewById(R.id.layout_theme_dark));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(page).getInt("theme", 2));
    }

    /** The promotion row shows my name, my wallet address shortened, and a QR code of the share link. */
    @Test
    public void promotionShowsLinkQr() {
        Constants.addressETH = "0x1234567890abcdef1234567890abcdef12345678";
        Intent next = shadowOf(meTab(R.id.main_more_settings_shareBtn)).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<MyPromotionActivity> screen = Robolectric.buildActivity(MyPromotionActivity.class, next).setup();
        Activity page = screen.get();
        assertEquals("Alice", ((TextView) page.findViewById(R.id.user_name)).getText().toString());
        assertEquals("0x1234...345678", ((TextView) page.findViewById(R.id.wallet_address)).getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        assertEquals("https://www.share-link.example/", CodeUtils.parseQRCode(qr));
        screen.pause().stop().destroy(); // AppCompat would recreate it, without this test's wallet address, on a later test's theme change
    }

    /** The about row shows the version; its terms and privacy rows open their pages, the website row (no URL) opens nothing, its share button hands a text to a share chooser, its mail button opens mail. */
    @Test
    public void aboutOpensPagesSharesAndMails() {
        Activity page = opened(meTab(R.id.main_more_settings_aboutBtn), AboutActivity.class);
        String version = ((TextView) Touch.reachable(page.findViewById(R.id.main_about_versionView))).getText().toString();
        assertTrue(version, version.endsWith(" 1.0(1)"));
        Touch.tap(page.findViewById(R.id.main_about_terms_conditions));
        assertEquals("https://data.example/clause/agreement.html", shadowOf(page).getNextStartedActivity().getDataString());
        Touch.tap(page.findViewById(R.id.main_about_privacy_policy));
        assertEquals("https://data.example/clause/privacy.html", shadowOf(page).getNextStartedActivity().getDataString());
        Touch.tap(page.findViewById(R.id.main_about_official_website));
        assertNull(shadowOf(page).getNextStartedActivity());
        Touch.tap(page.findViewById(R.id.main_about_facebook));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Touch.tap(page.findViewById(R.id.main_about_mail));
        assertEquals(SendMailActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** The me tab's biometric row turns biometric unlock on for the next start; its tone row flips message tones. */
    @Test
    public void biometricAndToneToggles() {
        Activity main = meTab(R.id.main_more_settings_biometricBtn);
        assertTrue(main.getSharedPreferences(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, Context.MODE_PRIVATE)
                .getBoolean(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, false));
        boolean tone = LoginInfoStore.isMsgToneOpen(main);
        Touch.tap(main.findViewById(R.id.main_more_settings_recordLoginNameBtn));
        assertEquals(!tone, LoginInfoStore.isMsgToneOpen(main));
    }

    private static android.app.AlertDialog confirm() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Touch.tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        return dialog;
    }

    /** Taps one of my profile's edit buttons, types text into the dialog it opens and saves it. */
    private static void editOnProfile(Activity page, int buttonId, int editId, String text) {
        Touch.tap(page.findViewById(buttonId));
        ((android.widget.EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(editId)).setText(text);
        confirm();
    }

    /** Scanning my own card opens my profile; a new nickname is saved on the server and shown. */
    @Test
    public void nicknameIsEdited() throws Exception {
        Activity page = MainScreens.myProfile(me.uid);
        editOnProfile(page, R.id.user_info_nick_nameBtn, R.id.user_info_update_user_nicknameView, "Bob ");
        waitFor(() -> "Bob".equals(me.nickname) && "Bob".equals(MyApplication.getInstance().getCoreManager().getLocalUserInfo().getNickname()));
        assertEquals("Bob", me.nickname);
        assertEquals("Bob", MyApplication.getInstance().getCoreManager().getLocalUserInfo().getNickname());
    }

    /** A new account's first description is saved on the server and shown on my profile. */
    @Test
    public void firstDescriptionIsSaved() throws Exception {
        Activity page = MainScreens.myProfile(me.uid);
        editOnProfile(page, R.id.user_info_other_captionBtn, R.id.user_info_update_othercaptionView, "Hiking and tea");
        android.widget.TextView caption = page.findViewById(R.id.user_info_update_othercaption_text);
        waitFor(() -> "Hiking and tea".equals(caption.getText().toString()));
        assertEquals("Hiking and tea", caption.getText().toString());
    }

    /** My profile clears the downloaded cache (its password entry is hidden by the page itself, so no user reaches it). */
    @Test
    public void profileClearsCache() throws Exception {
        Activity page = MainScreens.myProfile(me.uid);
        assertFalse(page.findViewById(R.id.user_info_update_psw_btn).isShown());
        File cached = new File(UserActivity.getFilesDirPath() + "/image/download/b.jpg");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        Touch.tap(page.findViewById(R.id.clear_cache_Btn));
        assertFalse(cached.exists());
    }

    /** My profile's menu deletes my account (through my wallet address) after two confirmations, then logs out. */
    @Test
    public void accountIsDeleted() throws Exception {
        Constants.addressETH = "0x1234567890abcdef1234567890abcdef12345678";
        server.store.addWallet(me, "eth", Constants.addressETH);
        UserActivity page = MainScreens.myProfile(me.uid);
        Touch.tap(page.getTitleBar().getRightBtnLayout().getChildAt(0)); // the title bar's menu button
        android.widget.PopupWindow menu = shadowOf(MyApplication.getInstance()).getLatestPopupWindow();
        Touch.tap(menu.getContentView().findViewById(R.id.details_popmenu_dialog_btn_cancellation));
        confirmDeletionEndsAtLogin();
    }

    /**
     * Confirms the seed-phrase warning and the deletion; the server drops my account, and the logout that
     * follows, on its own thread, ends at the login page (it must end before the next test).
     */
    private void confirmDeletionEndsAtLogin() throws Exception {
        confirm(); // the seed-phrase warning
        confirm(); // the deletion itself
        waitFor(() -> !server.store.users.containsKey(me.uid));
        assertFalse(server.store.users.containsKey(me.uid));
        assertTrue(loginPageOpens());
    }

    /** Whether the login page opens (within the wait), as a logout on its own thread ends. */
    private static boolean loginPageOpens() throws InterruptedException {
        boolean[] loginPage = {false};
        waitFor(() -> {
            for (Intent next; (next = shadowOf(MyApplication.getInstance()).getNextStartedActivity()) != null; )
                loginPage[0] |= next.getComponent().getClassName().equals(LoginActivity.class.getName());
            return loginPage[0];
        });
        return loginPage[0];
    }

    /**
     * No screen of the first commit opens the legacy settings page, so it starts here directly. Its
     * biometric switch is kept, its theme and storage rows open their pages, and its title bar's menu
     * deletes my account after two confirmations, then logs out.
     */
    @Test
    public void legacySettingsPage() throws Exception {
        Constants.addressETH = "0x1234567890abcdef1234567890abcdef12345678";
        server.store.addWallet(me, "eth", Constants.addressETH);
        Activity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((android.widget.CheckBox) page.findViewById(R.id.biometric_authentication_switch)).setChecked(true);
        assertTrue(page.getSharedPreferences(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, Context.MODE_PRIVATE)
                .getBoolean(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, false));
        Touch.tap(page.findViewById(R.id.main_more_settings_darkmode));
        assertEquals(SelectThemeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        Touch.tap(page.findViewById(R.id.clear_cache_Btn));
        assertEquals(StorageManagementActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        Touch.tap(((com.selsatec.android.widget.CustomeTitleBar) page.findViewById(R.id.settings_title_bar)).getRightBtnLayout().getChildAt(0));
        Touch.tap(shadowOf(MyApplication.getInstance()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.accout_popmenu_dialog_btn_ok));
        confirmDeletionEndsAtLogin();
    }

    /** The legacy settings page's exit, confirmed, logs out: the logout reaches the server with my session's token, which ends, and the login page opens. */
    @Test
    public void legacySettingsPageExitEndsTheSession() throws Exception {
        Activity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Touch.tap(page.findViewById(R.id.main_more_settings_exitSystemBtn));
        Touch.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> !server.store.sessions.containsKey(session.token));
        assertFalse(server.store.sessions.containsKey(session.token));
        assertTrue(loginPageOpens());
    }
}
