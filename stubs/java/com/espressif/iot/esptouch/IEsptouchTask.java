// Stand-in for Espressif's esptouch IEsptouchTask (com.espressif.iot.esptouch).
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
	void setEsptouchListener(IEsptouchListener listener);

	List<IEsptouchResult> executeForResults(int expectTaskResultCount);

	void interrupt();
}
