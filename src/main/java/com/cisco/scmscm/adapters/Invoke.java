package com.cisco.scmscm.adapters;

import java.io.Serializable;

/**
 * Invoke class represents a function, it's signature and 
 * it's parameter list. Used for advanced functionality
 * (adapter dynamically calls functions through the Invoke class)
 */
public class Invoke implements Serializable {
    
	private String funcName;
    private String[] signature;
    private Object[] params;
  

    
    /**
     * Constructor
     * @param name
     * @param signature
     * @param params
     */
    Invoke(String name, String[] signature, Object[] params)
    {
        this.funcName = name;
        this.signature = signature;
        this.params = params;
    }


	/**
	 * return the function's name
	 * @return function name
	 */
	public String getFuncName() {
		return funcName;
	}

    /**
	 * return the signature
	 * @return
	 */
    public String[] getSignature() {
        return signature;
    }
    
    /**
	 * return the paramters
	 * @return
	 */
    public Object[] getParams() {
        return params;
    }
}
