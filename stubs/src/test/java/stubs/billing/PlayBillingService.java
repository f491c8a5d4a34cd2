/*
 * Stand-in for Google Play's in-app billing service (version 3): the Play Store's service that the
 * app binds with the intent com.android.vending.billing.InAppBillingService.BIND, and its buy
 * screen. It answers unpaid: billing is supported, prices come from its price list, nothing is
 * owned, and a buy ends without a purchase (RESULT_CANCELED, response 1). An item that a test marks
 * paid (markPaid) is owned instead: getPurchases lists it and its buy ends with
 * INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. install() lets Robolectric's host resolve and bind
 * it; finishBuy() plays the buy screen's end.
 */
package stubs.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayBillingService extends IInAppBillingService.Stub {

    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    /** Price per item id (sku). */
    private final Map<String, String> prices = new LinkedHashMap<>();
    /** Items the user has paid for. */
    private final Set<String> paid = new LinkedHashSet<>();
    /** Each call's name and item, in order, for a test to read. */
    public final List<String> calls = new ArrayList<>();
    private String buyingSku;
    private String buyingPackage;

    public PlayBillingService price(String sku, String price) {
        prices.put(sku, price);
        return this;
    }

    /** The user's payment for this item goes through: it is owned from now on. */
    public synchronized void markPaid(String sku) {
        paid.add(sku);
    }

    /** Makes the app's bind intent resolve to this service and bind to it. */
    public void install(Application app) {
        Intent bind = new Intent(BIND).setPackage(PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PACKAGE;
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PACKAGE, info.serviceInfo.name), this);
    }

    /** Ends the buy screen that the activity last started: paid with the purchase, else cancelled. */
    public void finishBuy(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent result = new Intent();
        int resultCode;
        synchronized (this) {
            if (paid.contains(buyingSku)) {
                resultCode = Activity.RESULT_OK;
                result.putExtra("RESPONSE_CODE", 0);
                result.putExtra("INAPP_PURCHASE_DATA", purchaseData(buyingPackage, buyingSku));
                result.putExtra("INAPP_DATA_SIGNATURE", signature(buyingSku));
            } else {
                resultCode = Activity.RESULT_CANCELED;
                result.putExtra("RESPONSE_CODE", 1);
            }
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, result);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        calls.add("isBillingSupported " + type);
        // This always answers 0, whatever apiVersion and type are asked for, while the Play
        // Store's answer depends on them.
        return 0;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            calls.add("getSkuDetails " + sku);
            if (prices.containsKey(sku)) {
                // Each detail has only these five keys, while the Play Store's details also give
                // price_amount_micros and price_currency_code.
                details.add(json("productId", sku, "type", type, "price", prices.get(sku), "title", sku,
                        "description", sku));
            }
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", 0);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        calls.add("getBuyIntent " + sku);
        Bundle out = new Bundle();
        if (!prices.containsKey(sku)) {
            out.putInt("RESPONSE_CODE", 4);
            return out;
        }
        buyingSku = sku;
        buyingPackage = packageName;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
        out.putInt("RESPONSE_CODE", 0);
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        calls.add("getPurchases " + type);
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // This lists every paid item whatever type is asked for, and it never returns
        // INAPP_CONTINUATION_TOKEN, while the Play Store lists only items of the asked type.
        for (String sku : paid) {
            skus.add(sku);
            data.add(purchaseData(packageName, sku));
            signatures.add(signature(sku));
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", 0);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        calls.add("consumePurchase " + purchaseToken);
        return paid.remove(purchaseToken.substring("token-".length())) ? 0 : 8;
    }

    /**
     * Here purchaseTime is a fixed 1 and there is no developerPayload, while the Play Store's data
     * gives the purchase time in milliseconds and the payload passed to getBuyIntent.
     */
    private static String purchaseData(String packageName, String sku) {
        return json("orderId", "GPA." + sku, "packageName", packageName, "productId", sku, "purchaseTime", 1,
                "purchaseState", 0, "purchaseToken", "token-" + sku);
    }

    /**
     * This is no real signature, while the Play Store gives a Base64 RSA signature of the purchase
     * data.
     */
    private static String signature(String sku) {
        return "signed:" + sku;
    }

    private static String json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
