/*
 * Declares one request to a service: set HTTP and URL parameters, run a GET or POST either
 * synchronously for a status or on a worker thread that reports to a listener, then read the
 * status and response and shut the client down.
 */
package kr.valnofen.tomplayerfull.service;

public interface IServiceDispatch {
	
	public void setHttpParam(String key, String value);

	public int getServiceType();

	/*
	 * sync execute service
	 */
	public int doExecute() throws Exception;

	/*
	 * sync execute service
	 */
	public int doExecutePost() throws Exception;

	/*
	 * Asyncronized interface
	 */
	public void doAsyncExecute(ServiceDispatch.OnResponseListener callbackListener);
	
	/*
	 * Asyncronized interface
	 */
	public void doAsyncCompactExecute(ServiceDispatch.OnResponseListener callbackListener);
	
	/*
	 * Asyncronized interface
	 */
	public void doAsyncExecute(ServiceDispatch.OnResponseListener callbackListener, String reqUrl);

	/*
	 * Asyncronized interface
	 */
	public void doAsyncExecutePost(ServiceDispatch.OnResponseListener callbackListener);

	/*
	 * Asyncronized interface
	 */
	public void doAsyncExecutePost(ServiceDispatch.OnResponseListener callbackListener, String reqUrl);
	
	public int getHttpStatus();

	public void setURLParam(String key, String value);

	public void clearURLParam();

	public void shutdownService();

	/**
	 * In ServiceDispatch both return the response text if it passes a JSON key check, else null.
	 */
	public Object patchResponse() throws Exception;
	public Object patchCompactResponse() throws Exception;
}
