/*
 * Exercises shared helpers under Robolectric with a plain Application: number parsing and size
 * formatting in StringUtils, saved login data and per-chat mute flags in LoginInfoStore, and the
 * granted and denied callbacks of PermissionRequester. LoginInfoStore keeps a static loaded flag,
 * and restart clears it so the next read goes back to storage. Permissions are granted only
 * through the shadow application, so the first camera request finds none granted.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.utils.LoginInfoStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.permission.PermissionRequester;

/** Rules of the shared helpers that decide what the login, chat and location jobs end in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedRulesTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void numbersFromServerTextAndSizeLimits() {
        // parseInt trims the spaces and falls back to the given default on empty text; toInt gives
        // 0 for text with a non-digit such as 12a.
        assertEquals(42, StringUtils.parseInt(" 42 ", 1));
        assertEquals(1, StringUtils.parseInt("", 1));
        assertEquals(-1, StringUtils.parseIntOrDefault(null, -1));
        assertEquals(0, StringUtils.toInt("12a"));
        assertEquals(1700000000123L, StringUtils.parseLong("1700000000123"));
        // With true as the second argument, whitespace-only text counts as empty; the one-argument
        // form does not treat it so.
        assertTrue(StringUtils.isEmpty(" \n", true));
        assertFalse(StringUtils.isEmpty(" \n"));
        // 2147483648 bytes is 2 × 1024³, printed with 0 decimals as 2GB; 1572864 is 1.5 × 1024²,
        // printed with 2 decimals as 1.50MB.
        assertEquals("2GB", StringUtils.formatFileSize(2147483648.0, 0));
        assertEquals("1.50MB", StringUtils.formatFileSize(1572864, 2));
    }

    @Test
    public void savedLoginSurvivesRestartAndLogoutBlanksItsAddresses() throws Exception {
        // Saving with the full constructor turns auto-login on, as the read after the restart
        // shows.
        LoginInfoStore.saveLoginInfo(app, new LoginInfoToSave("u1", "pw", "0xabc", "Ttron", "ton", "sol"));
        restart();
        LoginInfoToSave info = LoginInfoStore.getLoginInfo(app);
        assertEquals("0xabc", info.getUser_walletaddress());
        assertTrue(info.isAutoLogin());

        info.setUser_walletaddress("");
        // The one-argument save writes back the info the store holds, the same object edited
        // above, as the blank address read after the restart confirms.
        LoginInfoStore.saveLoginInfo(app);
        LoginInfoStore.setAutoLogin(app, false);
        restart();
        info = LoginInfoStore.getLoginInfo(app);
        assertEquals("", info.getUser_walletaddress());
        assertFalse(info.isAutoLogin());
    }

    @Test
    public void mutingAChatSilencesItsNotificationsOnly() {
        LoginInfoStore.setMuted(app, true, "friend1");
        assertFalse(LoginInfoStore.isNotifyEnabled(app, "friend1"));
        assertTrue(LoginInfoStore.isMsgToneClosed(app, "friend1"));
        // Muting is per chat: friend2 keeps its notifications on.
        assertTrue(LoginInfoStore.isNotifyEnabled(app, "friend2"));
    }

    @Test
    public void permissionsReportGrantedOrTheRefusedOnes() {
        List<Object> granted = new ArrayList<>();
        List<Object> denied = new ArrayList<>();
        // No permission is granted yet, so only the denied callback runs, receiving the list of
        // refused permissions as its second argument.
        PermissionRequester.requestCamera(app, (o, a) -> granted.add(a), (o, a) -> denied.add(a));
        assertEquals(0, granted.size());
        assertEquals(List.of(Manifest.permission.CAMERA), denied.get(0));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A null denied callback is passed because only the grant is expected once the camera
        // permission is held.
        PermissionRequester.requestCamera(app, (o, a) -> granted.add(a), null);
        assertEquals(1, granted.size());
        // Either location permission is enough when the caller says so, not otherwise.
        PermissionRequester.requestPermissions(app, (o, a) -> granted.add(a), null, true,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(2, granted.size());
        PermissionRequester.requestPermissions(app, (o, a) -> granted.add(a), (o, a) -> denied.add(a), false,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With false, every listed permission must be held, so the denied list names only the
        // missing fine-location permission.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), denied.get(1));
    }

    /** A new process reads the store afresh. */
    private static void restart() throws Exception {
        Field loaded = LoginInfoStore.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // loaded is static, hence the null target in setBoolean.
        loaded.setBoolean(null, false);
    }
}
