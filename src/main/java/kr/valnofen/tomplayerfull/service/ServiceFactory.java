/*
 * Hands out ServiceDispatch objects only when a network seems present. A create method trusts the
 * cached NetworkServiceStatus type unless it says no network, then queries again with the context;
 * null means still no network. ServiceTools reads one query parameter from a URL.
 */
package kr.valnofen.tomplayerfull.service;

import android.content.Context;

import java.net.URL;

import kr.valnofen.tomplayerfull.util.NetworkServiceStatus;
import kr.valnofen.tomplayerfull.util.Util;

public class ServiceFactory {

	private static ServiceFactory svcFactory = new ServiceFactory();
	public ServiceTools Tools = new ServiceTools();

	private ServiceFactory() {
	}

	public static ServiceFactory getInstance() {
		return svcFactory;
	}

	public IServiceDispatch createDispatch(Context context, int serviceType) {
		NetworkServiceStatus networkStatus = NetworkServiceStatus.getInstance();
		// 2: not connected
		if (networkStatus.getNetType() == NetworkServiceStatus.TYPE_NONNET) {
		if (networkStatus.getRequeryNetworkStatus(context) == NetworkServiceStatus.TYPE_NONNET)
			return null;
	}

        return new ServiceDispatch(serviceType);
	}
	
	/**
	 * Same checks and result as createDispatch.
	 */
	public IServiceDispatch createDispatchWithoutUI(Context context, int serviceType) {
		NetworkServiceStatus networkStatus = NetworkServiceStatus.getInstance();
		if (networkStatus.getNetType() == NetworkServiceStatus.TYPE_NONNET) {
		if (networkStatus.getRequeryNetworkStatus(context) == NetworkServiceStatus.TYPE_NONNET)
			return null;
		}

        return new ServiceDispatch(serviceType);
	}

	public class ServiceTools {
		public String extractURLParamValue(String keyName, String url) {
			try {
				String urlParams = new URL(url).getQuery();

				if (urlParams != null) {
					String[] tokenParams = urlParams.split("&");

					if (tokenParams != null) {
						for (int index = 0; tokenParams.length > index; index++) {
							String[] tokenKeyValue = tokenParams[index].split(
									"=", 2);

							if (tokenKeyValue[0].compareToIgnoreCase(keyName) == 0) {
								return tokenKeyValue[1];
							}
						}
					}
				}
			} catch (Exception e) {
				Util.wLog("ServiceFactory.ServiceTools.extractURLParamValue",
						"Exception=" + e.getMessage());
			}

			return null;
		}
	}
}
