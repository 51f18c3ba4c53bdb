package com.selsatec.chat.logic.main.mainimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.king.zxing.CameraScan;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.service.GeniusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import keystore.AndroidKeyStoreProvider;

/** J24: the main screen hands a scanned code (request 1018) to the QR handler, which opens the PC login confirmation. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void scannedPcLoginCodeOpensItsConfirmation() {
        AndroidKeyStoreProvider.install();
        // the system binds the main screen's (no-op) service
        GeniusService genius = Robolectric.buildService(GeniusService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GeniusService.class), genius.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) { }
        main.onActivityResult(1018, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, "pigeon://pc-login?scene=s42"));
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(com.selsatec.chat.logic.pc_login.PcLoginConfirmActivity.class.getName(), next.getComponent().getClassName());
    }
}
