/*
 * Checks CumulDistReportStepper's labels and its choice of which indexes to report.
 * createStepLabel must show the index with its share of the total as a percentage. It must give
 * 100% when the total is 0 and reject negative input with IllegalArgumentException.
 * isReportingStep must hold at 0, 1 and the total, but not at -1, total-1 or total+1. setUp sets
 * CumulDistReport.scalePoints to 100 before each test.
 */
package com.cisco.scmscm.adapters.topper;

import java.util.concurrent.Callable;

import junit.framework.TestCase;

public class CumulDistReportStepperTest extends TestCase {

	public final void testCreateStepLabel() {
		assertEquals("0 (0%)",CumulDistReportStepper.createStepLabel(0, 1000000));
		assertEquals("1 (1%)",CumulDistReportStepper.createStepLabel(1, 100));
		assertEquals("20 (20%)",CumulDistReportStepper.createStepLabel(20, 100));
		assertEquals("75 (75%)",CumulDistReportStepper.createStepLabel(75, 100));
		// 75/100000000 is 7.5E-5 percent. Java's double formatting switches to E notation for
		// values this small.
		assertEquals("75 (7.5E-5%)",CumulDistReportStepper.createStepLabel(75, 100000000));
		// The exact share is about 4.8600004E-5 percent, so the label is expected to be rounded
		// before it is printed.
		assertEquals("6 (4.86E-5%)",CumulDistReportStepper.createStepLabel(6, 12345678));
		// A zero total is expected to give 100% rather than fail on division by zero.
		assertEquals("0 (100%)",CumulDistReportStepper.createStepLabel(0, 0));

		TestUtils.assertException("negative index", new Callable() { public Object call() throws Exception { return CumulDistReportStepper.createStepLabel(-1,1); } }, IllegalArgumentException.class);
		TestUtils.assertException("negative total", new Callable() { public Object call() throws Exception { return CumulDistReportStepper.createStepLabel(1,-1); } }, IllegalArgumentException.class);
	}

	public final void testCumulDistReportStepper() {
		printout(new CumulDistReportStepper(0));
		printout(new CumulDistReportStepper(12345678));
		// The constructor itself must reject a negative total, so printout never runs its loop.
		TestUtils.assertException(new Callable() { public Object call() throws Exception { printout(new CumulDistReportStepper(-100)); return null; } }, IllegalArgumentException.class);
	}

	/*
	 * Test method for 'com.cisco.scmscm.adapters.topper.CumulDistReportStepper.isReportingStep'
	 */
	public final void testIsReportingStep() {
		int max = 7777777;
		CumulDistReportStepper stepper = new CumulDistReportStepper(7777777);

		assertFalse(stepper.isReportingStep(-1));
		assertTrue(stepper.isReportingStep(0));
		assertTrue(stepper.isReportingStep(1));
		// total-1 is not a reporting step, so reported indexes are sparse near the end and not
		// every index is reported.
		assertFalse(stepper.isReportingStep(max-1));
		assertTrue(stepper.isReportingStep(max));
		assertFalse(stepper.isReportingStep(max+1));
	}

	private void printout(CumulDistReportStepper stepper) {
		long start = System.currentTimeMillis();
		assertNotNull(stepper);
		System.out.println("printing steps for " + stepper.getTotalNumber() + " total number.");
		// The index runs up to and including the total. For 12345678 that makes 12345679 calls,
		// and the elapsed milliseconds are printed afterwards.
		for (int index = 0; index <= stepper.getTotalNumber(); index++) {
			if (stepper.isReportingStep(index)) {
				String label = CumulDistReportStepper.createStepLabel(index, stepper.getTotalNumber());
				assertNotNull(label);
				System.out.println(label);
			}
		}
		System.out.println(""+(System.currentTimeMillis()-start)+" millisec");
	}

	protected void setUp() throws Exception {
		super.setUp();
		// the default number of scale points, which readConf loads through loadCumulativeConfig
		CumulDistReport.scalePoints = 100;
	}

}
