/*
 * Selects the interpreter for each incoming packet. Configuration nodes are first gathered in a
 * static list through addInterpreterConfig. Each factory created afterwards instantiates one
 * Interpreter per node and files it by NDE version, or, for version 8, by router aggregation type.
 * getInterpreter then reads the packet's version, picks the matching instance and associates the
 * packet with it, so the same instance is returned for every packet of that version.
 */
package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.config.XMLConfiguration;
import com.cisco.nm.decap.nfc.util.Utils;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Holds the configured interpreters and selects one for each packet.
 */
public class InterpreterFactory {

	/**
	 * Static and unsynchronized; nodes added after a factory is built never reach that factory.
	 */
	private static final ArrayList<Node> interpreterConfig
		= new ArrayList<Node>();

	public static void addInterpreterConfig(Node node) {
		interpreterConfig.add(node);
	}

	/**
	 * Create a new InterpreterFactory from the added interpreter configurations.
	 */
	public static InterpreterFactory newInterpreterFactory() throws ConfigurationException {
		return new InterpreterFactory();
	}

	private Interpreter[] interpreters_ = new Interpreter[10];
	private Interpreter[] v8Interpreters_ = new Interpreter[15];

	private InterpreterFactory() throws ConfigurationException {
		for (Node config: interpreterConfig) {
			Interpreter interpreter
				= (Interpreter)XMLConfiguration.createInstance(Configuration.getInstance(), config);

			if (interpreter.getNDEVersion() != 8) {
				interpreters_ = (Interpreter[])Utils.setArrayValueAndGrow(
					interpreters_, interpreter, interpreter.getNDEVersion());
			} else {
				v8Interpreters_ = (Interpreter[])Utils.setArrayValueAndGrow(
					v8Interpreters_, interpreter, interpreter.getRouterAggType());
			}
		}
	}

	public Interpreter getInterpreter(Packet packet) throws Interpreter.NDEFormatException {
		// getIntValue masks the two bytes to 0..65535, so the index can't be negative and only the
		// upper bound needs checking. A version at or beyond the table length, for example 12
		// against length 10, leaves interpreter null.
		int version = Interpreter.getIntValue(packet.getBuffer(), 0, 2); // all versions require the version field to be the first 2 bytes in a packet
		Interpreter interpreter = null;
		if (version != 8) {
			if (version < interpreters_.length) {
				interpreter = interpreters_[version];
			}
			if (interpreter == null) {
				throw new IllegalArgumentException(
					"no interpreter for version=" + version +
					", device=" + packet.getDeviceAddress().getHostAddress() +
					", port=" + packet.getLocalPort() + "/" + packet.getProtocolName());
			}
		} else {
			// in version 8 byte 22 is the aggregation type.
			int routerAggregation = Interpreter.getIntValue(packet.getBuffer(), 22, 1);
			if (routerAggregation < v8Interpreters_.length) {
				interpreter = v8Interpreters_[routerAggregation];
			}
			if (interpreter == null) {
				throw new IllegalArgumentException(
					"no interpreter for version=" + version +
					", aggregation=" + routerAggregation +
					", device=" + packet.getDeviceAddress().getHostAddress() +
					", port=" + packet.getLocalPort() + "/" + packet.getProtocolName());
			}
		}
		// associate may throw NDEFormatException, while a missing interpreter is reported with
		// IllegalArgumentException instead.
		interpreter.associate(packet); // let it check short/invalid packets
		return interpreter;
	}

	/**
	 * Reaches only the interpreters this factory built.
	 */
	public void setByteToCharMap(Interpreter.ByteToCharMap map) {
		for (Interpreter i: interpreters_) {
			if (i != null) {
				i.setByteToCharMap(map);
			}
		}
		for (Interpreter i: v8Interpreters_) {
			if (i != null) {
				i.setByteToCharMap(map);
			}
		}
	}
}
