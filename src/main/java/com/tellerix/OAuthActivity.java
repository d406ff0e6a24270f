/*
 * Runs the Twitter OAuth login. onCreate sets the consumer pair from intent extras. A worker
 * thread fetches the request token and posts its authorization URL to the WebView on the UI
 * thread. When the page redirects to the callback URL, the WebViewClient takes the oauth_verifier
 * parameter. getAccessToken then trades it, on another thread, for the access token. The token,
 * its secret, a connected flag and the screen name are written to Const.PREFERENCE_NAME, and the
 * screen name is returned as the result. twitter and requestToken are shared across these threads.
 * requestToken is always set before the login page loads, so it exists by the time the redirect
 * arrives.
 */
package com.tellerix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter login: shows the authorization page, catches the redirect to the callback URL, trades
 * the verifier for the access token, stores it in Const.PREFERENCE_NAME and returns the screen
 * name.
 */
public class OAuthActivity extends Activity {
	/**
	 * Intent extra keys under which the caller passes the consumer pair; SCREEN_NAME is the
	 * result's key.
	 */
	public static final String CONSUMER_KEY 	= "consumer_key";
	public static final String CONSUMER_SECRET 	= "consumer_secret";
	public static final String SCREEN_NAME 		= "screen_name";
	/** TweetActivity hands the callback URL over under its own value. */
	private static final String CALLBACK_URL 	= "http://sample.com";

	private Twitter twitter;
	private RequestToken requestToken;
	private WebView webView;
	private String callbackUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twlogin);

		Intent intent = getIntent();
		callbackUrl = intent.getStringExtra(CALLBACK_URL);
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(intent.getStringExtra(CONSUMER_KEY), intent.getStringExtra(CONSUMER_SECRET));

		webView = (WebView) findViewById(R.id.webkitWebView1);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				/* 認証後のコールバックURLを横取りする */
				if (url.startsWith(callbackUrl)) {
					// getQueryParameter gives null when the redirect has no oauth_verifier, and
					// that null goes on to the token exchange.
					getAccessToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
					// Returning true keeps the WebView from loading the callback page itself.
					return true;
				}
				return false;
			}
		});

		// Android does not allow network calls on the main thread, so the token request runs on
		// its own thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					requestToken = twitter.getOAuthRequestToken(callbackUrl);
					final String authUrl = requestToken.getAuthorizationURL();
					// The WebView may only be touched on the UI thread, so the load is posted
					// there.
					runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl(authUrl);
						}
					});
				} catch (TwitterException e) {
					e.printStackTrace();
					// Finishes with no result set, so the caller sees RESULT_CANCELED.
					finish();
				}
			}
		}).start();
	}

	/* verifier をアクセストークンに替えて保存し、スクリーンネームを返す */
	private void getAccessToken(final String verifier) {
		new Thread(new Runnable() {
			public void run() {
				try {
					AccessToken at = twitter.getOAuthAccessToken(requestToken, verifier);
					SharedPreferences.Editor editor = getSharedPreferences(Const.PREFERENCE_NAME, MODE_PRIVATE).edit();
					editor.putString("oauth_token", at.getToken());
					editor.putString("oauth_token_secret", at.getTokenSecret());
					editor.putBoolean("connected", true);
					editor.putString(Const.SCREEN_NAME, at.getScreenName());
					// commit writes synchronously, which is acceptable here because this runs off
					// the UI thread.
					editor.commit();

					Intent data = new Intent();
					data.putExtra(SCREEN_NAME, at.getScreenName());
					// The result has to be set before finish for the caller to receive it. On
					// failure it is never set, and the caller gets RESULT_CANCELED.
					setResult(RESULT_OK, data);
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				finish();
			}
		}).start();
	}
}
