/*
 * Stands in for the outside management framework: an error that a network device's native code
 * reports.
 */
package com.pcube.management.framework.functionality;

public class NativeMethodStatusFailException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorNumber;
    private final String errorDetailedDesc;
    private final String nativeFunctionName;

    public NativeMethodStatusFailException(int errorNumber, String errorDesc, String errorDetailedDesc, String nativeFunctionName) {
        super(errorDesc);
        this.errorNumber = errorNumber;
        this.errorDetailedDesc = errorDetailedDesc;
        this.nativeFunctionName = nativeFunctionName;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public String getErrorDesc() {
        return getMessage();
    }

    public String getErrorDetailedDesc() {
        return errorDetailedDesc;
    }

    public String getNativeFunctionName() {
        return nativeFunctionName;
    }
}
