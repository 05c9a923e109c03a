package com.cisco.nm.decap.nfc.examples;

import com.cisco.nm.decap.nfc.AggregationScheme;
import com.cisco.nm.decap.nfc.Aggregator;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.OptionDataListeners;
import com.cisco.nm.decap.nfc.Packet;
import com.cisco.nm.decap.nfc.TemplateManager;
import com.cisco.nm.decap.nfc.aggbuf.DeviceToAggBufferMap;
import com.cisco.nm.decap.nfc.aggbuf.DeviceToHashAggBufferMap;
import com.cisco.nm.decap.nfc.writer.AsciiWriter;
import com.cisco.nm.decap.nfc.writer.FilesReadyFile;
import com.cisco.nm.decap.nfc.writer.OutputJob;

import java.io.PrintStream;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An example application that aggregates packet data.
 */
public class aggregate extends ndeget
{
  /** Aggregation scheme. */
  private final AggregationScheme aggScheme;

  /** Aggregator. */
  private final Aggregator aggregator;

  /** Aggregation buffer map for all devices. */
  private final DeviceToAggBufferMap aggBufferMap = new DeviceToHashAggBufferMap();

  /** Ascii writer. */
  private final AsciiWriter writer;

  /** Aggregation output job queue. */
  private final LinkedBlockingQueue<OutputJob> outputQueue = new LinkedBlockingQueue<OutputJob>();

  /** Aggregation time period (milliseconds). */
  private int aggPeriodMillis = 10000;

  /** Aggregation timer thread. */
  private final TimerThread timerThread = new TimerThread();

  /** Aggregation output writer thread. */
  private final WriterThread writerThread = new WriterThread();

  /**
   * Main function.
   * @param args command line arguments
   */
  public static void main(final String[] args)
  {
    try
    {
      aggregate instance = new aggregate(args);
      instance.processPackets();
    }
    catch(Exception ex)
    {
      System.err.println("error: " + ex);
    }
  }

  /**
   * Constructor.
   * @param args command line arguments
   * @throws Exception
   */
  public aggregate(final String[] args) throws Exception
  {
    // The base class consumes the arguments first; the loop below rescans all of them and ignores
    // everything except -aggperiodsecs.
    super(args);
    // parse aggregation arguments
    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equals("-aggperiodsecs"))
      {
        // A flag given without a value makes the next read throw ArrayIndexOutOfBoundsException,
        // which main reports as an error.
        i++;
        // Seconds become milliseconds, so "-aggperiodsecs 30" gives 30000; without the flag the
        // 10000 default stays. This must run before the Aggregator is built, because it receives
        // the period.
        aggPeriodMillis = Integer.parseInt(args[i]) * 1000;
      }
    }
    // make aggregation scheme:
    //   * key fields = destination-ip-address, destination-port
    //   * value fields = packet-count, byte-count
    aggScheme = new AggregationScheme("exampleAggScheme",
      new String[] { "dstaddr-key", "dstport-key" },
      new String[] { "packet-count-value", "byte-count-value" }
    );
    // make aggregator
    aggregator = new Aggregator("exampleAgg", aggScheme, aggBufferMap, aggPeriodMillis);
    // make writer configured to write into c:\\temp directory
    writer = new AsciiWriter("c:/temp");
    // give the interpreter factory the writer's byte-to-char map so that
    // char conversions are done once for all flows
    interpreterFactory.setByteToCharMap(writer.getByteToCharMap());
    // set directory for files-ready file
    FilesReadyFile.instance().setDirectory("c:/temp/filesready");
    // start timer and writer threads
    timerThread.start();
    // Both threads start only after aggregator, writer and the files-ready directory are set,
    // because their run methods use them. They are daemons, so they do not keep the JVM alive once
    // processPackets returns.
    writerThread.start();
  }

  /**
   * Aggregates data flows in place of printing them; template flowsets still go to the
   * TemplateManager so later data can be decoded.
   */
  @Override
  protected void decode(final Packet packet, final PrintStream out, final boolean showPacketData)
  {
    try
    {
      Interpreter interp = interpreterFactory.getInterpreter(packet);

      Interpreter.FlowSetIterator iter = interp.flowSetIterator();
      while(iter.hasNext())
      {
        Interpreter.FlowSet flowSet = iter.next();
        switch(flowSet.type())
        {
          case 0: // data
            Interpreter.DataFlowIterator flowIter = flowSet.dataFlowIterator();
            // Data flowsets that arrive before their template are dropped, not aggregated.
            if(flowIter.getTemplate() != null)
            {
              // synchronize on bufferMap because it is also accessed by the
              // timer thread
              synchronized(aggBufferMap)
              {
                aggregator.aggregate(flowIter);
              }
            }
            break;
          case 1: // template
            TemplateManager.instance().updateDataTemplates(flowSet.templateFlowIterator());
            break;
          case 2: // option template
            TemplateManager.instance().updateOptionTemplates(flowSet.optionTemplateFlowIterator());
            break;
          case 3: // option data
            OptionDataListeners.instance().onOptionData(packet, flowSet.optionDataFlowIterator());
            break;
          default:
            break;
        }
      }
    }
    catch(Interpreter.NDEFormatException ex)
    {
      // A format error stops the rest of this packet; flows already aggregated from it stay in the
      // buffers.
      out.println("error: " + ex);
    }
  }

  /**
   * Aggregation timer thread.
   */
  private class TimerThread extends Thread
  {
    /** Start time. */
    private long startTime;

    /** End time. */
    private long nextEndTime;

    /**
     * Constructor.
     */
    public TimerThread()
    {
      setDaemon(true);
    }

    @Override
    public void run()
    {
      startTime = System.currentTimeMillis();
      // The first period ends one full period after the thread starts.
      nextEndTime = startTime + aggPeriodMillis;
      while(true)
      {
        // calculate time to wait until we reach the end time
        long timeToWait = nextEndTime - System.currentTimeMillis();
        // A sleep cut short leaves now below nextEndTime, so the loop just sleeps again.
        if(timeToWait > 0)
          try { Thread.sleep(timeToWait); }
          catch(InterruptedException ignored) {}
        long now = System.currentTimeMillis();
        // time to flush aggregation buffers?
        if(now >= nextEndTime)
        {
          // local variable to hold aggregation buffer snapshot
          DeviceToAggBufferMap aggBufferSnapshot;
          // synchronize on aggBufferMap because it is also accessed by
          // packet processing thread.  this section is kept very short so that
          // there is minimal delay for other users of the lock.
          synchronized(aggBufferMap)
          {
            // atomically flush all aggregation
            // buffers and return the snapshot to the timer thread
            aggBufferSnapshot = aggBufferMap.flush();
          }
          // anything in the snapshot?
          if(aggBufferSnapshot.size() > 0)
          {
            // enqueue an asynchronous job to write output file
            try
            {
              // The queue is unbounded, so put does not wait for the writer; if interrupted, this
              // snapshot is lost.
              outputQueue.put(new OutputJob(
                aggregator,      // aggregator that knows aggregation scheme
                aggBufferSnapshot, // aggregation buffers to be converted to aggfields
                aggPeriodMillis, // aggregation time period
                startTime,       // aggregation start time
                now,             // aggregation end time
                0, false));
            }
            catch(InterruptedException ignored) {}
          }
          // update start and end times
          startTime = now;
          // End times stay on the period grid. With a period of 10000 and nextEndTime 10000, a
          // flush finishing at 25500 moves it to 20000 and then 30000, so missed periods are
          // skipped, not written back to back. startTime still takes the actual flush time.
          do
          {
            nextEndTime += aggPeriodMillis;
          } while(nextEndTime <= System.currentTimeMillis());
        }
      }
    }
  }

  /**
   * Aggregation output writer thread.
   */
  private class WriterThread extends Thread
  {
    /**
     * Constructor.
     */
    public WriterThread()
    {
      setDaemon(true);
    }

    @Override
    public void run()
    {
      while(true)
      {
        try
        {
          // wait for the next output job
          OutputJob outputJob = outputQueue.take();
          System.out.println("writing output file for " + new Date(outputJob.endTime) + "...");
          // write the output job
          writer.write(outputJob, true);
        }
        catch(InterruptedException ignored) {}
        catch(Exception ex)
        {
          // A failed job is reported and the loop moves on to the next one.
          System.out.println("error: " + ex);
          ex.printStackTrace();
        }
      }
    }
  }
}
