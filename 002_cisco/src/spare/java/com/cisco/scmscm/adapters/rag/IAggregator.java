/*
 * Contract for an aggregator that is set up from a CFAggregation spec and fed records through
 * processRDR with a type code and timestamp. It also reports the indices, kinds and units of the
 * fields it accumulates.
 */
package com.cisco.scmscm.adapters.rag;

import com.cisco.scmscm.adapters.rag.config.CFAggregation;
import com.cisco.scmscm.adapters.rag.config.CFField;

import java.util.Date;

public interface IAggregator
{
   public void initializeFromAggregationSpec(CFAggregation aggrSpec);

   public String getAggID();

   public void setAggID(String aggID);

   public int getNumberOfActiveBuckets();

   public void yooHoo();

   public void checkpointAllBuckets();

   public boolean processRDR(int ratTypeInt, Date timeStamp, Object[] recordValues);

   public int getNumOfAccumulatedFields();

   public int[] getAccumulatedFieldsIndices();

   public CFField.Kind[] getAccumulatedFieldsKinds();

   public int[] getAccumulatedFieldsUnits();

   public boolean isDisableUniqueCount();
}
