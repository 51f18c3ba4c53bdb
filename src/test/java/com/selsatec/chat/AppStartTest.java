package com.selsatec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatec.chat.logic.main.LaunchScreenActivity;
import com.selsatec.chat.logic.main.SplashPrivacyAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreProvider;
import java.util.List;

/**
 * The app's start under Robolectric, as the launcher starts it: the application is created
 * from the manifest, then the launcher activity. The README's start command runs this class;
 * it prints each screen that shows and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationAndLauncherScreenComeUp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // the device's key store, and the user granting what the app asks for
        AndroidKeyStoreProvider.install();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchScreenActivity.class);
        Activity screen = Robolectric.buildActivity(LaunchScreenActivity.class, launch).setup().get();
        print(screen);
        // the splash fades in for two seconds (the animation runs as the window draws), then the route goes on
        draw(screen);
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        draw(screen);
        ShadowLooper.idleMainLooper();
        // on first use the privacy agreement comes next
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        System.out.println("[start] next screen: " + next.getComponent().getClassName());
        assertEquals(SplashPrivacyAgreementActivity.class.getName(), next.getComponent().getClassName());
    }

    static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("[start] screen: " + activity.getClass().getName());
        System.out.println("[start] texts: " + texts);
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
