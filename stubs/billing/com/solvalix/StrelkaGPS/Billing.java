package com.solvalix.StrelkaGPS;

/**
 * Stand-in for the store's billing service, which is not rebuilt here: it completes no purchase
 * and answers unpaid.
 */
class Billing {
	private static boolean paid = false;

	static boolean isPaid() {
		return paid;
	}

	/** Starts a purchase; the stand-in completes none. */
	static boolean purchase() {
		return paid;
	}
}
