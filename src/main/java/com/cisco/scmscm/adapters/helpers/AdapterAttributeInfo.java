package com.cisco.scmscm.adapters.helpers;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Describes one adapter attribute: its type name, read/write rights and, for beans, its accessor
 * methods. The methods are transient, so a deserialized copy keeps only the name, type and flags.
 */
public class AdapterAttributeInfo
    extends AdapterFeatureInfo
    implements Serializable, Cloneable
{
    // The attribute's type (as a fully qualified class name)
    private String attributeType;
    
    // These fields indicate if the attribute is Read or Write
    private boolean isWrite = false;
    private boolean isRead = false;

    // True if "is" methods are being used for Read
    private boolean is = false;
    
    // The read method for this Attribute
    private transient Method readMethod;

    // The write method for this Attribute
    private transient Method writeMethod;
    

    /**
     * Constructs an AdapterAttributeInfo from an explicit description.
     */
    public AdapterAttributeInfo(String name, String typeName, String description,
                                boolean readable, boolean writable, boolean isIs)
    {
        super(name, description);
        
        // An "is" getter is accepted only for a readable attribute whose type is "boolean" or
        // "java.lang.Boolean"; otherwise this constructor throws IllegalArgumentException.
        attributeType = typeName;
        isRead = readable;
        isWrite = writable;
        
        // Validate
        if (isIs && !readable)
                throw new IllegalArgumentException("Cannot have an \"is\" getter for a non-readable attribute.");
        else if (isIs && !typeName.equals("java.lang.Boolean") && !typeName.equals("boolean"))
                throw new IllegalArgumentException("Cannot have an \"is\" getter for a non-boolean attribute.");

        is = isIs;
    }


    /**
     * Constructs a AdapterAttributeInfo object for a java bean.
     */
    public AdapterAttributeInfo(String attrName,
                                String attrDescription,
                                             Method getter,
                                             Method setter)
        throws IntrospectionException
    {
        super(attrName, attrDescription);
        
        // Initialize the fields
        readMethod = getter;
        // Either method may be null. Both must be stored before the find calls below, which read
        // them from the fields.
        writeMethod = setter;
        
        // Get the attribute type and rights from the supplied methods
        findAttributeType();
        // Here the "is" flag comes from the getter's name alone, with no check of the type, unlike
        // the explicit constructor.
        findAttributeRights();
    }
    
    
    /**
     * Makes a copy of the AdapterAttributeInfo.
     */
    public Object clone () {
        try {
            // Shallow copy: the clone shares the same accessor Method objects.
            return super.clone();
        } 
        catch (CloneNotSupportedException ex) {
            // This should never happen ! 
            return null;
        }
    }
    
    
    /**
     * Retrieves the attribute's type as a fully qualified type name.
     */
    public String getType() 
    {
        return attributeType;
    }
    
    
    /**
     * Whether the attribute is readable.
     */
    public boolean isReadable() {
        return isRead;
    }

    
    /**
     * Whether the attribute is writable.
     */
    public boolean isWritable() {
        return isWrite;
    }
    
    
    /**
     * Whether the Read method for the attribute is of the 
     * form "isPropertyName".
     */
    public boolean isIs() {
        return is;
    }

    
    /*
     * Derives the read/write rights from the supplied accessor methods.
     */
    private void findAttributeRights()
    {
        if (readMethod != null)
        {
            isRead = true;
            if (readMethod.getName().startsWith("is"))
                is = true;
        }
    
        if (writeMethod != null)
            isWrite = true;
    }

    
    /*
     * Derives the attribute type from the getter's return type and the
     * setter's single parameter, following JavaBean design patterns.
     */
    private void findAttributeType() throws IntrospectionException
    {
        Class attributeTypeClass = null;
        
        try {
            attributeType = null;
            
            // A getter must take no arguments and must not return void. A setter must take exactly
            // one argument. When both exist, the setter's parameter must be the very same class as
            // the getter's return type, so an int getter with an Integer setter is a mismatch.
            if (readMethod != null)
            {
                if (readMethod.getParameterTypes().length != 0)
                {
                    throw new IntrospectionException("bad read method arg count");
                }
                
                attributeTypeClass = readMethod.getReturnType();
                
                if (attributeTypeClass == Void.TYPE)
                {
                    throw new IntrospectionException("read method " + readMethod.getName() + " returns void");
                }
            }
            
            if (writeMethod != null)
            {
                Class params[] = writeMethod.getParameterTypes();
                if (params.length != 1)
                {
                    throw new IntrospectionException("bad write method arg count");
                }
                
                if (attributeTypeClass != null && attributeTypeClass != params[0])
                {
                    throw new IntrospectionException("type mismatch between read and write methods");
                }

                attributeTypeClass = params[0];
            }
        }
        catch (IntrospectionException ex)
        {
            throw(ex);
        }
        
        // Class.getName gives, for example, "int" for int, "java.lang.String" for String and "[I"
        // for int[].
        attributeType = attributeTypeClass.getName();
    }
}
