/*
 * Maps message ids to request URLs in one shared table; only MSG_TOM_START_PROCESS is registered,
 * pointing at tomFullProcess.php under ROOT_DOMAIN.
 */
package kr.valnofen.tomplayerfull.service;

import java.util.Hashtable;

import kr.valnofen.tomplayerfull.util.Util;

public class ServiceTypes {

	private static ServiceTypes msgState = new ServiceTypes();
	private Hashtable<Integer, String> msgURLTbl = new Hashtable<Integer, String>();

	public static final String ROOT_DOMAIN = "http://service.example/mobile/";

	private ServiceTypes(){
        msgURLTbl.put(new Integer(MSG_TOM_START_PROCESS), URL_TOM_START_PROCESS);
	}

    /*
	 * message id constant definition.
	 */
    public static final int MSG_TOM_START_PROCESS = 100;


    private static final String URL_TOM_START_PROCESS = ROOT_DOMAIN + "tomFullProcess.php";


	public static ServiceTypes getInstance() {
		return msgState;
	}

	/**
	 * Each lookup goes through Util.ProperURL; an unregistered id hands it null.
	 */
	public String getMessageURL(int msgId) {
		
		return Util.ProperURL(msgURLTbl.get(new Integer(msgId)));
	}

}
