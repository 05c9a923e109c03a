/*
 * Describes a NetFlow field by name, aliases, id, enterprise number and one of six value types,
 * and pairs it with a key of id and enterprise number. FieldInfo hands hashCode, compareTo and
 * equals to that key, so fields are ordered and matched by id and enterprise alone. The nested key
 * can be reinitialized in place, so one instance can be reused for repeated lookups.
 */
package com.cisco.nm.decap.nfc;

import java.util.ArrayList;
import java.util.List;

/**
 * Information relating to a NetFlow field: its name, aliases, id,
 * enterprise number and value type.
 */
public class FieldInfo implements Comparable {
	public static final int INTEGER_TYPE = 1;
	public static final int IPADDRESS_TYPE = 2;
	public static final int UTF8_STRING_TYPE = 3;
	public static final int BYTE_ARRAY_TYPE = 4;
	public static final int FLOAT_TYPE = 5;
	public static final int MACADDRESS_TYPE = 6;

	/**
	 * Enterprise number 0 marks a standard field, which is shown by its plain name or id with no
	 * enterprise part.
	 */
	public static final int NO_ENTERPRISE_NUM = 0;

	/**
	 * Key used to look up fields by field id and enterprise number.
	 */
	public static class LookupKey implements Comparable {
		private int fieldId;
		private int enterpriseNum;

		public LookupKey() {
		}

		public LookupKey(int fieldId, int enterpriseNum) {
			initialize(fieldId, enterpriseNum);
		}

		/**
		 * Changing a key while it is stored in a hash-based map leaves it filed under its old
		 * hash.
		 */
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

		@Override
		public int hashCode() {
			int hash;
			// A standard field hashes to its id; for example, enterprise 9 with id 12 gives 9 * 31
			// + 12 = 291.
			if (enterpriseNum == 0) {
				hash = fieldId;
			} else {
				hash = (enterpriseNum * 31) + fieldId;
			}
			return hash;
		}

		@Override
		public int compareTo(Object o) {
			LookupKey it = (LookupKey) o;
			// Orders by enterprise number first, then by field id; for example, (9, 12) against
			// (9, 5) gives 12 - 5 = 7.
			int result = enterpriseNum - it.enterpriseNum;

			// if enterpriseNum is the same, use fieldId
			if (result == 0)
				result = fieldId - it.fieldId;

			return result;
		}

		@Override
		public boolean equals(Object o) {
			return (compareTo(o) == 0);
		}

		@Override
		public String toString() {
			
			// Gives "12" for a standard field, or "enterprise=9, id=12" otherwise.
			return enterpriseNum == FieldInfo.NO_ENTERPRISE_NUM ? "" + fieldId : ("enterprise=" + enterpriseNum + ", id=" + fieldId);
		}
	}

	private final String defaultName_;
	/**
	 * getAliases returns this list itself, so changes made through it change the field.
	 */
	private final ArrayList aliases_ = new ArrayList(0);
	private final int id_;
	private final int enterpriseNum_;
	private final int type_;
	private final LookupKey lookupKey_;

	public FieldInfo(String name, int id, int enterpriseNum, int type) {
		defaultName_ = name;
		id_ = id;
		enterpriseNum_ = enterpriseNum;
		lookupKey_ = new LookupKey(id, enterpriseNum);
		// Any type outside the six constants throws, so type_ always holds one of them.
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
			throw new IllegalArgumentException("invalid type: " + type);
		}
	}

	/**
	 * Name, aliases and type play no part in hashing, ordering or equality.
	 */
	public int hashCode() {
		return lookupKey_.hashCode();
	}

	public int compareTo(Object o) {
		FieldInfo it = (FieldInfo) o;
		return lookupKey_.compareTo(it.lookupKey_);
	}

	public boolean equals(Object o) {
		return (compareTo(o) == 0);
	}

	public String getName() {
		return defaultName_;
	}

	/**
	 * Get field name, qualified with enterprise-id if the entry has one.
	 * 
	 * @param fieldInfo
	 * @return Field name, qualified by enterprise if the entry has one.
	 */
	public static String getEnterpriseQualifiedName(FieldInfo fieldInfo) {
		String name;
		if (fieldInfo.getEnterpriseNum() == NO_ENTERPRISE_NUM) {
			name = fieldInfo.getName();
		} else {
			// For example, enterprise 9 and name "foo" give "(enterprise=9) foo".
			name = "(enterprise=" + fieldInfo.getEnterpriseNum() + ") "
					+ fieldInfo.getName();
		}
		return name;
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
