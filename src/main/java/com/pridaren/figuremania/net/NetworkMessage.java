package com.pridaren.figuremania.net;

import com.pridaren.figuremania.sql.models.DBNetworkMessage;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * One request of the network queue: its URI, HTTP method and data. A GET carries the data in
 * the query parameter "data", a POST as its UTF-8 body. A message that should be deleted on
 * failure is dropped from the queue when it fails instead of being sent again.
 */
public class NetworkMessage {
	private URI uri;
	private String method;
	private String data = "";
	private boolean deleteOnFailure;

	public NetworkMessage(boolean deleteOnFailure) {
		this.deleteOnFailure = deleteOnFailure;
	}

	public NetworkMessage(DBNetworkMessage dbMessage, boolean deleteOnFailure) {
		this(deleteOnFailure);
		setURI(URI.create(dbMessage.getUri()));
		setMethod(dbMessage.getMethod());
		setData(dbMessage.getData());
	}

	public void setURI(URI uri) {
		this.uri = uri;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public boolean shouldDeleteOnFailure() {
		return deleteOnFailure;
	}

	public DBNetworkMessage asDbMessage() {
		return new DBNetworkMessage(0, uri.toString(), data, method, deleteOnFailure);
	}

	public String asJson() {
		HashMap<String, String> message = new HashMap<String, String>();
		message.put("uri", uri.toString());
		message.put("method", method);
		message.put("data", data);
		return MessageBuilder.getInstance().mapToJson(message);
	}

	public HttpUriRequest getHttpRequest() throws UnsupportedEncodingException {
		if ("POST".equals(method)) {
			HttpPost post = new HttpPost(uri);
			post.setEntity(new StringEntity(data, "UTF-8"));
			return post;
		}
		return new HttpGet(uri.toString() + "?data=" + URLEncoder.encode(data, "UTF-8"));
	}
}
