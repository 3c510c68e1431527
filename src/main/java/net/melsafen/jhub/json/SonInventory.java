/*
 * Indexes purchases by product id: the constructor parses each JSON string in a SonPurchaseList
 * into a SonPurchase with the shared Gson instance from JSonService and keys it by getProductId().
 * Lookups, removal and the copied-out lists all read or change that one map.
 */
package net.melsafen.jhub.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.melsafen.jhub.service.JSonService;

public class SonInventory {

	private Map<String, SonPurchase> mPurchaseMap = new HashMap<String, SonPurchase>();

	/**
	 * A null list or a null purchases list gives an empty inventory, and when two purchases share
	 * a product id, the later one in the list replaces the earlier.
	 */
	public SonInventory(SonPurchaseList list) {
		Map<String, SonPurchase> map = new HashMap<String, SonPurchase>();
		if (list != null && list.getPurchases() != null) {
			for (String sonPurchaseString : list.getPurchases()) {
				SonPurchase sonPurchase = JSonService.getGson().fromJson(sonPurchaseString, SonPurchase.class);
				map.put(sonPurchase.getProductId(), sonPurchase);
			}
		}
		// The map is built locally first, so the shared map is cleared and refilled in one step
		// under its lock.
		synchronized (mPurchaseMap) {
			mPurchaseMap.clear();
			mPurchaseMap.putAll(map);
		}
	}

	public void erasePurchase(String sku) {
		if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
	}

	/**
	 * Returns a new list, so callers may change it without touching the map; its order follows
	 * HashMap iteration and is not fixed.
	 */
	public List<String> getAllOwnedSkus() {
		List<String> result = new ArrayList<String>();
		result.addAll(mPurchaseMap.keySet());
		return result;
	}

	public List<SonPurchase> getAllPurchases() {
		List<SonPurchase> result = new ArrayList<SonPurchase>();
		result.addAll(mPurchaseMap.values());
		return result;
	}

	public SonPurchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

}
