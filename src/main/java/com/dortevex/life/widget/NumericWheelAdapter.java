/*
 * Turns an index into the decimal text of min plus that index, and gives null for any index
 * outside the range.
 */
package com.dortevex.life.widget;

/**
 * The whole numbers min..max, e.g. (1900, 2050) gives 151 items with item 124 = "2024".
 */
public class NumericWheelAdapter implements WheelAdapter {
	private final int mMin;
	private final int mMax;

	public NumericWheelAdapter(int min, int max) {
		mMin = min;
		mMax = max;
	}

	@Override
	public int getItemsCount() {
		// The count includes both ends, so min equal to max gives one item.
		return mMax - mMin + 1;
	}

	@Override
	public String getItem(int index) {
		return index >= 0 && index < getItemsCount() ? Integer.toString(mMin + index) : null;
	}
}
