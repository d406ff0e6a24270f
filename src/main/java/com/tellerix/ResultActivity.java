/*
 * Shows a processed picture and lets the user save it, tweet it or mail it. In onResume a
 * ResultView is added to the layout. It reads the picture's size from the file at screenFilePath,
 * draws the picture and a blur image stretched to that size, and redecodes either one whenever it
 * has been recycled. Each button press first calls savePhotoToSd. That method copies the view's
 * drawing cache into resultBitmap, writes it as a JPEG under external storage, and recycles it.
 * The integer FILE_SAVED_FLAG in the "result" preferences lets Save write only once per result;
 * the HOME and CAMERA menu items reset it. The ad view starts only when checkDate.CheckDate()
 * returns true.
 */
package com.tellerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.nobot.libAdMaker.libAdMaker;

public class ResultActivity extends Activity implements View.OnClickListener
{
	private TextView text;
	private String textureName;
	private FrameLayout layout;
	private Intent intent;
	private int leftEyeX;
	private int leftEyeY;
	private int rightEyeX;
	private int rightEyeY;
	private int id;
	/**
	 * onDestroy sets this to 1, and from then on onDraw draws nothing.
	 */
	private int onDestroy_flag = 0;
	ResultView resultView;
	/**
	 * Decoded in ResultView.onSizeChanged and decoded again by onDraw whenever it is null.
	 * onPause, onStop and the HOME and CAMERA menu items recycle it and set it to null.
	 */
	private Bitmap screenBitmap;
	Bitmap blurBitmap_tmp;
	Bitmap blurBitmap;
	/**
	 * Filled by ResultView.casheTaken and written out by savePhotoToSd. savePhotoToSd recycles it
	 * after each successful save, so every save captures the view afresh.
	 */
	Bitmap resultBitmap;
	Button tweetBtn;
	Button saveBtn;
	Button mailBtn;
	/**
	 * Assigned in onResume and read by the view in onSizeChanged, which runs only after the view
	 * has been added to the layout in that same onResume.
	 */
	private String screenFilePath;
	private String filePath;

	/** アクティビティが開始された時に呼ばれる */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 全画面表示を設定
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// タイトルバーを非表示に
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// レイアウトリソースをビューとしてセット
		setContentView(R.layout.result);
		text = (TextView) findViewById(R.id.resultText);
		tweetBtn = (Button)findViewById(R.id.buttonTwt);
		mailBtn = (Button)findViewById(R.id.buttonMail);
		saveBtn = (Button)findViewById(R.id.buttonSave);


		intent = getIntent();
		textureName = intent.getStringExtra("textureName");
		// If an eye coordinate is absent from the intent, it reads as 0.
		rightEyeX = intent.getIntExtra("rightEyeX", 0);
		rightEyeY = intent.getIntExtra("rightEyeY", 0);
		leftEyeX = intent.getIntExtra("leftEyeX", 0);
		leftEyeY = intent.getIntExtra("leftEyeY", 0);

		//日付チェック
		checkDate = new CheckDate();

		//広告設定
		AdMaker = (libAdMaker)findViewById(R.id.admakerview);
		AdMaker.siteId="YOUR_SITE_ID";
		AdMaker.zoneId="YOUR_ZONE_ID";
		AdMaker.setUrl("http://images.ad-maker.info/apps/YOUR_APP_KEY.html");
		try {
			// Ads start only when the date check returns true; a ParseException is printed and the
			// ads stay stopped.
			if (checkDate.CheckDate()) {
				AdMaker.start();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	/** アクティビティが活性化された時に呼ばれる */
	@Override
	public void onResume() {
		super.onResume();
		//イベントリスナーセット
		tweetBtn.setOnClickListener(this);
		mailBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);

		// If the intent carries no "id", it defaults to 1.
		id = intent.getIntExtra("id", 1);
		screenFilePath = intent.getStringExtra("screenFilePath");
		// 画像とテクスチャの名前のセット
		text.setText(textureName);

		// A new view is built on each resume; onStop removes it, so a stop and restart cycle
		// leaves only one ResultView in the frame.
		resultView = new ResultView(getApplicationContext());
		layout = (FrameLayout) findViewById(R.id.frameLayout1);
		layout.addView(resultView);

	}
	/*SDにファイルを保存するメソッド*/
	private String fileName = "";
	/**
	 * Returns the path of the written JPEG, or null when the capture or the write throws. The name
	 * is the current time formatted as fourteen digits plus ".jpg", so two saves within the same
	 * second get the same name and the second overwrites the first.
	 */
	private String savePhotoToSd(Boolean registGallery)
	{

		//現在時刻を取得
		Date nowDate = new Date();
		//ファイル名定義
		SimpleDateFormat dateFormat;
		// フォーマットの決定
		dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The name is kept in a field because the gallery registration below uses it as
		// DISPLAY_NAME.
		fileName = dateFormat.format(nowDate) + ".jpg";
		//保存先
		File file = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "TelleRix");
		//なければ作成
		if ( !file.exists() ) {
			file.mkdirs();
		}
		// 保存ファイルパス作成
		String filePath = file.getPath() + "/" + fileName;
		// This local filePath hides the field of the same name; onClick stores the returned value
		// into the field.
		File SaveFile = new File(filePath);
		// ディレクトリが存在しないとき、作る
		SaveFile.getParentFile().mkdir();
		// ファイルストリーム作成
		try (FileOutputStream fout = new FileOutputStream(filePath)) {
			// The capture must come before compress, because casheTaken is what fills
			// resultBitmap. If the capture fails, resultBitmap stays null, compress throws, and
			// the catch below deletes the file and returns null.
			resultView.casheTaken();
			// Bitmap を JPEG形式 でファイルストリームに書き出す
			resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			// ストリームを閉じる
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
			// 保存失敗: the partial file is removed, and null tells the caller that nothing was saved
			Toast.makeText(getApplicationContext(), "保存失敗しました", Toast.LENGTH_SHORT).show();
			SaveFile.delete();
			return null;
		}
		// This runs only after the write succeeded. SIZE is read from the file as it is on disk at
		// this point.
		if(registGallery == true)
		{
			// Androidデータベースへ登録
			ContentValues values = new ContentValues();

			ContentResolver contentResolver = ResultActivity.this
					.getBaseContext().getContentResolver();
			long nDate = System.currentTimeMillis();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); // ファイルの種類
			values.put(MediaStore.Images.Media.SIZE, new File(filePath).length()); // ファイルの容量
			values.put(MediaStore.Images.Media.TITLE, textureName); // タイトル
			values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName); // ファイル名
			values.put(MediaStore.Images.Media.DATE_ADDED, nDate); // 登録日時
			values.put(MediaStore.Images.Media.DATE_TAKEN, nDate); // 撮影日時
			values.put(MediaStore.Images.Media.DATE_MODIFIED, nDate); // 編集日時
			values.put(MediaStore.Images.Media.DESCRIPTION, "TelleRix"); // 説明
			// The MediaStore row is described by the metadata above, and the inner catch only
			// prints errors, so a failed gallery write still returns the SD path.
			Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values); // 画像をAndroidデータベースへ保存
			// The provider gives the row a file of its own, so the same JPEG is written there too.
			try {
				OutputStream out = contentResolver.openOutputStream(uri);
				resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Recycling here is what forces the next save to take a new capture.
		if(resultBitmap != null){
			resultBitmap.recycle();
			resultBitmap = null;
		}
		return filePath;
	}
	/* ボタン押下時の処理 */
	@Override
	public void onClick(View v) {
		// Tweet and Mail save without gallery registration, and each press writes a new file. Only
		// Save consults the saved flag.
		switch(v.getId()){
		case R.id.buttonTwt:
			try {
				filePath = savePhotoToSd(false);//ギャラリーに登録しない
			}catch(Exception e){
				e.printStackTrace();
			}
			if(filePath == null) break;//保存失敗

			// The path and the caption, made of the texture name, a space and the hashtags string,
			// go to TweetActivity through the "result" preferences; the intent itself carries no
			// extras.
			preference = getSharedPreferences("result", MODE_PRIVATE);
			preferenceEditor = preference.edit();
			preferenceEditor.putString("saved_file", filePath);
			preferenceEditor.putString("texture_name", textureName + " " + getText(R.string.hashtags));
			preferenceEditor.commit();


			Intent tweet = new Intent(getApplicationContext(), TweetActivity.class);
			startActivity(tweet);
			break;
		case R.id.buttonMail:
			try {
				filePath = savePhotoToSd(false);//ギャラリーに登録しない
			}catch(Exception e){
				e.printStackTrace();
			}
			if(filePath == null) break;//保存失敗
			File file = new File(filePath);
			Intent it = new Intent(Intent.ACTION_SEND);
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			it.setType("image/jpg");
			it.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{"contact@mail.example"});
			it.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
			it.putExtra(android.content.Intent.EXTRA_SUBJECT,"TelleRix");
			it.putExtra(android.content.Intent.EXTRA_TEXT, textureName);
			startActivity(Intent.createChooser(it, "Choose Email Client"));
			break;
		case R.id.buttonSave:

			preference = getSharedPreferences("result", MODE_PRIVATE);
			preferenceEditor = preference.edit();

			// A missing flag reads as 0, so the first Save after a reset writes the file and
			// registers it in the gallery.
			if(preference.getInt(Const.FILE_SAVED_FLAG, 0) != 1) {
				try {
					filePath = savePhotoToSd(true);//ギャラリーに登録する
				}catch(Exception e){
					e.printStackTrace();
				}
				// This break happens before the flag is set, so after a failed save the next press
				// tries to save again.
				if(filePath == null) break;//保存失敗
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setIcon(R.drawable.icon);
				alertDialogBuilder.setTitle("SUCCESS!");
				alertDialogBuilder.setMessage(getResources().getText(R.string.save));
				//確定ボタン
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				//アラートをキャンセル可能にする
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				//アラートを表示
				alertDialog.show();

			} else {
				// Androidデータベースへ登録済
				Toast.makeText(this, getText(R.string.saved), Toast.LENGTH_LONG).show();
			}

			// The flag is set on both branches, so after the first Save that writes the picture
			// every later press takes the toast path.
			preferenceEditor.putInt(Const.FILE_SAVED_FLAG, 1);
			preferenceEditor.commit();
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the picture and the blur overlay, each shifted 10 pixels down, onto a canvas sized to
	 * the picture file's own dimensions rather than to the view.
	 */
	public class ResultView extends View {
		private Bitmap eyeBitmap;
		private Canvas mCanvas;
		private Paint mBitmapPaint;
		private int canvasWidth;
		private int canvasHeight;
		private BitmapFactory.Options options;
		private Display display;

		public ResultView(Context context) {
			super(context);
		}

		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); // WindowManager取得
			display = wm.getDefaultDisplay(); // Display取得

			// This is a two-pass decode. The first pass, with inJustDecodeBounds, reads only the
			// width and height. The second pass decodes the pixels with ARGB_4444 preferred. This
			// local options hides the field of the same name, so the field is never assigned here,
			// and onDraw's redecodes pass the field instead.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			screenBitmap = BitmapFactory.decodeFile(screenFilePath,options);
			// For example, a 480x800 file gives canvasWidth 480 and canvasHeight 800. onDraw later
			// stretches the blur image to that size.
			canvasWidth = options.outWidth;
			canvasHeight = options.outHeight;
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;

			screenBitmap = Bitmap.createBitmap(canvasWidth,canvasHeight,Bitmap.Config.RGB_565);
			mCanvas = new Canvas(screenBitmap);
			screenBitmap.recycle();
			screenBitmap = null;
			screenBitmap = BitmapFactory.decodeFile(screenFilePath, options);

			// 初期化
			mBitmapPaint = new Paint();

			// target
			eyeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eye_red_,options);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Once onDestroy has set onDestroy_flag to 1, nothing is drawn.
			if (onDestroy_flag != 1) {
				// The picture is decoded again after onPause or onStop has recycled it, as long as
				// the view is still attached.
				if(screenBitmap == null){
					screenBitmap = BitmapFactory.decodeFile(screenFilePath,options);
				}
				if(blurBitmap == null){
					// The blur image is scaled to the bounds read in onSizeChanged, so it exactly
					// covers the picture drawn beneath it.
					blurBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.result_blur,options),canvasWidth,canvasHeight,true);
				}
				canvas.drawBitmap(screenBitmap, 0, 10, mBitmapPaint);
				canvas.drawBitmap(blurBitmap, 0, 10, mBitmapPaint);
			}
		}
		//ScrennShot
		public void casheTaken() {
			// Turning the cache off and then on drops any earlier cache, so getDrawingCache
			// renders what the view shows now. The cache is turned off again on both the success
			// and the failure path.
			try {
				setDrawingCacheEnabled(false);
				setDrawingCacheEnabled(true);
				resultBitmap = Bitmap.createBitmap(getDrawingCache());
			} catch (Exception e) {
				e.printStackTrace();
				setDrawingCacheEnabled(false);
			}
			setDrawingCacheEnabled(false);

		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Only the drawing bitmaps are released here; resultBitmap is left to savePhotoToSd.
		if(screenBitmap != null){
			screenBitmap.recycle();
			screenBitmap = null;
		}
		if(blurBitmap != null){
			blurBitmap.recycle();
			blurBitmap = null;
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		if(screenBitmap != null){
			screenBitmap.recycle();
			screenBitmap = null;
		}
		if(blurBitmap != null){
			blurBitmap.recycle();
			blurBitmap = null;
		}
		// The view and the listeners are detached here, and onResume attaches them again.
		layout.removeView(resultView);
		resultView=null;
		tweetBtn.setOnClickListener(null);
		mailBtn.setOnClickListener(null);
		saveBtn.setOnClickListener(null);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		onDestroy_flag = 1;
		// The ad view is stopped only if it was found in onCreate.
		if (AdMaker != null) AdMaker.stop();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads restart under the same date check as in onCreate, and a parse failure again leaves
		// them stopped.
		if (AdMaker != null) {
			try {
				if (checkDate.CheckDate()) {
					AdMaker.start();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	/** オプションメニュー作成処理 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// オプションメニュー作成
		menu.add(Menu.NONE, HOME_MENU_ID, Menu.NONE, "HOME")
				.setIcon(R.drawable.btn_menu_home);
		menu.add(Menu.NONE, CAMERA_MENU_ID, Menu.NONE, "CAMERA")
				.setIcon(R.drawable.btn_menu_camera);
		menu.add(Menu.NONE, GALLERY_MENU_ID, Menu.NONE, "GALLERY")
				.setIcon(R.drawable.btn_menu_gallery);
		return true;
	}

	/** オプションメニューアイテム選択時処理 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent activity;

		switch (item.getItemId()) {

		// Leaving for HOME or CAMERA resets the saved flag, so the next result can be saved once.
		// Both paths also release the bitmaps and finish this activity.
		case HOME_MENU_ID:
			preference = getSharedPreferences("result", MODE_PRIVATE);
			preferenceEditor = preference.edit();

			preferenceEditor.putInt(Const.FILE_SAVED_FLAG, 0);
			preferenceEditor.commit();
			// 呼び出し先を作成 HOME
			activity = new Intent();
			activity.setClassName("com.tellerix",
					"com.tellerix.TitleActivity");
			startActivity(activity);
			if(screenBitmap != null){
				screenBitmap.recycle();
				screenBitmap = null;
			}
			if(blurBitmap != null){
				blurBitmap.recycle();
				blurBitmap = null;
			}
			resultView=null;
			finish();
			break;

		case CAMERA_MENU_ID:

			preference = getSharedPreferences("result", MODE_PRIVATE);
			preferenceEditor = preference.edit();

			preferenceEditor.putInt(Const.FILE_SAVED_FLAG, 0);
			preferenceEditor.commit();
			// 呼び出し先を作成 CAMERA
			activity = new Intent();
			activity.setClassName("com.tellerix",
					"com.tellerix.CameraActivity");
			// CLEAR_WHEN_TASK_RESET lets the camera activity be cleared from the task when the
			// task is reset.
			activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(activity);
			if(screenBitmap != null){
				screenBitmap.recycle();
				screenBitmap = null;
			}
			if(blurBitmap != null){
				blurBitmap.recycle();
				blurBitmap = null;
			}
			resultView=null;
			finish();
			break;

		// GALLERY keeps this activity open and leaves the saved flag as it is.
		case GALLERY_MENU_ID:
			// 呼び出し先を作成 GALLERY
			activity = new Intent();
			activity.setClassName("com.tellerix",
					"com.tellerix.GalleryActivity");
			startActivity(activity);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	/** KeyDown */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// ボタン判別
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			// Only a BACK key-down is consumed. Its key-up and all other keys still reach
			// super.dispatchKeyEvent.
			case KeyEvent.KEYCODE_BACK:
				// バックキーを無効化
				return true;
			}
			break;
		}

		return super.dispatchKeyEvent(event);
	}

	/** SharedPreferences */
	private SharedPreferences preference;
	/**
	 * Each handler re-creates this editor just before it writes, so no edit carries over from one
	 * handler to the next.
	 */
	SharedPreferences.Editor preferenceEditor;
	private static final String PREF_KEY = "freakishTweet";
	public static final String SAVED_FLAG = "saved_flag";
	public static final String TMP_FILE_PATH = "tmp_file_path";
	/*メニューの追加*/
	// Menu id
	private static final int HOME_MENU_ID = Menu.FIRST;
	/**
	 * The menu ids are consecutive, counting up from Menu.FIRST.
	 */
	private static final int CAMERA_MENU_ID = Menu.FIRST + 1;
	private static final int GALLERY_MENU_ID = Menu.FIRST + 2;
	private libAdMaker AdMaker;
	private CheckDate checkDate;
}
