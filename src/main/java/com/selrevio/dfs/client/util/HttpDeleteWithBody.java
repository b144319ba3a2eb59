package com.selrevio.dfs.client.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * 可携带请求体的 DELETE 请求：an HTTP DELETE that carries an entity, such as the multipart body
 * sent by deleteVideo and batchDeleteVideo.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

	public HttpDeleteWithBody(String uri) {
		super();
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}

}
