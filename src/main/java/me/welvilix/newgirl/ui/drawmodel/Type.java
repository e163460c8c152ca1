/*
 * Enumerates merchant payment states, each with an integer code and a Chinese description;
 * getEnumByValue maps a stored code back to its constant.
 */
package me.welvilix.newgirl.ui.drawmodel;

public enum Type {
	NOT_NEED_PAY(1, "不需要商户付款"), WAIT_FOR_PAY(2, "等待商户付款"), PAY_AND_WAIT(3, "商户已付款,等待支付宝确认"), PAY_AND_RECIEVE(4, "支付宝已确认到款"), CANCEL(
			5, "款项作废"), MISMATCH(6, "应付和实付不一致"), OVERTIME(9, "付款超时");
	private int value;
	private String message;

	Type(int value, String message) {
		this.value = value;
		this.message = message;
	}

	/**
	 * Linear scan over values(); codes 7 and 8, and any other unlisted code, return null.
	 */
	public static Type getEnumByValue(int value) {
		for (Type payState : Type.values()) {
			if (payState.getValue() == value) {
				return payState;
			}
		}
		return null;
	}

	public int getValue() {
		return value;
	}

	public String getMessage() {
		return message;
	}

}
