/*
 * Holds the settings shared by every scheduled test, set from attribute strings, and orders tests
 * by their order value so that a TreeSet iterates them in ascending order. The String setters fall
 * back to 0 when the text is null or is not a number.
 */
package com.bralatro.megafon.ui.fragments.browsertest;

public abstract class BaseTest implements Comparable<BaseTest> {

	private int mOrder = 0;
	private long mTimeout = 0;

	private String mLabel = null;
	private long mDuration = 0;

	public BaseTest() {
	}

	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		this.mOrder = order;
	}

	public void setOrder(String order) {
		setOrder(tryParseInt(order));
	}

	public long getTimeout() {
		return mTimeout;
	}

	public void setTimeout(long timeout) {
		this.mTimeout = timeout;
	}

	public void setTimeout(String timeout) {
		setTimeout(tryParseLong(timeout));
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		this.mLabel = label;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		this.mDuration = duration;
	}

	public void setDuration(String duration) {
		setDuration(tryParseLong(duration));
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for bad text, so "12"
	 * gives 12 while "abc" or a missing attribute gives 0.
	 */
	int tryParseInt(String intValue) {
		int parsed = 0;
		try {
			parsed = Integer.parseInt(intValue);
		} catch (NumberFormatException e) {}

		return parsed;
	}

	long tryParseLong(String longValue) {
		long parsed = 0;
		try {
			parsed = Long.parseLong(longValue);
		} catch (NumberFormatException e) {}

		return parsed;
	}

	@Override
	public String toString() {
		return getClass().getName()+ " [mOrder=" + mOrder +
				", , mTimeout=" + mTimeout +
				", mLabel=" + mLabel +",, mDuration=" + mDuration + "]";
	}

	@Override
	public int compareTo(BaseTest o) {
		// Equal orders compare as 0, which a TreeSet treats as the same element.
		return mOrder - o.mOrder;
	}
}
