package com.cisco.scmscm.adapters.custom.urlfilter;

/**
 * This class encapsulates the payload and state between
 * the CpaProtocol and the CpaAdapter
 * 
 */
public class CpaTransaction {

    private String host;
    private String path;

    private int categoryId;
    
    private int timestamp;
    
    public CpaTransaction(String host, String path){
        categoryId = -4;
        this.host = host;
        this.path = path;
        timestamp = (int)System.currentTimeMillis();
    }
        
	/**
	 * @return the categoryId
	 */
	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	public int getSequenceNumber() {
		return 0;
	}

    /**
     * @return the timestamp
     */
    public int getTimestampe() {
        return timestamp;
    }
    
    public void validateReponse(int sequenceNumber, int timestamp, int cmdId){
        
    }
	/**
	 * @param categoryId the categoryId to set
	 */
	protected void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
    
}
