/*
 * Builds a purchase from the purchase JSON using the opt getters, so a missing field becomes an
 * empty string or 0; only malformed JSON throws JSONException. The SKU and token read here feed
 * the inventory map and consume.
 */
package uk.co.dalnotra.reader.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase, parsed from INAPP_PURCHASE_DATA. The original JSON and its signature
 * are kept as given, since the server checks them.
 */
public final class Purchase {
	String itemType;
	String orderId;
	String packageName;
	public String sku;
	long purchaseTime;
	int purchaseState;
	String developerPayload;
	String token;
	public String purchaseData;
	public String signature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.purchaseData = jsonPurchaseInfo;
		JSONObject o = new JSONObject(this.purchaseData);
		this.orderId = o.optString("orderId");
		this.packageName = o.optString("packageName");
		// The SKU is read from productId; the inventory keys purchases by this value.
		this.sku = o.optString("productId");
		this.purchaseTime = o.optLong("purchaseTime");
		this.purchaseState = o.optInt("purchaseState");
		this.developerPayload = o.optString("developerPayload");
		// consume sends this token to the service and rejects the purchase with -1007 when it is
		// empty.
		this.token = o.optString("purchaseToken");
		this.signature = signature;
	}

	@Override
	public final String toString() {
		return "PurchaseInfo(type:" + this.itemType + "):" + this.purchaseData;
	}
}
