// Stand-in for the TUTK IOTC SDK's MRegisterMonitiorListener: frame counts reported by a Monitor.
package com.tutk.IOTC;

public interface MRegisterMonitiorListener {
	void receiveMonitorInfo(int avChannel, int frameCount, int incompleteFrameCount);
}
