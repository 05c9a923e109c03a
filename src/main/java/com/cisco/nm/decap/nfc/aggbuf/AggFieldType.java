/*
 * Maps the integer type codes used by builders to concrete AggField classes and to readable names.
 * toString names a code, and toAggField(int) creates an empty field of that kind. The two string
 * overloads build a field that already holds a value parsed from text; when only a builder name is
 * given, the builder is looked up by name in the configuration. INTEGER and UTC both become
 * IntegerField, so both hold a long.
 */
package com.cisco.nm.decap.nfc.aggbuf;

import com.cisco.nm.decap.nfc.aggbuf.fields.BooleanField;
import com.cisco.nm.decap.nfc.aggbuf.fields.ByteArrayField;
import com.cisco.nm.decap.nfc.aggbuf.fields.FloatField;
import com.cisco.nm.decap.nfc.aggbuf.fields.InetAddressField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.aggbuf.fields.MacAddressField;
import com.cisco.nm.decap.nfc.aggbuf.fields.StringField;
import com.cisco.nm.decap.nfc.aggbuf.fields.SubnetAddressField;
import com.cisco.nm.decap.nfc.builder.Builder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.HexString;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;
import com.cisco.nm.decap.nfc.util.MacAddress;
import com.cisco.nm.decap.nfc.util.SubnetAddress;

/**
 * 
 * <code>AggFieldType</code>
 * <p>
 * 
 * This class defines core field types for aggregation keys and values.
 * 
 */
public class AggFieldType {

    /** an integer, normally stored as a <code>Long</code> */
    public static final int INTEGER = 1;
    /** an internet address, normally stored as an <code>LiteInetAddress</code> */
    public static final int IPADDRESS = 2;
    /** a string, normally stored as a <code>String</code> */
    public static final int STRING = 3;
    /** a timestamp, interpreted as a coordinated-universal time, normally stored as a <code>Long</code> */

    public static final int UTC = 4;
    /** a byte array, normally stored as a <code>byte[]</code> */
    public static final int BYTEARRAY = 5;
    /** a floating point number */
    public static final int FLOAT = 6;

    /**
     * These codes have no doc comment like the ones above, but they are handled in toString and in
     * both toAggField switches like the others; a code that none of the switches knows is rejected
     * by toAggField.
     */
    public static final int MACADDRESS = 7;
    public static final int BOOLEAN = 8;
    public static final int SUBNETADDRESS = 9;
    
    /** Returns a human-readable string for the given <code>AggField</code> type */
    public static String toString(int type) {
        // Unlike toAggField, an unrecognized code does not throw here; it yields unknown, which
        // lets this method be used in error messages.
        String typeStr = null;
        switch(type) {
            case INTEGER: typeStr = "integer"; break;
            case IPADDRESS: typeStr = "ipaddress"; break;
            case STRING: typeStr = "string"; break;
            case UTC: typeStr = "utc"; break;
            case BYTEARRAY: typeStr = "bytearray"; break;
            case FLOAT: typeStr = "float"; break;
            case MACADDRESS: typeStr = "macaddress"; break;
            case BOOLEAN: typeStr = "boolean"; break;
            case SUBNETADDRESS: typeStr = "subnetaddress"; break;
            default: typeStr = "unknown"; break;
        }
        return typeStr;
    }

    /** Creates an <code>AggField</code> object of the given type */
    public static AggField toAggField(int type) {
        AggField aggField;

        // Creates an unset field; an unknown code such as 0 or 10 throws IllegalArgumentException.
        switch(type) {
            case INTEGER: aggField = new IntegerField(); break;
            case IPADDRESS: aggField = new InetAddressField(); break; 
            case STRING: aggField = new StringField(); break;
            case UTC: aggField = new IntegerField(); break;
            case BYTEARRAY: aggField = new ByteArrayField(); break;
            case FLOAT: aggField = new FloatField(); break;
            case MACADDRESS: aggField = new MacAddressField(); break;
            case BOOLEAN: aggField = new BooleanField(); break;
            case SUBNETADDRESS: aggField = new SubnetAddressField(); break;
            default: throw new IllegalArgumentException("unknown type=" + type);
        }

        return aggField;
    }

    public static AggField toAggField(String builderName, String value) throws ConfigurationException {
        // Searches the key builders first and then the value builders, so a name defined in both
        // resolves to the key builder; a name found in neither raises a ConfigurationException.
        Builder b = (Builder)Configuration.getInstance().getKeyBuilderMap().get(builderName);
        if (b == null) b = (Builder)Configuration.getInstance().getValueBuilderMap().get(builderName);
        if (b == null) throw new ConfigurationException("not found: " + builderName);

        return toAggField(b,value);
    }

    public static AggField toAggField(Builder b, String value) throws ConfigurationException {
        // Every failure, whether a parse error or an unknown type code, is rethrown as a
        // ConfigurationException naming the builder, the raw value and the type. For example, an
        // INTEGER builder given 12x fails in Long.parseLong and reports type=integer.
        try {
            AggField aggField;

            switch(b.getType()) {
                case INTEGER:
                    aggField = new IntegerField();
                    ((IntegerField)aggField).setValue(Long.parseLong(value));
                    break;
                case IPADDRESS: 
                    aggField = new InetAddressField();
                    ((InetAddressField)aggField).setValue(LiteInetAddress.getByName(value));
                    break;
                case STRING:
                    aggField = new StringField();
                    ((StringField)aggField).setValue(value);
                    break;
                // A UTC value is parsed as a plain long number, exactly as INTEGER is.
                case UTC:
                    aggField = new IntegerField();
                    ((IntegerField)aggField).setValue(Long.parseLong(value));
                    break;
                case BYTEARRAY:
                    // The bytes are given as hex text and decoded by HexString.
                    aggField = new ByteArrayField();
                    ((ByteArrayField)aggField).setValue(HexString.parseHexString(value));
                    break;
                case FLOAT:
                    aggField = new FloatField();
                    ((FloatField)aggField).setValue(Float.parseFloat(value));
                    break;
                case MACADDRESS:
                    aggField = new MacAddressField();
                    ((MacAddressField)aggField).setValue(MacAddress.parseMacAddress(value));
                    break;
                // Boolean.parseBoolean never fails: only true, in any letter case, gives true, and
                // every other text, even yes, gives false.
                case BOOLEAN:
                    aggField = new BooleanField();
                    ((BooleanField)aggField).setValue(Boolean.parseBoolean(value));
                    break;
                case SUBNETADDRESS:
                    aggField = new SubnetAddressField();
                    ((SubnetAddressField)aggField).setValue(SubnetAddress.parseSubnetAddress(value));
                    break;
                default: throw new IllegalArgumentException("unknown type=" + b.getType());
            }

            return aggField;
        } catch (Exception ex) {
            throw new ConfigurationException(
                "builder=" + b.getName() + 
                ", value=" + value +
                ", type=" + toString(b.getType())
                ,ex);
        }
    }
}
