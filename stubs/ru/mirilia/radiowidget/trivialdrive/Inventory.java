/* Stand-in for the billing client's Inventory (see IabHelper.java): what a test has bought. */
package ru.mirilia.radiowidget.trivialdrive;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	/** Purchases by sku: only a test's own call adds one. */
	static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>(owned);

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
