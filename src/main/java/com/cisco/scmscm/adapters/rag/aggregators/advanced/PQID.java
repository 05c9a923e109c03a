package com.cisco.scmscm.adapters.rag.aggregators.advanced;

import com.cisco.scmscm.adapters.rag.aggregators.simple.SimpleBucketID;

/**
 * Key of one top list: element 0 is the index of the topby field, the rest are the bucket's
 * non-topid ID values. Equal values make equal keys.
 */
class PQID extends SimpleBucketID {

	PQID(Object[] vals) {
		super(vals);
	}

	Object getIdValue(int i) {
		return getVals()[i];
	}
}
