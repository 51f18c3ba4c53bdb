/*
 * Checks two location helpers under Robolectric: the conversion between the two coordinate datums,
 * and the intent that hands a destination to an installed map app. The conversion test measures
 * results with Location.distanceBetween, so its bounds are in metres rather than degrees. The
 * navigation test installs a package through the shadow package manager first, because detection
 * reports false until that package is present.
 */
package app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules the location jobs rest on: the WGS-84/GCJ-02 datum shift (sending and viewing a place) and handing a place to a map app (viewing a place). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationRulesTest {

    @Test
    public void datumShiftAppliesOnlyInsideTheBoxAndInverts() {
        LatLng outside = CoordinateConverter.toGcj02(52.52, 13.40);
        // A delta of 0 demands the exact input back, so no shift at all may be applied outside the
        // region.
        assertEquals(52.52, outside.latitude, 0);
        assertEquals(13.40, outside.longitude, 0);

        LatLng shifted = CoordinateConverter.toGcj02(39.9087, 116.3975);
        float[] shift = new float[1];
        Location.distanceBetween(39.9087, 116.3975, shifted.latitude, shifted.longitude, shift);
        // The bounds are loose, 100 to 1000 metres, so the test holds for any plausible offset
        // rather than one exact value.
        assertTrue("shift " + shift[0], shift[0] > 100 && shift[0] < 1000);

        LatLng back = CoordinateConverter.toWgs84FromLatLng(shifted);
        float[] error = new float[1];
        Location.distanceBetween(39.9087, 116.3975, back.latitude, back.longitude, error);
        // The inverse is only approximate, so a round trip may land a few metres away and 5 metres
        // is the allowed error.
        assertTrue("round trip error " + error[0], error[0] < 5);
    }

    @Test
    public void navigationGoesToTheInstalledMapAppWithTheShiftedDestination() {
        Application app = ApplicationProvider.getApplicationContext();
        assertFalse(MapNavigation.isAmapInstalled(app));
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(app.getPackageManager()).installPackage(amap);
        assertTrue(MapNavigation.isAmapInstalled(app));
        assertFalse(MapNavigation.isBaiduMapInstalled(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The start is given as 0, 0 with an empty name, and the last assertion expects the URI to
        // carry no start latitude for that.
        MapNavigation.openAmapNavigation(activity, 0, 0, "", 39.9087, 116.3975, "Square");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", started.getPackage());
        Uri uri = started.getData();
        LatLng shifted = CoordinateConverter.toGcj02(39.9087, 116.3975);
        // The URI's destination must equal the converted point within 1e-9 and differ from the raw
        // input by more than 1e-6, so unconverted coordinates fail here.
        assertEquals(shifted.latitude, Double.parseDouble(uri.getQueryParameter("dlat")), 1e-9);
        assertNotEquals(39.9087, Double.parseDouble(uri.getQueryParameter("dlat")), 1e-6);
        assertEquals("Square", uri.getQueryParameter("dname"));
        assertEquals(null, uri.getQueryParameter("slat"));
    }
}
