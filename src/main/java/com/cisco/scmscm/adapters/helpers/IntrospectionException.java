package com.cisco.scmscm.adapters.helpers;

/**
 * Notification that an exception was thrown when trying to introspect an
 * Adapter.
 */

public class IntrospectionException
    extends Exception
{
    /**
     * Checked exception thrown by AdapterAttributeInfo when the getter or setter does not fit the
     * bean pattern.
     */
    public IntrospectionException()
    {
        super();
    }

    public IntrospectionException(String message)
    {
        super(message);
    }
}
