/*
 * Maps the lowercase strings "high", "low" and "none" to purchase limit levels, and back through
 * getValue.
 */
package com.ralnevan.android.shellappsdk.billing;

public enum UserPurchaseLimitLevel {
	HIGH("high"), LOW("low"), NONE("none");
	
	private String mValue;

	private UserPurchaseLimitLevel(final String value) {
		mValue = value;
	}

	/**
	 * Matching is exact and case-sensitive; null or any other string throws
	 * IllegalArgumentException.
	 */
	public static UserPurchaseLimitLevel fromValue(final String value) {
		if (HIGH.getValue().equals(value)) {
			return HIGH;
		} else if (LOW.getValue().equals(value)) {
			return LOW;
		} else if (NONE.getValue().equals(value)) {
			return NONE;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public String getValue() {
		return mValue;
	}
}
