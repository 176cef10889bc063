// Stand-in for Google Play services image loading (in memory): stand-in covers, else ContentResolver/file images.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.StandInStore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public final class ImageManager {

	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context context;

	private ImageManager(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	/**
	 * In this stub, the image is read and decoded on the main thread inside the posted runnable.
	 * The real ImageManager loads images off the main thread and only delivers the result on it.
	 */
	public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onImageLoaded(uri, load(uri), true);
			}
		});
	}

	private Drawable load(Uri uri) {
		if (uri == null) {
			return null;
		}
		Bitmap bitmap;
		if (StandInStore.isCoverUri(uri)) {
			bitmap = StandInStore.getCoverForUri(uri);
		} else {
			bitmap = decode(uri);
		}
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
	}

	private Bitmap decode(Uri uri) {
		InputStream in = null;
		try {
			if ("file".equals(uri.getScheme())) {
				in = new FileInputStream(uri.getPath());
			} else {
				in = context.getContentResolver().openInputStream(uri);
			}
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			byte[] bytes = out.toByteArray();
			if (!looksLikeImage(bytes)) {
				return null;
			}
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	// Checks the file signature (PNG, JPEG, GIF, BMP, WebP) so non-images give null whatever the decoder does.
	private static boolean looksLikeImage(byte[] b) {
		if (b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return true;
		}
		if (b.length >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) {
			return true;
		}
		if (b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
			return true;
		}
		if (b.length >= 14 && b[0] == 'B' && b[1] == 'M') {
			return true;
		}
		return b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
				&& b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P';
	}
}
