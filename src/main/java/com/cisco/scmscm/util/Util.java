package com.cisco.scmscm.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.validator.GenericTypeValidator;
import org.apache.commons.validator.GenericValidator;

public class Util {

    /**
     * <p>Validates an IP address.
     * IP addresses must be in the format: x.x.x.x where x is between 0 and 255.
     * </p> @param strIP The IP address to be validated 
     * @return <code>true</code> if the ip address is valid. */
    public static boolean isValidIP(String strIP) {
        StringTokenizer st = new StringTokenizer(strIP, ".");
        if (st.countTokens() != 4) {
            return false;
        }
        if (strIP.startsWith(".") || strIP.endsWith(".") || strIP.contains("..")) {
            return false;
        }
        Short octet;
        for (int i = 0; i < 4; i++) {
            //To validate IP address
            String token = st.nextToken();
            octet = GenericTypeValidator.formatShort(token);
            if (octet == null || !GenericValidator.isInRange(octet, 0, 255)) {
                return false;
            }
        }
        return true;
    }
    
    /** To convert from Long Ip address into string format
     * 
     */
    public static String ipLongToString(long ip) {
        String[] bytes = extractIpBytes(ip);
        return bytes[0] + '.' + bytes[1] + '.' + bytes[2] + '.' + bytes[3];
    }
    
    // Helper method for converting 32 bit Integer to IP address.
    private static String[] extractIpBytes(long ip) {
        String[] bytes = new String[4];
        for (int i = 0; i < 4; i++) {
            // Only the low 32 bits are read, filling from the last octet backwards; 3232235777
            // becomes 192.168.1.1.
            int b = (int) (ip & 0xFF);
            bytes[3 - i] = b + "";
            ip >>= 8;
        }
        return bytes;
    }
    
    /** To Convert and check if the value enters the unsigned long range
     * else returned based the input.
     * 
     */
    public static BigDecimal converttoUnsignedLong(String value){
        // A non-numeric value throws NumberFormatException.
        BigDecimal inputVal = new BigDecimal(value);
        //Negative values are mapped into the unsigned long range
        if(inputVal.signum()< 0){
                final BigDecimal longMin = BigDecimal.valueOf(Long.MIN_VALUE);
            final BigDecimal rem = longMin.subtract(inputVal);
            // For inputs from -2^63 to -1 this gives 2^64 plus the input, its unsigned 64-bit
            // reading; -1 gives 2^63 + (2^63 - 1) = 2^64 - 1.
            return longMin.abs().add(rem.abs());
            }
        return inputVal;
    }
    
    /** Raw offset of the default time zone in minutes
     * 
     */
    public static int timeZoneOffset(){
         Calendar c = Calendar.getInstance();
         TimeZone t = c.getTimeZone();
         // The raw offset leaves out daylight saving; UTC+05:30 gives 330.
         int offsetinmills = t.getRawOffset();
         int minutes = offsetinmills / 1000/60;
         return minutes;
    }
    
    /** IP address to Long conversion
     * 
     */
    public static Long ipToLong(String hostAddress)
            {
              // The address needs at least four numeric parts, or parsing throws; parts after the
              // fourth are ignored.
              String[] addressBytes = hostAddress.split("\\.");
              long ip = 0;
              if(hostAddress.equalsIgnoreCase("0"))
                  return ip;
            
              for (int i = 0; i < 4; i++) {
                ip <<= 8;
                ip |= Integer.parseInt(addressBytes[i]);
              }

              return ip;
            }
    
    //comment char which is used to start a line as a comment line
    private static final String COMMENT_CHAR = "#";
    
    /** To collect the file content into property
     * 
     */
    public static Properties getFileContentAsProperty(String fileName) throws IOException
    {
            //BufferedReader object to read the file line by line
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            
            Properties prop = new Properties();
            
            //delimiter for each key value record
            final String DELIMITER = "=";
            
            //line read from the text file
            String line = null;
            
            //lines splitted based on the delimiter
            String[] lineSplit = null;
            
            while((line = reader.readLine())!=null)
            {
                line = line.trim();
                
                //if the line is a comment line then no need to process
                if(line.startsWith(COMMENT_CHAR))
                {
                    continue;
                }
                
                //split the key value
                lineSplit = line.split(DELIMITER);
                
                // Lines with no '=' or more than one, blank lines and "key=" with no value are
                // skipped. Keys and values are not trimmed, and a repeated key keeps its last
                // value.
                if(lineSplit.length ==2)
                    prop.setProperty(lineSplit[0], lineSplit[1]);
            }
            reader.close();
            return prop;
    }
}
