/*
 * Checked exception that carries only a message and is visible only within this package.
 */
package com.cisco.scmscm.common;

class UnknownOSException extends Exception 
{
    public UnknownOSException(String mesg)
    {
        super(mesg);
    }
}
