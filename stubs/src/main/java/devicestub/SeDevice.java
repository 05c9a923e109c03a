/*
 * Stand-in for a network device's management side, as far as the program reaches it: the SE
 * abstraction MBean that the URL-filtering client drives through the device API. It is not part of
 * the program, and a device is not rebuilt: this one keeps what is pushed to it (handler runs,
 * tuneables, party updates) and answers reads from that.
 */
package devicestub;

import com.pcube.management.common.MBeanNames;
import com.pcube.management.framework.functionality.Arguments;
import com.pcube.management.framework.functionality.NativeMethodStatusFailException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * The devices live in this process, one per address, each with its own MBean server holding its SE
 * abstraction MBean; a test reads what a device was given through get(address). With the system
 * property devicestub.dir set, each device also adds every handler run it keeps as a line to
 * <devicestub.dir>/<address>.txt, for a test or a user outside this process.
 */
public class SeDevice implements SeDeviceMBean {
	private static final Map<String, SeDevice> devices = new HashMap<String, SeDevice>();

	private final MBeanServer server = MBeanServerFactory.newMBeanServer();
	private final List<String> handlerNames = new ArrayList<String>();
	private final List<String> handlerRuns = new ArrayList<String>();
	private final Map<String, Object> tuneables = new HashMap<String, Object>();
	private final Map<String, Map<String, String>> parties = new HashMap<String, Map<String, String>>();
	private final String address;

	private SeDevice(String address) {
		this.address = address;
	}

	/** The device at the address, made on its first use. */
	public static synchronized SeDevice get(String address) throws JMException {
		SeDevice device = devices.get(address);
		if (device == null) {
			device = new SeDevice(address);
			device.server.registerMBean(device, MBeanNames.SE_ABSTRUCTION);
			devices.put(address, device);
		}
		return device;
	}

	public MBeanServer getMBeanServer() {
		return server;
	}

	/** A handler gets the next index when it is first asked for. */
	public synchronized Arguments getHandlerId(long context, String handlerName) {
		if (!handlerNames.contains(handlerName)) {
			handlerNames.add(handlerName);
		}
		return new Arguments(new Object[] { "handlerIndex", Long.valueOf(handlerNames.indexOf(handlerName) + 1) });
	}

	/** Keeps the run as "handlerName ppcNum [values]"; an index never handed out is refused. */
	public synchronized void runGlobalHandler(Long handlerIndex, Boolean flag, Integer ppcNum, String[] values, Long option)
			throws NativeMethodStatusFailException {
		if (handlerIndex < 1 || handlerIndex > handlerNames.size()) {
			throw new NativeMethodStatusFailException(1, "No handler " + handlerIndex, "The device knows "
					+ handlerNames.size() + " handlers", "runGlobalHandler");
		}
		String run = handlerNames.get(handlerIndex.intValue() - 1) + " " + ppcNum + " " + Arrays.toString(values);
		handlerRuns.add(run);
		if (System.getProperty("devicestub.dir") != null) {
			try {
				Files.write(Paths.get(System.getProperty("devicestub.dir"), address + ".txt"), (run + "\n").getBytes(),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public synchronized void updateParty(String party, boolean flag1, boolean flag2, String[] names, String[] values,
			boolean flag3) {
		if (!parties.containsKey(party)) {
			parties.put(party, new HashMap<String, String>());
		}
		for (int i = 0; i < names.length; i++) {
			parties.get(party).put(names[i], values[i]);
		}
	}

	public synchronized void setTuneables(String[] names, Object[] values) {
		for (int i = 0; i < names.length; i++) {
			tuneables.put(names[i], values[i]);
		}
	}

	/** The values last set for the names, null for a name never set. */
	public synchronized Arguments getViewablesValues(String[] names) {
		Object[] nameValues = new Object[names.length * 2];
		for (int i = 0; i < names.length; i++) {
			nameValues[2 * i] = names[i];
			nameValues[2 * i + 1] = tuneables.get(names[i]);
		}
		return new Arguments(nameValues);
	}

	public Arguments getPlatform() {
		return new Arguments(new Object[] { "platform", "stand-in" });
	}

	/** The handler runs, oldest first. */
	public synchronized List<String> getHandlerRuns() {
		return new ArrayList<String>(handlerRuns);
	}

	public synchronized Object getTuneable(String name) {
		return tuneables.get(name);
	}

	/** The party's tuneables, null for a party never updated. */
	public synchronized Map<String, String> getParty(String party) {
		return parties.get(party);
	}
}
