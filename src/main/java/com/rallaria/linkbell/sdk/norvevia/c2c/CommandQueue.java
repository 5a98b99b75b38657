/*
 * Buffers command records in a bounded blocking queue and passes them, in arrival order, to the
 * subclass's dispatch. enqueue packs its seven arguments into a SparseArray under keys 0 to 6, and
 * consume unpacks them under the same keys.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;

abstract class CommandQueue {
	
	private ArrayBlockingQueue<SparseArray<Object>> queue = null;

	public CommandQueue(int max) {
		this.queue = new ArrayBlockingQueue<SparseArray<Object>>(max);
	}
	
	public void clear() {
		this.queue.clear();
	}
	
	protected abstract boolean dispatch(byte[] data, int targetId, int peerId, 
			int peerPassword, int sendId, int command, int offset);

	/**
	 * Blocks until an entry is available; an interrupt while waiting surfaces as
	 * InterruptedException.
	 */
	public boolean consume() throws InterruptedException {
		SparseArray<Object> command = this.queue.take();
		return this.dispatch(
				(byte[]) command.get(0),
				((Integer) command.get(1)).intValue(),
				((Integer) command.get(2)).intValue(),
				((Integer) command.get(3)).intValue(),
				((Integer) command.get(4)).intValue(),
				((Integer) command.get(5)).intValue(),
				((Integer) command.get(6)).intValue());
	}
	
	public boolean enqueue(byte[] data, int targetId, int peerId, 
			int peerPassword, int sendId, int command, int offset) {
		SparseArray<Object> array = new SparseArray<Object>();
		array.put(0, data);
		array.put(1, Integer.valueOf(targetId));
		array.put(2, Integer.valueOf(peerId));
		array.put(3, Integer.valueOf(peerPassword));
		array.put(4, Integer.valueOf(sendId));
		array.put(5, Integer.valueOf(command));
		array.put(6, Integer.valueOf(offset));
		// offer never blocks: when max entries are already queued it returns false and the command
		// is dropped.
		return this.queue.offer(array);
	}
	
}
