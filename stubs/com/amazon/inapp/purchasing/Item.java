// Stand-in for the Amazon in-app purchasing SDK (billing and sign-in service); no registry serves it.
package com.amazon.inapp.purchasing;

public class Item {
	public enum ItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}
}
