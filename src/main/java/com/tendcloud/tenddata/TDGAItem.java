/*
 * Reports item purchases and item uses to the dispatcher for the game module. Each call is dropped
 * with an error log when the dispatcher is not ready.
 */
package com.tendcloud.tenddata;

import com.tendcloud.tenddata.game.SdkDispatcher;
import com.tendcloud.tenddata.game.SdkLogger;
import com.tendcloud.tenddata.game.SdkModule;

public final class TDGAItem {

	public static void onPurchase(String item, int itemNumber,
			double priceInVirtualCurrency) {
		if (!SdkDispatcher.isReady()) {
			SdkLogger.eForDeveloper("TDGAItem.onPurchase()#SDK not initialized. ");
			return;
		}
		SdkLogger.iForDeveloper("TDGAItem.onPurchase()# item:" + item
				+ " itemNumber:" + itemNumber + " priceInVirtualCurrency:"
				+ priceInVirtualCurrency);
		// Item name and count go through unchecked, so whatever values the caller gives reach the
		// dispatcher as they are.
		SdkDispatcher.purchaseItem(item, itemNumber, priceInVirtualCurrency,
				SdkModule.GAME);
	}

	public static void onUse(String item, int itemNumber) {
		if (!SdkDispatcher.isReady()) {
			SdkLogger.eForDeveloper("TDGAItem.onUse()#SDK not initialized. ");
			return;
		}
		SdkLogger.iForDeveloper("TDGAItem.onUse()# item:" + item
				+ " itemNumber:" + itemNumber);
		SdkDispatcher.useItem(item, itemNumber, SdkModule.GAME);
	}

}
