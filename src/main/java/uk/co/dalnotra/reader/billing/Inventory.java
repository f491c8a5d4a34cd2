/*
 * Holds SKU details and purchases in two maps. getSkusByType returns the sku of each purchase
 * whose itemType equals the given type, or an empty list when none match.
 */
package uk.co.dalnotra.reader.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Inventory {
	public Map<String, SkuDetails> skuDetails = new HashMap<>();
	public Map<String, Purchase> purchases = new HashMap<>();

	Inventory() {}

	final List<String> getSkusByType(String type) {
		List<String> skus = new ArrayList<>();
		for (Purchase purchase : this.purchases.values()) {
			if (purchase.itemType.equals(type)) {
                skus.add(purchase.sku);
            }
		}
		return skus;
	}
}
