/*
 * Supplies the empty response that NetworkThread fills and casts to ApacheHttpClientResponse.
 */
package com.pridaren.figuremania.net;

public class NetworkResponseFactory {
	public static NetworkResponse getNetworkResponse() {
		return new ApacheHttpClientResponse();
	}
}
