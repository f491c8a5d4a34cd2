/*
 * Parses one product's JSON into fields and keeps the raw text for toString. Invalid JSON makes
 * the constructor throw JSONException, and missing keys become empty strings through optString.
 */
package uk.co.dalnotra.reader.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
	String itemType;
	String json;
	String productId;
	String type;
	public String price;
	String title;
	String description;

	public SkuDetails(String itemType, String json) throws JSONException {
		this.itemType = itemType;
		this.json = json;
		JSONObject jsonObject = new JSONObject(this.json);
		this.productId = jsonObject.optString("productId");
		this.type = jsonObject.optString("type");
		this.price = jsonObject.optString("price");
		this.title = jsonObject.optString("title");
		this.description = jsonObject.optString("description");
	}

	@Override
	public final String toString() {
		return "SkuDetails:" + this.json;
	}
}
