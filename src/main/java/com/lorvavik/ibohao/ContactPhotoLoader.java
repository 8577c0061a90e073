package com.lorvavik.ibohao;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads contact photos by photo id on a background thread and sets them on the views that asked,
 * keeping those decoded. Views show the plain contact picture until their photo arrives; while
 * paused (a fling) nothing new is loaded.
 */
final class ContactPhotoLoader implements Runnable {
	private final Context context;
	private final Handler handler = new Handler();
	/**
	 * Photo id to its bitmap, or to null when the id has no photo.
	 */
	private final HashMap photos = new HashMap();
	/**
	 * Views waiting for a photo, with the photo id each waits for.
	 */
	private final HashMap pending = new HashMap();
	private boolean paused;
	private boolean loading;

	ContactPhotoLoader(Context context) {
		this.context = context;
	}

	void loadPhoto(ImageView view, long photoId) {
		Long id = Long.valueOf(photoId);
		Bitmap photo;
		synchronized (photos) {
			photo = (Bitmap) photos.get(id);
		}
		if (photo != null) {
			view.setImageBitmap(photo);
			pending.remove(view);
			return;
		}
		view.setImageResource(R.drawable.ic_contact_holo_dark);
		if (photoId == 0) {
			pending.remove(view);
			return;
		}
		pending.put(view, id);
		startLoading();
	}

	void pause() {
		paused = true;
	}

	void resume() {
		paused = false;
		startLoading();
	}

	/**
	 * Forgets every photo and request.
	 */
	void release() {
		paused = true;
		pending.clear();
		synchronized (photos) {
			photos.clear();
		}
	}

	private void startLoading() {
		if (paused || loading || pending.isEmpty()) {
			return;
		}
		loading = true;
		final ArrayList ids = new ArrayList(pending.values());
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < ids.size(); i++) {
					Long id = (Long) ids.get(i);
					synchronized (photos) {
						if (photos.containsKey(id)) {
							continue;
						}
					}
					Bitmap photo = null;
					Cursor c = context.getContentResolver().query(
							ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id.longValue()),
							new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
					if (c != null) {
						if (c.moveToFirst() && c.getBlob(0) != null) {
							byte[] data = c.getBlob(0);
							photo = BitmapFactory.decodeByteArray(data, 0, data.length);
						}
						c.close();
					}
					synchronized (photos) {
						photos.put(id, photo);
					}
				}
				handler.post(ContactPhotoLoader.this);
			}
		}).start();
	}

	/**
	 * On the main thread once a batch is loaded: hands each waiting view its photo.
	 */
	public void run() {
		loading = false;
		if (paused) {
			return;
		}
		Iterator i = pending.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			Bitmap photo;
			synchronized (photos) {
				if (!photos.containsKey(entry.getValue())) {
					continue;
				}
				photo = (Bitmap) photos.get(entry.getValue());
			}
			if (photo != null) {
				((ImageView) entry.getKey()).setImageBitmap(photo);
			}
			i.remove();
		}
		startLoading();
	}
}
