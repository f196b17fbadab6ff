/* Stand-in for AMap's search SDK class ServiceSettings (the SDK only calls AMap's servers, out of reach here): the
 * answers' language. The stand-ins' place list (Places) holds Chinese names only, so they answer in Chinese
 * whatever the language. */
package com.amap.api.services.core;

public class ServiceSettings {

	private static final ServiceSettings INSTANCE = new ServiceSettings();

	public static ServiceSettings getInstance() {
		return INSTANCE;
	}

	public void setLanguage(String language) {
	}
}
