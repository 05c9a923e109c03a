package com.cisco.scmscm.adapters.custom;

/**
 * Implementations map one input value to one output value; neither type is constrained by the
 * interface.
 */
public interface ITransform {
	/**
	 * 
	 * @param inputVal the value to transform
	 * @return the transformed value
	 */
	public Object getTransformed(Object inputVal);
}
