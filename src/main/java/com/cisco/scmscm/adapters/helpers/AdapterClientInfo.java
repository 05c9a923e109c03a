package com.cisco.scmscm.adapters.helpers;

import java.io.Serializable;

/**
 * A simple class to store Adapter managed bean client information
 */
public class AdapterClientInfo
   implements Serializable
{
   private String name;
   private int rwPort;
   private int qnPort;

   /**
    * public constructor for AdapterClientInfo
    */
   public AdapterClientInfo(String clientName, int rwPort, int qnPort)
   {
      name = clientName;
      this.rwPort = rwPort;
      this.qnPort = qnPort;
   }


   /**
    * Retrieves the Adapter managed bean client name
    */
   public String getName()
   {
      return(name);
   }


   /**
    * Retrieves the client's port for read/write requests
    */
   public int getRwPort()
   {
      return(rwPort);
   }


   /**
    * Retrieves the client's port for qn requests
    */
   public int getQnPort()
   {
      return(qnPort);
   }


   /**
    * Compares the ports of two AdapterClientInfo objects for equality
    */
   public boolean isEqual(AdapterClientInfo client)
   {
      // Only the two ports are compared, so clients with different names but the same ports count
      // as equal. equals and hashCode are not overridden, so collections use identity.
      return(rwPort == client.rwPort &&
             qnPort == client.qnPort);
   }
   
   
   public String toString() {
      return ("Name="+name+
         " : rw port="+rwPort+
         " : qn port="+qnPort);
   }
}
