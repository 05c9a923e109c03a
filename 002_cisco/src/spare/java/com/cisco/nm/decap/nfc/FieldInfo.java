/*
 * Describes one flow record field by its numeric id, an enterprise number (zero for none) and one
 * of six value types, along with a default name and any number of aliases. Hashing, ordering and
 * equality all delegate to a LookupKey built from the id and enterprise number. Two FieldInfo
 * objects with the same pair therefore count as equal whatever their names or types. LookupKey can
 * also be created empty and refilled through initialize.
 */
package com.cisco.nm.decap.nfc;

import java.util.ArrayList;
import java.util.List;

public class FieldInfo implements Comparable {
	public static final int INTEGER_TYPE = 1;
	public static final int IPADDRESS_TYPE = 2;
	public static final int UTF8_STRING_TYPE = 3;
	public static final int BYTE_ARRAY_TYPE = 4;
	public static final int FLOAT_TYPE = 5;
	public static final int MACADDRESS_TYPE = 6;

	public static final int NO_ENTERPRISE_NUM = 0;

	/**
	 * Identity of a field as the pair of field id and enterprise number. Both parts feed hashCode,
	 * compareTo and equals.
	 */
	public static class LookupKey implements Comparable {
		private int fieldId;
		private int enterpriseNum;
		public LookupKey() {
		}
		public LookupKey(int fieldId, int enterpriseNum) {
			initialize(fieldId, enterpriseNum);
		}
		public void initialize(int fieldId, int enterpriseNum) {
			this.fieldId = fieldId;
			this.enterpriseNum = enterpriseNum;
		}
		public int getFieldId() {
			return fieldId;
		}
		public int getEnterpriseNum() {
			return enterpriseNum;
		}
		/**
		 * With no enterprise number the hash is just the field id. Otherwise, for example,
		 * enterprise 9 and id 12 give 9*31+12 = 291.
		 */
		public int hashCode() {
			int hash;
			if (enterpriseNum == NO_ENTERPRISE_NUM) {
				hash = fieldId;
			} else {
				hash = enterpriseNum * 31 + fieldId;
			}
			return hash;
		}
		/**
		 * Orders by enterprise number first, then by field id. The argument is cast to LookupKey,
		 * and equals reuses this method, so equality holds exactly when the result is zero.
		 */
		public int compareTo(Object o) {
			LookupKey it = (LookupKey)o;
			int result = enterpriseNum - it.enterpriseNum;
			if (result == 0) {
				result = fieldId - it.fieldId;
			}
			return result; 
		}
		public boolean equals(Object o) {
			return compareTo(o) == 0;
		}
		public String toString() {
			// Prints "12" for a standard field with id 12, or "enterprise=9, id=12" otherwise.
			return (enterpriseNum == NO_ENTERPRISE_NUM) ? (""+fieldId) : ("enterprise="+enterpriseNum+", id="+fieldId);
		}
	}
	
    private final String defaultName_;
    /**
     * Starts with zero capacity. getAliases hands out this same list, so callers see later
     * additions.
     */
    private final ArrayList aliases_ = new ArrayList(0);
    private final int id_;
    private final int enterpriseNum_;
    private final int type_;
    /**
     * Built once in the constructor from id and enterpriseNum, and carries all identity for
     * hashCode, compareTo and equals.
     */
    private final LookupKey lookupKey_;

	public FieldInfo(String name, int id, int enterpriseNum, int type) {
    	defaultName_ = name;
    	id_ = id;
    	enterpriseNum_ = enterpriseNum;
    	lookupKey_ = new LookupKey(id, enterpriseNum);
        // Only the six type constants are accepted and any other value throws
        // IllegalArgumentException, so type_ always holds one of them.
        switch (type) {
	        case INTEGER_TYPE:
	        case IPADDRESS_TYPE:
	        case UTF8_STRING_TYPE:
	        case BYTE_ARRAY_TYPE:
	        case FLOAT_TYPE:
	        case MACADDRESS_TYPE:
	        	type_ = type;
	        	break;
	        default:
	            throw new IllegalArgumentException("invalid type: "+type);
        }
	}
	
	public int hashCode() {
		return lookupKey_.hashCode();
	}
	
	public int compareTo(Object o) {
		FieldInfo it = (FieldInfo)o;
		return lookupKey_.compareTo(it.lookupKey_); 
	}
	
	public boolean equals(Object o) {
		return compareTo(o) == 0;
	}
	
	public String getName() {
		return defaultName_;
	}

	/**
	 * Returns the bare name for standard fields; otherwise it adds a prefix, for example
	 * "(enterprise=9) bytes".
	 */
	public static String getEnterpriseQualifiedName(FieldInfo fieldInfo) {
		if (fieldInfo.getEnterpriseNum() == NO_ENTERPRISE_NUM) {
			return fieldInfo.getName();
		} else {
			return "(enterprise="+fieldInfo.getEnterpriseNum()+") "+fieldInfo.getName();
		}
	}

	public void addAlias(String alias) {
		aliases_.add(alias);
	}
	public List getAliases() {
		return aliases_;
	}
	
	public int getId() {
		return id_;
	}

	public int getEnterpriseNum() {
		return enterpriseNum_;
	}
	
	public int getType() {
		return type_;
	}

	public boolean isIPAddressType() {
		return type_ == IPADDRESS_TYPE;
	}
	
    public boolean isUTF8StringType() {
    	return type_ == UTF8_STRING_TYPE;
    }
    
    public boolean isByteArrayType() {
    	return type_ == BYTE_ARRAY_TYPE;
    }
    
    public boolean isFloatType() {
    	return type_ == FLOAT_TYPE;
    }
    
    public boolean isMacAddressType() {
    	return type_ == MACADDRESS_TYPE;
    }
}
