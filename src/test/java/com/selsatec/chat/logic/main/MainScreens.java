package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import com.king.zxing.ImageCameraScan;
import com.king.zxing.util.CodeUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.service.GeniusService;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import app.im.ImClients;
import app.ui.Lists;
import app.ui.Touch;

/** The main screen as the launch screen leaves it (its background service bound), and what its contacts tab and its scan open. */
public final class MainScreens {
    private MainScreens() {
    }

    /** The main screen as the launch screen leaves it. */
    public static MainActivity mainScreen() {
        MyApplication.appHealthCheckFlag = 1; // the launch screen ran
        shadowOf(MyApplication.getInstance()).setComponentNameAndServiceForBindService(new ComponentName(MyApplication.getInstance(), GeniusService.class),
                Robolectric.setupService(GeniusService.class).onBind(new Intent()));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The main screen on its contacts tab. */
    public static MainActivity contactsTab() {
        MainActivity main = mainScreen();
        Touch.tap(main.findViewById(R.id.main_tab_contacts));
        return main;
    }

    /** What the contacts tab opens for the row at position (0-2 headers, then the friends, then their count). */
    public static Intent contactsRow(int position) throws Exception {
        MainActivity main = contactsTab();
        RecyclerView list = main.findViewById(R.id.usersRecyclerView);
        ImClients.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4); // a friend is listed
        Touch.tap(Lists.row(list, position));
        return shadowOf(main).getNextStartedActivity();
    }

    /** What the main screen opens for the QR code the camera sees, scanned from its title bar (the camera stand-in reads a frame file). */
    public static Intent scanned(Bitmap code) throws Exception {
        File frame = File.createTempFile("frame", ".png");
        try (FileOutputStream out = new FileOutputStream(frame)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(ImageCameraScan.FRAME_PROPERTY, frame.getPath());
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = mainScreen();
        Touch.tap(main.findViewById(R.id.main_title_scan));
        Intent scan = shadowOf(main).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(QRCodeScanActivity.class, scan).setup().get();
        ImClients.idleUntil(camera::isFinishing);
        System.clearProperty(ImageCameraScan.FRAME_PROPERTY);
        shadowOf(main).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return shadowOf(main).getNextStartedActivity();
    }

    /** The user's own profile page, as the title bar's scan of the user's add-user code opens it. */
    public static UserActivity myProfile(String uid) throws Exception {
        Intent open = scanned(CodeUtils.createQRCode("Pigeon_chat://add_user/" + uid, 400, null));
        assertEquals(UserActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(UserActivity.class, open).setup().get();
    }

    /** The device has a screen lock and a fingerprint, so the biometric prompt (the me tab's second-login row) can be shown. */
    public static void allowFingerprint() {
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                MyApplication.getInstance().getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);
        shadowOf(MyApplication.getInstance().getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
    }
}
