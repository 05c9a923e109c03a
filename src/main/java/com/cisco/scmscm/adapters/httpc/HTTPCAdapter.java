/*
 * Turns incoming RDRs into create and cancel requests against a policy server, choosing the
 * request by the RDR tag and the service index carried in its report. The constructor calls init,
 * which calls readConf to load the policy server address, the two tags and parallel per-service
 * vectors into serviceToDataHash, and then calls the BaseAdapter init. start then loops on getRDR
 * and hands each record to processRDR, which looks up the ServiceData and calls the shared
 * PolicyServerClient. stop clears the volatile processing flag that start polls, and getProperty
 * and addAdapterInfo publish the counters that processRDR and start update.
 */
package com.cisco.scmscm.adapters.httpc;

import com.cisco.scmscm.adapters.BaseAdapter;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.adapters.helpers.AdapterOperationInfo;
import com.cisco.scmscm.adapters.helpers.AdapterParameterInfo;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

public class HTTPCAdapter extends BaseAdapter
{

    /**
     * Static, so every HTTPCAdapter instance in the JVM shares this one client and whatever
     * open-flow state it keeps between addToPolicyServer, removeFromPolicyServer and isTheFlowOpen
     * calls.
     */
    private static PolicyServerClient psc = new PolicyServerClient();

    private static final String CONF_FILE_NAME = "httpcadapter.conf";

    private String  psIp;
    private int     interfaceNum;
    private String  psSessionCreateUrl;
    private String  psSessionCancelUrl;
    private String  psClassifierCreateUrl;
    private String  psClassifierCancelUrl;
    /**
     * RDR tags compared against rdr.getTag() in processRDR; any other tag is counted and recorded
     * as unknown rather than sent to the policy server.
     */
    private long    addServiceTag;
    private long    cancelServiceTag;
    /**
     * Parallel vectors filled by readConf: entry i of each belongs to the service whose index is
     * serviceIdxVec entry i, and readConf exits the process if their lengths disagree.
     */
    private Vector  serviceIdxVec = new Vector();
    private Vector  serviceNameVec = new Vector();
    private Vector  serviceTypeVec = new Vector();
    private Vector  UpStreamBWVec = new Vector();
    private Vector  UpStreamBWEnVec = new Vector();
    private Vector  DownStreamBWVec = new Vector();
    private Vector  DownStreamBWEnVec = new Vector();

    private static final String ENABLE_STR = "true";
    private static final String DISABLE_STR = "false";

    public static final String SESSION_TYPE = "session";
    public static final String SESSION_TORBO_TYPE = "session_turbo";
    public static final String CLASSIFIER_TYPE = "classifier";

    /**
     * Volatile because stop() is expected to be called from a thread other than the one blocked in
     * start(), and the loop must see the cleared flag on its next check.
     */
    private volatile boolean processing;
    private String  adapterDir;

    // adapter statistics
    private long    numProcessedRDRs;
    private long    numUnknownTagRDRs;
    private long    numDroppedRDRs;
    private float   currentRate;
    private long    numInsertedRDRs;
    /**
     * Tags of unrecognised RDRs as strings, one entry per occurrence, so a repeated unknown tag
     * appears repeatedly; exposed through the unknownTags property.
     */
    private Vector  unknownsRdrVec = new Vector();
    /**
     * Maps the string form of a configured service index to its ServiceData; keys are built with +
     * "" both here and in processRDR so the RDR field and the config entry compare as equal
     * strings.
     */
    private HashMap serviceToDataHash = new HashMap();
    /**
     * Static and reassigned by each constructor, so with several instances it holds the logger of
     * the most recently built one.
     */
    protected static Category httplogcat;

    /**
     * Read from the configuration by readConf with default 0; being static, the last instance to
     * load its configuration sets them for all instances.
     */
    protected static int debugAddIdx = 0;
    protected static int debugDeleteIdx = 0;

    // RDR field "service" index
    private static final int RDR_SERVICE_ID_IDX           = 2;
    /**
     * Positions in rdr.getReport(); each report must hold at least nine fields, because index 8 is
     * read, or processRDR throws and the RDR is dropped.
     */
    private static final int RDR_SUBS_IP_IDX              = 6;
    private static final int RDR_SUBS_PORT_IDX            = 7;
    /**
     * Server and subscriber IPs at these positions are parsed with new Long, so a non-numeric
     * field throws NumberFormatException, which start catches and counts as a dropped RDR.
     */
    private static final int RDR_SERVER_IP_IDX            = 4;
    private static final int RDR_SERVER_PORT_IDX          = 5;
    private static final int RDR_INITIATING_SIDE_IDX      = 8;

    /**
     * The BaseAdapter constructor runs first, so configDir and logcat, which readConf uses, come
     * from the base class before init() is reached.
     */
    public HTTPCAdapter( String adapterDir ) throws IOException
    {
        super( adapterDir );
        this.adapterDir = adapterDir;
        // we should init the cat before the init function
        this.httplogcat = logcat;
        // Configuration is loaded here, during construction, so an invalid configuration
        // terminates the JVM before the caller ever gets an adapter object.
        init();
    }

    /**
     * Delegates the initialization of the Adapter.
     *
     */
    public void init()
    {
        // read the conf file
        readConf();

        // call super init
        try
        {
            // Runs after readConf so the service table, tags and policy server settings are in
            // place before the base initialization; an IOException here is logged as fatal but
            // construction still completes.
            super.init();
        }
        catch ( IOException e )
        {
            logcat.fatal( "init() - got exception from BaseAdapter init", e );
        }
    }

    /**
     * Reads the configuration file and performs its checks. It creates a service data hash
     * for all the services in the configuration file. this data contains the name of the service,
     * the up and down stream of the and the type.
     *
     */
    public void readConf()
    {
        // conf file object
        ConfFile confFile = null;
        // Set only after readConfFile returns without an exception, so a missing or unreadable
        // file leaves it false and only triggers the warning below.
        boolean haveConfFile = false;

        logcat.debug( "The conf file name is: " + configDir + File.separator + CONF_FILE_NAME );

        // create a conf file object
        try
        {
            confFile = new ConfFile( configDir + File.separator + CONF_FILE_NAME );
            confFile.readConfFile();
            haveConfFile = true;
        }
        catch ( FileNotFoundException e )
        {
            logcat.error( "readConf(): caught FileNotFoundException", e );
        }
        catch ( IOException e )
        {
            logcat.error( "readConf(): caught IOException", e );
        }

        if ( !haveConfFile )
        {
            logcat.warn( "readConf(): could not open conf file, using default values" );
        }

        // general data retrieved from the conf file
        psIp                  = confFile.getStringParam( "PolicyServer", "policy_server_ip", "1.2.3.4" );
        interfaceNum          = confFile.getIntParam( "PolicyServer", "policy_server_interface", 1 );
        psSessionCreateUrl    = confFile.getStringParam( "PolicyServer", "policy_server_session_create_url", "/bod/createSession.do?" );
        psSessionCancelUrl    = confFile.getStringParam( "PolicyServer", "policy_server_session_cancel_url", "/bod/deleteSession.do?" );
        psClassifierCreateUrl = confFile.getStringParam( "PolicyServer", "policy_server_classifier_create_url", "/bod/addTrafficClassifier.do?" );
        psClassifierCancelUrl = confFile.getStringParam( "PolicyServer", "policy_server_classifier_cancel_url", "/bod/deleteTrafficClassifier.do?" );
        addServiceTag         = confFile.getLongParam( "PolicyServer", "add_service_tag", 1200 );
        cancelServiceTag      = confFile.getLongParam( "PolicyServer", "cancel_service_tag", 1201 );

        // services arrays
        serviceIdxVec         = confFile.getPropertyList( "PolicyServer", "service_idx_vec" );
        serviceNameVec        = confFile.getPropertyList( "PolicyServer", "service_name_vec" );
        serviceTypeVec        = confFile.getPropertyList( "PolicyServer", "service_type_vec" );
        DownStreamBWEnVec     = confFile.getPropertyList( "PolicyServer", "downstream_en_vec" );
        DownStreamBWVec       = confFile.getPropertyList( "PolicyServer", "downstream_vec" );
        UpStreamBWEnVec       = confFile.getPropertyList( "PolicyServer", "upstream_en_vec" );
        UpStreamBWVec         = confFile.getPropertyList( "PolicyServer", "upstream_vec" );

         // debug parameters
        debugAddIdx           = confFile.getIntParam( "PolicyServer", "debug_add_idx", 0 );
        debugDeleteIdx        = confFile.getIntParam( "PolicyServer", "debug_delete_idx", 0 );

        // check the interface index is legal
        if ( (interfaceNum < 1) || (interfaceNum > 2) )
        {
            logcat.fatal( "Configuration file: The interface number should be between 1 and 2 but it was " + interfaceNum );
            System.exit( -1 );
        }

        // check that all the services vectors identical in length
        if ( serviceNameVec.size() != serviceIdxVec.size() )
        {
            logcat.fatal( "Configuration file: The service index vector and service names vector are not in the same length " +
                          " the service index: " + serviceIdxVec +
                          " the service name: " + serviceNameVec );
            System.exit( -1 );
        }
        else if ( serviceNameVec.size() == 0 )
        {
            logcat.fatal( "Configuration file: The service vectors should include at least one service" );
            System.exit( -1 );
        }

        // check the service type vector
        if ( serviceTypeVec.size() != serviceIdxVec.size() )
        {
            logcat.fatal( "Configuration file: The service type vector and service names vector are not in the same length " +
                          " the service index: " + serviceTypeVec +
                          " the service name: " + serviceNameVec );
            System.exit( -1 );
        }

        // check the UpStream vector if they are defined
        if ( ( UpStreamBWEnVec.size() > 0 ) || ( UpStreamBWVec.size() > 0 ) )
        {
            if ( ( UpStreamBWEnVec.size() != UpStreamBWVec.size() ) ||
                 ( UpStreamBWEnVec.size() != serviceIdxVec.size() ) )
            {
                logcat.fatal( "Configuration file: The up stream BW vector, " +
                              "the up stream BW enable vector and the service enable vector should be in the same length " +
                              " the service index: " + serviceIdxVec +
                              " up stream BW: " + UpStreamBWVec +
                              " up stream BW enable: " + UpStreamBWEnVec );
                System.exit( -1 );
            }
        }

        // check the DownStream vector if they are defined
        if ( ( DownStreamBWEnVec.size() > 0 ) || ( DownStreamBWVec.size() > 0 ) )
        {
            if ( ( DownStreamBWEnVec.size() != DownStreamBWVec.size() ) ||
                 ( DownStreamBWEnVec.size() != serviceIdxVec.size() ) )
            {
                logcat.fatal( "Configuration file: The down stream BW vector, " +
                              "the down stream BW enable vector and the service enable vector should be in the same length " +
                              " the service index: " + serviceIdxVec +
                              " down stream BW: " + DownStreamBWVec +
                              " down stream BW enable: " + DownStreamBWEnVec );
                System.exit( -1 );
            }
        }

        // check that the service type is legal
        for (int i = 0; i < serviceNameVec.size(); i++)
        {
            String serviceType = (String)serviceTypeVec.get(i);

            if ( !serviceType.equalsIgnoreCase( SESSION_TYPE ) &&
                 !serviceType.equalsIgnoreCase( CLASSIFIER_TYPE ) &&
                 !serviceType.equalsIgnoreCase( SESSION_TORBO_TYPE ) )
            {
                logcat.fatal( "Configuration file: The service_type_vec value " + serviceType + " in index " + i + " is illegal it should be " +
                              SESSION_TYPE + " or " +
                              CLASSIFIER_TYPE + " or " +
                              SESSION_TORBO_TYPE);
                System.exit( -1 );
            }
        }

        // clear the hash
        serviceToDataHash.clear();

        // go over the service list and build the service data object
        for (int i = 0; i < serviceNameVec.size(); i++)
        {
            ServiceData sd = new ServiceData((String)serviceNameVec.get(i));

            // check if the up stream is defined and enabled and if so put it
            if ( UpStreamBWEnVec.size() > 0 && ((String)UpStreamBWEnVec.get(i)).equalsIgnoreCase( ENABLE_STR ) )
            {
                sd.setUpBw((String)UpStreamBWVec.get(i));
            }

            // check if the down stream is defined and enabled and if so put it
            if ( DownStreamBWEnVec.size() > 0 && ((String)DownStreamBWEnVec.get(i)).equalsIgnoreCase( ENABLE_STR ) )
            {
                sd.setDownBw((String)DownStreamBWVec.get(i));
            }

            sd.setType((String)serviceTypeVec.get(i));

            // init the session create string according to the service type
            if ( ( ( (String)serviceTypeVec.get(i) ).equalsIgnoreCase( SESSION_TYPE ) ) ||
                 ( ( (String)serviceTypeVec.get(i) ).equalsIgnoreCase( SESSION_TORBO_TYPE ) ) )
            {
                sd.setCreateUrl( psSessionCreateUrl );
                sd.setCacelUrl( psSessionCancelUrl );
            }
            else
            {
                sd.setCreateUrl( psClassifierCreateUrl );
                sd.setCacelUrl( psClassifierCancelUrl );
            }

            // add the record to the service hash
            serviceToDataHash.put(serviceIdxVec.get(i) + "" , sd);
            logcat.debug( "service info: " + sd.toString());
        }

        // print the information obtained from the conf file
        logcat.debug( "psIp = " + psIp +
                      " psSessionCreateUrl = " + psSessionCreateUrl +
                      " psSessionCancelUrl = " + psSessionCancelUrl +
                      " psClassifierCreateUrl " + psClassifierCreateUrl +
                      " psClassifierCancelUrl " + psClassifierCancelUrl +
                      " addServiceTag = " + addServiceTag +
                      " cancel service tag = " + cancelServiceTag +
                      " service index vec = " + serviceIdxVec +
                      " service name vec = " + serviceNameVec +
                      " the hash: " + serviceToDataHash.toString() );
    }

    /**
     * Sets the value of the delete policy.
     *
     */
    protected void setDeletePolicy()
    {
        deletePolicy = 0;
    }

    /**
     * the start function processes the rdr's according to the tags in them.
     *
     */
    public void start()
    {
        // Set before the loop so a stop() issued earlier, before start() ran, has no lasting
        // effect; start always begins processing.
        processing = true;

        try
        {
            while ( processing )
            {
                // A null result is skipped and the loop asks again, so the loop ends only when
                // processing becomes false.
                EncodedRDR rdr = getRDR();

                if (rdr != null)
                {
                    try
                    {
                        // A RuntimeException from one RDR, such as a short report or an unparsable
                        // number, drops only that RDR and the loop goes on with the next.
                        processRDR( rdr );
                    }
                    catch ( RuntimeException e )
                    {
                        numDroppedRDRs++;
                        logcat.error( "start() - failed to process RDR, dropping it", e );
                    }
                }
            }
            logcat.info( "start() - exited processing loop" );
        }
        catch ( Throwable t )
        {
            // Any other error ends the loop for good;
            // processing stays true and no more RDRs are read.
            logcat.error( "start() - caught exception", t );
        }
    }

    /**
     * the processRDR function processes the rdr's according to the tags in them.
     * if the tag is legal it open or close the session according with the Service type
     *
     * @param rdr the rdr needs to process
     */
    private void processRDR(EncodedRDR rdr)
    {
        logcat.debug( "processRDR: got RDR" + rdr );

        // Report fields are read by position using the RDR_*_IDX constants; the service index at
        // position 2 is read first and decides which ServiceData and URLs are used.
        Vector v = rdr.getReport();

        // debug printing
        String serviceId = v.get(RDR_SERVICE_ID_IDX) + "";
        logcat.debug( "Service idx from RDR is: " + serviceId);

        // running a trap to check if there is service that their name was not in the configuration file
        ServiceData sd;

        try
        {
            // get the service from the hash
            sd = (ServiceData)serviceToDataHash.get( v.get(RDR_SERVICE_ID_IDX) + "" );
        }
        catch ( Throwable t )
        {
            logcat.error( "The service " + serviceId + " is not in the defined services from the configuration " + serviceToDataHash.toString() );
            return;
        }

        // An RDR whose service index is not configured is counted as dropped and sends nothing to
        // the policy server, whatever its tag.
        if ( sd == null )
        {
            numDroppedRDRs++;
            logcat.error( "The service " + serviceId + " is not in the defined services from the configuration " + serviceToDataHash.toString() );
            return;
        }

        String type = sd.getType();
        long tag = rdr.getTag();

        // convert the subscriber and server ip to the dotted format
        String ipSubs = PolicyServerClient.convertToDoted( new Long( v.get(RDR_SUBS_IP_IDX) + "") );
        String ipServer = PolicyServerClient.convertToDoted( new Long( v.get(RDR_SERVER_IP_IDX) + "") );

        // check the tag and act accordingly
        if (tag == addServiceTag)  // add service
        {
            numProcessedRDRs++;

            logcat.debug( "add rdr with the following parameters: " +
                          "type: " + sd.getType() +
                          " psIp: " + psIp +
                          " url " + sd.getCreateUrl() +
                          " ppc number " + rdr.getPpcNum() +
                          " fcid " + rdr.getFcID() +
                          " params: " +
                          "service: " + v.get(RDR_SERVICE_ID_IDX) +
                          ", Subs IP: " + v.get(RDR_SUBS_IP_IDX) + " (" + ipSubs +")" +
                          ", Subs port: " + v.get(RDR_SUBS_PORT_IDX) +
                          ", ServerIp: " + v.get(RDR_SERVER_IP_IDX) + " (" + ipServer +")" +
                          ", Server Port: " + v.get(RDR_SERVER_PORT_IDX) +
                          ", initiator side: " + v.get(RDR_INITIATING_SIDE_IDX) );


            // check if the service name was defined in the conf file
            if ( !serviceToDataHash.containsKey( v.get(RDR_SERVICE_ID_IDX) + "" ) )
            {
                logcat.error( "The service id " + v.get(RDR_SERVICE_ID_IDX) + " was not defined by the configuration file, do nothing! " +
                              " the hash is: " + serviceToDataHash.toString() );
            }
            else
            {
                // trap to check that if flow is already opened - close it and open a new flow
                if ( psc.isTheFlowOpen( rdr.getPpcNum(), rdr.getFcID() ) )
                {
                    logcat.warn("a flow with the same ppc number and fc id is already opened, so close the old one and than open the new flow");

                    // The cancel for the old flow uses the new RDR's service data and fields,
                    // since only those are at hand here.
                    psc.removeFromPolicyServer(interfaceNum,
                                                psIp,
                                                sd.getCancelUrl(),
                                                rdr.getPpcNum(),
                                                rdr.getFcID(),
                                                ( (ServiceData)serviceToDataHash.get(v.get(RDR_SERVICE_ID_IDX) + "") ).getName() + "",
                                                v.get(RDR_SUBS_IP_IDX) + "",
                                                v.get(RDR_SUBS_PORT_IDX) + "",
                                                v.get(RDR_SERVER_IP_IDX) + "",
                                                v.get(RDR_SERVER_PORT_IDX) + "",
                                                v.get(RDR_INITIATING_SIDE_IDX) + "",
                                                (ServiceData)serviceToDataHash.get(v.get(RDR_SERVICE_ID_IDX) + "") );
                }

                // open the new flow
                psc.addToPolicyServer(interfaceNum,
                                      psIp,
                                      sd.getCreateUrl(),
                                      rdr.getPpcNum(),
                                      rdr.getFcID(),
                                      ( (ServiceData)serviceToDataHash.get(v.get(RDR_SERVICE_ID_IDX) + "") ).getName() + "",
                                      v.get(RDR_SUBS_IP_IDX) + "",
                                      v.get(RDR_SUBS_PORT_IDX) + "",
                                      v.get(RDR_SERVER_IP_IDX) + "",
                                      v.get(RDR_SERVER_PORT_IDX) + "",
                                      v.get(RDR_INITIATING_SIDE_IDX) + "",
                                      (ServiceData)serviceToDataHash.get(v.get(RDR_SERVICE_ID_IDX) + "") );
            }
        }
        else if (tag == cancelServiceTag)  // remove service
        {
            numProcessedRDRs++;
            logcat.debug( "remove rdr with the following parameters: " +
                          "type: " + sd.getType() +
                          " psIp: " + psIp +
                          " url " + sd.getCancelUrl() +
                          " ppc number " + rdr.getPpcNum() +
                          " fcid " + rdr.getFcID() );

            // delete the old flow
            psc.removeFromPolicyServer(interfaceNum,
                                       psIp,
                                       sd.getCancelUrl(),
                                       rdr.getPpcNum(),
                                       rdr.getFcID(),
                                       ( (ServiceData)serviceToDataHash.get(v.get(RDR_SERVICE_ID_IDX) + "") ).getName() + "",
                                       v.get(RDR_SUBS_IP_IDX) + "",
                                       v.get(RDR_SUBS_PORT_IDX) + "",
                                       v.get(RDR_SERVER_IP_IDX) + "",
                                       v.get(RDR_SERVER_PORT_IDX) + "",
                                       v.get(RDR_INITIATING_SIDE_IDX) + "",
                                       (ServiceData)serviceToDataHash.get(v.get(RDR_SERVICE_ID_IDX) + "") );
        }
        else
        {
            // Unknown tags are counted separately from dropped RDRs and do not increase
            // numProcessedRDRs.
            logcat.warn( "Unknown tag " + tag );
            numUnknownTagRDRs++;
            unknownsRdrVec.add(tag + "");
        }
    }

    /**
     * Stops the processing of RDRs in start()
     *
     */
    public void stop()
    {
        logcat.info( "stop() - signaling start() to stop processing" );
        // Only clears the flag; start leaves its loop after the current getRDR call returns and
        // the condition is checked again.
        processing = false;
    }

    /**
     * Action for JMX - not implemented yet
     *
     */
    public String shutdownAction()
    {
        return null;
    }

    /**
     * Action for JMX - not implemented yet
     *
     */
    public String resetOutputs()
    {
        return null;
    }

    /**
     * The function return the name of the adapter
     */
    protected String getDisplayableName()
    {
        // Also returned as the header property in getProperty.
        return "DemoHttpAdapter";
    }

    /**
     * Returns the value of the corresponding identifier.
     * @param  propertyId  the identifier of the property
     * @return             the value of the property
     */
    public Object getProperty( Object propertyId )
    {
        // Only String ids are matched here; any other id, or an unmatched name, is passed to
        // BaseAdapter.getProperty, so every name listed in addAdapterInfo needs a branch here or
        // in the base class.
        if ( propertyId instanceof String )
        {
            if ( propertyId.equals( "numProcessedRDRs" ) )
            {
                return new Long( numProcessedRDRs );
            }
            else if ( propertyId.equals( "numUnknownTagRDRs" ) )
            {
                return new Long( numUnknownTagRDRs );
            }
            else if ( propertyId.equals( "numDroppedRDRs" ) )
            {
                return new Long( numDroppedRDRs );
            }
            else if ( propertyId.equals( "numInsertedRDRs" ) )
            {
                return new Long( numInsertedRDRs );
            }
            else if ( propertyId.equals( "currentRate" ) )
            {
                return new Float( currentRate );
            }
            else if ( propertyId.equals( "processing" ) )
            {
                // Reflects the volatile flag, so it reads true once start has begun and false
                // after stop.
                return new Boolean( processing );
            }
            else if ( propertyId.equals( "header" ) )
            {
                return getDisplayableName();
            }
            else if ( propertyId.equals( "unknownTags" ) )
            {
                return unknownTagsAsString();
            }
        }

        return super.getProperty( propertyId );
    }

    private String unknownTagsAsString()
    {
        // Renders the vector's toString form, so each recorded tag appears in order of arrival,
        // duplicates included.
        return unknownsRdrVec.toString();
    }

    /**
     * Method that overrides addAdapterInfo in BaseAdapter class, to add adapter
     * specific information.
     */
    public void addAdapterInfo()
    {
        // Each attribute name registered here must equal a key handled in getProperty, otherwise a
        // management read of that attribute falls through to the base class.
        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "numProcessedRDRs",
                                         "long",
                                         "The total number of rdrs processed in this session",
                                         true,
                                         false,
                                         false ) );
        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "numUnknownTagRDRs",
                                         "long",
                                         "The total number of rdrs with unknown tag encountered in this session",
                                         true,
                                         false,
                                         false ) );
        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "numDroppedRDRs",
                                         "long",
                                         "The total number of rdrs dropped in this session",
                                         true,
                                         false,
                                         false ) );
        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "numInsertedRDRs",
                                         "long",
                                         "The total number of rdrs inserted in this session",
                                         true,
                                         false,
                                         false ) );
        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "currentRate",
                                         "float",
                                         "The current rate of rdrs insertions",
                                         true,
                                         false,
                                         false ) );
        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "processing",
                                         "boolean",
                                         "Does the adapter process RDRs now",
                                         true,
                                         false,
                                         false ) );

        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "header",
                                         "String",
                                         "Header of the CSV Adapter",
                                         true,
                                         false,
                                         false ) );

        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "unknownTags",
                                         "java.lang.String",
                                         "List of unknown tags encountered in this session",
                                         true,
                                         false,
                                         false ) );

        adapterOperationInfo.addElement( new AdapterOperationInfo( "saveState (TODO - not implemented)",
                                         "Save the internal state",
                                         new AdapterParameterInfo[] { },
                                         "String",
                                         1 ) );

        // Set just before calling the base implementation, which runs last and so sees the
        // attributes, operation, name and description added here.
        adapterName = this.getClass().getName();
        adapterDescription = "Demo HttpC Adapter of the Data Collector";

        super.addAdapterInfo();
    }
}
