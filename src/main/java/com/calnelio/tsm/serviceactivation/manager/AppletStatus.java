package com.calnelio.tsm.serviceactivation.manager;

/**
 * Applet의 현재 상태 정보를 담고 있는  class.
 * @category Objects
 */
public class AppletStatus {

	private String aid;  
	private ContactlessStatus status;
	private String label;

	/**
	 * The defaults avoid nulls: the AID and label are empty and the status is STATUS_UNKNOWN until
	 * a setter changes them.
	 */
	public AppletStatus() {
		aid = "";
		status = ContactlessStatus.STATUS_UNKNOWN;
		label = "";
	}
	
	/**
	 * 해당 applet의 AID 값을 return 한다.
	 * @return applet의 AID 값
	 * @category Getters/Setters
	 */
	public String getAid() {
		return aid;
	}
	
	/**
	 * 해당 applet의 AID 값을 변경한다.
	 * @param aid AID 값
	 * @category Getters/Setters	
	 */	
	public void setAid(String aid) {
		this.aid = aid;
	}
	/**
	 * 해당 applet의 상태 값을 return 한다.
	 * @return 해당 applet의 현재 status 값 
	 * @category Getters/Setters
	 */
	public ContactlessStatus getStatus() {
		return status;
	}
	
	/**
	 * 해당 applet의 상태 값을 변경한다.
	 * @param status 상태 값
	 * @category Getters/Setters	
	 */	
	public void setStatus(ContactlessStatus status) {
		// No check is made here, so a null status is stored and later returned by getStatus().
		this.status = status;
	}
	
	/**
	 * 해당 applet의 Object label 값을 return 한다.
	 * @return label 값
	 * @category Getters/Setters
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * 해당 applet의 Object label 값을을 변경한다.
	 * @param label label 값
	 * @category Getters/Setters	
	 */	
	public void setLabel(String label) {
		this.label = label;
	}
}
