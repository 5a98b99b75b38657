/*
 * A fixed-capacity FIFO of fixed-length short frames, each slot a preallocated array. One slot is
 * always left empty so that equal indices mean empty, giving a capacity of frameNumber - 1. write
 * copies a frame in and zero-pads it, and read copies one out; it has no locking of its own.
 */
package com.norvevia.app.audio;

public class RingBuffer {
    private short[][] mBuffer;
    private int mFrameSize;
    private int mFrameNumber;
    private int mWriteIndex;
    private int mReadIndex;

    public RingBuffer(int frameSize, int frameNumber) {
        mFrameSize = frameSize;
        mFrameNumber = frameNumber;
        mBuffer = new short[mFrameNumber][mFrameSize];
        mWriteIndex = 0;
        mReadIndex = 0;
    }

    /**
     * Wraps to 0 past the last slot, for example 29 to 0 with 30 slots.
     */
    private int nextIndex(int index) {
        return (index + 1) % mFrameNumber;
    }

    /**
     * Handles wrap-around; with 30 slots, write at 2 and read at 28 gives -26 + 30 = 4 frames.
     */
    int getFrameCount() {
        int count = mWriteIndex - mReadIndex;
        if (count < 0) {
            count += mFrameNumber;
        }
        return count;
    }

    public boolean isEmpty() {
        return mWriteIndex == mReadIndex;
    }

    /**
     * Full when advancing the write index would land on the read index, leaving the one empty
     * slot.
     */
    public boolean isFull() {
        return nextIndex(mWriteIndex) == mReadIndex;
    }

    public short[] read() {
        if (isEmpty()) {
            throw new RuntimeException("buffer is Empty.");
        }
        // Returns a fresh copy so the caller can keep it after the slot is overwritten.
        short[] audioData = new short[mFrameSize];
        System.arraycopy(mBuffer[mReadIndex], 0, audioData, 0, audioData.length);
        mReadIndex = nextIndex(mReadIndex);
        return audioData;
    }
    
    /**
     * Reallocates the slots, so stale samples are zeroed along with the indices.
     */
    public void reset() {
    	mBuffer = new short[mFrameNumber][mFrameSize];
    	mWriteIndex = 0;
        mReadIndex = 0;
    }

    /**
     * Frames shorter than mFrameSize are zero-padded; for example, length 100 into a 160-sample
     * slot adds 60 zeros.
     */
    public void write(short[] audioData, int offset, int length) {
        if (length > mFrameSize) {
            throw new RuntimeException("Buffer Overflow" + " for offset = " + offset + 
            		" length=" + length + " frameSize=" + mFrameSize);
        }
        if (isFull()) {
            throw new RuntimeException("buffer is Full.");
        }
        System.arraycopy(audioData, offset, mBuffer[mWriteIndex], 0, length);
        java.util.Arrays.fill(mBuffer[mWriteIndex], length, mFrameSize, (short) 0);
        mWriteIndex = nextIndex(mWriteIndex);
    }
}
