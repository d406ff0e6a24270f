/*
 * Start screen with camera and gallery buttons, an ad view, and an options menu for dropping the
 * saved Twitter login. The button listeners are set in onResume and cleared in onPause, so they
 * only respond while the screen is in front. The ad view is set up only when a connection is
 * found, and it is started only while CheckDate returns true; with no connection a notice dialog
 * is shown instead. The menu item appears only when the shared preferences hold connected as true.
 * Its OK button erases the stored tokens, the connected flag and the screen name.
 */
package com.tellerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.text.ParseException;

import jp.co.nobot.libAdMaker.libAdMaker;

@SuppressWarnings("deprecation")
public class TitleActivity extends Activity implements View.OnClickListener{
	
	private Button capture;
	private Button gallery;
	private libAdMaker AdMaker;
	/**
	 * Menu.FIRST serves as the id of the single menu item, which onOptionsItemSelected matches
	 * against.
	 */
	private static final int AUTH_MENU_ID = Menu.FIRST;

	private CheckDate checkDate;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.main);											/*処理の対象はmain.xml*/

	    // One CheckDate instance is created here and reused on every resume and restart.
	    checkDate		= new CheckDate();
	    capture 		= (Button)findViewById(R.id.btnCapture);
		gallery 		= (Button)findViewById(R.id.btnGallery);
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		/*カメラ・ギャラリーボタンのリスナーをセット*/
		capture.setOnClickListener(this);
		gallery.setOnClickListener(this);
		
		/* インターネット接続判定 */
		if(UtilsForFreakish.isConnected(getApplicationContext())){
			// AdMaker stays null while there is no connection, and the null checks in onPause,
			// onDestroy and onRestart rely on that.
			AdMaker = (libAdMaker) findViewById(R.id.admakerview);
			AdMaker.siteId = "YOUR_SITE_ID";											/* admakerのサイトIDをセット */
			AdMaker.zoneId = "YOUR_ZONE_ID";	
			AdMaker.setUrl("http://images.ad-maker.info/apps/YOUR_APP_ID.html");
				/* 公開期間判定 */
			try {
				// If CheckDate throws a ParseException, the exception is only printed and the ad
				// view stays stopped.
				if(checkDate.CheckDate()){
					AdMaker.start();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			alertDialogBuilder.setIcon(R.drawable.alart);
			alertDialogBuilder.setTitle("CAUTION!");
			alertDialogBuilder.setMessage(getResources().getText(R.string.no_internet));
			alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
		 		// The OK button does nothing but close the dialog.
		 		public void onClick (DialogInterface dialog , int which){
		 		}
		 	});
			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			
			alertDialog.show();
		}
	}
	
	@Override
	public void onClick(View v){
		// Both intents are built on every click, but only the one that matches the clicked id is
		// started; any other id starts nothing.
		Intent cameraIntent = new Intent(this.getApplicationContext(),CameraActivity.class);
		Intent galleryIntend = new Intent(this.getApplicationContext(),GalleryActivity.class);
		switch(v.getId()){
		case R.id.btnCapture://カメラボタンを押した場合
			startActivity(cameraIntent);
    		break;
    	case R.id.btnGallery://ギャラリーボタンを押した場合
    		startActivity(galleryIntend);
    		break;
    	}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent keyevent){
    	// Only the key-down of back finishes the screen. The back key-up and every other key fall
    	// through to the default handling.
    	switch(keyevent.getAction()){
    	case KeyEvent.ACTION_DOWN:
    		switch(keyevent.getKeyCode()){
    		case KeyEvent.KEYCODE_BACK:
    			finish();
    			return true;						/*TRUEなら処理済み FALSEなら未処理*/
    		default:
    			break;
    		}
    	}
    	return super.dispatchKeyEvent(keyevent);/*上記以外の場合の処理*/
    }
	
	@Override
	public void onPause(){
		super.onPause();
		capture.setOnClickListener(null);
		gallery.setOnClickListener(null);
		if(AdMaker != null){
			AdMaker.stop();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(AdMaker != null){
			// The field is nulled after destroy so that a later onRestart cannot start a destroyed
			// view.
			AdMaker.destroy();
			AdMaker = null;
		}
	}
	
	@Override
	protected void onRestart() {
	    super.onRestart();
	    if (AdMaker != null) {
	        try {
				// The publication period is checked again on restart, so an ad view that was
				// running is not restarted once CheckDate returns false.
				if(checkDate.CheckDate()){
					AdMaker.start();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/*============================================================================*/
    /**
     * オプションメニューの生成
     */
    /*============================================================================*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		SharedPreferences pref = getSharedPreferences(Const.PREFERENCE_NAME,Context.MODE_PRIVATE);
		// When the flag is missing it defaults to false, and in that case no menu item is added.
		boolean isConnected = pref.getBoolean("connected", false);
		if(isConnected){
			menu.add(Menu.NONE, AUTH_MENU_ID, Menu.NONE, getText(R.string.auth))
	    		.setIcon(R.drawable.tw_logo);
		}
    	return true;
    }
	
	/*============================================================================*/
    /**
     * オプションメニュー選択時の処理
     */
    /*============================================================================*/
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
        
        switch (item.getItemId()) {
        
        
        /* 認証を解除する場合の処理 */
        case AUTH_MENU_ID:
        	
        	AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        	dlg.setTitle(getText(R.string.auth));
        	dlg.setIcon(R.drawable.alart);
        	dlg.setMessage(getText(R.string.auth_text))
        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton){
            		
            			SharedPreferences pref = getSharedPreferences(Const.PREFERENCE_NAME,MODE_PRIVATE);
                		SharedPreferences.Editor editor = pref.edit();
                		editor.remove("oauth_token");
                		editor.remove("oauth_token_secret");
                		editor.remove("connected");
                		editor.remove(Const.SCREEN_NAME);
                		// commit writes the changes synchronously. Once connected is removed,
                		// TweetActivity starts the login flow again on its next resume.
                		editor.commit();
            		}
            	})
            .setNegativeButton("CANCEL",new DialogInterface.OnClickListener() {
            		
            		public void onClick(DialogInterface dialog, int whichButton){
            		/*何もしない*/
            		}
            		}).show();

            // Returning true marks the item as handled, so the parent class does not see it.
            result = true;
            break;

        default:
            /* 親クラスの処理に任せる */
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
