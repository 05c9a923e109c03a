/*
 * Routes each incoming encoded RDR to priority queues by its tag and counts how many are accepted,
 * unknown or unassigned. run() must finish before categorize() is called. Through initCategorizer,
 * run() reads the categorizer settings and a queue configuration, builds tagTable and
 * queueToAdapter, starts the rate timer and creates the per-tag StatsVars. categorize() then
 * either looks the tag up in those tables or decodes an adapter and priority straight from the tag
 * bits, depending on categorizeByTable. reset() clears everything and repeats the initialisation.
 * Counters change under the object lock, while currentRate is written by a timer thread.
 */
package com.cisco.scmscm.categorizer;

import com.cisco.scmscm.CM;
import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.adapters.ManagerAdapter;
import com.cisco.scmscm.common.CategorizerInfo;
import com.cisco.scmscm.common.CollectorComponent;
import com.cisco.scmscm.common.CollectorComponentType;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.queue.PriorityQueue;
import com.cisco.scmscm.rdr.EncodedRDR;
import com.pcube.management.framework.agent.StatsVar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Categorizer extends CollectorComponent {

    public static final String CATEGORIZER_VERSION = com.cisco.scmscm.VersionStrings
            .getString("VERSION.CATEGORIZER");

    private ManagerAdapter managerAdapter;

    private PriorityQueue priorityQueue;

    private long totalRDRsIn = 0; // Total number of RDRs received, used for
    // the rate calculation

    private long rdrTagsAccepted; // used to count number of RDRs accepted
    // into a queue

    private long rdrTagsRejected;

    private long rdrTagsUnknown;

    private long rdrTagsUnassigned;

    private String confFilename;

    /**
     * Maps each tag to the queue keys it feeds; a tag listed in several queue sections has several
     * keys, and the RDR is added once per key.
     */
    private Map<Long, List<String>> tagTable;

    /**
     * Maps a queue key to a two-element list: the Integer priority at index 0 and the adapter name
     * at index 1, the order addUsingTable casts them in.
     */
    private Map<String, List<Object>> queueToAdapter;

    /**
     * Tags already warned about; later RDRs with the same tag log only at debug level. The unknown
     * and unassigned paths share this set, so a tag is warned about only once.
     */
    private Set<Long> rejectedTags;
    
    private boolean categorizeByTable;

    /**
     * In table mode, a tag missing from tagTable counts as unassigned if it is in this set, and as
     * unknown otherwise.
     */
    private Set<Long> unassignedTags;

    protected float currentRate = 0.0F;

    /**
     * Previous sample taken by the rate timer; each tick replaces it with the current time and
     * count.
     */
    private long theTime = System.currentTimeMillis();

    private long theNumberRDRs = 0;

    private long newTime;

    private long newNumberRDRs;

    /**
     * initCategorizer clamps this to the range 5000 to 30000.
     */
    private int ratePeriod = 5000; // milliseconds

    private Timer rateTimer;

    private TimerTask calcRateTask;

    /**
     * Stays null until createStatsVars runs during initialisation, so categorize() depends on
     * run() having completed.
     */
    private HashMap<Long, StatsVar> statsVarsTable = null;


    public Categorizer(String confFilename) {
        super(CollectorComponentType.CATEGORIZER);
        // Registers this instance, then copies the manager adapter and priority queue the
        // repository holds at this moment; later changes in the repository are not picked up.
        ComponentRepository.categorizer = this;

        rdrTagsAccepted = 0;
        rdrTagsRejected = 0;
        rdrTagsUnknown = 0;
        rdrTagsUnassigned = 0;

        this.confFilename = confFilename;
        this.tagTable = new HashMap<Long, List<String>>();
        this.queueToAdapter = new HashMap<String, List<Object>>();
        this.rejectedTags = new HashSet<Long>();
        this.unassignedTags = new HashSet<Long>();

        this.categorizeByTable = true;
        
        this.managerAdapter = ComponentRepository.managerAdapter;
        this.priorityQueue = ComponentRepository.priorityQueue;;
    }

    public void categorize(EncodedRDR rdr) {

        // Get the tag out of the RDR and, if we can find a Queue associated
        // with the tag value, get the Priority Queue and the Adapter
        // previously associated with the Queue

        long tag = rdr.getTag();

        // Only tags present in tagTable at initialisation have a StatsVar, so other tags are not
        // counted here.
        StatsVar statsVar = statsVarsTable.get(tag);
        if (statsVar != null) {
        	statsVar.increaseCount();
        }
        
        if (this.categorizeByTable) {        	
        	addUsingTable(rdr, tag);
        }
        else {
        	addUsingTag(rdr, tag);
        }
        // Every RDR is counted whatever its outcome, so the computed rate includes rejected ones.
        totalRDRsIn++;
        
        return;
    }

    public CategorizerInfo getCategorizerInfo() {
        return new CategorizerInfo(rdrTagsAccepted, rdrTagsRejected, rdrTagsUnknown, rdrTagsUnassigned);
    }

    public String getCategorizerVersion() {
        return CATEGORIZER_VERSION;
    }

    public float getCurrentRDRRate() {
        return currentRate;
    }

    public long getNumberRdrTagsAccepted() {
        return rdrTagsAccepted;
    }

    public long getNumberRdrTagsRejected() {
        // Computed from the two rejection causes, e.g. 4 unknown plus 2 unassigned gives 6.
        return rdrTagsUnknown + rdrTagsUnassigned;
    }

    public long getNumberRdrTagsUnassigned() {
        return rdrTagsUnassigned;
    }

    public long getNumberRdrTagsUnknown() {
        return rdrTagsUnknown;
    }

    public Set<Long> getUnassignedTags() {
        // Returns the set itself, so changes made through it affect how later tags are classified.
        return unassignedTags;
    }

	public boolean isCategorizedByTable() {
		return categorizeByTable;
	}
    
	public boolean isCategorizedByTag() {
		return (! categorizeByTable);
	}
	
    public boolean isTagUnassigned(long tag) {
        if (this.unassignedTags.contains(tag)) {
            return true;
        }
        return false;
    }

    public void reset() {

    	rdrTagsAccepted = 0;
    	rdrTagsRejected = 0;
    	rdrTagsUnknown = 0;
    	rdrTagsUnassigned = 0;

    	tagTable.clear();
    	queueToAdapter.clear();
    	rejectedTags.clear();
    	unassignedTags.clear();

    	this.categorizeByTable = true;
    	
        // initCategorizer schedules a new timer, so the old one is cancelled first to stop two
        // timers both writing currentRate.
        rateTimer.cancel();

        initCategorizer(confFilename);
    }

    public synchronized void resetCounters() {
        rdrTagsAccepted = 0;
        rdrTagsRejected = 0;
        rdrTagsUnknown = 0;
        rdrTagsUnassigned = 0;
    }

    public void run() {
    	
        super.startInit();
        
        logcat.debug("Starting categorizer [Ver " + CATEGORIZER_VERSION + "]");

        initCategorizer(this.confFilename);

        super.endInit();
    }

    public void setCategorizeByTable(boolean setting) {
    	this.categorizeByTable = setting;
    }

    public void setCategorizeByTag(boolean setting) {
    	this.categorizeByTable = ! setting;
    }
    
    /**
     * Adds to the existing set; the Set overload below replaces the set instead.
     */
    public void setUnassignedTags(List<Long> tags) {
        unassignedTags.addAll(tags);
    }
    
    public void setUnassignedTags(Set<Long> tags) {
        this.unassignedTags = tags;
    }

    
    /**
     * Each queue key listed for the tag gives one add and one accepted count, so a tag mapped to
     * two queues counts as 2 accepted. The queueToAdapter lookup relies on initCategorizer storing
     * every key before linking it to a tag.
     */
    private void addUsingTable(EncodedRDR rdr, long tag) {
        List<String> queues = this.tagTable.get(tag);

        if(queues != null) {
            for(int i = 0; i < queues.size(); i++) {
                String key = queues.get(i);
                List<Object> queueInfo = this.queueToAdapter.get(key);
                int priority = ((Integer)queueInfo.get(0)).intValue();
                String adapterName = (String)queueInfo.get(1);

                priorityQueue.add(rdr, String.valueOf(priority), adapterName);
                synchronized (this) {
                    rdrTagsAccepted++;
                }
            }
        }
        else if (isTagUnassigned(tag)) {
            synchronized (this) {
                if(! rejectedTags.contains(tag)) {
                    rejectedTags.add(tag);
                    logcat.warn("Unassigned tag value of " + tag);
                }                    
                rdrTagsUnassigned++;
            }
            logcat.debug("Unassigned tag value of " + tag);
        }
        else {
            synchronized (this) {
                if(! rejectedTags.contains(tag)) {
                    rejectedTags.add(tag);
                    logcat.warn("Unknown tag value of " + tag);
                }                    
                rdrTagsUnknown++;
            }                
            logcat.debug("Unknown tag value of " + tag);
        }                    
    }
    
    private void addUsingTag(EncodedRDR rdr, long tag) {
        
        // The tag carries the adapter number in bits 3-7 and the priority in bits 0-2
        int adapterNumber = ((int) tag >> 3) & 0x0000001F;
        // Casting to int keeps only the low 32 bits before masking; e.g. tag 29 (binary 11101)
        // gives adapter 29>>3 = 3 and priority 29&7 = 5.
        int priority = (int) tag & 0x00000007;
        String adapterName = managerAdapter.getAdapterName(adapterNumber);
     
        // An invalid adapter number makes the tag unknown; a valid adapter with no queue for that
        // priority makes it unassigned; otherwise the RDR is queued.
        if (! managerAdapter.isValidAdapter(adapterNumber)) {
            synchronized (this) {
                if(! rejectedTags.contains(tag)) {
                    rejectedTags.add(tag);                    
                    logcat.warn("Unknown tag value of " + tag);
                }                    
                rdrTagsUnknown++;
            }
            logcat.debug("Unknown tag value of " + tag);
        }
        else if (! priorityQueue.queueExists(priority, adapterName)) {
            synchronized (this) {
                if(! rejectedTags.contains(tag)) {
                    rejectedTags.add(tag);
                    logcat.warn("Unassigned tag value of " + tag);
                }                    
                rdrTagsUnassigned++;
            }
            logcat.debug("Unassigned tag value of " + tag);
        }
        else {
        	priorityQueue.add(rdr, String.valueOf(priority), adapterName);
            synchronized (this) {
                rdrTagsAccepted++;
            }
        }
    }
    
    private void createRateTimer() {

        try {

            calcRateTask = new TimerTask() {
                @Override
				public void run() {

                    newTime = System.currentTimeMillis();
                    newNumberRDRs = totalRDRsIn;
                    // RDRs per second over the last interval, e.g. 12000 RDRs in 5000 ms gives
                    // 2400. The division is done in long arithmetic before conversion to float, so
                    // 7 RDRs in 5000 ms gives 1.
                    currentRate = 1000 * (newNumberRDRs - theNumberRDRs) / (newTime - theTime);
                    theTime = newTime;
                    theNumberRDRs = newNumberRDRs;
                }
            };
            rateTimer = new Timer(true);
            // Daemon timer whose first run comes one full period after scheduling, then repeats
            // every period.
            rateTimer.schedule(calcRateTask, ratePeriod, ratePeriod);

        } catch (Throwable t) {
            logcat.error("in createRateTimer()", t);
        }
    }
    
    /**
     * Creates one StatsVar per tag in tagTable, e.g. tag 42 gets "CM:Categorizer_RDRs_per_42", so
     * it has to run after the tables are built.
     */
    private void createStatsVars() {
        statsVarsTable = new HashMap<Long, StatsVar>();
        
        Set<Long> keySetIt = tagTable.keySet();
        Iterator<Long> itTags = keySetIt.iterator();

        String statVarName = null;
        while(itTags.hasNext()) {
            Long tag = itTags.next();
            statVarName = numRDRsPerTagStatVarName(tag);   

            statsVarsTable.put(tag, new StatsVar(statVarName));      		
        }
    }

    private void initCategorizer(String confFilename) {

    	logcat.debug("Initializing categorizer configuration from " + confFilename);

        ConfFile confFile = null;

        try {
            // A read failure only logs a warning, and processing continues with this same ConfFile
            // object.
            confFile = new ConfFile(confFilename);
            confFile.readConfFile();
        } catch (IOException ioe) {
            logcat.warn("Could not find queue/tag configuration.");
        }

        // The fallback arguments give table mode on and a rate period of 5000 ms.
        setCategorizeByTable(confFile.getBooleanParam("categorizer", "use_tables", true));
        setUnassignedTags( stringsToLongs(confFile.getPropertyList("categorizer", "unassigned_tags")) );
        this.ratePeriod = confFile.getIntParam("categorizer", "rate_period_msec", 5000);
        // E.g. 2000 becomes 5000 and 45000 becomes 30000, each with a warning.
        if (this.ratePeriod < 5000) {
        	logcat.warn("rate period configured too low: " + this.ratePeriod + ", setting to 5000");
        	this.ratePeriod = 5000;
        }
        else if (this.ratePeriod > 30000) {
        	logcat.warn("rate period configured too high: " + this.ratePeriod + ", setting to 30000");
        	this.ratePeriod = 30000;
        }
        
        String queueConfigFile = confFile.getProperty("queue", "config");
        if (queueConfigFile == null) {
        	queueConfigFile = "queue.conf";
        }
        // The file name from section queue, key config (default queue.conf), is appended to the
        // config directory by plain concatenation, with no separator added.
        queueConfigFile = CM.getConfigDir() + queueConfigFile;
        
        try {
            confFile = new ConfFile(queueConfigFile);
            confFile.readConfFile();
            logcat.debug("Found adapter/priority queue configuration");
        } catch (IOException ioe) {
            logcat.warn("could not find adapter/priority queue configuration");
        }

        // Each section of the queue configuration defines one queue.
        Enumeration<String> e = confFile.getSectionEnumeration();
        while (e.hasMoreElements()) {
            String queueName = e.nextElement();

            // adapter_id defaults to 0. The queue uses the section name as its adapter name when
            // there is no manager adapter or it returns null.
            int adapterId = confFile.getIntParam(queueName, "adapter_id", 0);
            String adapterName = null;
            if (managerAdapter != null) {
            	adapterName = managerAdapter.getAdapterName(adapterId);
            }
            if (adapterName == null) {
                adapterName = queueName;
            }

            String priorityStr = confFile.getProperty(queueName, "priority");
            // A missing priority reaches parseInt as null, which throws NumberFormatException, so
            // both a missing and a non-numeric value give 1.
            int priority = 1;
            try {
                priority = Integer.parseInt(priorityStr);
            } catch (NumberFormatException nfe) {
                priority = 1;
            }
            
            List<Long> queueTag = stringsToLongs(confFile.getPropertyList(queueName, "tags"));
            if (queueTag == null) {
                queueTag = new ArrayList<Long>();
            }

            // E.g. priority 2 and adapter DB give key "2DB". Sections sharing both map to one key,
            // and a tag listed twice adds the key twice, so its RDRs are queued twice.
            String key = String.valueOf(priority) + adapterName;
            List<Object> queueInfo = new ArrayList<Object>();
            queueInfo.add(Integer.valueOf(priority));
            queueInfo.add(adapterName);
            this.queueToAdapter.put(key, queueInfo);

            for (int i = 0; i < queueTag.size(); i++) {
                long tag = queueTag.get(i).longValue();

                List<String> queues = null;
                if (this.tagTable.containsKey(tag)) {
                    queues = this.tagTable.get(tag);
                } else {
                    queues = new ArrayList<String>();
                }
                queues.add(key);
                tagTable.put(tag, queues);
            }
        }

        // Both steps come after the tables are filled; createStatsVars reads tagTable.
        createRateTimer();
        
        createStatsVars();
    }

    private String numRDRsPerTagStatVarName(long tag) {
        return "CM:Categorizer_RDRs_per_" + tag;
    }
    
    /**
     * Entries that do not parse are logged and skipped, and the rest keep their order, e.g.
     * ["10","x","12"] gives [10, 12].
     */
    private List<Long> stringsToLongs(Vector<String> propertyList) {
        ArrayList<Long> longs = new ArrayList<Long>(propertyList.size());
        for (String longStr : propertyList) {
            try {
                longs.add(Long.parseLong(longStr));
            } 
            catch (NumberFormatException e) {
                logcat.error("RDR tag is invalid ");
                e.printStackTrace();
            }
        }
        return longs;
    }

}
