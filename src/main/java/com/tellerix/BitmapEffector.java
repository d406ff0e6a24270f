package com.tellerix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Builds the scratch screen's layers: the texture blended with the photo, and the shadow that the
 * photo's remaining parts cast over it. Each keeps the bitmap it made until its recycle call.
 */
public class BitmapEffector {
	private static final int SHADOW_OFFSET 	= 6;
	private static final int SHADOW_ALPHA 	= 160;

	private static Bitmap mixBitmap;
	private static Bitmap shadowBitmap;

	/* テクスチャと写真を乗算で重ね、顔が透けて見える画像を作る */
	public static Bitmap mixLayerBitmap(Bitmap back, Bitmap front) {
		mixBitmap = Bitmap.createBitmap(front.getWidth(), front.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mixBitmap);
		canvas.drawBitmap(front, 0, 0, null);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(back, 0, 0, paint);
		return mixBitmap;
	}

	/* 写真の不透明な部分が落とす影（少しずらした暗い影）を作る */
	public static Bitmap shadowBitmap(Bitmap front) {
		Bitmap alpha = front.extractAlpha();
		shadowBitmap = Bitmap.createBitmap(front.getWidth(), front.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(0xFF000000);
		paint.setAlpha(SHADOW_ALPHA);
		new Canvas(shadowBitmap).drawBitmap(alpha, SHADOW_OFFSET, SHADOW_OFFSET, paint);
		alpha.recycle();
		return shadowBitmap;
	}

	public static void mixBitmapRecycle() {
		if(mixBitmap != null)		{mixBitmap.recycle();mixBitmap = null;}
	}

	public static void shadowBitmapRecycle() {
		if(shadowBitmap != null)	{shadowBitmap.recycle();shadowBitmap = null;}
	}
}
