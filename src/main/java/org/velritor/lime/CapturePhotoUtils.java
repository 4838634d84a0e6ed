/*
 * Saves a bitmap as a new JPEG entry in the shared media store. It first inserts a row holding the
 * title, description and times, then compresses the bitmap into that row's output stream.
 */
package org.velritor.lime;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

class CapturePhotoUtils
{
	/**
	 * Adds the bitmap to the media store as a JPEG picture. Returns false when there is no bitmap,
	 * no row could be made, or writing failed, in which case the row is removed again.
	 */
	public static boolean saveImageToGallery(ContentResolver cr, Bitmap source, String title, String description)
	{
		if(source == null)
			return false;

		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, both taken from the same
		// clock reading.
		values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
		values.put(MediaStore.Images.Media.DATE_TAKEN, now);

		Uri url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if(url == null)
			return false;

		// Any exception from opening or writing the stream lands in the catch below, and the
		// stream is closed either way.
		try (OutputStream out = cr.openOutputStream(url))
		{
			source.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return true;
		}
		catch(Exception e)
		{
			cr.delete(url, null, null);
			return false;
		}
	}
}
