/*
 * Handles in-app purchases through an IabHelper. Unless the installer package matches the one
 * checked in isAmazonStore, the constructor sets up the helper with the given key and, once setup
 * succeeds, queries the inventory. That query applies the premium state if the premium SKU is
 * owned and consumes any of the seven donation SKUs still held. buyPremium and the donation dialog
 * start purchase flows whose results reach mPurchaseFinishedListener, which applies premium or
 * consumes a donation; each successful consumption thanks the user with a toast.
 */
package com.melvinor.solid.wallpaper1000;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melvinor.vending.billing.util1.IabHelper;
import com.melvinor.vending.billing.util1.IabResult;
import com.melvinor.vending.billing.util1.Inventory;
import com.melvinor.vending.billing.util1.Purchase;
import com.muddzdev.styleabletoastlibrary.StyleableToast;

public class MelvinorIAPUtil_3 {

    private IabHelper mHelper;
    /**
     * Static, so every instance and the static isAmazonStore share the activity from the most
     * recent constructor call.
     */
    private static Activity mActivity;
    /**
     * Starts false and turns true only when removeAd runs in this instance.
     */
    private boolean isPremium;
    private Menu _menu;

    public static final String ITEM_SKU_PREMIUM = "com.melvinor.premium";
    public static final String ITEM_SKU_DONATE_1 = "com.melvinor.donation.1";
    public static final String ITEM_SKU_DONATE_2 = "com.melvinor.donation.2";
    public static final String ITEM_SKU_DONATE_5 = "com.melvinor.donation.5";
    public static final String ITEM_SKU_DONATE_10 = "com.melvinor.donation.10";
    public static final String ITEM_SKU_DONATE_20 = "com.melvinor.donation.20";
    public static final String ITEM_SKU_DONATE_50 = "com.melvinor.donation.50";
    public static final String ITEM_SKU_DONATE_100 = "com.melvinor.donation.100";

    /**
     * mActivity must be assigned before isAmazonStore runs, because that method reads the static
     * field. When the installer matches, mHelper stays null, so buyPremium falls into its catch
     * and getmHelper returns null.
     */
    public MelvinorIAPUtil_3(Activity activity, String base64EncodedPublicKey) {

        mActivity = activity;
        if (!isAmazonStore()) {

            try {
                mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            mHelper.enableDebugLogging(false);
                            // The inventory query is started only after setup reports success, so
                            // a failed setup leaves premium unapplied until some later purchase.
                            mHelper.queryInventoryAsync(mReceivedInventoryListener);
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Needs a constructor to have run first, since mActivity is read here. getInstallerPackageName
     * returns null when no installer is recorded, and that case counts as not matching.
     */
    public static boolean isAmazonStore() {
        String amazonVendingString = "com.amazon.venezia";
        PackageManager packageManager = mActivity.getPackageManager();
        String installerPackageName = packageManager.getInstallerPackageName(mActivity.getPackageName());
        return installerPackageName != null && installerPackageName.equals(amazonVendingString);
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // purchase is read only after a non-failure result, and the mHelper check keeps the
            // consume call below from running on null.
            if (mHelper != null && !result.isFailure()) {
                if (purchase.getSku().equals(ITEM_SKU_PREMIUM)) {
                    removeAd();
                    showSnackBar(mActivity, "You purchased Premium. Thank You! Please refresh the app.", Color.DKGRAY, Color.GREEN, "Refresh", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActivity.recreate();
                        }
                    });

                } else if (purchase.getSku().startsWith("com.melvinor.donation")) {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        }
    };

    // this will update the shared pref
    private void removeAd() {

        // Called on a premium purchase, when the inventory holds premium, and from buyPremiumTest.
        isPremium = true;
        // Expects the current activity's layout to contain R.id.adView.
        mActivity.findViewById(R.id.adView).setVisibility(View.GONE);
        if (_menu != null) {
            if (_menu.findItem(R.id.action_buy) != null)
                _menu.findItem(R.id.action_buy).setVisible(false);
        }
        // Same preference file and IS_PREMIUM key as the other billing helper, so both read and
        // write one flag.
        SharedPreferences pref = mActivity.getSharedPreferences(mActivity.getPackageName() + "_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("IS_PREMIUM", isPremium);
        // commit writes synchronously and returns once the value is stored.
        editor.commit();
    }

    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (mHelper != null && !result.isFailure()) {
                // does the user have the premium upgrade?
                if (inventory.hasPurchase(ITEM_SKU_PREMIUM)) {

                    removeAd();
                }

                // Consume any donation purchases still left in the inventory
                Purchase purchase;

                // getPurchase returns null for a SKU that is not owned, so only donations still
                // held are consumed, each one separately.
                purchase = inventory.getPurchase("com.melvinor.donation.1");
                if (purchase != null) mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                purchase = inventory.getPurchase("com.melvinor.donation.2");
                if (purchase != null) mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                purchase = inventory.getPurchase("com.melvinor.donation.5");
                if (purchase != null) mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                purchase = inventory.getPurchase("com.melvinor.donation.10");
                if (purchase != null) mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                purchase = inventory.getPurchase("com.melvinor.donation.20");
                if (purchase != null) mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                purchase = inventory.getPurchase("com.melvinor.donation.50");
                if (purchase != null) mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                purchase = inventory.getPurchase("com.melvinor.donation.100");
                if (purchase != null) mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // The toast appears only for a successful consumption of a donation SKU, never for
            // premium.
            if (mHelper != null && result.isSuccess() && purchase.getSku().startsWith("com.melvinor.donation")) {

                showStyleableToast("Thank you for your donation!");
            }

        }
    };

    private void showStyleableToast(String msg) {
        new StyleableToast.Builder(mActivity)
                .text(msg)
                .textColor(Color.WHITE)
                .backgroundColor(Color.parseColor("#865aff"))
                .length(Toast.LENGTH_SHORT)
                .iconResLeft(android.R.drawable.ic_dialog_info)
                .show();
    }

    private void showDonateOptionDialog() {

        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Donate the Developer");
        builder.setCancelable(true);

        // Item positions 0 to 6 map to the donation SKUs in the same ascending order in the Donate
        // handler.
        CharSequence[] singleSellect = {"Donate $1", "Donate $2", "Donate $5", "Donate $10", "Donate $20", "Donate $50", "Donate $100"};

        // Position 2, "Donate $5", is checked at first. The item listener is empty because the
        // choice is read only when Donate is pressed.
        builder.setSingleChoiceItems(singleSellect, 2, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.setPositiveButton("Donate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Reads the checked row when Donate is pressed; with the default choice, position
                // 2 buys ITEM_SKU_DONATE_5 with the integer 10004.
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                if (selectedPosition == 0) {
                    // Each donation passes its own integer, 10002 to 10008, while buyPremium uses
                    // 10001; all of them share the DONATION_MONEY tag and
                    // mPurchaseFinishedListener.
                    mHelper.launchPurchaseFlow(mActivity,
                            ITEM_SKU_DONATE_1,
                            "inapp",
                            10002,
                            mPurchaseFinishedListener, "DONATION_MONEY");
                } else if (selectedPosition == 1) {
                    mHelper.launchPurchaseFlow(mActivity,
                            ITEM_SKU_DONATE_2,
                            "inapp",
                            10003,
                            mPurchaseFinishedListener, "DONATION_MONEY");
                } else if (selectedPosition == 2) {
                    mHelper.launchPurchaseFlow(mActivity,
                            ITEM_SKU_DONATE_5,
                            "inapp",
                            10004,
                            mPurchaseFinishedListener, "DONATION_MONEY");

                } else if (selectedPosition == 3) {
                    mHelper.launchPurchaseFlow(mActivity,
                            ITEM_SKU_DONATE_10,
                            "inapp",
                            10005,
                            mPurchaseFinishedListener, "DONATION_MONEY");

                } else if (selectedPosition == 4) {
                    mHelper.launchPurchaseFlow(mActivity,
                            ITEM_SKU_DONATE_20,
                            "inapp",
                            10006,
                            mPurchaseFinishedListener, "DONATION_MONEY");
                } else if (selectedPosition == 5) {
                    mHelper.launchPurchaseFlow(mActivity,
                            ITEM_SKU_DONATE_50,
                            "inapp",
                            10007,
                            mPurchaseFinishedListener, "DONATION_MONEY");

                } else if (selectedPosition == 6) {
                    mHelper.launchPurchaseFlow(mActivity,
                            ITEM_SKU_DONATE_100,
                            "inapp",
                            10008,
                            mPurchaseFinishedListener, "DONATION_MONEY");
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.show();
    }

    /**
     * Returns null when the installer matched or setup threw before the helper was assigned.
     */
    public IabHelper getmHelper() {
        return mHelper;
    }

    /**
     * Any exception, including one from a null helper, becomes a "Please try later" toast instead
     * of a crash.
     */
    public void buyPremium() {
        try {
            mHelper.launchPurchaseFlow(mActivity, ITEM_SKU_PREMIUM, "inapp", 10001, mPurchaseFinishedListener, "PREMIUM_BUY");
        } catch (Exception e) {
            showStyleableToast("Please try later");
        }
    }

    /**
     * Applies the premium state with no IabHelper call at all, then offers a Refresh action that
     * recreates the activity.
     */
    public void buyPremiumTest() {
        try {
            // this is only for testing, buyPremium is the real one
            removeAd();
            showSnackBar(mActivity, "You purchased Premium. Thank You! Please refresh the app.", Color.DKGRAY, Color.GREEN, "Refresh", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.recreate();
                }
            });

        } catch (Exception e) {
            showStyleableToast("Please Try Later");
        }
    }

    /**
     * Static, and it uses its own activity parameter. Without a listener it shows a short message
     * with no action; with one it stays on screen until the action is tapped.
     */
    public static void showSnackBar(Activity mActivity, String alertMessage, int snackBarColor, int textColor, String buttonTitle, final View.OnClickListener onClickListener) {


        final Snackbar snackBar = Snackbar.make(mActivity.findViewById(android.R.id.content), alertMessage, Snackbar.LENGTH_SHORT);
        View sbView = snackBar.getView();
        sbView.setBackgroundColor(snackBarColor);
        final TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(textColor);

        if (onClickListener != null) {

            // A null or empty title becomes "OK".
            if (buttonTitle == null || buttonTitle.equals("")) {
                buttonTitle = "OK";
            }

            final TextView textViewAction = snackBar.getView().findViewById(R.id.snackbar_action);
            textViewAction.setTypeface(textViewAction.getTypeface(), Typeface.BOLD);
            snackBar.setDuration(Snackbar.LENGTH_INDEFINITE);
            snackBar.setActionTextColor(Color.YELLOW);
            snackBar.setAction(buttonTitle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bar is dismissed before the caller's listener runs.
                    snackBar.dismiss();
                    onClickListener.onClick(v);
                }
            });

        }

        snackBar.show();
    }

    public void setMenu(Menu menu) {
        _menu = menu;
    }

    /**
     * A new instance reports false until the inventory query or a purchase has called removeAd; it
     * does not read the stored preference.
     */
    public boolean isPremium() {
        return isPremium;
    }

}
