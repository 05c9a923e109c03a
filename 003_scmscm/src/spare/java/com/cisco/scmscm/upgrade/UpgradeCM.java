package com.cisco.scmscm.upgrade;

import com.pcube.management.common.CompleteConfFile;
import com.pcube.management.tools.upgrade.UpgradeUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Properties;

/**
 * Upgrade tool that carries old configuration values into new configuration files and then adds
 * settings the new files expect.
 */
public class UpgradeCM { 

    @Override
    public String toString() {
        return super.toString();
    }

    static CompleteConfFile defaultConvertFile = new CompleteConfFile();
    /**
     * Convert old configuration file to a new format using the specified 
     * convert file, or the default convert file if none is given.
     */
    public static void convertConfigFile(CompleteConfFile oldCfg, CompleteConfFile convertCfg, 
	    CompleteConfFile newCfg)
    {
	// A null convertCfg falls back to the one static instance shared by every call.
	CompleteConfFile convertFile = defaultConvertFile;
	if (convertCfg!=null) convertFile = convertCfg;
	
	// These removals change the caller's objects and must come before the conversion for it to see
	// them.
	oldCfg.removeSection("app");
	newCfg.removeSection("db");
	// discard the adapter.1 to adapter.3 entries of the adapter section in new config file if it exists
	String CMAdapterSection = "adapter";
	// The adapter.1 to adapter.3 keys are removed only when the new file has an adapter section.
	if (newCfg.getSection1(CMAdapterSection) != null)
	{	
	    newCfg.removeProperty(CMAdapterSection, CMAdapterSection + ".1");
	    newCfg.removeProperty(CMAdapterSection, CMAdapterSection + ".2");
	    newCfg.removeProperty(CMAdapterSection, CMAdapterSection + ".3");
	}

	UpgradeUtil.convertConfig(oldCfg, convertFile, newCfg);
    }

    /**
     * Add a new adapter tag to the list of tags of a given section in the configuration file.
     */
    private static void addTag(CompleteConfFile newConfFile, String section, String tag)
    {
	String tagsProp = "tags";
	if (newConfFile.getProperty(section, "tags") == null)
	    return;
	StringBuffer tags = new StringBuffer(newConfFile.getProperty(section, "tags"));
	// Presence is a plain substring search over the whole list, not a comparison per entry. A tag
	// already in the list is not appended again, so rerunning the upgrade adds nothing.
	if(tags.indexOf(tag) == -1)
	{
		// The tag goes after a comma, so tags "a,b" plus "c" becomes "a,b,c".
		tags.append(','+tag);
		newConfFile.setProperty(section, tagsProp, tags.toString());
	}
    }
    
    /**
     * Replace the property value with topEntries if it holds fewer than two comma-separated values.
     */
    private static void checkProperty(CompleteConfFile newConfFile, String section, String topEntries, String property)
    {
        String strCheck = newConfFile.getProperty(section, property);
        if (strCheck != null)
        {
            String[] tokens = strCheck.split(",");
            // A single value such as "500" gives one token and is replaced by topEntries, so it
            // becomes "50,500". "50,500" is kept. A missing property is not added.
            if (tokens.length < 2)
            {
                newConfFile.setProperty(section, property, topEntries);
            }
        }
    }
    
    /**
     * Update configuration files by adding some properties to be consistant with the
     * new configuration files.
     *
     * oldCfgDirName is the directory where the old configuration files are strored
     * newCfgDirName is the directory where new configuration files exist
     * fileNameExt: indicates the end of the extension of the configuration files
     * E.g. the files can be cm.pcubeconf, then fileNameExt can be "conf"
     *
     * Old files without a counterpart in the new directory are skipped.
     */
    public static void updateConfig(String oldCfgDirName, 
	    String newCfgDirName, String fileNameExt)
    {	
	final String JDBCadapterSection = "dbase-hi";
	final String CSVadapterSection = "bill-hi";
	final String VLURtag = "4042321926";
	final String GURtag = "4042322064";
	final String SPAMtag = "4042322048";
	final String ZONEtag = "4042321928";
	final String taAdapterSection = "config";
	final String topEntries = "50,500";
	final String ragAdaterpSection = "rag-hi";
	final String cmMemorySec = "adapter_mem";
	final String httpTranstag = "4042323004";
	final String videoTranstag = "4042323072";
	final String furTag = "4042321927";
	final String glbUsageTag = "GlobalUsage";

	String newCfgFileName = null;
	String oldCfgFileName = null;
	File oldCfgFile = null;
	File newCfgFile = null;
	CompleteConfFile oldConfFile = null;
	CompleteConfFile newConfFile = null;

	final class ConfFileFilter implements FileFilter
	{
	    private String fileNameExt;

	    @Override
	    public String toString()
	    {
		return super.toString();
	    }

	    public ConfFileFilter(String fileNameExt)
	    {
		this.fileNameExt = fileNameExt;
	    }
	    public boolean accept(File pathname) 
	    {
		return pathname.getName().endsWith(fileNameExt);
	    }
	}

	// Matching is by name suffix only: "conf" accepts both "cm.conf" and "cm.pcubeconf".
	File[] oldCfgFiles = new File(oldCfgDirName).listFiles(new ConfFileFilter(fileNameExt));
	if (oldCfgFiles == null)
	    return;

	// Each file has its own try, so an IOException is printed and the loop moves on to the next
	// file.
	for (int i=0; i<oldCfgFiles.length; i++)
	{
	    try {
		oldCfgFile = oldCfgFiles[i];
		oldCfgFileName = oldCfgFile.getCanonicalPath();

		// The new file is matched by the same name in the new directory. If it is absent the old
		// file is skipped, so no new file is ever created.
		newCfgFile = new File(newCfgDirName+File.separatorChar+oldCfgFile.getName());
		if (newCfgFile == null || !newCfgFile.exists())
		    continue;
		newCfgFileName = newCfgFile.getCanonicalPath();
	       	
		// read old and new files
		oldConfFile = new CompleteConfFile();
		oldConfFile.readConfFile(oldCfgFileName);
		newConfFile = new CompleteConfFile();
		newConfFile.readConfFile(newCfgFileName);

		// copy values from old to new configuration files
		convertConfigFile(oldConfFile, null, newConfFile);
	
		//Special cases of changes to be added to new default configuration files:
		//---------------------------------------------
		
                final String QUEUE_CONFIGFILE = "queue.conf";
	       	if (oldCfgFile.getName().compareTo(QUEUE_CONFIGFILE) == 0) 
                {
		    //change: add VLUR tag to JDBC (dbase*) adapters
                    addTag(newConfFile, JDBCadapterSection, VLURtag);
                    //add ZONE tag to JDBC (dbase*) adapters
                    addTag(newConfFile, JDBCadapterSection, ZONEtag);
                    //add SPAM tag to JDBC (dbase*) adapters
                    addTag(newConfFile, JDBCadapterSection, SPAMtag);
                    //add GURtag tag to JDBC (dbase*) adapters
                    addTag(newConfFile, JDBCadapterSection, GURtag);
		    //add FUR tag to JDBC (dbase*) adapters
                    addTag(newConfFile, JDBCadapterSection, furTag);
		    //add video, http transactions
                    addTag(newConfFile, ragAdaterpSection, httpTranstag);
		    addTag(newConfFile, ragAdaterpSection, videoTranstag);

		    //change: create a CSV adapter with name bill-custom
		    Properties p = new Properties();
		    p.setProperty("adapter_id", "5");
		    p.setProperty("priority","3");
		    p.setProperty("warning_size","10000");
		    p.setProperty("maximum_size", "12000");
		    //add CUST tags to CSV custom adapter 
		    p.setProperty("tags", "4042321925");
		    final String customSection = "bill-custom";
		    // An existing bill-custom section is left untouched, including its properties.
		    addSectionInConf(newConfFile, customSection, p);
                }
               /*
                 * TA Parameters
                 * 1) [config]
                 * agg_pkg_level, avg_pkgs_per_subsc, num_packages, all_packages_index
                 * 2) [rdr]
                 * field_pkg
                 * 3) [peak_hours]
                 * active default= false
                 * cumulative default= false
                 * num_top_entries default= 500
                 */

                if (oldCfgFile.getName().equals("taadapter.conf"))
                {
		    // This targets num_top_entries in [config]. The peak_hours section keeps its own
		    // num_top_entries.
		    checkProperty(newConfFile, taAdapterSection , topEntries, "num_top_entries");
		    addSection("peak_hours", newConfFile);
		    addProperty(newConfFile, taAdapterSection, "agg_pkg_level", "false");
		    addProperty(newConfFile, taAdapterSection, "avg_pkgs_per_subsc", "2");
		    addProperty(newConfFile, taAdapterSection, "num_packages", "5000");
		    addProperty(newConfFile, taAdapterSection, "all_packages_index", "-1");
		    addProperty(newConfFile, "rdr", "field_pkg", "PACKAGE_ID");
                }

		if (oldCfgFile.getName().equals("cm.conf"))
		{
		    // set the default memory setting of the RAG adapter
		    newConfFile.setProperty(cmMemorySec,"com.cisco.scmscm.adapters.rag.RAGAdapter", "-Xmx2048M");
		}


		if (oldCfgFile.getName().equals("ragadapter.conf"))
		{
		    /*Add rat type mapping file location in the RAG Adapter config file*/
		    final String section = "config";
		    final String property = "network_type_filename";
		    final String networkFileLoc="~/cm/config/rat-networktype.txt";
		    String strCheck = newConfFile.getProperty(section,property);
        
		    // add the IMEI lookup flag if missing
		    final String propertyCheck = "imei_lookup";
		    final String propertyVal = "false";
		    String imeiCheck = newConfFile.getProperty(section, propertyCheck);
       
		    if (strCheck == null)
			newConfFile.setProperty(section, property, networkFileLoc);
	            if(imeiCheck == null)
                	newConfFile.setProperty(section, propertyCheck, propertyVal);

                    // These four run for every ragadapter.conf, not only when imei_lookup was
                    // missing; each still sets its value only if the key is absent.
                    addProperty(newConfFile, "config", "vsa_type", "gsm");
                    addProperty(newConfFile, "config", "meid_length", "8");
                    addProperty(newConfFile, "config", "attr_index", "17");
                    addProperty(newConfFile, "config", "attr_shift_pos", "0");
		}	
	
		// add GlobalUsage tag to dbase and bill adapters
		if (oldCfgFile.getName().equals("nf-queue.conf"))
		{
			// The same tag is added to both the dbase-hi and bill-hi sections.
			addTag(newConfFile, JDBCadapterSection, glbUsageTag);
                    addTag(newConfFile, CSVadapterSection, glbUsageTag);
		}
       
		if (oldCfgFile.getName().equals("nf-jdbcadatper.conf"))
		{
		    // add the option template timeout if missing
		    final String section = "bench";
		    final String property = "option_template_timeout";
		    final String timeoutValue="10";
		    String strCheck = newConfFile.getProperty(section, property);
		    if(strCheck == null)
		        newConfFile.setProperty(section, property, timeoutValue);
		}

		if (oldCfgFile.getName().equals("nf.conf"))
		{
		    // add the NF type mapping section if missing
		    addNFTypeSection("nf-type", newConfFile);
		}

                //Write after special processing of files.
                newConfFile.writeConfFile(newCfgFileName);
	    }
	    catch (IOException ie)
	    {
		ie.printStackTrace();
	    }
	}
    }
private static void addSectionInConf(CompleteConfFile newConfFile, String section, Properties p) {
        Properties prop = newConfFile.getSection(section);
        if (prop == null)
            newConfFile.addSection(section, p);
    }

    private static void addSection(String section, 
	CompleteConfFile newConfFile)
    {
	 // When the section already exists, only a missing cumulative key is filled in. The other
	 // defaults are not merged into it.
	 Properties prop = newConfFile.getSection(section);
        if (prop == null)
        {
	Properties p = new Properties();
		p.setProperty("active","false");
	p.setProperty("cumulative","false");
        p.setProperty("num_top_entries","500");
        p.setProperty("Mon","18-21");
        p.setProperty("Tue","18-21");
        p.setProperty("Wed","18-21");
        p.setProperty("Thu","18-21");
        p.setProperty("Fri","18-21");
        p.setProperty("Sat","16-19");
        p.setProperty("Sun","16-19");


	// The section is always added under the name "peak_hours", whatever section was passed.
	newConfFile.addSection("peak_hours", p);
        } else if (prop != null)
        {
	final String property = "cumulative";
	final String value = "false";
	String strCheck = newConfFile.getProperty(section, property);
	if (strCheck == null)
		newConfFile.setProperty(section, property, value);
	}
		
    }
    /**
     * This only fills a missing key, so values already in the new file win.
     */
    private static void addProperty(CompleteConfFile newConfFile, String section, String property,String value)
    {
        String strCheck = newConfFile.getProperty(section, property);
                if (strCheck == null)
                    newConfFile.setProperty(section, property, value);
        }
        
	
    private static void addNFTypeSection(String section, 
	CompleteConfFile newConfFile)
    {
	Properties prop = newConfFile.getSection(section);
	// The mapping is added only as a whole section. An existing nf-type section is not merged.
	if (prop == null)
	{
	    Properties p = new Properties();
	    // record type mapping per NF type
	    p.setProperty("10.Transaction", "280,8,12");
	    p.setProperty("20.GlobalUsage", "195");
	    p.setProperty("30.Usage", "278,279");
	    // This value names the "20.GlobalUsage" key of the same section.
	    p.setProperty("unknown_type", "20.GlobalUsage");
	    newConfFile.addSection(section, p);
	}
    }
    /**
     * main methods
     * command: -updateConfig old-config-dirname new-config-dirname file-name-extension
     * command: -convertConfig old-config-filename new-config-filename {convert-filename}
     */
    public static void main(String[] args)
    {
	final int ES_WRONG_ARG = 1;

	if (args.length < 1)
	{
	    System.out.println("Wrong usage: ...");
	    System.exit(ES_WRONG_ARG);
	}
	if (args[0].equalsIgnoreCase("-updateConfig"))
	{
	    // -updateConfig needs three arguments after the flag; fewer exits with status
	    // ES_WRONG_ARG.
	    if (args.length < 4)
	    {
		System.out.println("Wrong usage: ...");
		System.exit(ES_WRONG_ARG);
	    }
	    String oldCfgDirName = args[1];
	    String newCfgDirName = args[2];
	    String fileNameExt = args[3];
	    updateConfig(oldCfgDirName, newCfgDirName, fileNameExt);
	}
	else if (args[0].equalsIgnoreCase("-convertConfig"))
	{
	    // -convertConfig needs the old and new file names; the convert file name is optional.
	    if (args.length < 3)
	    {
		System.out.println("Wrong usage: ...");
		System.exit(ES_WRONG_ARG);
	    }
	    try 
	    {
		CompleteConfFile oldCfgFile = new CompleteConfFile();
		oldCfgFile.readConfFile(args[1] /*old-config-filename*/);
		String newCfgFileName = args[2]; //new-config-filename
		CompleteConfFile newCfgFile = new CompleteConfFile();
		newCfgFile.readConfFile(newCfgFileName);
		CompleteConfFile convFileName = null;
		// The convert file is read only when a fourth argument is given; otherwise the default
		// convert file is used.
		if (args.length > 3) // {convert-filename}
		{
		    convFileName = new CompleteConfFile();
		    convFileName.readConfFile(args[3]);
		}

		convertConfigFile(oldCfgFile, convFileName, newCfgFile);
		// The new file is overwritten in place. Any exception is only printed, and the process
		// does not exit with ES_WRONG_ARG.
		newCfgFile.writeConfFile(newCfgFileName);
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	}
    }

}
