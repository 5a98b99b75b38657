/*
 * A bounded frame queue between producers and one subclass-defined consumer: offerFrame packs a
 * frame's five values into a SparseArray keyed 0 to 4 without blocking, and takeFrame blocks for
 * the next entry, unpacks it in the same key order and returns handleFrame's result.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;

abstract class FrameQueue {
	private ArrayBlockingQueue<SparseArray<Object>> queue;
	
	public FrameQueue(int maxNumber) {
		queue = new ArrayBlockingQueue<SparseArray<Object>>(maxNumber);
	}
	
	public void clear() {
		queue.clear();
	}

	protected abstract boolean handleFrame(byte[] buffer, int channel, int length,
										   int flags, int timestamp);
	
	public boolean takeFrame() throws InterruptedException {
		// Blocks until a frame is queued and throws InterruptedException if the thread is
		// interrupted while waiting.
		SparseArray<Object> frame = queue.take();
		return handleFrame((byte[]) frame.get(0), (Integer) frame.get(1),
				(Integer) frame.get(2), (Integer) frame.get(3), (Integer) frame.get(4));
	}
	
	public boolean offerFrame(byte[] buffer, int channel, int length, int flags, int allTime) {
		SparseArray<Object> frame = new SparseArray<>();
		frame.put(0, buffer);
		frame.put(1, channel);
		frame.put(2, length);
		frame.put(3, flags);
		// allTime is stored at key 4 and later reaches handleFrame as its timestamp.
		frame.put(4, allTime);
		// offer returns false when the queue is full.
		return queue.offer(frame);
	}
}
