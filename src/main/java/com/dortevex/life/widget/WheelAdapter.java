package com.dortevex.life.widget;

/**
 * Items of a WheelView, as the text it shows.
 */
public interface WheelAdapter {
	int getItemsCount();

	/** The text of the item at index, or null outside 0..getItemsCount()-1. */
	String getItem(int index);
}
