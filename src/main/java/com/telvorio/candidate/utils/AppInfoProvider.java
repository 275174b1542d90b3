/*
 * Creates, once when the class loads, a shared HTTP network context and registers it as the global
 * NetworkContext instance. It also builds an AppInfo that reports the app token, version and name,
 * turns off per-request login and waiting for network, and makes REST clients bound to that same
 * context. Callers reach both objects through the static getters.
 */
package com.telvorio.candidate.utils;

import android.content.Context;

import com.telvorio.api.network.AppInfo;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.HttpConnectionRestClient;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.utils.Version;

public class AppInfoProvider
{
	static HttpConnectionNetworkContext networkContext;
	private static AppInfo appInfo;
	
	static {
		networkContext = new HttpConnectionNetworkContext();
		NetworkContext.setInstance(networkContext);
		
		appInfo = new AppInfo() {

			@Override
			public String getApplicationToken() {
				return LocalConstants.APPLICATION_TOKEN;
			}

			@Override
			public String getApplicationVersion(Context context) {
				return Version.getVersionName(context);
			}

			@Override
			public String getAppName() {
				return ProductConstants.PRODUCT_NAME;
			}

			@Override
			public boolean doLoginForEachRequest() {
				return false;
			}

			@Override
			public boolean doWaitForNetwork() {
				return false;
			}
			
			@Override
			public RestClient newRestClientInstance() {
				// Each call builds a new client, but every client shares the one static context
				// that the static block registered above.
				return new HttpConnectionRestClient(networkContext);
			}
			
		};
	}
	
	public static HttpConnectionNetworkContext getNetworkContext()
	{
		return networkContext;
	}
	
	public static AppInfo getAppInfo()
	{
		return appInfo;
	}

}
