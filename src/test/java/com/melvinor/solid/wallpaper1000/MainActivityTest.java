/*
 * Checks that a fresh start shows the ad view and the buy item. After IS_PREMIUM is committed to
 * the app's private preferences, a second start hides both and leaves the flag set.
 */
package com.melvinor.solid.wallpaper1000;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsAdAndBuyItemUntilPremiumIsStored() {
        AppChecks.assertAdsShown(AppChecks.start().get(), true);

        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getPackageName() + "_PREF", Context.MODE_PRIVATE)
                .edit().putBoolean("IS_PREMIUM", true).commit();
        // A new activity is needed because MainActivity reads the flag only while it is created
        // and while it builds its menu.
        AppChecks.assertAdsShown(AppChecks.start().get(), false);
    }
}
