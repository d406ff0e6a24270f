/*
 * Lets the user edit and post a tweet with the saved image attached, and opens the login screen
 * first when no login is stored. The image path and text come from the result preferences, and the
 * tokens and connected flag come from the Const.PREFERENCE_NAME preferences. onResume either opens
 * OAuthActivity for a result or reloads the saved data, then shows a thumbnail and a count of
 * characters left out of 115. The tweet button posts on a background thread, which passes the
 * outcome string to a main-thread Handler that shows it as a toast. ThroughonActivityResult_flag
 * lets the resume that follows a login result skip the login check, and onPause resets it.
 */
package com.tellerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TweetActivity extends Activity implements View.OnClickListener{
	
	private Button tweetBtn;
	private EditText editText;
	/**
	 * Holds 115 minus the current text length and is updated by the text watcher. onClick reads
	 * it, and a value below 0 blocks posting.
	 */
	private int length;
	private Twitter twitter = null;
	private SharedPreferences pref;
    private boolean isConnected;
    private TextView screenNameTxt,numText;
    private Context context;
    private RequestToken requestToken = null;
    private ProgressDialog progressDialog;
    private String filePath , tweetTxt;
    private ImageView thumbnail;
    private Intent data;
    
    /**
     * It is set to 1 in onActivityResult, which runs before the following onResume, and set back
     * to 0 in every onPause.
     */
    private int  ThroughonActivityResult_flag = 0 ;	/* onActivityResultを通過した時のフラグ */
    
    /**
     * This request code is passed to startActivityForResult; onActivityResult does not check it.
     */
    private static final int REQUEST_OAUTH = 0;
    
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window w = getWindow();

		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.tweet);
		pref = getSharedPreferences(Const.PREFERENCE_NAME,Context.MODE_PRIVATE);
		// When the flag is missing it reads as false, which sends the first resume into
		// connectTwitter.
		isConnected = pref.getBoolean("connected", false);
		screenNameTxt = (TextView)findViewById(R.id.txtScreenName);
		
		editText = (EditText)findViewById(R.id.editTweet);
		tweetBtn = (Button)findViewById(R.id.btnTweet);				/*tweetボタンのオブジェクトを生成*/
		numText = (TextView)this.findViewById(R.id.numText);
		thumbnail = (ImageView)this.findViewById(R.id.thumbnail);
		
		tweetBtn.setOnClickListener(this);
		
		/* Preference経由でデータを受け取ります。 */
		SharedPreferences preference = getSharedPreferences("result",Activity.MODE_PRIVATE);
		// Both values fall back to an empty string when the result preferences hold nothing.
		filePath = preference.getString("saved_file", "");					/* メディアファイルのフルパス */
		tweetTxt = preference.getString("texture_name","");					/* テキストデータ */
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		isConnected = pref.getBoolean("connected",false);
		// A resume that comes right after a login result skips both branches and keeps the values
		// read in onCreate.
		if(ThroughonActivityResult_flag == 0){
			if(!isConnected){												/*未認証アプリの時*/
				connectTwitter();
	        }else{
	        	SharedPreferences preference = getSharedPreferences("result",Activity.MODE_PRIVATE);
	        	filePath = preference.getString("saved_file", "");				//tweet（画像）
	    		tweetTxt = preference.getString("texture_name","");				//tweet（テキスト）
	        	
	        	screenNameTxt.setText("Account : " +pref.getString(Const.SCREEN_NAME, ""));
	        }
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 decodes at a quarter of the width and height. For example, a
		// 2000x1500 file becomes a 500x375 bitmap. If the file cannot be decoded, decodeFile
		// returns null and the thumbnail stays empty.
		options.inSampleSize = 4;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		
		editText.setText(tweetTxt);
		thumbnail.setImageBitmap(bitmap);
		
		editText.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count){
				if(numText != null){
					// For example, 110 characters leave 5 and 120 characters leave -5.
					length = 115 - s.length();
					int color = Color.WHITE;
					// From 1 to 10 characters left the count turns yellow, below 0 it turns red,
					// and exactly 0 stays white.
					if(length <= 10 && length > 0) color = Color.YELLOW;
					if(length < 0 ) color = Color.RED;
					numText.setTextColor(color);
					numText.setText(String.valueOf(length));
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,int after){
				// The count shown here is based on the text before the change; onTextChanged
				// overwrites it straight after.
				int len = 115 - s.length();
				numText.setText(String.valueOf(len));
			}
			
			public void afterTextChanged(Editable s){
			}
			
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag is set for every result, including a cancelled login.
		ThroughonActivityResult_flag = 1;
		if(resultCode == Activity.RESULT_OK){
	        // Only a RESULT_OK answer shows the returned screen name and the authorized toast.
	        String screenName = data.getStringExtra(OAuthActivity.SCREEN_NAME);
	        

			try {
				/* 取得したデータを画面に設定 */
				screenNameTxt.setText("Account : " + screenName);
				/* 認証完了を通知 */
				Toast.makeText(this,"authorized",Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*============================================================================*/
    /**
     * Twitterに接続する
     */
    /*============================================================================*/
    private void connectTwitter() {
    	
        /* Twitter認証オブジェクトを作成 */
    	ConfigurationBuilder confbuilder = new ConfigurationBuilder();
    	Configuration conf = confbuilder
    							.setOAuthConsumerKey(Const.CONSUMER_KEY)
    							.setOAuthConsumerSecret(Const.CONSUMER_SECRET)
    							.build();
      // The client is built with the consumer key and secret, and any access token is cleared
      // before the login screen is opened.
      twitter = new TwitterFactory(conf).getInstance();
        /* 認証情報リセット */
        twitter.setOAuthAccessToken(null);
        /* oauth login start */
        try {
			Intent intent = new Intent(this,OAuthActivity.class);
			intent.putExtra("http://sample.com","http://sample.com");//適当なURIをセット
			intent.putExtra(OAuthActivity.CONSUMER_KEY,Const.CONSUMER_KEY);
			intent.putExtra(OAuthActivity.CONSUMER_SECRET,Const.CONSUMER_SECRET);
			// The login result comes back through onActivityResult.
			startActivityForResult(intent, REQUEST_OAUTH	);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        
    }
    
    /*============================================================================*/
    /**
     * twitterとの接続を切る
     * 各種トークンをリセットする
     */
    /*============================================================================*/
    public void disconnectTwitter() {
    	
        SharedPreferences pref = getSharedPreferences(Const.PREFERENCE_NAME,MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        
        editor.remove("oauth_token");
        editor.remove("oauth_token_secret");
        editor.remove("connected");
        // Unlike the menu in TitleActivity, this leaves the stored screen name in place.
        editor.commit();
    }
    
    /*============================================================================*/
    /**
     * TwitterにTweetを発信する
     */
    /*============================================================================*/
    private void tweetSend() {
    	
    	// The spinner is created before the worker starts, because the worker dismisses it when it
    	// is done.
    	progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIcon(R.drawable.tw_logo);
		
		progressDialog.setTitle(getResources().getText(R.string.tweetTtl));
		progressDialog.setMessage(getResources().getText(R.string.tweeting));
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		Thread thread = new Thread(runnable);
		thread.start();
		
    }
    
    /*============================================================================*/
    /**
     * tweet処理のためのスレッド
     */
    /*============================================================================*/
    private final Runnable runnable = new Runnable() {
    	public void run() {
	        /* Twitter認証オブジェクトを作成 */
	        Twitter tw = new TwitterFactory().getInstance();
	         
	        SharedPreferences pref = getSharedPreferences(Const.PREFERENCE_NAME,MODE_PRIVATE);
			/* oauthトークンを取得 */
	        String tokenStr = pref.getString("oauth_token", "");                  
	        String tokenSecretStr = pref.getString("oauth_token_secret","");
			if(tokenStr != null && tokenSecretStr != null){
			           /* アクセストークンを取得 */
				AccessToken at = new AccessToken(tokenStr, tokenSecretStr);	
			           /* Twitter認証オブジェクトにConsumerKey等の開発者情報をセット */
				tw.setOAuthConsumer(Const.CONSUMER_KEY,Const.CONSUMER_SECRET);
			           /* Twitter認証オブジェクトにアクセストークンをセット */
				tw.setOAuthAccessToken(at);	    
			}else{
				Toast.makeText(getApplicationContext(),
				getText(R.string.auth_erroe),Toast.LENGTH_LONG);
			}
			/* Tweetの送信処理 */
			String done = getString(R.string.tweet_success);
			try {
				
				File file = new File(filePath);									/* snsにアップするファイルの取得 */
				String	tweet_str = editText.getText().toString();										/* tweet内容の取得               */
				// The post goes out from this worker thread, since Android refuses network calls
				// on the main thread. The file at filePath is attached as media and the tweet is
				// not marked as possibly sensitive.
				tw.updateStatus(new StatusUpdate(tweet_str).possiblySensitive(false).media(file));
			} catch (TwitterException e) {
				e.printStackTrace();
				// The service refused the tweet, or it could not be reached.
				done = getString(R.string.auth_erroe);
				// A network cause replaces the general error text with the network error text.
				if(e.isCausedByNetworkIssue()){
					done = getString(R.string.network_error);
				}
			}
			Message message = new Message();//ツイートが終わったことを知らせるメッセージ
			Bundle bundle = new Bundle();
			bundle.putString("tweet", done);
			message.setData(bundle);
			// The result goes through the handler because the toast has to be shown on the main
			// thread.
			handler.sendMessage(message);
			
			progressDialog.dismiss();/*twitter処理のダイアログを解除*/
		}
    };
    
    /**
     * Handlerで補って、tweetが終わったことをユーザに通知する
     */
    private final Handler handler = new Handler(){
    	// The handler is created while the activity is being built on the main thread, so
    	// handleMessage runs there and can show a toast.
    	@Override
    	public void handleMessage(Message msg){
    		String text;
    		// The key tweet matches the one the worker puts into the bundle.
    		text = msg.getData().get("tweet").toString();
            Toast toast = Toast.makeText(getApplicationContext(),text, Toast.LENGTH_LONG);
            toast.show();
    	}
    };
	/*============================================================================*/
    /**
     * メニュー選択時の処理　TweetButton
     */
    /*============================================================================*/
	@Override
	public void onClick(View v) {
		
		
		switch(v.getId()){
		case R.id.btnTweet:
			// length is only changed by the text watcher, so the check follows the last edit the
			// user made.
			if(length < 0){
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setIcon(R.drawable.alart);
				dlg.setMessage(getText(R.string.tweet_chara_over))
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                	/*何もしない*/
                	public void onClick(DialogInterface dialog, int whichButton){

                	}
                })
				.show();
			}else{
				tweetSend();
			}
			break;
		}
	}
	@Override
	public void onPause(){
		super.onPause();
		// Resetting the flag makes the next resume check the login again unless another activity
		// result arrives before it.
		ThroughonActivityResult_flag = 0;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
	}
}
