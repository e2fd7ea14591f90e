package com.pridaren.figuremania.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * The status and body of an Apache HttpClient response; a response with no entity has an empty
 * body.
 */
public class ApacheHttpClientResponse extends NetworkResponse {
	private int status;
	private String body = "";

	public void setResponseArguments(HttpResponse response) throws IOException {
		status = response.getStatusLine().getStatusCode();
		if (response.getEntity() != null) {
			body = EntityUtils.toString(response.getEntity(), "UTF-8");
		}
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getResponseBody() {
		return body;
	}
}
