/*
 * Status code and body text of a completed request.
 */
package com.pridaren.figuremania.net;

public abstract class NetworkResponse {
	public abstract int getStatus();
	public abstract String getResponseBody();
}
