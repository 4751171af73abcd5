package com.solvalix.StrelkaGPS;

/**
 * Stand-in for the store's billing service, which is not rebuilt here: it completes no purchase
 * and answers unpaid. Only a test's own call to setPaidForTest changes that.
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

	/** For tests only: nothing in the app calls this. */
	static void setPaidForTest(boolean value) {
		paid = value;
	}
}
