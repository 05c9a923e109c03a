/*
 * Builds HTTP GET URLs that ask a policy server to create or cancel a session or classifier for a
 * network flow, sends them, and reads key=value tokens from the response body. addToPolicyServer
 * decides which side is the subscriber, sends the create URL through PSConnect and checks STATUS.
 * For non-classifier types it then stores the returned session id in a static map keyed by PPC
 * number and flow id. removeFromPolicyServer looks that id up, sends the cancel URL and drops the
 * entry on success, so for session types an add must come before its remove. The parallel arrays
 * below are indexed by interface number 1 or 2 and give each interface its own parameter
 * spellings.
 */
package com.cisco.scmscm.adapters.httpc;

import com.cisco.scmscm.adapters.BaseAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;

public class PolicyServerClient {



  /**
   * Replaced on every PSConnect call, so it only ever refers to the client of the latest request.
   */
  private HttpClient client;

  /**
   * Shared by all instances: the key is "ppcNum_fcId" and the value is the session id string
   * returned by a successful create.
   */
  static HashMap flowIdHash = new HashMap();

  static final String commandName = PolicyServerClient.class.getName();

  static final String SERVICE_NAME = "SERVICENAME=";
  static final String SUBS_IP = "SUBIP=";
  static final String SUBS_PORT = "SUBPORT=";
  static final String UP_BW = "UPBW=";
  static final String DOWN_BW = "DOWNBW=";




  /**
   * Valid interface numbers, used as indexes into the arrays below; element 0 of each array is an
   * empty placeholder outside this range.
   */
  static final int START_INTERFACE_NUM = 1;
  static final int LAST_INTERFACE_NUM = 2;

  static final String[] SERVER_IP = new String[] {
    "",
    "SERVERIP=",
    "DESTIP="
  };

  static final String[] SERVER_PORT = new String[] {
    "",
    "SERVERPORT=",
    "DESTPORT="
  };

  static final String[] STATUS_TOKEN = new String[] {
    "",
    "STATUS",
    "STATUS"
  };

  /**
   * The case differs by interface. addToPolicyServer and removeFromPolicyServer ignore case when
   * they compare.
   */
  static final String[] STATUS_SUCCESS = new String[] {
    "",
    "SUCCESS",
    "success"
  };

  static final String[] STATUS_FAIL = new String[] {
    "",
    "FAILURE",
    "failure"
  };

  static final String[] SESSIONUID_TOKEN = new String[] {
    "",
    "SESSIONUID",
    "SSID"
  };


  /**
   * Cancel parameter for session types; interface 1 uses the lowercase spelling.
   */
  static final String[] CANCLE_SESSION_ID_NAME = new String[] {
    "",
    "sessionuid=",
    "SSID="
  };





  /**
   * Returns the response body, or null if executing or reading the request throws; the exception
   * is printed, not rethrown. The finally block releases the connection and shuts the manager down
   * whether or not the request succeeded.
   */
  private String PSConnect(String commandUrl) {


    // A new connection manager and client are created for every request
    MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    client = new HttpClient(connectionManager);
    // Connection timeout in milliseconds (30 seconds).
    client.setConnectionTimeout(30000);
    String strGetResponseBody = null;
    GetMethod get = new  GetMethod(commandUrl);
    get.setFollowRedirects(true);
    try {
      HTTPCAdapter.httplogcat.debug( "running get");
      client.executeMethod(get);
      strGetResponseBody = get.getResponseBodyAsString();
      if(strGetResponseBody != null) {
        HTTPCAdapter.httplogcat.debug("Response = " +strGetResponseBody);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    } 
    finally {
      get.releaseConnection();
      connectionManager.shutdown();
      HTTPCAdapter.httplogcat.debug("release connection to server");
    }

    return strGetResponseBody;

  }


  public static String convertToDoted(long ip) {
    String str = new StringBuffer().append(ip >> 24 & 0xFFL).append(".").append(ip >> 16 & 0xFFL).append(".").append(ip >> 8 & 0xFFL).append(".").append(ip >> 0 & 0xFFL).toString();
    return str;
  }


  /**
   * subsIp and serverIp must be decimal integer strings, or new Long throws NumberFormatException.
   * psUrl is joined directly to SERVICENAME=, so any separator in front of the parameters must
   * already end psUrl.
   */
  private String getCreateCommand(int InterfaceNum, String psIp, String psUrl, String serviceName, String subsIp, String subsPort, String serverIp, String serverPort, ServiceData sd) {
    String type = sd.getType();

    String ipSubs = convertToDoted((new Long(subsIp)).longValue());
    String ipServer = convertToDoted((new Long(serverIp)).longValue());
    String str=" http:";
    // session_turbo sends only the service, subscriber IP and server IP. session also sends both
    // ports and any bandwidths. Every other type, classifier included, sends the ports without
    // bandwidths. getType() must not be null here.
    if(type.equalsIgnoreCase("session_turbo") ) {
      str ="http://" + psIp + psUrl + SERVICE_NAME + serviceName + "&" + SUBS_IP + ipSubs + "&" + SERVER_IP[InterfaceNum] + ipServer;
    } else if (type.equalsIgnoreCase("session")) {
      str = "http://" + psIp + psUrl + SERVICE_NAME + serviceName + "&" + SUBS_IP + ipSubs + "&" + SUBS_PORT +subsPort + "&" + SERVER_IP[InterfaceNum] + ipServer + "&" + SERVER_PORT[InterfaceNum] + serverPort;
      // Bandwidth parameters are added only when their setters were called on sd.
      if(sd.isUpBwSet() ) {
        str = str + "&" + UP_BW + sd.getUpBw();
      }
      if(sd.isDownBwSet() ) {
        str = str + "&" + DOWN_BW + sd.getDownBw();
      }
    } else {
      str ="http://" + psIp + psUrl + SERVICE_NAME + serviceName + "&" + SUBS_IP + ipSubs + "&" + SUBS_PORT +subsPort  + "&" + SERVER_IP[InterfaceNum] + ipServer + "&" + SERVER_PORT[InterfaceNum] + serverPort;
    }
    HTTPCAdapter.httplogcat.info("The create url is " + str);
    return str;

  }


  /**
   * Session types are cancelled by session id alone. The IP conversions still run first, so the
   * addresses must be numeric even in that branch.
   */
  private String getCancelCommand(int InterfaceNum, String psIp, String psUrl, String sessionId, String serviceName, String subsIp, String subsPort, String serverIp, String serverPort,  ServiceData sd) {
    String ipSubs = convertToDoted((new Long(subsIp)).longValue());
    String ipServer = convertToDoted((new Long(serverIp)).longValue());
    String str;
    if (sd.getType().equalsIgnoreCase("session")  || sd.getType().equalsIgnoreCase("session_turbo") ){    
      str = "http://" + psIp + psUrl + CANCLE_SESSION_ID_NAME[InterfaceNum] + sessionId;
    } else {
      // Flows without a session id are cancelled by their full description
      str ="http://" + psIp + psUrl  + SERVICE_NAME + serviceName + "&" + SUBS_IP + ipSubs + "&" + SUBS_PORT +subsPort + "&" + SERVER_IP[InterfaceNum] + ipServer + "&" + SERVER_PORT[InterfaceNum] + serverPort;
    }
    HTTPCAdapter.httplogcat.info("The cancel url is " + str);
    return str;
  }


  /**
   * Splits on '=', CR, LF, '<' and '>' and returns the token after the first case-sensitive exact
   * match, or null if there is none. Example: "<body>\r\nSTATUS=SUCCESS\r\n</body>" gives body,
   * STATUS, SUCCESS, /body, so "STATUS" yields "SUCCESS". A match that is the last token makes
   * nextToken throw NoSuchElementException.
   */
  private String getResponseVal(String res, String type) {
    StringTokenizer st = new StringTokenizer(res,"=\r\n<>");
    while (st.hasMoreElements()) {
      if(st.nextToken().equals(type)) {
        HTTPCAdapter.httplogcat.debug("Found the required token "+ type);
        return st.nextToken();
      }
    }
    return null;
  }


  /**
   * Example: ppcNum 3 and fcId 42 give "3_42".
   */
  private String convertToKey(int ppcNum, long fcId) {
    return new StringBuffer().append(ppcNum).append('_').append(fcId).toString();
  }

  /**
   * True only while a session id is stored for the flow; classifier adds never store one.
   */
  public boolean isTheFlowOpen(int ppcNum, long fcId) {
    return flowIdHash.containsKey(convertToKey( ppcNum,  fcId));
  }

  public boolean addToPolicyServer(int interfaceNum, String psIp,  String psUrl,  int ppcNum, long fcId, String serviceName, String clientIp, String clientPort, String serverIp, String serverPort, String initiatorSide, ServiceData sd)  {
    String net, netPort, subsIp, subsPort;

    HTTPCAdapter.httplogcat.debug("initiatorSide "+ initiatorSide  + " val " + initiatorSide.startsWith("0") + " " + initiatorSide.equals("0"));
    
    // An initiatorSide starting with "0" makes the client the subscriber and the server the
    // network side; any other value swaps them.
    if( (initiatorSide.startsWith("0")) || initiatorSide.equals("0")) {
      HTTPCAdapter.httplogcat.debug("net = server");
      net = serverIp;
      netPort = serverPort;
      subsIp = clientIp;
      subsPort = clientPort;
    } else {
      HTTPCAdapter.httplogcat.debug("net = client");
      net = clientIp;
      netPort = clientPort;
      subsIp = serverIp;
      subsPort = serverPort;
    }

    // The network side fills the server IP and port parameters of the create URL.
    String res = PSConnect(getCreateCommand(interfaceNum, psIp, psUrl, serviceName, subsIp, subsPort, net, netPort, sd)); 

    // With debugAddIdx set to 1 or 2, the real response is replaced by a fixed success or failure
    // body after the request has already been sent.
    if(HTTPCAdapter.debugAddIdx == 1 ) {
      // should work with all cases since vlue checked is same (STATUS)
      res = "<body>\nSTATUS=SUCCESS\nSESSIONUID=1234\nUPSTREAMGATEID=3\nOWNSTREAMGATEID=2\n</body>";
    } 

    //valid response is <body>\r\nSTATUS=SUCCESS\r\nSESSIONUID=<session ID>\r\n</body\r\n
    if( HTTPCAdapter.debugAddIdx == 2) {
      res = "<body>\r\nSTATUS=FAILURE\r\n</body>"; 
    }
      
    if(res != null) {
      String status;
      // A response without the status token is logged as malformed and returns false.
      if((status=getResponseVal(res, STATUS_TOKEN[interfaceNum])) != null) {
        HTTPCAdapter.httplogcat.info("The response status value is " + status + " the session type is " + sd.getType() + " is classifier = " + isClassifier(sd));
        if(status.equalsIgnoreCase(STATUS_SUCCESS[interfaceNum])) {
          // Classifiers succeed on status alone; no session id is read or stored for them.
          if(isClassifier(sd) ){
            HTTPCAdapter.httplogcat.info("The new classifier was added to the Plicy Server");
            return true;
          }
          String sessionId;
          if ((sessionId=getResponseVal(res, SESSIONUID_TOKEN[interfaceNum])) != null ){
            HTTPCAdapter.httplogcat.info("The session id is " + sessionId + " it will be inserted into " + ppcNum + fcId);
            // A second add for the same PPC and flow id overwrites the earlier session id.
            flowIdHash.put(convertToKey(ppcNum, fcId), sessionId);
            HTTPCAdapter.httplogcat.debug ("Add " + sessionId + " to the hash, The current hash map values are: " + flowIdHash.values());
            return true;
          } else {
            HTTPCAdapter.httplogcat.error("The session id was not found in the response " + res); 
            HTTPCAdapter.httplogcat.error("The response was not in the expected format");
          }
        }
        // Any status other than success, compared ignoring case, fails the add.
        return false;
      } else {
        HTTPCAdapter.httplogcat.error("The response was not in the expected format");
      }
      
    } else {
      HTTPCAdapter.httplogcat.info("The request wasn't successfull");
    }

    return false;
  }




  public boolean removeFromPolicyServer(int interfaceNum, String psIp,  String psUrl, int ppcNum, long fcId, String serviceName, String clientIp, String clientPort, String serverIp, String serverPort,  String initiatorSide, ServiceData sd) {   
    String net, netPort, subsIp, subsPort;
    // Same side choice as in addToPolicyServer.
    if( (initiatorSide.startsWith("0")) ) {
      net = serverIp;
      netPort = serverPort;
      subsIp = clientIp;
      subsPort = clientPort;
    } else {
      net = clientIp;
      netPort = clientPort;
      subsIp = serverIp;
      subsPort = serverPort;
    }

    String sessionId = (String)flowIdHash.get(convertToKey(ppcNum, fcId));
    // A session type with no stored id sends nothing and returns false. A classifier continues
    // with a null id, because its cancel URL uses the flow description instead.
    if( !isClassifier(sd) && sessionId == null ) {
      HTTPCAdapter.httplogcat.error("Error: the session id for ppc " + ppcNum + " and fcid " + fcId + " : " +  convertToKey(ppcNum, fcId) + " was not found, the session id can't be deleted"); 
    }  else {
      String res = PSConnect(getCancelCommand(interfaceNum, psIp, psUrl, sessionId, serviceName, subsIp, subsPort, net, netPort, sd));
      if( HTTPCAdapter. debugDeleteIdx == 1) {
        //see the respose comment in the addToPolicyServer
        res = "<body>\nSTATUS=SUCCESS\nSESSIONUID=1234\nUPSTREAMGATEID=3\nOWNSTREAMGATEID=2\n</body>";
      } else if (HTTPCAdapter.debugDeleteIdx == 2) {
        res = "<body>\r\nSTATUS=FAILURE\r\n</body>"; 
      }

      if(res != null) {
        String status;
        if( (status=getResponseVal(res, STATUS_TOKEN[interfaceNum])) != null) {
          HTTPCAdapter.httplogcat.info ("The response status value is " +status);
          if(status.equalsIgnoreCase(STATUS_SUCCESS[interfaceNum])) {
            if(!isClassifier(sd) ) {
              // The entry is removed only on success, so after a failed cancel isTheFlowOpen stays
              // true and the remove can be retried.
              flowIdHash.remove(convertToKey(ppcNum, fcId));
              HTTPCAdapter.httplogcat.debug ("Remove " + sessionId + " from the hash, The current hash map values are: " + flowIdHash.values());
            }
            return true;
          } else {
            HTTPCAdapter.httplogcat.error("Error: the session id " + sessionId + " was not removed by the Policy Server");
          }
        } else {
          HTTPCAdapter.httplogcat.error("The response was not in the expected format");
        }
      } else {
        HTTPCAdapter.httplogcat.error ("The request wasn't successfull");
      }
    }

    return false;
  }

  /**
   * Matches "classifier" ignoring case; getType() must be set.
   */
  public boolean isClassifier(ServiceData sd) {
    if (sd.getType().equalsIgnoreCase("classifier")) {
      return true;
    } 
    return false;
  }





  /**
   * Command-line test: starts the adapter, then sends one session create on interface 1 with
   * initiatorSide "0", so args 5 and 6 are the subscriber side.
   */
  public static void main(String[] args)  throws Exception{

    if(args.length != 11) {
      System.out.println("Usage " + commandName + " <PS ip> <Policy server URL> <PPC#> <fcId> <service name> <subs IP> <subs port> <server ip> <server port> <upBw or null> <downBw or null>");
      System.exit(-1);
    }


    PolicyServerClient httpClient = new PolicyServerClient();

    // The adapter as an adapter process makes it: with logging and the configuration directory
    // of -Dcom.cisco.scmscm.configPath (httpcadapter.conf).
    BaseAdapter.main(new String[] { HTTPCAdapter.class.getName(), "up", System.getProperty("com.cisco.scmscm.configPath"), "0" });

    ServiceData sd = new ServiceData(args[4]);
    sd.setType(HTTPCAdapter.SESSION_TYPE);
    // The literal "null" leaves that bandwidth unset, so no parameter is sent for it.
    if(!args[9].equals("null")) {
      sd.setUpBw(args[9]);
    }
    if(!args[10].equals("null")) {
      sd.setDownBw(args[10]);
    }
    boolean added = httpClient.addToPolicyServer(START_INTERFACE_NUM, args[0], args[1], Integer.parseInt(args[2]), Long.parseLong(args[3]), args[4], args[5], args[6], args[7], args[8], "0", sd);
    // On success this prints the session id just stored under the same key.
    System.out.println(added ? "session " + flowIdHash.get(httpClient.convertToKey(Integer.parseInt(args[2]), Long.parseLong(args[3]))) : "the request failed");
   }



}
