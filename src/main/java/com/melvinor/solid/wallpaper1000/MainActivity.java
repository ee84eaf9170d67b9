/*
 * Shows the main screen with an ad view and a buy menu item, and hides both when a premium flag is
 * stored in the app's private preferences. Purchase work goes to a MelvinorIAPUtil that onCreate
 * builds: onResume asks it to restore purchases, the menu is handed to it, and the buy item starts
 * a premium purchase through it.
 */
package com.melvinor.solid.wallpaper1000;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class MainActivity extends Activity {

    MelvinorIAPUtil iapUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (isPremium()) {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
        // iapUtil is assigned only here, so onResume and the menu callbacks, which the lifecycle
        // runs after onCreate, find it set.
        iapUtil = new MelvinorIAPUtil(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        iapUtil.RestoringPurchases();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Visibility follows the flag as it stands when the menu is built; only after that is the
        // menu handed to the helper.
        menu.findItem(R.id.action_buy).setVisible(!isPremium());
        iapUtil.setMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_buy) {
            iapUtil.buyPremium();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // removeAd() of the purchase helpers stores this flag
    private boolean isPremium() {
        // The file name is the package name plus "_PREF". An absent key reads as false, so a fresh
        // install shows ads.
        return getSharedPreferences(getPackageName() + "_PREF", MODE_PRIVATE).getBoolean("IS_PREMIUM", false);
    }
}
