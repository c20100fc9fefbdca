/*
 * Runs HTTP requests for one service type and keeps the last response body for the caller to
 * check. The URL comes from the ServiceTypes table unless one is passed in. The sync methods block
 * and return the status. The async ones start a worker thread that fills resContent and the
 * status, then posts a CallbackWrapper to a Handler made on the calling thread, so the listener
 * runs there with this same object and can call the patch methods.
 */
package kr.valnofen.tomplayerfull.service;

import android.os.Handler;

import java.net.SocketTimeoutException;

import kr.valnofen.tomplayerfull.service.net.HttpClientImpl;
import kr.valnofen.tomplayerfull.util.Util;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDispatch extends HttpClientImpl implements
		IServiceDispatch {

	/**
	 * Made once in the constructor and reused by every request this object sends, sync or async.
	 */
	protected HttpClient httpClient = null;
	protected int serviceType = ServiceTypes.MSG_TOM_START_PROCESS;
	/**
	 * Body of the last response; null before any request and while an async request runs.
	 */
	protected String resContent = null;

	public ServiceDispatch(int serviceType) {
		this.serviceType = serviceType;
		httpClient = createHttpClient();
	}

	@Override
	public int getServiceType() {
		return serviceType;
	}

	@Override
	public void setHttpParam(String name, String value) {
		setHttpParam(httpClient, name, value);
	}

	@Override
	public int doExecute() throws Exception {
		ServiceTypes svcType = ServiceTypes.getInstance();
		resContent = doHttpGet(httpClient, svcType.getMessageURL(serviceType));
		Util.dLog("======>", resContent);
		return getHttpStatus();
	}

	@Override
	public int doExecutePost() throws Exception {
		ServiceTypes svcType = ServiceTypes.getInstance();
		// Same as doExecute but with POST, and the body is not logged.
		resContent = doHttpPost(httpClient, svcType.getMessageURL(serviceType));
		return getHttpStatus();
	}

	@Override
	public void doAsyncCompactExecute(OnResponseListener callbackListener) {
		// new Handler() binds to the calling thread's Looper, so the async methods must be called
		// from a thread that has one, and the listener later runs on that thread.
		AsyncCompactHttpDoGet httpDoGet = new AsyncCompactHttpDoGet(
				new Handler(), this, new CallbackWrapper(callbackListener));
		httpDoGet.start();
	}
	
	@Override
	public void doAsyncExecute(OnResponseListener callbackListener) {
		AsyncHttpDoGet httpDoGet = new AsyncHttpDoGet(new Handler(), this,
				new CallbackWrapper(callbackListener));
		httpDoGet.start();
	}
	
	@Override
	public void doAsyncExecute(OnResponseListener callbackListener, String reqUrl) {
		AsyncHttpDoGet httpDoGet = new AsyncHttpDoGet(new Handler(), this,
				reqUrl, new CallbackWrapper(callbackListener));

		httpDoGet.start();
	}

	@Override
	public void doAsyncExecutePost(OnResponseListener callbackListener) {
		AsyncHttpDoPost httpDoPost = new AsyncHttpDoPost(new Handler(), this,
				new CallbackWrapper(callbackListener));

		httpDoPost.start();
	}

	@Override
	public void doAsyncExecutePost(OnResponseListener callbackListener, String reqUrl) {
		AsyncHttpDoPost httpDoPost = new AsyncHttpDoPost(new Handler(), this, reqUrl,
				new CallbackWrapper(callbackListener));
	
		httpDoPost.start();
	}
	
	@Override
	public void shutdownService() {
		// A new client is only made by the constructor, so a shut-down instance gets no fresh
		// client here.
		destoryHttpClient(httpClient);
	}

	public JSONObject getJsonObject() throws Exception {
		// Parses resContent again on each call, so it throws if the last response was not a JSON
		// object.
		return new JSONObject(resContent);
	}

	/**
	 * Returns resContent itself, not the parsed object, when it is a JSON object holding both
	 * "update" and "expired"; e.g. {"update":1,"expired":0} is returned, {"update":1} gives null.
	 */
	@Override
	public Object patchCompactResponse() throws Exception {
		
		JSONObject jsonParser = null;
		
		try {
			jsonParser = new JSONObject(resContent);

			Util.iLog("ServiceDispatch.patchResponse", "serviceType="
					+ serviceType);
	
			try {
				if (jsonParser.has("update") == false)
					return null;

				if (jsonParser.has("expired") == false)
					return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} catch( JSONException je ) {
			// Only JSONException is caught here, so any other exception from the parse leaves the
			// method, while patchResponse catches all.
			Util.wLog("ServiceDispatch.patchResponse", "JSONException="
					+ je.getMessage());
			
			return null;
		}

		return resContent;
	}

	/**
	 * Needs only the "update" key, so {"update":1} is returned as text here.
	 */
	@Override
	public Object patchResponse() throws Exception {
		JSONObject jsonParser = null;
		
		try {
			jsonParser = new JSONObject(resContent);

			Util.iLog("ServiceDispatch.patchResponse", "serviceType="
					+ serviceType);
	
			try {
				if (jsonParser.has("update") == false)
					return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} catch (Exception e) {
			Util.wLog("ServiceDispatch.patchResponse", "JSONException="
					+ e.getMessage());
			
			return null;
		}
		
		return resContent;
	}

	/**
	 * The worker must call setServiceDispatch before posting, since run hands that field to the
	 * listener.
	 */
	protected class CallbackWrapper implements Runnable {

		private IServiceDispatch serviceDispatch;
		private OnResponseListener callbackActivity;

		public CallbackWrapper(OnResponseListener callbackActivity) {
			this.callbackActivity = callbackActivity;
		}

		@Override
		public void run() {
			callbackActivity.onResponseReceived(serviceDispatch);
		}

		public void setServiceDispatch(IServiceDispatch serviceDispatch) {
			this.serviceDispatch = serviceDispatch;
		}
	}
	
	protected class AsyncCompactHttpDoGet extends Thread {

		private IServiceDispatch serviceDispatch = null;
		private Handler handler = null;
		private CallbackWrapper wrapper = null;
		private String reqUrl = null;
		
		public AsyncCompactHttpDoGet(Handler handler,
				IServiceDispatch serviceDispatch, String reqUrl, CallbackWrapper wrapper) {
			this.serviceDispatch = serviceDispatch;
			this.handler = handler;
			this.wrapper = wrapper;
			this.reqUrl = reqUrl;
		}
		
		public AsyncCompactHttpDoGet(Handler handler,
				IServiceDispatch serviceDispatch, CallbackWrapper wrapper) {
			ServiceTypes svcType = ServiceTypes.getInstance();
			this.serviceDispatch = serviceDispatch;
			this.handler = handler;
			this.wrapper = wrapper;
			// serviceType is the enclosing ServiceDispatch's field, read when the worker is built.
			this.reqUrl = svcType.getMessageURL(serviceType);
		}

		public void run() {
			// A request that fails leaves no answer, not the one of an earlier request.
			resContent = null;
			try {
				resContent = Util.HtmlStringToString(doCompactHttpGet(httpClient,
						reqUrl));
			} catch (ConnectTimeoutException e) {
				// Timeouts show up as status -1, other failures as status 0; either way
				// resContent stays null.
				setHttpStatus(-1);
			} catch (SocketTimeoutException e) {
				setHttpStatus(-1);
			} catch (Exception e) {
				Util.wLog("ServiceDispatch.AsyncCompactHttpDoGet.run", "HttpException="
						+ e.getMessage());
				setHttpStatus(0);
			}

			// Runs after success and failure alike, so the listener is called once per request.
			wrapper.setServiceDispatch(serviceDispatch);
			handler.post(wrapper);
		}
	};

	protected class AsyncHttpDoGet extends Thread {

		private IServiceDispatch serviceDispatch = null;
		private Handler handler = null;
		private CallbackWrapper wrapper = null;
		private String reqUrl = null;
		
		public AsyncHttpDoGet(Handler handler,
				IServiceDispatch serviceDispatch, String reqUrl, CallbackWrapper wrapper) {
			this.serviceDispatch = serviceDispatch;
			this.handler = handler;
			this.wrapper = wrapper;
			this.reqUrl = reqUrl;
		}
		
		public AsyncHttpDoGet(Handler handler,
				IServiceDispatch serviceDispatch, CallbackWrapper wrapper) {
			ServiceTypes svcType = ServiceTypes.getInstance();
			this.serviceDispatch = serviceDispatch;
			this.handler = handler;
			this.wrapper = wrapper;
			this.reqUrl = svcType.getMessageURL(serviceType);
		}

		public void run() {
			// A request that fails leaves no answer, not the one of an earlier request.
			resContent = null;
			try {
				resContent = Util
						.HtmlStringToString(doHttpGet(httpClient, reqUrl));
			} catch (ConnectTimeoutException e) {
				setHttpStatus(-1);
			} catch (SocketTimeoutException e) {
				setHttpStatus(-1);
			} catch (Exception e) {
				Util.wLog("ServiceDispatch.AysncHttpDoGet.run", "HttpException="
						+ e.getMessage());
				setHttpStatus(0);
			}

			wrapper.setServiceDispatch(serviceDispatch);
			handler.post(wrapper);
		}
	};

	protected class AsyncHttpDoPost extends Thread {

		private IServiceDispatch serviceDispatch = null;
		private Handler handler = null;
		private CallbackWrapper wrapper = null;
		private String reqUrl = null;
		
		public AsyncHttpDoPost(Handler handler,
				IServiceDispatch serviceDispatch, String reqUrl, CallbackWrapper wrapper) {
			this.serviceDispatch = serviceDispatch;
			this.handler = handler;
			this.wrapper = wrapper;
			this.reqUrl = reqUrl;
		}
		
		public AsyncHttpDoPost(Handler handler,
				IServiceDispatch serviceDispatch, CallbackWrapper wrapper) {
			ServiceTypes svcType = ServiceTypes.getInstance();
			this.serviceDispatch = serviceDispatch;
			this.handler = handler;
			this.wrapper = wrapper;
			this.reqUrl = svcType.getMessageURL(serviceType);
		}

		public void run() {
			// A request that fails leaves no answer, not the one of an earlier request.
			resContent = null;
			try {
				resContent = Util.HtmlStringToString(doHttpPost(httpClient, reqUrl));
			} catch (ConnectTimeoutException e) {
				setHttpStatus(-1);
			} catch (SocketTimeoutException e) {
				setHttpStatus(-1);
			} catch (Exception e) {
				Util.wLog("ServiceDispatch.AysncHttpDoPost.run", "HttpException="
						+ e.getMessage());
				setHttpStatus(0);
			}

			wrapper.setServiceDispatch(serviceDispatch);
			handler.post(wrapper);
		}
	};

	/**
	 * Receives the dispatch that ran the request, to read its status and patched response.
	 */
	public interface OnResponseListener {
		public void onResponseReceived(IServiceDispatch serviceDispatch);
	}

}
