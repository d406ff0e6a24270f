/*
 * Runs TweetActivity and OAuthActivity against a local HTTP server that is started once for the
 * class. twitter4j's REST and OAuth URLs are pointed at that server through system properties, and
 * each post is checked in the folder where the server stores it. handOver puts a green JPEG and a
 * caption where the tweet screen reads them, and await drains the main looper while background
 * calls finish. The first test goes through login, a post, and a failed post after the server
 * stops. The second checks the character counter and the over-length dialog.
 */
package com.tellerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterApi;

@RunWith(RobolectricTestRunner.class)
public class TweetTest {

	/**
	 * Shared by both tests and only stopped after both, so the posts folder accumulates files
	 * across tests.
	 */
	private static TwitterApi twitterApi;
	private static File posts;

	@BeforeClass
	public static void startTwitterApi() throws Exception {
		posts = Files.createTempDirectory("tweets").toFile();
		// Port 0 lets the system pick a free port, which port() then reports.
		twitterApi = new TwitterApi(0, posts, "zebra_fan");
		String base = "http://localhost:" + twitterApi.port() + "/";
		// Set here, before any activity is built, so that twitter4j picks up these URLs instead of
		// its defaults when it configures itself.
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
	}

	@AfterClass
	public static void stopTwitterApi() {
		twitterApi.stop();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of idling plus a 10 ms sleep, about 10 seconds; the assert after the
		// loop fails if the condition never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static byte[] handOver(String caption) throws Exception {
		byte[] picture = Photos.jpeg(320, 320, Color.GREEN);
		String path = Photos.write(new File(Environment.getExternalStorageDirectory(), "TelleRix/result.jpg"), picture);
		// The preference file "result" carries the picture's path under saved_file and the caption
		// under texture_name.
		RuntimeEnvironment.getApplication().getSharedPreferences("result", 0).edit().putString("saved_file", path).putString("texture_name", caption).commit();
		return picture;
	}

	@Test
	public void theFirstTweetLogsInAndPostsTheCaptionWithThePicture() throws Exception {
		byte[] picture = handOver("Zebra #TelleRix");
		TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class).setup().get();
		Intent login = shadowOf(tweet).getNextStartedActivity();
		assertEquals(OAuthActivity.class.getName(), login.getComponent().getClassName());

		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, login).setup().get();
		final WebView web = (WebView) oauth.findViewById(R.id.webkitWebView1);
		// The page is loaded only after the request token comes back from the server, off the main
		// thread, so the test waits for it.
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The sign-in page approves at once and redirects to the app's callback.
		HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location header can be read; it holds the app's
		// callback URL with oauth_token and oauth_verifier added.
		authorize.setInstanceFollowRedirects(false);
		String callback = authorize.getHeaderField("Location");
		// The callback goes to the WebViewClient as the WebView would pass it; true means the app
		// takes the URL instead of loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		// The access-token exchange runs in the background, so the test waits for the activity to
		// finish.
		await(oauth::isFinishing);

		SharedPreferences pref = oauth.getSharedPreferences(Const.PREFERENCE_NAME, 0);
		assertTrue(pref.getBoolean("connected", false));
		// The server names access tokens "1-at" plus its counter, which tells them apart from
		// request tokens ("rt" plus the counter).
		assertTrue(pref.getString("oauth_token", "").startsWith("1-at"));
		assertEquals("zebra_fan", pref.getString(Const.SCREEN_NAME, null));
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		Intent data = shadowOf(oauth).getResultIntent();
		assertEquals("zebra_fan", data.getStringExtra(OAuthActivity.SCREEN_NAME));

		// The two activities were built separately, so OAuthActivity's result is passed to
		// TweetActivity by hand, matched by the intent it started.
		shadowOf(tweet).receiveResult(login, Activity.RESULT_OK, data);
		assertEquals("Account : zebra_fan", ((TextView) tweet.findViewById(R.id.txtScreenName)).getText().toString());
		assertEquals("authorized", ShadowToast.getTextOfLatestToast());

		tweet.findViewById(R.id.btnTweet).performClick();
		final String success = tweet.getString(R.string.tweet_success);
		await(() -> success.equals(ShadowToast.getTextOfLatestToast()));
		// Each post is saved as <n>.txt and <n>.jpg under one id, so a single .txt file means
		// exactly one post.
		File[] texts = posts.listFiles((dir, name) -> name.endsWith(".txt"));
		assertEquals(1, texts.length);
		assertEquals("Zebra #TelleRix", new String(Files.readAllBytes(texts[0].toPath()), StandardCharsets.UTF_8));
		// The picture must arrive byte for byte as handOver wrote it.
		assertArrayEquals(picture, Files.readAllBytes(new File(posts, texts[0].getName().replace(".txt", ".jpg")).toPath()));

		// With the service out of reach, the toast tells so instead of the success.
		twitterApi.stop();
		// The server is stopped, so this post's connection is refused and the activity is expected
		// to show network_error.
		tweet.findViewById(R.id.btnTweet).performClick();
		final String failed = tweet.getString(R.string.network_error);
		await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theCounterWarnsAndAnOverlongTweetOnlyGetsTheDialog() throws Exception {
		// An empty caption, since this test types into the field itself.
		handOver("");
		// A stored connected flag and screen name let the activity skip the login, which the null
		// next-started activity confirms.
		RuntimeEnvironment.getApplication().getSharedPreferences(Const.PREFERENCE_NAME, 0).edit().putBoolean("connected", true)
				.putString(Const.SCREEN_NAME, "zebra_fan").commit();
		TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class).setup().get();
		assertNull(shadowOf(tweet).getNextStartedActivity());
		assertEquals("Account : zebra_fan", ((TextView) tweet.findViewById(R.id.txtScreenName)).getText().toString());

		EditText text = (EditText) tweet.findViewById(R.id.editTweet);
		TextView counter = (TextView) tweet.findViewById(R.id.numText);
		text.setText("x".repeat(110));
		// The counter shows 115 minus the length: 115 - 110 = 5 here and 115 - 120 = -5 below. A
		// small positive rest is shown yellow and a negative one red.
		assertEquals("5", counter.getText().toString());
		assertEquals(Color.YELLOW, counter.getCurrentTextColor());
		text.setText("x".repeat(120));
		assertEquals("-5", counter.getText().toString());
		assertEquals(Color.RED, counter.getCurrentTextColor());

		// Counted before the click because the first test may already have left files in the
		// shared folder.
		int postsBefore = posts.list().length;
		tweet.findViewById(R.id.btnTweet).performClick();
		assertEquals(tweet.getText(R.string.tweet_chara_over).toString(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The same count proves the over-length tweet only shows the dialog and is never sent.
		assertEquals(postsBefore, posts.list().length);
	}
}
