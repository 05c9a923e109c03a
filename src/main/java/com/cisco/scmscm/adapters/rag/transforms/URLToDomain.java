/*
 * Reduces a URL or host name to its last label outside a set of labels loaded, lowercased, from
 * the domain extension file, plus every label after it. IP addresses are kept whole. If the file
 * cannot be read, the set stays empty or partial and the error is logged only at debug level.
 */
package com.cisco.scmscm.adapters.rag.transforms;

import com.cisco.scmscm.adapters.rag.ITransform;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class URLToDomain implements ITransform {
	protected static URLToDomain inst = null;
	private HashSet<String>coreDomainsHS = null;
	protected Logger logcat;
	
	private URLToDomain() {
		logcat = Logger.getLogger(getClass().getName());
		init();
		
	}
	private void init(){
		FileReader fr = null;
		BufferedReader br = null;
		
		coreDomainsHS = new HashSet<String>();
		
			try {			
				fr = new FileReader(RAGAdapter.domainExtFileName);
				br = new BufferedReader(fr);
			
				String domain = br.readLine();
				while (domain != null){
					coreDomainsHS.add(domain.toLowerCase());
					domain = br.readLine();
				}
			} catch (FileNotFoundException e) {
				logcat.debug("init - couldn't find "+RAGAdapter.domainExtFileName);
				e.printStackTrace();
			} catch (IOException e) {
				logcat.debug("init - read problem with file "+RAGAdapter.domainExtFileName);
				e.printStackTrace();
			} finally {
				try {
					// Closing the BufferedReader also closes the FileReader it wraps, so fr is
					// closed directly only when br was never created.
					if (br != null) {
						br.close();
					} else if (fr != null) {
						fr.close();
					}
				} catch (IOException e) {
					logcat.debug("init - couldn't close "+RAGAdapter.domainExtFileName);
				}
			}
	}
	
	public static URLToDomain getTransform() {
		if (inst == null)
			inst = new URLToDomain();
		return inst;
	}
	
	@Override
	public Object getTransformed(Object value) {
		final String DOT = ".";
		final String DOT_DELIMITER = "\\.";
		final String HTTP_PREFIX = "http://";
		final String WWW_PREFIX = "www.";
		
		String url = (String)value;
		String subdomain = url.toLowerCase();
		StringBuilder domain = new StringBuilder();
		
		if (subdomain.startsWith(HTTP_PREFIX)) {
			subdomain = subdomain.substring(HTTP_PREFIX.length());
		}
		if (subdomain.startsWith(WWW_PREFIX)) {
			subdomain = subdomain.substring(WWW_PREFIX.length());
		}
				
		if (Util.isValidIP(subdomain)) {
			domain.append(subdomain);
		} else {
			// non-IP address, so do some parsing
			String[] strAr = subdomain.split(DOT_DELIMITER);

			// Always report the last label even
			// if it is a core domain.
			 int ind = strAr.length - 1;
			// The last label is always kept, so the scan for core labels starts one label to its
			// left.
			if (ind > 0) {
				ind--;
			}
			
			// first skip over the core domains
			while (ind > 0) {
				if (!coreDomainsHS.contains(strAr[ind])) {
					break;
				}
				ind--;
			}
			
			// then, pick up the first non-core domain
			domain.append(strAr[ind++]);
			
			// now report the rest of the hierarchy
			while (ind < strAr.length) {
				domain.append(DOT);
				domain.append(strAr[ind]);
				ind++;
			}
		}
		if (logcat.isDebugEnabled()) {
			logcat.debug("getTransformed - domain is " + domain + " for url " 
				+ url);
		}
		return domain.toString();
	}
}
