package com.cisco.scmscm.adapters.custom;

import java.util.List;

/**
 * Settings of one output field: an expression with the input indexes it uses, a regex on one input
 * field, or a transform of one input field. Settings that do not apply to a field stay null.
 */
public class CustomFields {

    /**
     * @param rdrIndex the rdrIndex to set
     */
    public void setRdrIndex(Integer rdrIndex) {
        this.rdrIndex = rdrIndex;
    }

    /**
     * @return the rdrIndex
     */
    public Integer getRdrIndex() {
        return rdrIndex;
    }

    /**
     * @param expr the expr to set
     */
    public void setExpr(String expr) {
        this.expr = expr;
    }

    /**
     * @return the expr
     */
    public String getExpr() {
        return expr;
    }

    /**
     * @param constant the constant to set
     */
    public void setConstant(String constant) {
        this.constant = constant;
    }

    /**
     * @return the constant
     */
    public String getConstant() {
        return constant;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param regexPattern the regexPattern to set
     */
    public void setRegexPattern(String regexPattern) {
        this.regexPattern = regexPattern;
    }

    /**
     * @return the regexPattern
     */
    public String getRegexPattern() {
        return regexPattern;
    }

    /**
     * @param transform the invoke to set
     */
    public void setInvoke(ITransform transform) {
        this.invoke = transform;
    }

    /**
     * @return the invoke
     */
    public ITransform getInvoke() {
        return invoke;
    }

    private Integer rdrIndex;
    private String expr;
    private String constant;   
    private String type;
    private String regexPattern;
    /**
     * Indexes found in the expression, in order of appearance and with repeats kept; "F1+F1" gives
     * [1, 1].
     */
    private List<Integer> rdrFields;
    private ITransform invoke;

    /**
     * @param rdrFields the rdrFields to set
     */
    public void setRdrFields(List<Integer> rdrFields) {
        this.rdrFields = rdrFields;
    }

    /**
     * @return the rdrFields
     */
    public List<Integer> getRdrFields() {
        return rdrFields;
    }

}
