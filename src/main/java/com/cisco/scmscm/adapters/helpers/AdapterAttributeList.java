/*
 * Typed ArrayList overloads for AdapterAttribute elements, each delegating to the raw ArrayList
 * method. They overload rather than override, so the inherited add(Object) and addAll(Collection)
 * remain callable and element type is checked only through these signatures.
 */
package com.cisco.scmscm.adapters.helpers;

import java.util.ArrayList;

public class AdapterAttributeList
    extends ArrayList
{
    public AdapterAttributeList()
    {
        super();
    }
    
    public AdapterAttributeList (int initialCapacity)
    {
        super(initialCapacity);
    }
    
    /**
     * Copies the element references of attrs into a new list, so both lists share the same
     * attribute objects.
     */
    public AdapterAttributeList (AdapterAttributeList attrs)
    {
        super(attrs);
    }
    
    public void add (AdapterAttribute newAttr)
    {
        super.add(newAttr);
    }
    
    public void add (int index, AdapterAttribute newAttr)
    {
        super.add(index, newAttr);
    }
    
    public void set (int index, AdapterAttribute newAttr)
    {
        super.set(index, newAttr);
    }

    public boolean addAll (AdapterAttributeList c)
    {
        return super.addAll (c);
    }
    
    public boolean addAll (int index, AdapterAttributeList c)
    {
        return super.addAll (index, c);
    }
}
