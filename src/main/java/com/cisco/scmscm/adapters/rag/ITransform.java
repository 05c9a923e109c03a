/*
 * Maps one value to another, both typed as Object.
 */
package com.cisco.scmscm.adapters.rag;

public interface ITransform
{
   Object getTransformed(Object value);
}
