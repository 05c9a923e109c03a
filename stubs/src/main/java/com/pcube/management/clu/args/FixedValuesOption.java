/*
 * Stands in for the outside command-line framework: an option that takes one of a set of words.
 */
package com.pcube.management.clu.args;

import jargs.gnu.CmdLineParser;

import java.util.Arrays;
import java.util.Locale;

public class FixedValuesOption extends CmdLineParser.Option {
    private final String[] allowed;

    public FixedValuesOption(String longForm, String[] allowed) {
        super(longForm, true);
        this.allowed = allowed;
    }

    protected Object parseValue(String value, Locale locale) throws CmdLineParser.IllegalOptionValueException {
        if (!Arrays.asList(allowed).contains(value)) {
            throw new CmdLineParser.IllegalOptionValueException(this, value);
        }
        return value;
    }
}
