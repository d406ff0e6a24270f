/*
 * Lets the user paint brush strokes over a photo of a face, inside an ellipse fitted to face
 * landmarks, above a background built from a randomly chosen texture (or from the photo itself),
 * then saves the screen as a JPEG and opens a result screen. onCreate reads the landmark
 * coordinates from the intent and builds per-row edge maps of the ellipse, and onResume picks the
 * texture and composes the background. MyView checks each touch against those maps and adds the
 * strokes into the front image through its drawing cache. The activity and view share state
 * through static fields, so MyView must be built only after filePath, layout and screenBitmap are
 * set; onPause recycles the bitmaps and sets noDrawFlag so the view stops drawing them.
 */
package com.tellerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import jp.co.nobot.libAdMaker.libAdMaker;

public class ScratchActivity extends Activity {

	/**
	 * These statics are read directly by the nested MyView class, which has no reference to the
	 * activity instance.
	 */
	private static int f1x,f1y,rightEyeX,rightEyeY,leftEyeX,leftEyeY,noDrawFlag,touch_upFlag;
	private int screenW,screenH;
	private static BitmapFactory.Options options;
	static private Bitmap screenBitmap = null,shadowBitmap = null,frontBitmap = null,resultBitmap,eyeBitmap;
	static private String filePath;
	private String screenFilePath;
	private static int whiteoutFlag = 0,eye_flag = 0,frontBitmapW,frontBitmapH;
	private static int f9x,f3x,f6y;
	private static float scale;
	public static int id;
	private Display display;
	private static FrameLayout layout = null;
	private Paint mPaint;
	private static ImageView img = null;
	private MyView myView;
	private Bitmap back;
	private libAdMaker AdMaker;
	private CheckDate checkDate;
	private CharSequence textureName;
	private SharedPreferences.Editor editor;
	Bitmap copy_frontBitmap;
	/**
	 * Keyed by screen row (y); the values are the x of the ellipse's left and right edge on that
	 * row, used to accept or reject touches.
	 */
	private static HashMap<Integer, Integer> coordinateMapL,coordinateMapR;

	private static final int HOME_MENU_ID = Menu.FIRST;
	private static final int NEXT_MENU_ID = Menu.FIRST+1;
	private static final int CAMERA_MENU_ID = Menu.FIRST+2;
	private static final int RETRY_MENU_ID = Menu.FIRST+3;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// status bar を非表示にする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.scratch);

		Intent intent = getIntent();
		filePath = intent.getStringExtra("filePath");
		f9x = intent.getIntExtra("f9x", 0);
		// The landmark values are scaled down before use (by 0.9, and by 0.8 for f3x); the eye
		// coordinates are kept as given.
		f9x = (int) (f9x*0.90);
		f3x = intent.getIntExtra("f3x", 0);
		f3x = (int) (f3x*0.80);
		f6y = intent.getIntExtra("f6y", 0);
		f6y = (int) (f6y*0.90);
		f1x = intent.getIntExtra("f1x", 0);
		f1x = (int) (f1x*0.90);
		f1y = intent.getIntExtra("f1y", 0);
		f1y = (int) (f1y*0.90);
		rightEyeX = intent.getIntExtra("rightEye_x", 0);
		rightEyeY = intent.getIntExtra("rightEye_y", 0);
		leftEyeX = intent.getIntExtra("leftEye_x", 0);
		leftEyeY = intent.getIntExtra("leftEye_y", 0);
		
		int x;
		double x_tmp;
		// Ellipse fitted to the bounding box: e.g. f3x=100, f9x=300, f1y=50, f6y=250 give
		// radiusX=100, radiusY=100 and centre (200,150).
		int radiusX = (f9x-f3x)/2;
		int radiusY = (f6y-f1y)/2;
		int x0 = f3x+radiusX;
		int y0 = f1y+radiusY;
		
		// 楕円の左右の縁のX座標を行ごとに記録
		coordinateMapL = new HashMap<Integer, Integer>();
		coordinateMapR = new HashMap<Integer, Integer>();
		// One entry per row from y0-radiusY to y0+radiusY, so the map holds 2*radiusY+1 rows; with
		// the example, i=0 gives row 150 with left edge 100, and i=radiusY gives row 50 with left
		// edge 200.
		for(int i=-1*radiusY;i<=radiusY;i++){
			x_tmp = Math.sqrt(Math.pow(radiusX, 2)*(1-Math.pow(i, 2)/Math.pow(radiusY, 2)));
			x = (int)(x0 - x_tmp);
			coordinateMapL.put((i*-1+y0), x);
			// The right edge mirrors the left edge across f1x rather than x0; with f1x=200 and a
			// left edge of 100 it is 300.
			coordinateMapR.put((i*-1+y0), f1x+(f1x-x));
		}
		// Fewer than 10 rows means radiusY is 4 or less (or negative, leaving the maps empty); the
		// user is warned and OK goes back to the camera screen, while setup below still runs.
		if( coordinateMapL.size() < 10 ){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScratchActivity.this);
			alertDialogBuilder.setIcon(R.drawable.alart);
			alertDialogBuilder.setTitle("Caution");
			alertDialogBuilder.setMessage(getResources().getText(R.string.analysis_miss));
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setClassName("com.tellerix", "com.tellerix.CameraActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(intent);
				}
			});
			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		layout = (FrameLayout) findViewById(R.id.frameLayout1);

		checkDate = new CheckDate();

		//広告設定
		AdMaker = (libAdMaker) findViewById(R.id.admakerview);
		// 広告を出すサイトのIDを設定
		AdMaker.siteId = "YOUR_SITE_ID";

		// 広告を出すゾーンのIDを設定
		AdMaker.zoneId = "YOUR_ZONE_ID";

		// 広告ファイルのURLを設定
		// 配信サーバにおいて設定されたアップロードファイル名
		// を指定 
		AdMaker.setUrl("http://images.ad-maker.info/apps/YOUR_AD_FILE.html");
		// Ads start only when CheckDate returns true; a ParseException is logged and leaves ads
		// stopped.
		try {
			if(checkDate.CheckDate() == true){
				AdMaker.start();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void onResume(){
		super.onResume();

		// Picks 0 to 8 uniformly; case 8 keeps id at 0, which later means the photo itself is used
		// as the background.
		int ran = (int)(Math.random()*9);
		id = 0;
		textureName = "";
		switch (ran) {
		case 0:
			id = R.drawable.texture01;
			textureName = getText(R.string.snake);
			break;
		case 1:
			id = R.drawable.texture02;
			textureName = getText(R.string.zebra);
			break;
		case 2:
			id = R.drawable.texture03;
			textureName = getText(R.string.leopard);
			break;
		case 3:
			id = R.drawable.texture04;
			textureName = getText(R.string.cyborg);
			break;
		case 4:
			id = R.drawable.texture05;
			textureName = getText(R.string.alligator);
			break;
		case 5:
			id = R.drawable.texture06;
			textureName = getText(R.string.picasso);
			break;
		case 6:
			id = R.drawable.texture07;
			textureName = getText(R.string.garapagos);
			break;
		case 7:
			id = R.drawable.texture08;
			textureName = getText(R.string.mercury);
			break;
		case 8:
			id = 0;
			textureName = getText(R.string.human);
			break;
		default:
			break;
		}

		float frontBitmap_tmpW,frontBitmap_tmpH;
		// The first decode reads only the image size, so the scale can be computed without loading
		// pixels.
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		frontBitmap_tmpW = options.outWidth;
		frontBitmap_tmpH = options.outHeight;
		// Fits the image to the display width: a 480x640 photo on a 720-wide display gives scale
		// 1.5 and a 720x960 front image.
		scale = display.getWidth()/frontBitmap_tmpW;
		frontBitmapW = (int)(scale*frontBitmap_tmpW);
		frontBitmapH = (int)(scale*frontBitmap_tmpH);
		options.inJustDecodeBounds = false;
		// These options stay in the static field and are reused by later decodes in onDraw and
		// RETRY, which then use inSampleSize (int)scale, e.g. 1 for 1.5.
		options.inSampleSize = (int)scale;
		options.inPurgeable = true;
		Bitmap frontBitmap_tmp = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filePath), frontBitmapW, frontBitmapH, true);
		// The real scaled size is read back so the background is scaled to exactly the same
		// dimensions.
		frontBitmapW = frontBitmap_tmp.getWidth();
		frontBitmapH = frontBitmap_tmp.getHeight();
		if(id == 0){
			back = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filePath), frontBitmapW, frontBitmapH, false);
		}else{
			back = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),id), frontBitmapW, frontBitmapH, false);
		}
		// screenBitmap must exist before MyView is built, because its constructor puts it into the
		// ImageView.
		screenBitmap = BitmapEffector.mixLayerBitmap(back,frontBitmap_tmp);
		screenW = screenBitmap.getWidth();
		screenH = screenBitmap.getHeight();
		myView = new MyView(getApplicationContext());
		// The constructor has already added the ImageView, so this view is stacked above the
		// background image.
		layout.addView(myView);
		mPaint = new Paint();
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(20);
		// Both sources are recycled once composed, leaving screenBitmap as the only bitmap from
		// this step.
		frontBitmap_tmp.recycle();

		if(back != null){
			back.recycle();
			back = null;
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		// The activity finishes whenever it stops, so coming back to it always creates a new
		// instance.
		finish();
	}

	public void onPause() {
		super.onPause();
		// Set before recycling so a later onDraw skips the bitmaps that are about to be freed.
		noDrawFlag = 1;
		if (AdMaker != null) {
			AdMaker.stop();
		}

		MyView.bitmapRecycle();
		if(back != null)			{back.recycle();back = null;}
		if(shadowBitmap != null)	{shadowBitmap.recycle();shadowBitmap = null;}
		if(screenBitmap != null) 	{screenBitmap.recycle();screenBitmap = null;}								
		if(frontBitmap != null) 	{frontBitmap.recycle();frontBitmap = null;}		
		if(resultBitmap != null) 	{resultBitmap.recycle();resultBitmap = null;}
		if(eyeBitmap != null) 		{eyeBitmap.recycle();eyeBitmap = null;}
		img.setImageDrawable(null);
		myView = null;
		BitmapEffector.mixBitmapRecycle();
		BitmapEffector.shadowBitmapRecycle();
	}

	public void onDestroy() {
		super.onDestroy();
		if (AdMaker != null) {
			AdMaker.destroy();
			AdMaker = null;
		}
	}



	protected void onRestart() {
		super.onRestart();
		if (AdMaker != null) {
			try {
				// Same date check as in onCreate before ads are started again.
				if (checkDate.CheckDate() == true) {
					AdMaker.start();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
			// The back key is swallowed on press; the user leaves through the options menu
			// instead.
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}	

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, HOME_MENU_ID, 0, "HOME").setIcon(R.drawable.btn_menu_home); 	
		menu.add(0, NEXT_MENU_ID, 0, "NEXT").setIcon(R.drawable.btn_menu_next);
		menu.add(0, CAMERA_MENU_ID, 0, "CAMERA").setIcon(R.drawable.btn_menu_camera);
		menu.add(0, RETRY_MENU_ID, 0, "RETRY").setIcon(R.drawable.btn_menu_retry);
		return true;
	}

	/* オプションメニューアイテム選択時に呼び出される */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// HOME has no break, so after starting the title screen it falls into default and returns
		// the superclass result.
		case HOME_MENU_ID:
			Intent intent = new Intent();
			intent.setClassName("com.tellerix", "com.tellerix.TitleActivity");
			startActivity(intent);

		default:
			result = super.onOptionsItemSelected(item);
			break;

		case NEXT_MENU_ID:
			// touch_upFlag=1 makes onDraw show the shadow and eye images again before the screen
			// is captured.
			eye_flag = 1;
			touch_upFlag = 1;
			// The file is named after the chosen texture, so each texture has one file in the FCT
			// folder and a new save replaces the old one.
			String screenName = textureName + ".jpg";
			File dir = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "FCT");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			screenFilePath = dir.getPath()+"/"+screenName;	//ファイルパスの設定

			File Scrnfile = new File(screenFilePath);
			Scrnfile.getParentFile().mkdir();
			FileOutputStream screenOut;
			try {
				screenOut = new FileOutputStream(screenFilePath);
				// casheTaken fills resultBitmap, which is written at full JPEG quality.
				myView.casheTaken();
				resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, screenOut);
				screenOut.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}


			// From now on onDraw paints the view plain white.
			whiteoutFlag = 1;

			Intent intent2 = new Intent();
			intent2.setClassName("com.tellerix", "com.tellerix.ResultActivity");
			intent2.putExtra("textureName", textureName);
			intent2.putExtra("screenFilePath", screenFilePath);
			intent2.putExtra("rightEyeX", rightEyeX);
			intent2.putExtra("rightEyeY", rightEyeY);
			intent2.putExtra("leftEyeX", leftEyeX);
			intent2.putExtra("leftEyeY", leftEyeY);
			intent2.putExtra("id", id);

			startActivity(intent2);
			result = true;
			break;

		case CAMERA_MENU_ID:
			Intent intent3 = new Intent();
			intent3.setClassName("com.tellerix", "com.tellerix.CameraActivity");
			intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(intent3);
			result = true;
			break;

		case RETRY_MENU_ID:
			// Reloads the untouched photo with the shared options, dropping all strokes; the
			// change shows on the next redraw.
			frontBitmap = BitmapFactory.decodeFile(filePath , options);
			result = true;
			break;	
		}



		return result;
	}


	/**
	 * Static nested class, so it reads and writes the activity's state only through the static
	 * fields.
	 */
	static class MyView extends View {
		private static final float TOUCH_TOLERANCE = 1;
		/**
		 * Taken from the right-eye point when the view is built; the third brush stamp in onDraw
		 * is anchored here.
		 */
		private float eventX = rightEyeX;
		private float eventY = rightEyeY;
		private float mX, mY;
		private float midX,midY,midX1 = rightEyeX,midY1 = rightEyeY;
		private float dx, dy;
		private int start_flag = 0;
		private Canvas mCanvas;
		private Paint mBitmapPaint,shadowPaint,paint;
		private static Bitmap brash;

		public MyView(Context c) {
			super(c);

			// The background ImageView is created and added here, so it sits beneath this view in
			// the frame layout.
			img = new ImageView(c);
			img.setImageBitmap(screenBitmap);
			img.setScaleType(ImageView.ScaleType.MATRIX);
			layout.addView(img);

			// brash01 is only a fallback, loaded in onDraw if the brush has been recycled.
			brash = BitmapFactory.decodeResource(getResources(), R.drawable.brash02);
			frontBitmap = BitmapFactory.decodeFile(filePath);
			eyeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eye_red_);

			mBitmapPaint = new Paint();
			shadowPaint = new Paint();
			paint = new Paint();
			shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));


			// MULTIPLY darkens the front image where the brush is drawn instead of replacing its
			// pixels.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		}


		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// A freshly laid-out view starts with the whiteout, brush and no-draw states cleared.
			eye_flag = 0;
			start_flag = 0;
			whiteoutFlag = 0;
			noDrawFlag = 0;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Draw order matters: shadow and eye images first, then the front image over them,
			// then the brush stamps.
			if(whiteoutFlag == 1){
				canvas.drawColor(Color.WHITE);
			}else if(noDrawFlag == 0){
				if(touch_upFlag == 1){
					if(id != 0){
						if(shadowBitmap != null){
							canvas.drawBitmap(shadowBitmap, 0, 0, mBitmapPaint);
							canvas.drawBitmap(eyeBitmap, rightEyeX-25, rightEyeY-25, mBitmapPaint);
							canvas.drawBitmap(eyeBitmap, leftEyeX-25, leftEyeY-25, mBitmapPaint);
						}
					}
				}
				if(frontBitmap == null)
					frontBitmap = BitmapFactory.decodeFile(filePath, options);
				canvas.drawBitmap(frontBitmap, 0, 0, mBitmapPaint);

				if(brash == null)
					brash = BitmapFactory.decodeResource(getResources(), R.drawable.brash01);


				// Brush stamps are drawn only after the first accepted move.
				if(start_flag == 1){
					canvas.drawBitmap(brash, midX1, midY1, paint);
					canvas.drawBitmap(brash, midX1-10, midY1, paint);
					canvas.drawBitmap(brash, eventX-15, eventY, paint);
				}

			}
		}

		//タッチ開始位置を記録
		private void touch_start(float x, float y) {
			// Remembers the last point so touch_move can place stamps between it and the next one.
			mX = x;
			mY = y;
		}

		/**
		 * The old shadow is thrown away because it no longer matches the front image being
		 * painted.
		 */
		private void touch_move(float x, float y) {				
			touch_upFlag = 0;
			if(shadowBitmap != null)	{shadowBitmap.recycle();shadowBitmap = null;}

			dx = Math.abs(x-mX);
			dy = Math.abs(y-mY);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			setDrawingCacheEnabled(false);  

			// Stamps are placed three quarters of the way along each step: from 100 to 120, midX
			// is 110 and midX1 is 115, so stamps land at 115 and 105.
			midX = (mX+x)/2;
			midY = (mY+y)/2;

			midX1 = (midX+x)/2;
			midY1 = (midY+y)/2;								
			mX = x;
			mY = y;

			// Toggling the cache off then on makes getDrawingCache render again with the new stamp
			// positions, and the copy becomes the new front image, so strokes build up.
			setDrawingCacheEnabled(true);
			try {
				frontBitmap = Bitmap.createBitmap(getDrawingCache());
			} catch (Exception e) {
				e.printStackTrace();
				setDrawingCacheEnabled(false);

			}
			setDrawingCacheEnabled(false);
			start_flag = 1;
			// The capture above used MULTIPLY; DST makes the next visible onDraw draw the brush
			// without changing the canvas, so the same stamps are not multiplied in twice.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
		}

		private void touch_up() {

			// Captures the finished strokes into frontBitmap before the shadow is computed from
			// it.
			setDrawingCacheEnabled(true);
			try {
				frontBitmap = Bitmap.createBitmap(getDrawingCache());
			} catch (Exception e) {
				e.printStackTrace();
				setDrawingCacheEnabled(false);
			}
			setDrawingCacheEnabled(false);
			shadowBitmap = BitmapEffector.shadowBitmap(frontBitmap);

			// Lets onDraw show the shadow and eye images again.
			touch_upFlag = 1;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			float x = event.getX();												//タッチ座標のX
			float y = event.getY();												//タッチ座標のY
			int getX = (int)event.getX();
			int getY = (int)event.getY();

			switch (event.getAction()){
			case (MotionEvent.ACTION_DOWN):
				// A point must lie inside the landmark bounding box and strictly between the left
				// and right edges stored for its truncated row; rows not in the map give null and
				// are rejected.
				if(x > f3x && x < f9x && y > f1y && y < f6y){
					if(coordinateMapL.get(getY) != null && coordinateMapL.get(getY)<getX){
						// Both maps are filled with the same row keys, so a row present in the
						// left map is present in the right one.
						if(coordinateMapR != null && coordinateMapR.get(getY)>getX)
							touch_start(x,y);
					}
				}
				invalidate();
				break;



			case (MotionEvent.ACTION_MOVE):
				if(x > f3x && x < f9x && y > f1y && y < f6y){
					if(coordinateMapL.get(getY) != null && coordinateMapL.get(getY)<getX){
						if(coordinateMapR != null && coordinateMapR.get(getY)>getX)
							touch_move(x,y);
					}
				}
				invalidate();
				break;




			case (MotionEvent.ACTION_UP):
				// Lift only checks the bounding box, not the ellipse edges.
				if(x > f3x && x < f9x && y > f1y && y < f6y){
					touch_up();
				}
				invalidate();
				break;



			}
			// Every event is consumed so that MOVE and UP keep arriving after DOWN.
			return true;
		}

		private static void bitmapRecycle(){
			if(brash != null)			{brash.recycle();brash = null;}
		}



		/**
		 * With a texture the result is a capture of the whole frame layout, background image and
		 * painted view together; with id 0 it is only the photo scaled to the display size.
		 */
		public void casheTaken(){
			if(id != 0){

				try {
					layout.setDrawingCacheEnabled(false);  
					layout.setDrawingCacheEnabled(true);
					resultBitmap = Bitmap.createBitmap(layout.getDrawingCache());
				} catch (Exception e) {
					e.printStackTrace();
					layout.setDrawingCacheEnabled(false);
				}
				layout.setDrawingCacheEnabled(false);
			}else{
				resultBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filePath), frontBitmapW, frontBitmapH, false);
			}
		}
	}
}
