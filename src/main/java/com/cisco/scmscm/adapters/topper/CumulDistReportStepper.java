package com.cisco.scmscm.adapters.topper;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class CumulDistReportStepper {

    /** Used to create step descriptors like "100000 (10%)" */
    private static MessageFormat stepDescriptorFormat;
    
    /** Returns a descriptor for a step. Descriptors are used like labels in reports and logs
     * 
     * For example, cumulative distribution uses "100000 (10%)" to describe the record at
     * the step that is at 10% of distribution line points. */
    public static String createStepLabel(int subsIdx, int totalNumOfSubs) {
        if (totalNumOfSubs < 0) {
            throw new IllegalArgumentException("totalNumOfSubs < 0");
        }
        if (subsIdx < 0) {
            throw new IllegalArgumentException("subsIdx < 0");
        }
        if (totalNumOfSubs < subsIdx) {
            throw new IllegalArgumentException("totalNumOfSubs < subsIdx");
        }
        double ratio;
        // Checked before dividing: when both are 0 this gives ratio 1 instead of NaN from 0/0.
        if (totalNumOfSubs == subsIdx) {
            ratio = 1;
        }
        else {
            ratio = 1d * subsIdx / totalNumOfSubs;
        }
        MessageFormat messageFormat;
        messageFormat = getStepDescriptorFormat();
        String str = messageFormat.format(new Object[] {subsIdx, ratio});
        return str;
    }

    private static MessageFormat getStepDescriptorFormat() {
        // Built once on first use and reused for every label.
        if (stepDescriptorFormat == null) {
            // Choice limits set the precision by ratio: exactly 0 prints a plain percent, below
            // 0.0001 scientific, below 0.01 two decimals, below 0.1 one decimal, otherwise a whole
            // percent. For example, 10 of 100000 gives ratio 0.0001 and "(0.01%)".
            String pattern = "{0,number,integer} ({1,choice,"
                + "0#{1,number,percent}"
                + "|0.0<{1,number,'0.##E0%'}"
                + "|0.0001#{1,number,'#.##%'}"
                + "|0.01#{1,number,'#.#%'}"
                + "|0.1#{1,number,percent}"
                + "})";
            stepDescriptorFormat = new MessageFormat(pattern);
        }
        return stepDescriptorFormat;
    }
    
    public CumulDistReportStepper(int totalNumber) {
        if (totalNumber < 0) {
            throw new IllegalArgumentException("totalNumber < 0");
        }
        this.totalNumber = totalNumber;
        buildSteps();
    }
    
    public int getTotalNumber() {
        return totalNumber;
    }
    
    public boolean isReportingStep(int index) {
        return steps.contains(index);
    }
    
    private static final Logger logcat = Logger.getLogger(CumulDistReportStepper.class);
    
     /* TODO: implement non-logarithmic scale of steps... if needed */
    private void buildSteps() {
        // Only logged; the logarithmic steps below are still built.
        if (!TAAdapter.scaleTypeLogarithmic) {
            logcat.info("'scale_type_logarithmic=false' is not supported");
        }
        /* TODO: don't report record 0 and the record at totalNumber */
        steps = new HashSet<>();
        int max = CumulDistReport.scalePoints-1;
        // Steps are logarithmic: step k is round((N+1)^(k/max) - 1), so k=0 gives 0 and k=max
        // gives N. With N=999 and 4 scale points the steps are 0, 9, 99 and 999. The set drops
        // duplicates that occur among small indices.
        for (double stepIdx = 0; stepIdx <= max; ++stepIdx) {
            double power = Math.pow(totalNumber+1.0, stepIdx/max);
            int val = (int) Math.round(power - 1.0);
            steps.add(val);
        }
    }

    private Set<Integer> steps;
    
    private int totalNumber;

}
