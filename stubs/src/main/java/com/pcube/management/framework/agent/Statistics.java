/*
 * Stands in for the outside management framework: the agent's Statistics MBean, which publishes
 * every statistics variable with its count, its rate over the last interval and its peak rate.
 */
package com.pcube.management.framework.agent;

import com.pcube.management.framework.functionality.Arguments;
import com.pcube.management.framework.jdmk.ExtendedMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

public class Statistics extends ExtendedMBean {
    private static Logger logcat = Logger.getLogger(Statistics.class);

    /** Seconds between two samples of the variables. */
    static final int RATE_INTERVAL = 10;

    /** Every variable built in this process, by name; a new one replaces one of the same name. */
    private static final Map<String, StatsVar> vars = new ConcurrentSkipListMap<String, StatsVar>();

    private final Map<String, Long> lastValues = new HashMap<String, Long>();
    private final Map<String, Double> rates = new HashMap<String, Double>();
    private final Map<String, Double> peakRates = new HashMap<String, Double>();
    private final Timer timer = new Timer("Statistics", true);

    static void register(StatsVar var) {
        vars.put(var.getName(), var);
    }

    public Statistics() {
        timer.schedule(new TimerTask() {
            public void run() {
                sample();
            }
        }, RATE_INTERVAL * 1000L, RATE_INTERVAL * 1000L);
    }

    protected String getMBeanName() {
        return "Statistics";
    }

    protected void buildDynamicMBeanInfo() {
        MBeanParameterInfo[] name = { new MBeanParameterInfo("name", "java.lang.String", "start or end of the names, null for all") };
        mBeanAttributes = new MBeanAttributeInfo[] {
                new MBeanAttributeInfo("rateInterval", "java.lang.Integer", "Seconds between rate samples", true, false, false) };
        mBeanOperations = new MBeanOperationInfo[] {
                new MBeanOperationInfo("getCounters", "Counts, rates and peak rates by name prefix", name, Arguments[].class.getName(),
                        MBeanOperationInfo.INFO),
                new MBeanOperationInfo("getCountersBySuffix", "Counts, rates and peak rates by name suffix", name,
                        Arguments[].class.getName(), MBeanOperationInfo.INFO),
                new MBeanOperationInfo("resetAllCounters", "Zero all counters", null, "void", MBeanOperationInfo.ACTION) };
        super.buildDynamicMBeanInfo();
    }

    public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {
        if (attributeName.equals("rateInterval")) {
            return Integer.valueOf(RATE_INTERVAL);
        }
        return super.getAttribute(attributeName);
    }

    void stop() {
        timer.cancel();
    }

    private synchronized void sample() {
        for (StatsVar var : vars.values()) {
            try {
                long value = var.getCounter();
                Long last = lastValues.put(var.getName(), value);
                if (last != null) {
                    double rate = (value - last) / (double) RATE_INTERVAL;
                    rates.put(var.getName(), rate);
                    Double peak = peakRates.get(var.getName());
                    peakRates.put(var.getName(), peak == null ? rate : Math.max(peak, rate));
                }
            } catch (RuntimeException e) {
                logcat.debug("Can't sample " + var.getName(), e);
            }
        }
    }

    public Arguments[] getCounters(String prefix) {
        return counters(prefix, true);
    }

    public Arguments[] getCountersBySuffix(String suffix) {
        return counters(suffix, false);
    }

    /**
     * Counts, rates and peak rates, each keyed by variable name, of the variables whose name
     * starts (or ends) with the given text; null matches all. Variables that can't be read are
     * left out.
     */
    private synchronized Arguments[] counters(String match, boolean prefix) {
        List<Object> counts = new ArrayList<Object>();
        List<Object> rateValues = new ArrayList<Object>();
        List<Object> peakValues = new ArrayList<Object>();
        for (StatsVar var : vars.values()) {
            String name = var.getName();
            if (match != null && !(prefix ? name.startsWith(match) : name.endsWith(match))) {
                continue;
            }
            long value;
            try {
                value = var.getCounter();
            } catch (RuntimeException e) {
                logcat.debug("Can't read " + name, e);
                continue;
            }
            counts.add(name);
            counts.add(value);
            rateValues.add(name);
            rateValues.add(rates.getOrDefault(name, 0.0));
            peakValues.add(name);
            peakValues.add(peakRates.getOrDefault(name, 0.0));
        }
        return new Arguments[] { new Arguments(counts.toArray()), new Arguments(rateValues.toArray()),
                new Arguments(peakValues.toArray()) };
    }

    /** Zeroes the counters and forgets the rates. */
    public synchronized void resetAllCounters() {
        for (StatsVar var : vars.values()) {
            try {
                var.reset();
            } catch (RuntimeException e) {
                logcat.debug("Can't reset " + var.getName(), e);
            }
        }
        lastValues.clear();
        rates.clear();
        peakRates.clear();
    }
}
