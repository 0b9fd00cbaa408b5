/*
 * Mutable holder for one job's id, name, and completion and success flags. The constructor sets
 * only the id, so both flags start false and the name stays null until set.
 */
package com.qualabex.hadoop;

public class DFJobStatus {
	private String m_jobId;	
	private boolean m_bComplete;
	private boolean m_bSuccessful;
	private String m_name;
	
	public DFJobStatus(String jobId){
		m_jobId = jobId;
	}
	public boolean isJobIdSet(){
		// Treats a null id and an empty id alike as unset.
		return m_jobId != null && m_jobId.length() !=0;
	}
	
	public void setJobId(String jobId){
		m_jobId = jobId;
	}
	public void setComplete(boolean bComplete){
		this.m_bComplete = bComplete;
	}
	public boolean isComplete(){
		return m_bComplete;
	}
	public void setSuccessful(boolean bSuccess){
		this.m_bSuccessful = bSuccess;
	}
	public boolean isSuccessful(){
		return m_bSuccessful;
	}
	public String getJobId(){
		return m_jobId;
	}
	public String getName(){
		return m_name;
	}
	public void setName(String name){
		this.m_name = name;
	}
}
