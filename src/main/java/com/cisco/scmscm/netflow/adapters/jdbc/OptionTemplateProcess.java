/*
 * Background thread that drains packets queued on a JDBCAdapter and stores their option data as
 * rows of the NF_INI_VALUES table. run takes the first queued packet and decodes it with an
 * Interpreter. Option template flowsets go to the shared TemplateManager, and option data flowsets
 * become lists of field IDs and values. parseOptionFields matches those IDs against the configured
 * optionFields map. For each mapped type it deletes matching old rows and inserts a new row
 * through the adapter's DbInserter. The loop runs until stopThread clears the volatile processing
 * flag.
 */
package com.cisco.scmscm.netflow.adapters.jdbc;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.InterpreterFactory;
import com.cisco.nm.decap.nfc.Packet;
import com.cisco.nm.decap.nfc.Template;
import com.cisco.nm.decap.nfc.TemplateManager;
import com.cisco.nm.decap.nfc.util.HexString;
import com.cisco.scmscm.db.DbInserter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class OptionTemplateProcess extends Thread {
	private static final String NF_INI_TAB_NAME = "NF_INI_VALUES";
	/**
	 * Static, so each new instance replaces the logger used by all instances.
	 */
	protected static Logger logcat;
	private JDBCAdapter jdbcAdapter = null;
	Packet packet = null;
	Interpreter.FlowSet flowSet = null;
	InterpreterFactory interpreterFactory = null;
	Interpreter interp = null;
	/**
	 * Maps an option field ID, held as a decimal string, to the value type names it fills. The
	 * special key OPTION_FLAG_TYPES lists the types whose old rows are matched by key or by value.
	 */
	HashMap<String, String[]> optionFields;
	/**
	 * Idle time in seconds between checks of an empty queue.
	 */
	int optionTemplateTimeout;
	/**
	 * Volatile, so a stopThread call from another thread is seen by the loop. The loop notices it
	 * only after the current sleep or packet finishes.
	 */
	volatile boolean processing = true;

	public OptionTemplateProcess(JDBCAdapter jdbcAdapter, Logger logcat,
			HashMap<String, String[]> optionFields, int optionTemplateTimeout) {
		this.jdbcAdapter = jdbcAdapter;
		OptionTemplateProcess.logcat = logcat;
		this.optionFields = optionFields;
		this.optionTemplateTimeout = optionTemplateTimeout;
	}

	public void run() {
		if(logcat.isDebugEnabled())
			logcat.debug(" Option template Thread started : ");

		while (processing) {

			try {

				if (jdbcAdapter.getNetFlowPackets() != null
						&& jdbcAdapter.getNetFlowPackets().size() > 0) {
					if(logcat.isDebugEnabled())
						logcat.debug("Started option template processing  size : "
								+ jdbcAdapter.getNetFlowPackets().size());
					// The packet is processed while it is still at the head of the queue and
					// removed afterwards. packetProcessors catches its own exceptions, so a packet
					// that fails to decode is still removed.
					packet = (Packet) jdbcAdapter.getNetFlowPackets().get(0);
					packetProcessors(packet);
					jdbcAdapter.getNetFlowPackets().remove(0);
				} else {
					logcat.debug(" option template thread sleeping for "
							+ optionTemplateTimeout + "seconds");
					// The timeout is in seconds, so a value of 10 sleeps 10000 ms before the next
					// check.
					sleep(optionTemplateTimeout*1000);
				}

			} catch (Exception e) {
				// The error is logged and the loop goes on. An exception thrown before the remove
				// leaves the same packet at the head for the next pass.
				logcat.error("Exception while processing option template ", e);
			}
			
		}
	}
	
	public void stopThread(){
		if(logcat.isDebugEnabled())
			logcat.debug("Stopping option template thread");
		processing = false;
	}

	private void packetProcessors(Packet pkt) {

		try {

			// A new factory is built for every packet, and a null interpreter means the packet is
			// skipped.
			interpreterFactory = InterpreterFactory.newInterpreterFactory();
			interp = interpreterFactory.getInterpreter(pkt);
			if (interp != null) {
				Interpreter.FlowSetIterator iter = interp.flowSetIterator();
				while (iter.hasNext()) {
					Interpreter.FlowSet flowSet = iter.next();

					switch (flowSet.type()) {
					case 2: // option template flowset
						// Templates are kept in the process-wide TemplateManager, so an option
						// data flowset in a later packet can be decoded with a template from an
						// earlier one.
						TemplateManager.instance().updateOptionTemplates(
								flowSet.optionTemplateFlowIterator());
						break;
					case 3: // option data flowset
						processOptionDataFlowSet(flowSet, pkt);
						break;
					}

				}

			}
		} catch (Exception ex) {
			logcat.error("Exception ", ex);
		}
	}

	private void processOptionDataFlowSet(Interpreter.FlowSet flowSet, Packet pkt)
			throws Interpreter.NDEFormatException {

		Interpreter.OptionDataFlowIterator flowIter = flowSet.optionDataFlowIterator();

		ArrayList<Integer> optionFieldIDs = new ArrayList<Integer>();
		ArrayList<Object> optionFieldData = new ArrayList<Object>();

		// Without a known template the data cannot be decoded, so the flowset is skipped.
		if (flowIter.getOptionTemplate() == null) {
			if(logcat.isDebugEnabled())
				logcat.debug("(no template for this flowset yet)");
		} else {
			Template.Field[] datafields = flowIter.getOptionTemplate()
					.dataTemplate().getFields();
			// FieldInfo entries are looked up once per flowset by ID and enterprise number; an
			// unknown field gives null.
			FieldInfo[] datafieldInfo = new FieldInfo[datafields.length];
			for (int i = 0; i < datafields.length; i++) {
				datafieldInfo[i] = FieldInfoMap.instance().get(
						datafields[i].id, datafields[i].enterpriseNum);
			}
			while (flowIter.hasNext()) {

				Interpreter.OptionDataFlow flow = flowIter.next();

				optionFieldIDs.clear();
				optionFieldData.clear();

				Interpreter.FieldIterator fieldIter;
				int j = 0;

				// Index 0 of the value list is the exporting device's address. Field j's value
				// therefore sits at index j+1, which parseOptionFields relies on.
				optionFieldData.add(pkt.getDeviceAddress().getHostAddress());
				for (fieldIter = flow.dataIterator(); fieldIter.hasNext();) {
					Interpreter.Field field = fieldIter.next();
					if(logcat.isDebugEnabled() && datafieldInfo[j] != null)
						logcat
								.debug(" Option Template Field Ids--------> :  "
										+ datafieldInfo[j].getId());
					// A field with no FieldInfo still adds a null value, so positions stay
					// aligned, but its ID is left out of optionFieldIDs.
					optionFieldData.add(appendValueAsString(datafieldInfo[j],
							field));

					if (datafieldInfo[j] != null)
						optionFieldIDs.add(Integer.valueOf(datafieldInfo[j].getId()));

					j++;
				}
				// Each flow record is parsed and stored on its own; the two lists are reused and
				// cleared per record.
				parseOptionFields(optionFieldIDs, optionFieldData);
			}

		}

	}

	/**
	 * Returns a typed value rather than a string: a long, an address, a string, a hex string of
	 * the bytes or a float, chosen by the field type. An unknown type or a null fieldInfo gives
	 * null.
	 */
	protected Object appendValueAsString(FieldInfo fieldInfo, Interpreter.Field field) {
		Object returnVal = null;
		if (fieldInfo != null) {
			switch (fieldInfo.getType()) {
			case 1: // unsigned
				returnVal = field.getLongValue();
				break;
			case 2: // address
				returnVal = field.getAddrValue();
				break;
			case 3: // UTF-8 string
				returnVal = field.getUTF8StringValue();
				break;
			case 4: // byte string
				returnVal = (new HexString(field.getByteArrayValue())).toString();
				break;
			case 5: // float
				returnVal = field.getFloatValue();
				break;
			// Should Never be reached
			default:
				logcat.debug("unrecognized-data-type="
							+ (new HexString(field.getByteArrayValue()))
									.toString());
				break;
			}
		}

		return returnVal;

	}

	private int ipToSignedInt(String hostAddress) {

		String[] addressBytes = hostAddress.split("\\.");

		// parse each of the four bytes and build the integer.
		int ip = 0;
		for (int i = 0; i < 4; i++) {
			ip <<= 8; // go to the next byte.
			ip |= Integer.parseInt(addressBytes[i]);
		}

		return ip;

	}

	private void parseOptionFields(ArrayList<Integer> optionFieldIDs,
			ArrayList<Object> optionFieldData) {

		Iterator it = null;
		String key = null;
		String[] mappingFields = null;
		Integer keyValue = null;
		boolean optionIdFlag = false;
		// Value type written for the extra row that stores the exporter address.
		final String RECORD_SOURCE_ID = "5";
		final String optionFlagDescKey = "OPTION_FLAG_TYPES";
		String[] optionFlageTypes = null;
		List optionFlageTypesList = null;

		try {
			Timestamp now = new Timestamp((new Date()).getTime());
			String recordSource = optionFieldData.get(0).toString();
			// Row layout shared by the delete and the insert: time, exporter, value type, value
			// key, value.
			Object[] vals = { now, recordSource, null, null, null };

			if (optionFields != null && optionFields.size() > 0) {
				optionFlageTypes = optionFields
						.get(optionFlagDescKey);
				// The map must contain OPTION_FLAG_TYPES. Otherwise Arrays.asList throws
				// NullPointerException, the outer catch logs it, and nothing from this record is
				// stored.
				optionFlageTypesList = Arrays.asList(optionFlageTypes);
				it = optionFields.keySet().iterator();
				while (it.hasNext()) {
					key = (String) it.next();

					if (key.equals(optionFlagDescKey)) {
						continue;
					}
					keyValue = Integer.parseInt(key);
					mappingFields = optionFields.get(key);
					// Only keys whose field ID appeared in this record are stored.
					if (optionFieldIDs.contains(keyValue)) {
						// The value at index 1 becomes every row's VALUE, and mapped types take
						// the key values from index 2 on. For example, types A and B get the
						// values at 2 and 3, both paired with the value at 1.
						int optionId = 1;
						int fieldCount = 2;
						for (int i = 0; i < mappingFields.length; i++) {
							if (optionFlageTypesList.contains(mappingFields[i])) {
								optionIdFlag = true;
							}
							// Once per key, and only when the exporter address has no colon, an
							// extra row of type RECORD_SOURCE_ID is written. It holds the address
							// as key and its integer form as value.
							if (i == 0 && recordSource.indexOf(':') < 0) {
								vals[2] = RECORD_SOURCE_ID;
								vals[3] = recordSource;
								vals[4] = ipToSignedInt(optionFieldData.get(0)
										.toString());
								insertOptionTemplateData(vals, optionIdFlag);
							}
							vals[2] = mappingFields[i];
							vals[3] = optionFieldData.get(fieldCount);
							vals[4] = optionFieldData.get(optionId);
							insertOptionTemplateData(vals, optionIdFlag);
							fieldCount++;
							// The flag is reset so it applies only to the type just written.
							optionIdFlag = false;
						}

					}

				}

			} else {
				if(logcat.isDebugEnabled())
					logcat.debug(" No Match for the Option Data Field IDs "
							+ optionFieldIDs.toString());
			}

		} catch (Exception e) {
			logcat
					.error("Exception while parsing option Data Field values "
							+ optionFieldData.toString(), e);
		}
	}

	/**
	 * Each row is its own small transaction: delete old matches, insert, execute and commit. A
	 * failure is logged, and the caller still goes on to the next row.
	 */
	private void insertOptionTemplateData(Object[] vals, boolean applicationFlag) {
		DbInserter dbi = null;
		if(logcat.isDebugEnabled())
			logcat.debug("inserting optionTemplate Data");
		try {
			dbi = jdbcAdapter.getNonNetFlowDbInserter(NF_INI_TAB_NAME);
			// Deleting first means a repeated option record replaces earlier matching rows instead
			// of adding another copy.
			removeOptionTemplateData(dbi, vals, applicationFlag);
			dbi.insert(vals);
			dbi.executeBatch();
			dbi.commitBatch();
		} catch (Exception e) {
			logcat.error("Exception while inserting option template data ", e);
		}
	}

	// doubles single quotes so the value stays inside an SQL string literal
	private static String escapeSqlLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	// numbers are written as they are, any other value as a quoted SQL string literal
	private static String sqlValue(Object value) {
		if (value instanceof Number)
			return String.valueOf(value);
		return "'" + escapeSqlLiteral(value) + "'";
	}

	private void removeOptionTemplateData(DbInserter dbi, Object[] vals,
			boolean optionIdFlag) {

		try {
			StringBuffer buf = new StringBuffer();
			buf.append("DELETE FROM " + NF_INI_TAB_NAME);
			buf.append(" WHERE NF_IP = " + "'" + escapeSqlLiteral(vals[1]) + "'");
			buf.append(" AND VALUE_TYPE = " + vals[2]);
			// For a flagged type, rows matching either the key or the value are removed; otherwise
			// only rows with the same value are removed.
			if (optionIdFlag) {
				buf.append(" AND (" + "VALUE_KEY " + "=" + "'" + escapeSqlLiteral(vals[3]) + "'");
				buf.append(" OR " + "VALUE" + " = " + sqlValue(vals[4]) + ")");
			} else {
				buf.append(" AND " + "VALUE" + " = " + sqlValue(vals[4]));
			}
			if(logcat.isDebugEnabled())
				logcat.debug("SQL " + buf.toString());
			// A missing inserter is only logged here; the following dbi.insert in
			// insertOptionTemplateData then fails and is logged there.
			if (dbi == null)
				logcat.error("no inserter for " + NF_INI_TAB_NAME + " ");
			else
				dbi.executeNetflowUpdate(buf.toString());
		} catch (Exception e) {
			logcat
					.error("Exception while deleting the optionTemplate Data ",
							e);
		}

	}
	protected String getDisplayableName() {
		return "Option Template Process";
	}

}
