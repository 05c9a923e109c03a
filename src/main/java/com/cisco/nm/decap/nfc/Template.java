/*
 * Describes the layout of one record template as an ordered array of fields, each with an id, an
 * optional enterprise number, an offset and a length, and lets callers find a field by id and
 * enterprise number. The constructor indexes the fields into a map keyed by FieldInfo.LookupKey
 * and collects the positions of variable-length fields. For templates whose fields are all
 * fixed-length, it checks that the last field ends where the record ends. dataSize() derives the
 * record length from the last field alone.
 */
package com.cisco.nm.decap.nfc;

import java.util.HashMap;
import java.util.Map;

public class Template {
    
    public static class Field {        
        public Field(int id, int offset, int len) {
            this.id = id;
            this.offset = offset; 
            this.len = len;
            this.enterpriseNum = 0;
            this.isVarLengthField = false;
            this.hasEnterpriseNum = false;
        }
        
        public Field(int id, int offset, int len, boolean isVarLengthField, int enterpriseNum, boolean hasEnterpriseNum) {
            this.id = id;
            this.offset = offset;            
            this.len = isVarLengthField ? 0 : len; // the length is unknown at construction time in this case
            this.enterpriseNum = hasEnterpriseNum ? enterpriseNum : 0; // no enterpriseNum is no enterpriseNum :-)
            this.isVarLengthField = isVarLengthField;
            this.hasEnterpriseNum = hasEnterpriseNum;
        }
        
        public final int id;
        /**
         * Left writable, unlike id; a variable-length field starts with len 0.
         */
        public int offset, len;
        public final int enterpriseNum;
        
        public final boolean isVarLengthField, hasEnterpriseNum;
    }
    
    public Field get(FieldInfo.LookupKey lookupKey) { return (Field) idToFieldMap_.get(lookupKey); }
    public Field[] getFields() { return fields_; }
    
    /**
     * Uses -1 as the template id when none is given.
     */
    public Template(Field[] fields) {
        this(-1, fields);
    }

    public Template(int id, Field[] fields) {
        id_ = id;
        fields_ = fields;
        
        int maxSize = 0, numVarLengthFields = 0;
        
        // Sized for the worst case, where every field is variable-length, then trimmed to the real
        // count below.
        int[] varLengthFieldIndexes = new int[fields.length];   // we can't set it until we know how many varfields there are
                       
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            // Fields with the same id and enterprise number overwrite each other here, so get()
            // returns the last of them while fields_ keeps them all.
            idToFieldMap_.put(new FieldInfo.LookupKey(field.id, field.enterpriseNum), field);
            
            int thisSize = field.offset + field.len;
            if (thisSize > maxSize) maxSize = thisSize;
            
            if (field.isVarLengthField)
                varLengthFieldIndexes[numVarLengthFields++] = i;
        }
        
        varLengthFieldIndexes_ = new int[numVarLengthFields];
        for (int i = 0; i < numVarLengthFields; ++i)
            varLengthFieldIndexes_[i] = varLengthFieldIndexes[i];
        
        // For fixed-length templates the furthest field end must be the last field's end; e.g.
        // fields (0,4),(4,2) give 6 and 6, but the order (4,2),(0,4) gives 6 against 4 and throws.
        // Templates with variable-length fields skip the check, since those lengths are still 0
        // here.
        if (!containsVarLengthFields() && maxSize != dataSize())
            throw new IllegalArgumentException("sum of lengths=" + maxSize + ", last field offset+length=" + dataSize());
    }
    
    public int dataSize() {
        if (fields_.length == 0) return 0;
        Field lastField = fields_[fields_.length - 1];
        return lastField.offset + lastField.len;
    }
    
    public int fieldCount() { return fields_.length; }
    
    public int getId() { return id_; }
    
    public boolean containsVarLengthFields() { return varLengthFieldIndexes_.length > 0; }
    
    public int[] getVarLengthFieldIndexes() { return varLengthFieldIndexes_; }
    
    private final Map idToFieldMap_ = new HashMap();
    private final Field[] fields_;
    private final int id_;
    private final int[] varLengthFieldIndexes_;
}
