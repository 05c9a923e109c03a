/*
 * Stands in for the outside command-line framework: an option that takes an address and,
 * optionally, a port.
 */
package com.pcube.management.clu.args;

import jargs.gnu.CmdLineParser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * The value is {@code <host>} or {@code <host>:<port>}; it parses to {InetAddress} or
 * {InetAddress, Integer port}.
 */
public class IpAndPortOption extends CmdLineParser.Option {

    public IpAndPortOption(String longForm) {
        super(longForm, true);
    }

    protected Object parseValue(String value, Locale locale) throws CmdLineParser.IllegalOptionValueException {
        int colon = value.indexOf(':');
        try {
            if (colon < 0) {
                return new Object[] { InetAddress.getByName(value) };
            }
            int port = Integer.parseInt(value.substring(colon + 1));
            if (port < 1 || port > 65535) {
                throw new CmdLineParser.IllegalOptionValueException(this, value);
            }
            return new Object[] { InetAddress.getByName(value.substring(0, colon)), port };
        } catch (UnknownHostException e) {
            throw new CmdLineParser.IllegalOptionValueException(this, value);
        } catch (NumberFormatException e) {
            throw new CmdLineParser.IllegalOptionValueException(this, value);
        }
    }
}
