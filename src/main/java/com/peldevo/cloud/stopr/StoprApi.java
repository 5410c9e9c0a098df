/*
 * Configures Scribe OAuth 1.0a for a Stopr server at one host and port, with POST token requests,
 * endpoints whose scheme follows the CloudService SSL setting, and its own timestamp service.
 */
package com.peldevo.cloud.stopr;

import com.peldevo.cloud.CloudService;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.services.TimestampService;

public class StoprApi extends DefaultApi10a {
	private String host;
	private int port;

	public StoprApi(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public Verb getRequestTokenVerb() {
		return Verb.POST;
	}

	@Override
	public String getRequestTokenEndpoint() {
		return String.format("%s://%s:%d/auth/request_token", CloudService.sslIsEnabled() ? "https" : "http", host, port);
	}

	@Override
	public Verb getAccessTokenVerb() {
		return Verb.POST;
	}

	@Override
	public String getAccessTokenEndpoint() {
		return String.format("%s://%s:%d/auth/access_token", CloudService.sslIsEnabled() ? "https" : "http", host, port);
	}

	@Override
	public String getAuthorizationUrl(Token requestToken) {
		return null;
	}

	@Override
	public TimestampService getTimestampService() {
		return new SecureTimestampService();
	}
}
