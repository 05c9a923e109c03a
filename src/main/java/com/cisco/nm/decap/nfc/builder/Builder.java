package com.cisco.nm.decap.nfc.builder;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;

/**
 * Base interface for builders that produce hash
 * keys and values that get accumulated into the aggregation
 * buffer.
 *
 */
public interface Builder
{

    /**
     * Get an AggField to hold the value returned by this value builder.
     * 
     * @return The AggField
     */
    public AggField holderValue ();

    /**
     * Calculate the value for the specified data flow. The value
     * gets stored in the specified aggregation field object.
     * If the value cannot be calculated then the field will be
     * left in the "unset" state.
     * 
     * @param flow  The current data flow.
     * @param currentValue The current value of the field instance.
     * @return The calculated value.
     * @throws Interpreter.FieldNotFoundException
     */
    public AggField getValue (Interpreter.DataFlow flow, AggField currentValue)
        throws Interpreter.FieldNotFoundException;

    /**
     * Get the name of this value.  This is usually defined in the configuration.
     * 
     * @return The name of the key.
     */
    public String getName ();

    /**
     * Get the id of this value.  This is usually defined in the configuration.
     * 
     * @return The id of the value.
     */
    public String getId ();
    
    /**
     * Get the type of the field created by this builder.
     * @return The type.
     */
    public int getType ();

}
