/*
 * Stand-in for a network device's management side: the operations of its SE abstraction MBean
 * that the device API (com.pcube.management.api.se.SEApiImpl) and the URL-filtering client call.
 */
package devicestub;

import com.pcube.management.framework.functionality.Arguments;
import com.pcube.management.framework.functionality.NativeMethodStatusFailException;

public interface SeDeviceMBean {
	Arguments getHandlerId(long context, String handlerName);

	void runGlobalHandler(Long handlerIndex, Boolean flag, Integer ppcNum, String[] values, Long option)
			throws NativeMethodStatusFailException;

	void updateParty(String party, boolean flag1, boolean flag2, String[] names, String[] values, boolean flag3);

	void setTuneables(String[] names, Object[] values);

	Arguments getViewablesValues(String[] names);

	Arguments getPlatform();
}
