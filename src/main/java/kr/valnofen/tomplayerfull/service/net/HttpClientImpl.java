/*
 * Sends HTTP requests through Apache HttpClient and returns the response body as one string.
 * Callers queue name/value pairs with setURLParam and get a client from createHttpClient. They
 * then call doRawCompactHttpGet, which appends the pairs to the URL's query string, or doHttpPost,
 * which sends them as a form body; destoryHttpClient shuts the client's connection manager down.
 * The queued pairs and the last status code are instance state shared by all request methods, and
 * the pairs stay queued across requests until clearURLParam is called.
 */
package kr.valnofen.tomplayerfull.service.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import kr.valnofen.tomplayerfull.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpClientImpl {
	/**
	 * Plain mutable name/value holder; the request-building methods read it only through getName
	 * and getValue.
	 */
	protected class URLParam {
		protected String name = null;
		protected String value = null;

		public URLParam(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getName() {
			return this.name;
		}

		public String getValue() {
			return this.value;
		}
	};

	/**
	 * Status code of the most recent response; each request method sets it to 0 just before
	 * sending, so it stays 0 if the request throws before a response arrives.
	 */
	private int httpStatus = 200;
	private int httpPort = 80;
	private int httpsPort = 443;

	/**
	 * Pairs are kept in call order, and duplicate names stay as separate entries. Every request
	 * built from this object sends all of them.
	 */
	private Vector<URLParam> urlParams = new Vector<URLParam>();

	public int getHttpStatus() {
		return httpStatus;
	}

	protected void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}
	
	/**
	 * Empties the queue; this is needed between unrelated requests, since neither request method
	 * removes the pairs it sent.
	 */
	public void clearURLParam() {
		urlParams.clear();
	}
	
	
	
	public void setURLParam(String name, String value) {
		urlParams.add(new URLParam(name, value));
	}

	protected String convertURLParams(String url) throws Exception {
		URLParam urlParam = null;
		Iterator<URLParam> iterator = urlParams.iterator();

		StringBuffer strBuffer = new StringBuffer(url);
		try {
			// Parsed only to learn whether a query already exists; the result is built from the
			// raw url string.
			URL oUrl = new URL(url);
			String query = oUrl.getQuery();

			if (urlParams.size() > 0) {
				if (null == query) {
					strBuffer.append("?");
				} else {
					strBuffer.append("&");
				}
			}
			while (iterator.hasNext()) {
				urlParam = iterator.next();
				strBuffer.append(urlParam.getName()).append("=");
				strBuffer.append(URLEncoder.encode(urlParam.getValue(), "UTF-8"));
				// A separator goes only between pairs, so no trailing "&" is left.
				if (iterator.hasNext()) {
					strBuffer.append("&");
				}
			}
		} catch (MalformedURLException urlException) {
			Util
					.wLog("HttpClientImpl.convertURLParams", "MalformedURLException="
							+ urlException.getMessage());
			throw new Exception(urlException.getMessage());
		} catch (UnsupportedEncodingException encException) {
			Util
					.wLog("HttpClientImpl.convertURLParams",
							"UnsupportedEncodingException="
									+ encException.getMessage());
			throw new Exception(encException.getMessage());
		}
		return strBuffer.toString();
	}

	/**
	 * Copies the queued pairs, in order, into the list form that UrlEncodedFormEntity takes; each
	 * pair is also written to the debug log.
	 */
	protected List<NameValuePair> convertURLParamsPost() throws Exception {
		URLParam urlParam = null;

		Iterator<URLParam> iterator = urlParams.iterator();
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		try {
			while (iterator.hasNext()) {
				urlParam = iterator.next();
				postParams.add(new BasicNameValuePair(urlParam.getName(),
						urlParam.getValue()));
				Util.dLog(" --- test param --- ", urlParam.getName() + " = " + urlParam.getValue());
			}
		} catch (Exception e) {
			Util.wLog("HttpClientImpl.convertURLParamsPost", "Exception="
					+ e.getMessage());
			throw new Exception(e.getMessage());
		}

		return postParams;
	}

	/**
	 * Sets one parameter on the client's HttpParams, so it applies to every later request sent
	 * through that client.
	 */
	public void setHttpParam(HttpClient httpClient, String name, String value) {
		Util.iLog("HttpClientImpl,setHttpParam(HttpClient, String, String)", "name="+name+", value="+value);
		httpClient.getParams().setParameter(name, value);
		return;
	}

	/**
	 * Builds a new HTTP/1.1 client whose connections time out after 20000 ms, both while
	 * connecting and while waiting for data, with "http" on port 80 and "https" on port 443. The
	 * thread-safe connection manager lets several threads share one client. It stays open until
	 * destoryHttpClient shuts it down.
	 */
	public HttpClient createHttpClient() {
		HttpClient httpClient = null;
		HttpParams httpParams = new BasicHttpParams();
		SchemeRegistry schReg = new SchemeRegistry();
		
		Util.eLog( "HttpClientImpl.createHttpClient", "create HttpClient!!!" );
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "ISO-8859-1");
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), httpPort));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),
				httpsPort));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				httpParams, schReg); 
		httpClient = new DefaultHttpClient(conMgr, httpParams);
		return httpClient;
	}

	/**
	 * A null client, or one without a connection manager, is ignored.
	 */
	public void destoryHttpClient(HttpClient httpClient) {
			Util.iLog( "HttpClientImpl.destoryHttpClient",
					"destory HttpClient!!!" );
			if( null != httpClient 
					&& null != httpClient.getConnectionManager() ) {
				httpClient.getConnectionManager().shutdown();
			}
	}

	/**
	 * Delegates to doHttpPost, so the queued pairs go out as a POST form body, not in a query
	 * string.
	 */
	public String doHttpGet(HttpClient httpClient, String url) throws Exception {
		return doHttpPost(httpClient, url);
	}
	
	public String doCompactHttpGet(HttpClient httpClient, String url) throws Exception {
		return doRawCompactHttpGet(httpClient, url);
	}
	
	/**
	 * Sends a GET to url with the queued pairs added by convertURLParams, and returns the body
	 * text.
	 */
	public String doRawCompactHttpGet(HttpClient httpClient, String url) throws Exception {
		HttpGet request = null;
		HttpResponse httpResponse = null;
		StringBuffer strbuffer = new StringBuffer();
		String strline = null;
		BufferedReader inreader = null;
		
		try {
			request = new HttpGet();
			// The queued parameters go into the query string of the GET.
			request.setURI(new URI(this.convertURLParams(url)));
			
			this.setHttpStatus(0);
			httpResponse = httpClient.execute(request);
			// Any status is recorded and the body is still read and returned; a non-2xx response
			// does not throw.
			this.setHttpStatus(httpResponse.getStatusLine().getStatusCode());
			// Body bytes are decoded as euc-kr whatever charset the response declares.
			inreader = new BufferedReader(new InputStreamReader(httpResponse
					.getEntity().getContent()
					,"euc-kr"
					));
			strline = new String();
			// readLine drops line terminators, so a multi-line body comes back joined: "a\nb"
			// becomes "ab".
			while (null != (strline = inreader.readLine())) {
				strbuffer.append(strline);
			}
			Util.iLog("HttpClientImpl.doHttpGet", "httpStatus=["
					+ this.getHttpStatus() + "]");
			Util.iLog("HttpClientImpl.doHttpGet",
					"response context = (" + strbuffer.toString() + ")");
		} finally {
			// Closing the reader also closes the response stream; an IOException from closing is
			// rethrown as a plain Exception.
			if (null != inreader) {
				try {
					inreader.close();
				} catch (IOException ie) {
					throw new Exception(ie.getMessage());
				}
			}
		}
		return strbuffer.toString();
	}

	/**
	 * Posts the queued pairs as a form body encoded in euc-kr to url, which is used unchanged. It
	 * returns the body read the same way as in doRawCompactHttpGet.
	 */
	public String doHttpPost(HttpClient httpClient, String url) throws Exception {
		HttpPost request = null;
		HttpResponse httpResponse = null;
		StringBuffer strbuffer = new StringBuffer();
		String strline = null;
		BufferedReader inreader = null;

		try {
			request = new HttpPost();
			List<NameValuePair> params = this.convertURLParamsPost();

			request.setURI(new URI(url));
			Util.iLog("HttpClientImpl.doHttpPost", 
					String.format("request URL = (%s), params = %s", url, params.toString()));
			request.setEntity(new UrlEncodedFormEntity(params, "euc-kr"));
			// The form entity holds its content in memory, so reading it here for the log does not
			// use up the body sent below.
			Util.iLog("HttpClientImpl.doHttpPost", 
					String.format("encoded request URL = (%s), params = %s", url, 
							EntityUtils.toString(request.getEntity())));
			this.setHttpStatus(0);
			httpResponse = httpClient.execute(request);
			this.setHttpStatus(httpResponse.getStatusLine().getStatusCode());
			inreader = new BufferedReader(new InputStreamReader(httpResponse
					.getEntity().getContent()
					,"euc-kr"
					));
			strline = new String();
			while (null != (strline = inreader.readLine())) {
				strbuffer.append(strline);
			}
			Util.iLog("HttpClientImpl.doHttpPost", "httpStatus=["
					+ this.getHttpStatus() + "]");
			Util.iLog("HttpClientImpl.doHttpPost",
					"response context = (" + strbuffer.toString() + ")");
		} finally {
			if (null != inreader) {
				try {
					inreader.close();
				} catch (IOException ie) {
					throw new Exception(ie.getMessage());
				}
			}
		}
		return strbuffer.toString();
	}
}
