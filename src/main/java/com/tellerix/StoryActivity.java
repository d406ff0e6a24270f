/*
 * Shows the text passed in as res, runs face detection on the image file in a background thread
 * behind a spinner, and hands the detected points to the next screen. onResume reads the file path
 * and text from the launching intent and then starts the runnable. The runnable calls the
 * detector, reads the eye and point coordinates out of its XML answer, and starts ScratchActivity
 * with them as extras. onPause clears the views, dismisses the spinner and calls finish, so each
 * launch of this screen runs the detection once.
 */
package com.tellerix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;

import jp.co.nobot.libAdMaker.libAdMaker;

import org.apache.http.entity.mime.MultipartEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class StoryActivity extends Activity{
	protected static final String TAG = null;
	private String	_resStr;
	private String resStr = "......";
	private ProgressDialog progressDialog;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	public static final String SAVED_FLAG 		= "saved_flag";
	public static final String TMP_FILE_PATH 	= "tmp_file_path";
	private Bitmap bitmap0, bitmap1, back;
	private ImageView imgView;
	private String filePath;
	private LinearLayout layout;
	MultipartEntity entity;
	private TextView fileText;
	private Bitmap backBitmap;
	private libAdMaker AdMaker;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features have to be requested before setContentView, so this call must stay above
		// it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.story);
		
		layout 			= 	(LinearLayout) findViewById(R.id.linearLayout1);
		fileText 		= 	(TextView)findViewById(R.id.textView3);
		imgView 		= 	(ImageView)findViewById(R.id.imageView1);
		// The ad view is only configured here and not started; onRestart starts it and onDestroy
		// stops it.
		AdMaker			= 	(libAdMaker) findViewById(R.id.admakerview);
		
		AdMaker.siteId 	= 	"YOUR_SITE_ID";
		AdMaker.zoneId 	= 	"YOUR_ZONE_ID";
		AdMaker.setUrl("http://images.ad-maker.info/apps/YOUR_APP_ID.html");
		
	}

	@Override
	public void onResume(){
		super.onResume();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		Intent intent 	= getIntent();
		// The background runnable reads this field, so it has to be set before the thread is
		// started below.
		filePath 		= intent.getStringExtra("fileName");
		_resStr 		= intent.getStringExtra("res");
		fileText.setText(_resStr);
		
		progressDialog = new ProgressDialog(this);
		
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIcon(R.drawable.icon);
		progressDialog.setTitle(getResources().getText(R.string.analysis));
		
		progressDialog.setMessage(getResources().getText(R.string.story));
		// Cancelling only hides the spinner; the thread keeps running and still opens the next
		// screen.
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		// A new worker thread is started on every resume, and each one runs the same shared
		// runnable instance.
		Thread thread = new Thread(runnable);
		thread.start();
		
		options.inPurgeable 		= true;
    	options.inPreferredConfig 	= Bitmap.Config.ARGB_4444;

	}
	
	@Override
	public void onPause(){
		super.onPause();
		fileText.setText(null);
		imgView.setImageDrawable(null);
		progressDialog.dismiss();
		// Finishing on pause means that when the worker opens the next screen, this activity ends
		// as well.
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(AdMaker != null){
			AdMaker.stop();
		}
	}
	
	@Override
	protected void onRestart() {
	    super.onRestart();
	    if (AdMaker != null) {
	    	AdMaker.start();
	    }
	}
	
	/* 顔検出を行い、結果を ScratchActivity に渡す */
	private final Runnable runnable = new Runnable() {
		private String res;
		// Each coordinate starts at 0 and stays 0 when the detector answer has no matching tag or
		// point id.
		int 	f1x 		= 0,
				f1y 		= 0,
				f3x			= 0,
				f3y			= 0,
				f6x			= 0,
				f6y 		= 0,
				f9x			= 0,
				f9y 		= 0,
				leftEye_x 	= 0,
				leftEye_y 	= 0,
				rightEye_x 	= 0,
				rightEye_y	= 0;
		
		
		@Override
		public void run() {
			
			
			try{
				res = UtilsForFreakish.DetectFace(filePath);
			}catch(Exception e){
				// No answer is read as an answer without a face, so every coordinate stays 0.
				res = "";
			}

			try{
				// This fixed 3 second wait after detection keeps the spinner on screen at least
				// that long before the next screen opens.
				Thread.sleep(3000);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		
			/* ここからパース/Parse 顔の場所を割り出す*/
			try{
				XmlPullParserFactory factory 	= XmlPullParserFactory.newInstance();
				XmlPullParser parser 			= factory.newPullParser();
				parser.setInput(new StringReader(res));
			
				// Only START_TAG events are examined; text, end tags and every other tag name are
				// passed over until END_DOCUMENT.
				for(int eventType = parser.getEventType() ; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){
					switch(eventType){
					case XmlPullParser.START_TAG:
							String tagName 	= parser.getName();
							if(tagName.equals("right-eye")){
								rightEye_x = Integer.parseInt(parser.getAttributeValue(null, "x"));
								rightEye_y = Integer.parseInt(parser.getAttributeValue(null, "y"));
							}else if(tagName.equals("left-eye")){
								leftEye_x	= Integer.parseInt(parser.getAttributeValue(null, "x"));
								leftEye_y	= Integer.parseInt(parser.getAttributeValue(null, "y"));
							}else if(tagName.equals("point")){
								// Only the ids F1, F3, F6 and F9 are kept, and any other id is
								// ignored. For example, <point id="F3" x="120" y="88"/> sets f3x
								// to 120 and f3y to 88.
								if(parser.getAttributeValue(null, "id").equals("F1")){
									f1x = Integer.parseInt(parser.getAttributeValue(null, "x"));
									f1y = Integer.parseInt(parser.getAttributeValue(null, "y"));
								}else if(parser.getAttributeValue(null, "id").equals("F3")){
									f3x = Integer.parseInt(parser.getAttributeValue(null, "x"));
									f3y = Integer.parseInt(parser.getAttributeValue(null, "y"));
								}else if(parser.getAttributeValue(null, "id").equals("F6")){
									f6x = Integer.parseInt(parser.getAttributeValue(null, "x"));
									f6y = Integer.parseInt(parser.getAttributeValue(null, "y"));
								}else if(parser.getAttributeValue(null, "id").equals("F9")){
									f9x = Integer.parseInt(parser.getAttributeValue(null, "x"));
									f9y = Integer.parseInt(parser.getAttributeValue(null, "y"));
								}
							}
							break;
					}
				}
			} catch (XmlPullParserException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
			//filePathがnullの場合の処理を追加する必要あり
			Intent intent = new Intent();
			// The receiving screen reads the extras by these exact keys: filePath, then the f1 to
			// f9 pairs and the two eye pairs.
			intent.setClassName("com.tellerix","com.tellerix.ScratchActivity");//紐付けたい画面を指定する
			intent.putExtra("filePath", filePath);									//putExtra()は値を渡すメソッド
			intent.putExtra("f1x", f1x);
			intent.putExtra("f1y", f1y);
			intent.putExtra("f3x", f3x);
			intent.putExtra("f3y", f3y);
			intent.putExtra("f6x", f6x);
			intent.putExtra("f6y", f6y);
			intent.putExtra("f9x", f9x);
			intent.putExtra("f9y", f9y);
			intent.putExtra("rightEye_x", rightEye_x);
			intent.putExtra("rightEye_y", rightEye_y);
			intent.putExtra("leftEye_x", leftEye_x);
			intent.putExtra("leftEye_y", leftEye_y);
			startActivity(intent); /* 他のActivityを起動させる */
		
			// The spinner is dismissed only after the next screen has been asked to start.
			progressDialog.dismiss();
		}
	};
}
