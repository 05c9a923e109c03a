/*
 * Stands in for the outside command-line framework: the parser of a command-line utility, with the
 * options every utility has (help, verbose, the agent to connect to) and the rules between options.
 */
package com.pcube.management.clu.args;

import com.pcube.management.clu.operation.Operation;
import com.pcube.management.framework.client.SessionObject;

import jargs.gnu.CmdLineParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionArgParser extends CmdLineParser {
    protected static final CmdLineParser.Option OPTION_HELP = new CmdLineParser.Option.BooleanOption('h', "help");
    private static final CmdLineParser.Option OPTION_VERBOSE = new CmdLineParser.Option.BooleanOption('v', "verbose");
    private static final IpAndPortOption OPTION_CONNECTION = new IpAndPortOption("connection");

    private final List<CmdLineParser.Option[]> exclusiveGroups = new ArrayList<CmdLineParser.Option[]>();
    private final List<CmdLineParser.Option[]> needs = new ArrayList<CmdLineParser.Option[]>();
    private boolean noArgsAllowed;
    private boolean verbose;
    private Object[] connection;

    public ConnectionArgParser() {
        addOption(OPTION_HELP);
        addOption(OPTION_VERBOSE);
        addOption(OPTION_CONNECTION);
    }

    /** At most one of the two options may be given. */
    protected void mutualExclusiveOptionGroup(CmdLineParser.Option first, CmdLineParser.Option second) {
        mutualExclusiveOptionGroup(new CmdLineParser.Option[] { first, second });
    }

    /** At most one of the options may be given. */
    protected void mutualExclusiveOptionGroup(CmdLineParser.Option[] group) {
        exclusiveGroups.add(group);
    }

    /** The option may be given only with the required one. */
    protected void needingOption(CmdLineParser.Option option, CmdLineParser.Option required) {
        needs.add(new CmdLineParser.Option[] { option, required });
    }

    /** Whether the utility may run with no arguments at all. */
    protected void setNoArgsAllowed(boolean allowed) {
        noArgsAllowed = allowed;
    }

    /**
     * Parses the arguments and checks the rules between the options; a broken rule throws
     * IllegalArgumentException. jargs hands each option value out once, so the checks read the
     * values and the arguments are then parsed again for getOperation.
     */
    public void parseArguments(String[] args) throws CmdLineParser.OptionException {
        if (args.length == 0 && !noArgsAllowed) {
            throw new IllegalArgumentException("No options given");
        }
        parse(args);
        if (getRemainingArgs().length > 0) {
            throw new IllegalArgumentException("Unexpected argument '" + getRemainingArgs()[0] + "'");
        }
        verbose = getOptionValue(OPTION_VERBOSE) != null;
        connection = (Object[]) getOptionValue(OPTION_CONNECTION);
        Set<CmdLineParser.Option> given = new HashSet<CmdLineParser.Option>();
        List<CmdLineParser.Option[]> rules = new ArrayList<CmdLineParser.Option[]>(exclusiveGroups);
        rules.addAll(needs);
        for (CmdLineParser.Option[] rule : rules) {
            for (CmdLineParser.Option option : rule) {
                if (getOptionValue(option) != null) {
                    given.add(option);
                }
            }
        }
        for (CmdLineParser.Option[] group : exclusiveGroups) {
            List<String> names = new ArrayList<String>();
            for (CmdLineParser.Option option : group) {
                if (given.contains(option)) {
                    names.add("--" + option.longForm());
                }
            }
            if (names.size() > 1) {
                throw new IllegalArgumentException("Options " + names + " can't be given together");
            }
        }
        for (CmdLineParser.Option[] need : needs) {
            if (given.contains(need[0]) && !given.contains(need[1])) {
                throw new IllegalArgumentException("Option --" + need[0].longForm() + " needs --" + need[1].longForm());
            }
        }
        parse(args);
    }

    public boolean getVerbose() {
        return verbose;
    }

    /** The value of the connection option, {InetAddress} or {InetAddress, Integer port}; null when not given. */
    public Object[] getConnection() {
        return connection;
    }

    /** The help operation when help is asked for; else null, and the utility's parser chooses. */
    public Operation getOperation() {
        if (getOptionValue(OPTION_HELP) == null) {
            return null;
        }
        return new Operation() {
            public void run(SessionObject argSession) {
                println(msgFormat.get("usage", null));
            }
        };
    }
}
