package com.cisco.scmscm.adapters.custom;

import com.cisco.scmscm.adapters.custom.config.CFField;
import com.cisco.scmscm.adapters.custom.config.CustomRDR;
import com.cisco.scmscm.adapters.custom.parser.IParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <P>
 * This class builds the output rdrs of one custom rdr configuration
 * from the input rdr values and passes them to the configured sink.
 * </p>
 *
 */

public class CustomProcessor {

    /**
     * Sets the sinkId attribute to the {@link #sinkId}
     * variable
     * 
     * @param sinkId -
     *            The name of the sinkId
     */
    public void setSinkId(String sinkId) {
        this.sinkId = sinkId;
    }

    /**
     * Returns the name of the sinkId value
     */
    public String getSinkId() {
        return sinkId;
    }
    
    /**
     * Sets the rdrTag attribute to the {@link #rdrTag} variable
     * 
     * @param rdrTag -
     *            the tag
     */
    public void setRdrTag(Long rdrTag) {
        this.rdrTag = rdrTag;
    }
    public Long getRdrTag() {
        return rdrTag;
    }

    public void setRdrHeader(String rdrHeader) {
        this.rdrHeader = rdrHeader;
    }
    public String getRdrHeader() {
        return rdrHeader;
    }

    /**
     * <p>
     * Loads the rdr,fields values, adapter specific header field and other 
     * values
     * </p>
     * 
     * @param rdr
     *            a CustomRDR object.
     */
    public void loadCustomConfig(CustomRDR rdr, IParser aParser) {
        // Builds the header line once. Field names a and b give "a,b\n", or "RECORD_SOURCE,a,b\n"
        // when includeRecordSource is true. With no fields and no record source, deleteCharAt(0)
        // throws on the empty builder.
        setRdrTag(rdr.getTag());
        setSinkId(rdr.getSinkId());
        setParser(aParser);
        StringBuilder buffer = new StringBuilder();
        if (CustomAdapter.includeRecordSource) {
           buffer.append("RECORD_SOURCE");
        }
        
        // The output array has one slot per configured field, so every outindex must lie in
        // 0..n-1.
        numOfIdFields = rdr.getRDRFields().getFields().size();
        constMap = new HashMap<Integer, String>();
        exprMap = new HashMap<Integer, CustomFields>();
        regexMap = new HashMap<Integer, CustomFields>();
        classMap = new HashMap<Integer, CustomFields>();
        rdrDirectMap = new HashMap<Integer,Integer>();
        for (int i = 0; i < numOfIdFields; i++) {
            CFField cfield = (CFField) rdr.getRDRFields().getFields().get(i);
            String expr = cfield.getExpr();
            String regex = cfield.getRegex();
            String constant = cfield.getConstant();
            String rdrIndex = cfield.getRdrindex();
            Integer outIndex = cfield.getOutindex();
            String type = cfield.getType();
            String classId = cfield.getClassid();
            // A field may match more than one rule. doCustomProcessing fills constants, direct
            // copies, expressions, regexes and transforms in that order, so later passes overwrite
            // earlier ones for the same outindex. A field with both expr and regex matches no
            // rule, and its slot stays null.
            if ((constant != null) && (expr == null)) {
                constMap.put(outIndex, constant);
            }
            if ((rdrIndex != null) && (regex == null) && (expr == null) && (constant == null)) {
                rdrDirectMap.put(outIndex, Integer.valueOf(rdrIndex));
            }
            if ((expr != null) && (regex == null)) {
                fields = new CustomFields();
                rdrFields = getRDRFields(expr);
                fields.setExpr(expr);
                fields.setType(type);
                fields.setConstant(constant);
                fields.setRdrFields(rdrFields);
                exprMap.put(outIndex, fields);
            }
            if (regex != null && rdrIndex != null && expr == null) {
                fields = new CustomFields();
                fields.setRdrIndex(Integer.valueOf(rdrIndex));
                fields.setType(type);
                fields.setRegexPattern(regex);
                regexMap.put(outIndex, fields);
            }
            if (classId != null && rdrIndex != null && (regex == null) && (expr == null)) {
                fields = new CustomFields();
                fields.setRdrIndex(Integer.valueOf(rdrIndex));
                fields.setType(type);
                Method m = null;
                transform = null;
                try {
                    // classid must name a class with a static no-argument getInstance() that
                    // returns an ITransform; it is looked up once here, not for each RDR.
                    m = Class.forName(classId).getDeclaredMethod("getInstance",new Class[]{});
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (NoSuchMethodException e1) {
                    e1.printStackTrace();
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
                try {
                    transform = (m == null) ? null : (ITransform) m.invoke(null, new Object[]{});
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                if (transform != null) {
                    fields.setInvoke(transform);
                    classMap.put(outIndex, fields);
                }
            }
            buffer.append(',');
            buffer.append(cfield.getName());
            
        }
        
        if (!CustomAdapter.includeRecordSource) {
            buffer.deleteCharAt(0); // remember that we first append , then the field-name. This 
        }  // results in a leading , which this line removes if we don't want record source
        buffer.append("\n");
        setRdrHeader(buffer.toString());
    }

    /**
     * This method is to construct customer defined fields in the final output Rdr, taking the fields from inputrdr
     */
    public void processRDR(int sceIP,Object[] inRdrvals, IParser aParser){
        Object[] outRDRVals = null;
        outRDRVals = doCustomProcessing(inRdrvals,aParser);
        ISink sink = (ISink)CustomAdapter.sinks.get(sinkId);
        sink.processRDROutput(Arrays.asList(outRDRVals),getRdrHeader(),sceIP);
    }
    private Object[] doCustomProcessing(Object[] inRdrvals, IParser parser){

        // Slots that no rule fills are left null in the output.
        int outFields = numOfIdFields;
        Object[] outRdrVals = new Object[outFields];
        //Assign constants into outRdrVals
        for (Integer idx:constMap.keySet()) {
            outRdrVals[idx] = constMap.get(idx);
        }
        //Assign rdr fields with no expressions and regular expressions to output Rdr
        for (Integer idx:rdrDirectMap.keySet()) {
            outRdrVals[idx] = inRdrvals[rdrDirectMap.get(idx)];
        }
        //Process the input expression 
        for (Integer idx:exprMap.keySet()) {

            CustomFields fields = exprMap.get(idx);
            Map<String,Object> variables = new HashMap<String,Object>();

            String expr = fields.getExpr();
            String type = fields.getType();
            String constant = fields.getConstant();

            // Without a constant, variables keep the input value types. With a constant, each
            // referenced field is passed as its toString() together with FC; for example, "F2+FC"
            // with constant "x" gets F2 as a string and FC as "x".
            rdrFields = fields.getRdrFields();
            //For expressions in which constant field doesn't exist
            if (constant == null) {
                for (Integer i : rdrFields) {
                    variables.put("F" + i, inRdrvals[i]);
                }
            } else {
                for (Integer i : rdrFields) {
                    variables.put("F" + i, inRdrvals[i].toString());
                }
                variables.put("FC", constant);
            }
            // Passing the expression and variables to evalute() which performs operations on variables based on
            // the given expression/return the object with proper data type
            outRdrVals[idx] = parser.evalute(expr, variables,type);
        } 
        //For regular expressions.
        for (Integer idx:regexMap.keySet()) {               
            CustomFields fields = regexMap.get(idx);
            Integer id = fields.getRdrIndex();
            String pattern = fields.getRegexPattern();
            // The pattern is compiled for each RDR. The output joins all matches; for example,
            // "\\d+" on "a12b3" gives "123", and no match gives "".
            String str = inRdrvals[id].toString();

            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(str);
            StringBuilder builder = new StringBuilder();
            while (m.find()) {
                builder.append(m.group());
            }

            outRdrVals[idx] = builder.toString();
        } 
        //For transformations
        for (Integer idx:classMap.keySet()) {
            CustomFields fields = classMap.get(idx);
            Integer i = fields.getRdrIndex();
            ITransform transform = fields.getInvoke();
            try {
                // An IllegalArgumentException from the transform leaves this slot null.
                outRdrVals[idx] = transform.getTransformed(inRdrvals[i]);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } 
        } 
        return outRdrVals;   

    }
    /*
     * This method returns the fields of the input rdr 
     */
    private List<Integer> getRDRFields(String expr){
        // Collects the digits after each "F"; "F3*F12" gives [3, 12]. "FC" has no digits and is
        // not collected.
        rdrFields = new ArrayList<Integer>();

        Matcher m = pattern.matcher(expr);
        while (m.find()) {
            String str = m.group();
            Integer index = Integer.valueOf(str.replace("F", ""));
            rdrFields.add(index);
        }
        return rdrFields;

    }
    public void setParser(IParser parser) {
        this.parser = parser;
    }
    public IParser getParser() {
        return parser;
    }

    private Long rdrTag;
    private String sinkId;
    private int numOfIdFields;
    private String rdrHeader = null;
    CustomFields custom = null;
    private IParser parser = null;
    Pattern pattern = Pattern.compile("F\\d+");
    List <Integer> al = null;
    CustomFields fields = null;
    Map<Integer, String> constMap = null;
    Map<Integer, CustomFields> exprMap = null;
    Map<Integer, CustomFields> regexMap = null;
    Map<Integer, CustomFields> classMap = null;
    Map<Integer,Integer> rdrDirectMap = null;
    List<Integer> rdrFields = null;
    ITransform transform = null;

}
