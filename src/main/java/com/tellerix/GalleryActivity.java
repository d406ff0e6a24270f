/*
 * Lists every image path that MediaStore returns in a grid and opens StoryActivity with the tapped
 * photo. The paths list is the state shared by onResume, the inner adapter and onItemClick.
 * onResume refills it and sets a fresh adapter, so grid position i and paths.get(i) name the same
 * photo. The intent carries the path under "fileName" and the start message under "res", the same
 * extras CameraActivity sends.
 */
package com.tellerix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the device's photos from MediaStore in a grid. Tapping one hands its path to
 * StoryActivity.
 */
public class GalleryActivity extends Activity implements AdapterView.OnItemClickListener {

	private GridView gridView;
	private final ArrayList<String> paths = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery);

		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared first, because each resume queries again; without this, every return to the
		// screen would add the same paths once more.
		paths.clear();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// The query may return null. The grid then stays empty, though it still gets an adapter.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}
		gridView.setAdapter(new PhotoAdapter());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getApplicationContext(), StoryActivity.class);
		// The position is used as an index into paths. This is valid because the adapter was built
		// from the same list in the same order.
		intent.putExtra("fileName", paths.get(position));
		intent.putExtra("res", getText(R.string.start_msg).toString());
		startActivity(intent);
	}

	/* 写真の縮小画像をセルに並べる */
	private class PhotoAdapter extends BaseAdapter {
		public int getCount() {
			return paths.size();
		}

		public Object getItem(int position) {
			return paths.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Android hands back a recycled cell when one is available, and only a missing cell is
			// inflated.
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = (ImageView) getLayoutInflater().inflate(R.layout.list_item, parent, false);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes each side at one eighth of its size; a 4000x3000 photo becomes a 500x375
			// thumbnail.
			options.inSampleSize = 8;
			// decodeFile returns null for a file it cannot decode, and the cell is then shown
			// empty.
			view.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
			return view;
		}
	}
}
