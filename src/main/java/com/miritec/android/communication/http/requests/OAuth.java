package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;

import java.net.URLEncoder;

/**
 * The signed-in user's access token, added to each authorized request as OAuth 1.0 parameters
 * with the PLAINTEXT signature (the requests go over HTTPS). A null token means not signed in.
 */
public class OAuth
{
	private OAuthToken accessToken;

	public void setAccessToken(OAuthToken token)
	{
		accessToken = token;
	}

	public OAuthToken getAccessToken()
	{
		return accessToken;
	}

	public void resetOAuthValues()
	{
		accessToken = null;
	}

	public void addOAuthParams(HttpRunner.Bean bean)
	{
		// With a null token (signed out) this throws NullPointerException.
		bean.addParam("oauth_token", accessToken.getToken());
		bean.addParam("oauth_signature_method", "PLAINTEXT");
		// A PLAINTEXT signature is the consumer secret, '&', then the encoded token secret; no
		// consumer secret is sent here, so the signature begins with '&'.
		bean.addParam("oauth_signature", "&" + URLEncoder.encode(accessToken.getTokenSecret()));
		bean.addParam("oauth_version", "1.0");
	}

	public static class OAuthToken
	{
		private final String token;
		private final String tokenSecret;

		public OAuthToken(String token, String tokenSecret)
		{
			this.token = token;
			this.tokenSecret = tokenSecret;
		}

		public String getToken()
		{
			return token;
		}

		public String getTokenSecret()
		{
			return tokenSecret;
		}
	}
}
