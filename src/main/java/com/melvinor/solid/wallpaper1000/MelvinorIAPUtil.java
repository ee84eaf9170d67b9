/*
 * Wraps Google Play Billing for a single premium in-app item. The constructor builds a
 * BillingClient and starts connecting. A successful connection queries the premium SKU's details
 * into mSkuDetailsMap, and buyPremium launches the purchase flow from that cached entry, so it
 * does nothing until the query has filled the map. Purchase updates, RestoringPurchases and an
 * already-owned response all lead to removeAd. removeAd hides the ad view and the buy menu item
 * and saves the premium flag to shared preferences; showSnackBar and a styled toast tell the user
 * the outcome.
 */
package com.melvinor.solid.wallpaper1000;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.muddzdev.styleabletoastlibrary.StyleableToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MelvinorIAPUtil {

    BillingClient billingClient;
    /**
     * Static, so every instance shares the activity most recently passed to a constructor;
     * removeAd, buyPremium and the snackbar callbacks all act on it.
     */
    private static Activity mActivity;
    /**
     * Only ever set to true, by removeAd, and then written to preferences.
     */
    private boolean isPremium;
    /**
     * Null until setMenu is called; while it is null, removeAd leaves the buy item alone, so a
     * menu set afterwards still shows it.
     */
    private Menu _menu;

    private static final String ITEM_SKU_PREMIUM = "com.melvinor.premium";

    private static final String ITEM_SKU_DONATE_1 = "com.melvinor.donation.1";
    private static final String ITEM_SKU_DONATE_2 = "com.melvinor.donation.2";
    private static final String ITEM_SKU_DONATE_5 = "com.melvinor.donation.5";
    private static final String ITEM_SKU_DONATE_10 = "com.melvinor.donation.10";
    private static final String ITEM_SKU_DONATE_20 = "com.melvinor.donation.20";
    private static final String ITEM_SKU_DONATE_50 = "com.melvinor.donation.50";
    private static final String ITEM_SKU_DONATE_100 = "com.melvinor.donation.100";
    /**
     * Keyed by SKU id and filled by queryPremiumSkuAsync; only the premium SKU is queried, so a
     * non-empty map means it holds the premium details that buyPremium hands to the billing flow.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    /**
     * Field initializers run before this body, so purchasesUpdatedListener and
     * billingClientStateListener are already non-null here; startConnection returns at once and
     * setup completes later in billingClientStateListener.
     */
    public MelvinorIAPUtil(Activity activity) {
        mActivity = activity;
        billingClient = BillingClient.newBuilder(mActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(billingClientStateListener);
    }

    // let's check operations status
    private void checkBillingStatus(BillingResult billingResult) {
        // Every branch, including the already-owned handling, sits inside this check, so with
        // DEBUG false the method has no effect.
        if (BuildConfig.DEBUG) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                System.out.println("===== SERVICE_TIMEOUT");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                System.out.println("===== FEATURE_NOT_SUPPORTED");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                System.out.println("===== SERVICE_DISCONNECTED");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                System.out.println("===== User canceled the purchase");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                System.out.println("===== SERVICE_UNAVAILABLE");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                System.out.println("===== BILLING_UNAVAILABLE");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                System.out.println("===== ITEM_UNAVAILABLE");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                System.out.println("===== DEVELOPER_ERROR, check play configs");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                System.out.println("===== ERROR, check other errors");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                System.out.println("===== ITEM_ALREADY_OWNED, please apply removeAd()");
                // An already-owned response means the account holds the premium item, so the
                // ad-free state is applied locally too.
                removeAd();
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                System.out.println("===== ITEM_NOT_OWNED");
            } else {
                // Reached for any other code, OK included.
                System.out.println("===== Please check google play sku product id,, release keys, signing etc configuration");
            }
        }
    }

    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {

        @Override
        public void onBillingServiceDisconnected() {
            // Only logs; nothing here calls startConnection again after a disconnect.
            System.out.println("ERROR ====== Billing Service Disconnected\nUpdate Your Google Play Billing Info\nCheck Internet Connection");
        }

        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

            // The SKU query starts only after setup reports OK, because querySkuDetailsAsync needs
            // a connected client.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                System.out.println("===== billingClient startConnection is OK, checking if premium is already purchased or not");

                // Load the Premium SKU details
                queryPremiumSkuAsync(mActivity);

            } else {
                checkBillingStatus(billingResult);
            }
        }
    };

    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

            // Results from launchBillingFlow arrive here, since this listener was registered on
            // the client in the constructor.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) { // OK = Successfully purchased

                if (purchases != null) {

                    for (Purchase purchase : purchases) {

                        // getSkus lists every SKU in the purchase; purchases without the premium
                        // SKU are ignored.
                        if (purchase.getSkus().contains(ITEM_SKU_PREMIUM)) { // if we have Premium
                            handlePurchase();
                        }
                    }
                } else {

                    if (BuildConfig.DEBUG) {
                        System.out.println("ERROR ===== Null Purchase List Returned from OK response!");
                    }
                }
            } else {
                checkBillingStatus(billingResult);
            }
        }
    };

    private void queryPremiumSkuAsync(final Activity activity) {

        SkuDetailsParams.Builder skuDetailsParamsBuilder =
                SkuDetailsParams.newBuilder();

        List<String> skuList = new ArrayList<>();
        skuList.add(ITEM_SKU_PREMIUM);
        // INAPP marks the premium item as a one-time product rather than a subscription.
        skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams params = skuDetailsParamsBuilder.build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();

                if (responseCode == BillingClient.BillingResponseCode.OK) { // SKU Found Successfully

                    for (SkuDetails skuDetails : skuDetailsList) {

                        // A later query with the same SKU replaces the earlier entry, so the map
                        // keeps one entry per SKU.
                        mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        // we will refer to this mSkuDetailsMap as argument of BillingFlowParams builder
                    }

                    // Only logs; buyPremium makes its own size check before buying.
                    if (mSkuDetailsMap.size() > 0) {

                        if (BuildConfig.DEBUG) {
                            System.out.println("===== mSkuDetailsMap is Okay, contains Premium SKU! == " + mSkuDetailsMap);
                        }
                    }

                } else {
                    checkBillingStatus(billingResult);
                }
            }
        });
    }

    // this will update the shared pref
    private void removeAd() {

        // removeAd is called from purchase updates, restores, an already-owned response and the
        // test path, so repeated calls just repeat the same writes.
        isPremium = true;
        // Expects the current activity's layout to contain R.id.adView.
        mActivity.findViewById(R.id.adView).setVisibility(View.GONE);
        if (_menu != null) {
            // The menu may not contain the buy item, so the lookup is checked before hiding it.
            if (_menu.findItem(R.id.action_buy) != null)
                _menu.findItem(R.id.action_buy).setVisible(false);
        }
        // The preference file name is the package name plus _PREF, and the key is IS_PREMIUM; any
        // reader of the flag must use the same pair.
        SharedPreferences pref = mActivity.getSharedPreferences(mActivity.getPackageName() + "_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("IS_PREMIUM", isPremium);
        // commit writes synchronously on the calling thread and returns once the value is stored.
        editor.commit();
    }


    // actual purchase action
    public void buyPremium() {

        // we will Buy Premium if mSkuDetailsMap hold ITEM_SKU_PREMIUM
        if (mSkuDetailsMap.size() > 0) {

            if (BuildConfig.DEBUG) {
                System.out.println("===== Real purchase initiated...");
            }

            // noinspection ConstantConditions
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mSkuDetailsMap.get(ITEM_SKU_PREMIUM))
                    .build();
            // The outcome is not returned here; it arrives later in purchasesUpdatedListener.
            billingClient.launchBillingFlow(mActivity, billingFlowParams);

        } else {

            // Reached when setup has not finished yet or the SKU query failed or came back empty,
            // so a buy tap at that point shows nothing to the user.
            if (BuildConfig.DEBUG) {
                System.out.println("ERROR ===== mSkuDetailsMap is empty, check querySkuDetailsAsync method response");
            }
        }
    }

    /**
     * Applies the premium state with no billing call at all, then offers a Refresh action that
     * recreates the activity.
     */
    public void buyPremiumTest() {
        try {
            // this is only for testing, launchBillingFlow is the real one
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
     * Public, and also called from purchasesUpdatedListener for each purchase that includes the
     * premium SKU.
     */
    public void handlePurchase() {

        removeAd();
        showSnackBar(mActivity, "You purchased Premium. Thank You! Please refresh the app.", Color.DKGRAY, Color.GREEN, "Refresh", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.recreate();
            }
        });
    }

    public void setMenu(Menu menu) {
        _menu = menu;
    }

    /**
     * Asks Play which INAPP items this account owns and applies the premium state if any of them
     * includes the premium SKU; it needs a connected client, so call it after setup has finished.
     */
    protected void RestoringPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                for (Purchase purchase : list) {
                    if (purchase.getSkus().contains(ITEM_SKU_PREMIUM)) removeAd();
                }
            }
        });
    }

    /**
     * Static, and it uses its own activity parameter rather than the field. Without a listener it
     * shows a short message with no action; with one it stays on screen until the action is
     * tapped.
     */
    public static void showSnackBar(Activity mActivity, String alertMessage, int snackBarColor, int textColor, String buttonTitle, final View.OnClickListener onClickListener) {


        // android.R.id.content is the root content view, so the bar attaches to whatever layout
        // the activity shows.
        final Snackbar snackBar = Snackbar.make(mActivity.findViewById(android.R.id.content), alertMessage, Snackbar.LENGTH_SHORT);
        View sbView = snackBar.getView();
        sbView.setBackgroundColor(snackBarColor);
        final TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(textColor);

        if (onClickListener != null) {

            // A null or empty title becomes "OK", so the action button always has a label.
            if (buttonTitle == null || buttonTitle.equals("")) {
                buttonTitle = "OK";
            }

            final TextView textViewAction = snackBar.getView().findViewById(R.id.snackbar_action);
            textViewAction.setTypeface(textViewAction.getTypeface(), Typeface.BOLD);
            // Indefinite duration keeps the bar up until the user taps the action.
            snackBar.setDuration(Snackbar.LENGTH_INDEFINITE);
            snackBar.setActionTextColor(Color.YELLOW);
            snackBar.setAction(buttonTitle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bar is dismissed before the caller's listener runs, so a listener that
                    // recreates the activity does not leave the bar behind.
                    snackBar.dismiss();
                    onClickListener.onClick(v);
                }
            });

        }

        snackBar.show();
    }


    private void showStyleableToast(String msg) {
        // Short toast with white text, a fixed background color string and the platform info icon
        // on the left.
        new StyleableToast.Builder(mActivity).text(msg).textColor(Color.WHITE).backgroundColor(Color.parseColor("#865aff")).length(Toast.LENGTH_SHORT).iconResLeft(android.R.drawable.ic_dialog_info).show();
    }

} // end class
