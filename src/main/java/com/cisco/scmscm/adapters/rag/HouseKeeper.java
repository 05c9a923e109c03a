package com.cisco.scmscm.adapters.rag;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class HouseKeeper periodically runs a job on a daemon timer thread, with the
 * given interval in seconds
 */
public class HouseKeeper
{
   private String    id;
   private Timer     timer;
   private TimerTask task;

   private long      sleepIntervalSec;
   private Runnable  theJob;

   public HouseKeeper(String id, Runnable job, long sleepIntervalSec)
   {
      this.id = id;
      this.theJob = job;
      this.sleepIntervalSec = sleepIntervalSec;

      task = new TimerTask()
      {
         public void run()
         {
            // If the job throws, the exception ends the Timer's thread and no further runs take
            // place.
            theJob.run();
         }
      };

      // Daemon thread, so a pending schedule does not keep the JVM alive.
      timer = new Timer(true); // daemon thread
   }

   public void start()
   {
      RAGAdapter.raglogcat.debug("housekeeper " + id + ": starting scheduling with intervalSec=" + sleepIntervalSec);
      // The first run comes one full interval after start, then repeats with fixed delay; 30
      // seconds becomes 30000 ms.
      timer.schedule(task, sleepIntervalSec * 1000, sleepIntervalSec * 1000);
   }

   public void stop()
   {
      RAGAdapter.raglogcat.debug("housekeeper " + id + ": stopping scheduling with intervalSec=" + sleepIntervalSec);
      timer.cancel();
   }

   public void suspend()
   {
      stop();
   }

   public void resume()
   {
      // A cancelled Timer and an already scheduled TimerTask cannot be reused.
      task = new TimerTask()
      {
         public void run()
         {
            theJob.run();
         }
      };
      timer = new Timer(true); // daemon thread
      start();
   }
}
