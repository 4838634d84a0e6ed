/*
 * Checks the rules of CNativeFunctions one at a time by calling its methods directly, without
 * starting other apps. It covers how pictures are scaled and turned, how orientation is read, and
 * which failure code the game gets for each unfinished or unreadable pick, permission answer or
 * missing app.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

/** The rules and branches that the features rest on. */
public class RulesTest extends GameTest
{
	private static Bitmap bitmap(int w, int h)
	{
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	private static String size(Bitmap bmp)
	{
		return bmp.getWidth() + "x" + bmp.getHeight();
	}

	@Test public void resizeKeepsTheRatioWithTheLongerSideAtTheLimit()
	{
		// With a limit of 200, the longer side is cut to 200 and the other follows the ratio:
		// 400x300 becomes 200x150, and 300x400 becomes 150x200. A 120x80 picture already inside
		// the limit comes back as the same object.
		CNativeFunctions.m_nMaxBitmapWid = 200;
		assertEquals("200x150", size(ext.resizeBitmap(bitmap(400, 300))));
		assertEquals("150x200", size(ext.resizeBitmap(bitmap(300, 400))));
		Bitmap small = bitmap(120, 80);
		assertSame(small, ext.resizeBitmap(small));

		// A limit of 0 makes orientateBmp give null and report UnknownError to the game as a
		// gallery failure.
		CNativeFunctions.m_nMaxBitmapWid = 0;
		assertNull(ext.orientateBmp(bitmap(40, 30), ExifInterface.ORIENTATION_NORMAL));
		assertEquals(Arrays.asList("onImgFailedToGetFromGallery(UnknownError)"), game.calls);
	}

	@Test public void quarterTurnsSwapTheSidesAndFlipsKeepThem()
	{
		// The limit is set high so that only the turn changes the size. 40x30 becomes 30x40 after
		// either quarter turn and stays 40x30 after a mirror.
		CNativeFunctions.m_nMaxBitmapWid = 1000;
		assertEquals("30x40", size(ext.orientateBmp(bitmap(40, 30), ExifInterface.ORIENTATION_ROTATE_90)));
		assertEquals("30x40", size(ext.orientateBmp(bitmap(40, 30), ExifInterface.ORIENTATION_ROTATE_270)));
		assertEquals("40x30", size(ext.orientateBmp(bitmap(40, 30), ExifInterface.ORIENTATION_FLIP_HORIZONTAL)));
	}

	@Test public void orientationIsReadFromTheExifTag() throws Exception
	{
		// A picture without the tag reads as 1, the normal orientation, not 0.
		assertEquals(6, CNativeFunctions.getImageOrientationFromStream(new ByteArrayInputStream(jpeg(40, 30, 6))));
		assertEquals(1, CNativeFunctions.getImageOrientationFromStream(new ByteArrayInputStream(jpeg(40, 30, 0))));
	}

	@Test public void unfinishedPicksAndCapturesEndInFailures()
	{
		// Results other than OK and canceled count as UnknownError for both the gallery and the
		// camera.
		ext.onActivityResult(5000, Activity.RESULT_CANCELED, null);
		ext.onActivityResult(5000, Activity.RESULT_FIRST_USER, null);
		ext.onActivityResult(5020, Activity.RESULT_FIRST_USER, null);
		assertEquals(Arrays.asList("onImgFailedToGetFromGallery(CanceledByUser)", "onImgFailedToGetFromGallery(UnknownError)",
				"onImgFailedToGetFromCamera(UnknownError)"), game.calls);

		// With no callback set, OK results are still answered true and nothing is called.
		CNativeFunctions.setHaxeCB(null);
		assertTrue(ext.onActivityResult(5000, Activity.RESULT_OK, null));
		assertTrue(ext.onActivityResult(5020, Activity.RESULT_OK, null));
	}

	@Test public void unreadablePicksEndInFailures()
	{
		// Bytes that are not a picture give IOException, and a URI whose file does not exist gives
		// FileNotFound.
		Uri notAPicture = Uri.parse("content://gallery/text");
		shadowOf(activity.getContentResolver()).registerInputStream(notAPicture, new ByteArrayInputStream("no picture".getBytes()));
		ext.managePhotoFromGallery(new Intent().setData(notAPicture));
		ext.managePhotoFromGallery(new Intent().setData(Uri.parse("content://com.example.game.fileprovider/pictures/missing.jpg")));
		assertEquals(Arrays.asList("onImgFailedToGetFromGallery(IOException)", "onImgFailedToGetFromGallery(FileNotFound)"), game.calls);
	}

	@Test public void permissionAnswersReachTheGame()
	{
		// When Android asks for a rationale, no request is made and the game hears
		// UserNeedsExplanation. A denied answer gives UserNotGranted, and once the permission is
		// held the request reports success at once, without asking.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		CNativeFunctions.requestStoragePermission();
		assertNull(host().getLastRequestedPermission());

		activity.onRequestPermissionsResult(32, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CNativeFunctions.requestStoragePermission();
		assertEquals(Arrays.asList("onRequestWriteStoragePermissionFailed(UserNeedsExplanation)", "onRequestWriteStoragePermissionFailed(UserNotGranted)",
				"onRequestWriteStoragePermissionSuccess"), game.calls);
	}

	@Test public void instagramMissingEndsInAppUnavailable()
	{
		// Without Instagram installed, the share fails with AppUnavailable and no activity is
		// started.
		CNativeFunctions.shareImageToInstagram(base64(new byte[]{1}));
		assertEquals(Arrays.asList("onShareRequestFailed(AppUnavailable)"), game.calls);
		assertNull(host().getNextStartedActivity());
	}
}
