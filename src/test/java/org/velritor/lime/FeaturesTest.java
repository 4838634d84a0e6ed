/*
 * Each test drives one CNativeFunctions entry point the way the game would. It then checks what
 * Android saw through Robolectric shadows (started intents, requested permissions, the content
 * resolver, logs) and what reached the recording Game callback from GameTest. Results that Android
 * would deliver later, such as a picked picture or a permission answer, are fed back by hand
 * through receiveResult or the activity's own callbacks. Static fields of CNativeFunctions, such
 * as m_RevManager or m_szCurrentPhotoPath, are set directly where a test skips a step.
 */
package org.velritor.lime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** One test for each feature the game calls, through the host activity as the game joins it. */
@Config(shadows = FeaturesTest.ShadowPrinter.class)
public class FeaturesTest extends GameTest
{
	/**
	 * Replaces PrintManager.print for every test in this class, so printing only records the job
	 * name and returns no PrintJob. job is static and is not cleared between tests.
	 */
	@Implements(PrintManager.class)
	public static class ShadowPrinter
	{
		static String job;

		@Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes)
		{
			job = name;
			return null;
		}
	}

	/**
	 * setHaxeCB keeps only one callback. After it is replaced, the trim event reaches only the
	 * later object, and the Game set up in startHost records nothing.
	 */
	@Test public void answersReachTheLatestCallback()
	{
		Game later = new Game();
		CNativeFunctions.setHaxeCB(later);
		activity.onTrimMemory(15);
		assertEquals(Arrays.asList("onTrimMemory(15)"), later.calls);
		assertTrue(game.calls.isEmpty());
	}

	/**
	 * The 400x300 picture carries EXIF orientation 6, a quarter turn, so it becomes 300x400
	 * upright. The limit of 200 then cuts the longer side from 400 to 200 and the other from 300
	 * to 150, giving 150x200.
	 */
	@Test public void galleryPictureIsResizedAndTurnedUpright() throws Exception
	{
		CNativeFunctions.getImageFromGallery(200);
		IntentForResult picker = host().getNextStartedActivityForResult();
		// The gallery request uses code 5000. The started intent wraps the ACTION_GET_CONTENT
		// request in its EXTRA_INTENT.
		assertEquals(5000, picker.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

		Uri picked = Uri.parse("content://gallery/1");
		// The content resolver returns these bytes for the picked URI, which is the URI the
		// gallery's answer points at.
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(400, 300, 6)));
		host().receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

		assertEquals("onImageGotFromGallery(150x200)", game.calls.get(0));
		Bitmap sent = decode(game.picture);
		assertEquals(150, sent.getWidth());
		assertEquals(200, sent.getHeight());
	}

	@Test public void cameraPhotoComesBackThroughTheFileProvider() throws Exception
	{
		// An activity is registered for ACTION_IMAGE_CAPTURE so that the capture intent resolves
		// to something.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		CNativeFunctions.getImageFromCamera(200);
		IntentForResult capture = host().getNextStartedActivityForResult();
		// The capture uses code 5020 and hands the camera a file-provider URI. The matching file
		// path is kept in m_szCurrentPhotoPath, under the app's external pictures folder.
		assertEquals(5020, capture.requestCode);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.example.game.fileprovider", output.getAuthority());
		assertTrue(CNativeFunctions.m_szCurrentPhotoPath.startsWith(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath()));

		// Writing through the URI plays the camera's part. The result then carries no intent data,
		// so the photo can only be read from that file.
		try (OutputStream out = activity.getContentResolver().openOutputStream(output))
		{
			out.write(jpeg(400, 300, 6));
		}
		host().receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("onImageGotFromCamera(150x200)"), game.calls);
		assertEquals(200, decode(game.picture).getHeight());

		// A second capture that the user cancels reports CanceledByUser, after the first success.
		CNativeFunctions.getImageFromCamera(200);
		host().receiveResult(host().getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("onImgFailedToGetFromCamera(CanceledByUser)", game.calls.get(1));
	}

	/** Encoding runs out of memory, as it may for a large photo. */
	@Implements(Base64.class)
	public static class ShadowFullMemory
	{
		@Implementation protected static String encodeToString(byte[] input, int flags)
		{
			throw new OutOfMemoryError();
		}
	}

	/**
	 * The photo file is written and m_szCurrentPhotoPath is set by hand, then the result goes
	 * straight to the extension, skipping the camera. With encoding failing, the OutOfMemoryError
	 * must reach the game as a failure code and must not escape.
	 */
	@Config(shadows = ShadowFullMemory.class)
	@Test public void cameraPhotoTooLargeToEncodeIsOnlyAFailure() throws Exception
	{
		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), jpeg(40, 30, 0));
		CNativeFunctions.m_szCurrentPhotoPath = photo.getPath();
		ext.onActivityResult(5020, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("onImgFailedToGetFromCamera(OutOfMemory)"), game.calls);
	}

	/**
	 * A valid JPEG is saved and found again in the media store by its title. Bytes that decode to
	 * no picture give the ImageNotSaved failure as the second call.
	 */
	@Test public void pictureIsSavedToTheGallery() throws Exception
	{
		CNativeFunctions.saveImageToGallery(base64(jpeg(40, 30, 0)), "Name", "Desc");
		assertEquals(Arrays.asList("onImgSavedToGallerySuccess"), game.calls);
		assertEquals(40, savedPicture("Name").getWidth());

		CNativeFunctions.saveImageToGallery(base64("no picture".getBytes()), "Bad", "Desc");
		assertEquals("onImgSavedToGalleryFailed(ImageNotSaved)", game.calls.get(1));
	}

	/**
	 * Finds the media-store row whose TITLE matches and checks that it was stored as JPEG. It then
	 * decodes the content through the row's _ID appended to the images URI, and fails the test
	 * when no row matches.
	 */
	private Bitmap savedPicture(String title) throws Exception
	{
		try (android.database.Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE}, MediaStore.Images.Media.TITLE + "=?", new String[]{title}, null))
		{
			assertTrue(row.moveToFirst());
			assertEquals("image/jpeg", row.getString(1));
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0));
			try (InputStream in = activity.getContentResolver().openInputStream(uri))
			{
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/**
	 * While the permission is not held, the request is made for WRITE_EXTERNAL_STORAGE under code
	 * 32. Answering that code with a grant reports success to the game.
	 */
	@Test public void storagePermissionIsRequestedAndAnswered()
	{
		CNativeFunctions.requestStoragePermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, host().getLastRequestedPermission().requestedPermissions);
		assertEquals(32, host().getLastRequestedPermission().requestCode);

		activity.onRequestPermissionsResult(32, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(Arrays.asList("onRequestWriteStoragePermissionSuccess"), game.calls);
	}

	/**
	 * Sharing a link starts a chooser around a plain-text ACTION_SEND that carries the link as
	 * EXTRA_TEXT.
	 */
	@Test public void linkIsSharedThroughAChooser()
	{
		CNativeFunctions.shareLinkToApps("https://example.com/game");
		Intent send = sharedIntent();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("https://example.com/game", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The decoded GIF bytes are written unchanged to share.gif at the external storage root and
	 * shared by that file's URI.
	 */
	@Test public void gifIsWrittenAndShared() throws Exception
	{
		byte[] gif = "GIF89a-bytes".getBytes();
		CNativeFunctions.shareGifToApps(base64(gif));
		File file = new File(Environment.getExternalStorageDirectory(), "share.gif");
		assertArrayEquals(gif, Files.readAllBytes(file.toPath()));
		Intent send = sharedIntent();
		assertEquals("image/gif", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * The shared stream URI can be read through the content resolver and holds the picture,
	 * checked by its 30-pixel height.
	 */
	@Test public void pictureIsSharedFromTheMediaStore() throws Exception
	{
		CNativeFunctions.shareImageToApps(base64(jpeg(40, 30, 0)));
		Uri stream = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = activity.getContentResolver().openInputStream(stream))
		{
			assertEquals(30, BitmapFactory.decodeStream(in).getHeight());
		}
	}

	/**
	 * An enabled Instagram package is installed, so isInstagramInstalled turns true. The share
	 * then goes straight to that package, with no chooser, and carries a stream.
	 */
	@Test public void pictureIsSentToInstagram() throws Exception
	{
		PackageInfo instagram = new PackageInfo();
		instagram.packageName = "com.instagram.android";
		instagram.applicationInfo = new ApplicationInfo();
		instagram.applicationInfo.packageName = instagram.packageName;
		instagram.applicationInfo.enabled = true;
		shadowOf(activity.getPackageManager()).installPackage(instagram);
		assertTrue(CNativeFunctions.isInstagramInstalled());

		CNativeFunctions.shareImageToInstagram(base64(jpeg(40, 30, 0)));
		Intent send = host().getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.instagram.android", send.getPackage());
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
	}

	@Test public void pictureIsPrinted() throws Exception
	{
		// The print request reaches PrintManager, whose shadow keeps the job name.
		CNativeFunctions.printImage("Game picture", base64(jpeg(40, 30, 0)));
		assertEquals("Game picture", ShadowPrinter.job);
	}

	@Test public void reviewFlowIsLaunchedOnlyWhenTheRequestSucceeds()
	{
		// Under Robolectric there is no Play Store: the request that onCreate prepared fails and is ignored.
		CNativeFunctions.requestReviewGameDlg();
		// Idling the main looper runs the review request's completion listeners before the next
		// steps.
		shadowOf(Looper.getMainLooper()).idle();

		final boolean[] launched = {false};
		// The fake manager answers the request with a ReviewInfo. The override only records that
		// the flow was launched from this activity with that info, then passes the call on.
		// Neither path calls the game.
		CNativeFunctions.m_RevManager = new FakeReviewManager(activity)
		{
			@Override public Task<Void> launchReviewFlow(Activity from, ReviewInfo info)
			{
				launched[0] = from == activity && info != null;
				return super.launchReviewFlow(from, info);
			}
		};
		CNativeFunctions.requestReviewGameDlg();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launched[0]);
		assertTrue(game.calls.isEmpty());
	}

	@Test public void softKeyboardIsShownAndHidden()
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		CNativeFunctions.showSoftKeyboard(true);
		assertTrue(CNativeFunctions.isKeyboardOpen());
		assertTrue(shadowOf(imm).isSoftInputVisible());

		CNativeFunctions.showSoftKeyboard(false);
		assertFalse(CNativeFunctions.isKeyboardOpen());
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// Hiding the keyboard also leaves SYSTEM_UI_FLAG_IMMERSIVE_STICKY set on the decor view.
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
	}

	@Test public void vibratorRunsForTheGivenTime()
	{
		// The vibrator runs for exactly the given number of milliseconds.
		CNativeFunctions.vibrate(250);
		assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test public void deviceFactsAreReported()
	{
		// Device facts come from Build and the display metrics. The memory figure is logged under
		// the tag trace, which lastLog reads.
		assertEquals("Make: " + android.os.Build.MANUFACTURER + " Model: " + android.os.Build.MODEL + " OS:" + android.os.Build.VERSION.RELEASE,
				CNativeFunctions.getDeviceMakeModelAndOS());
		assertEquals(activity.getResources().getDisplayMetrics().density, CNativeFunctions.getDisplayDensity(), 0f);
		assertTrue(CNativeFunctions.getUsedSysMemMB() >= 0);
		CNativeFunctions.printUsedSysMemMB();
		assertTrue(lastLog().startsWith("App Memory: Pss="));
	}

	@Test public void debugOutputIsLogged() throws Exception
	{
		// The package's signature is replaced by a known one, so the logged key hash (the base64
		// of its SHA-1 plus a newline) can be compared.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.example.game").signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
		CNativeFunctions.outputHashKeyToDebugConsole();
		// SHA-1 of the bytes 1, 2, 3
		assertEquals("App Keyhash is: cDeAcZjCKn0rCAc3HXY3eahP388=\n", lastLog());

		// A 12-byte file is written so that the logged length can be checked.
		File file = File.createTempFile("out", ".txt");
		Files.write(file.toPath(), new byte[12]);
		CNativeFunctions.outputFullFilepathToDebugConsole(file.getPath());
		assertEquals("length: 12", lastLog());

		// forceCrashWithOutput must throw, with the game's text placed after the prefix "Haxe
		// Stack trace: ".
		try
		{
			CNativeFunctions.forceCrashWithOutput("trace line");
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Haxe Stack trace: trace line", e.getMessage());
		}
	}

	@Test public void safeAreaLiesInsideTheCutout()
	{
		// Without a cutout, the safe area is the whole 320x470 display, given as left, top, right,
		// bottom. A cutout with insets of 80 at the top and 10 at the bottom moves top to 80 and
		// bottom to 470 - 10 = 460.
		CNativeFunctions.initSafeAreaRect();
		assertEquals("0 0 320 470", CNativeFunctions.getSafeAreaRect());

		shadowOf(activity.getWindowManager().getDefaultDisplay()).setDisplayCutout(
				new DisplayCutout(Insets.of(0, 80, 0, 10), null, new Rect(100, 0, 200, 80), null, null));
		CNativeFunctions.initSafeAreaRect();
		assertEquals("0 80 320 460", CNativeFunctions.getSafeAreaRect());
	}

	@Test public void lifecycleReachesTheGame()
	{
		// With the keyboard flagged open, pause gives onPauseActivity then
		// onRemoveFocusFromTextFields, resume gives onResumeActivity then the same, and stop gives
		// one more. The flag ends false.
		CNativeFunctions.m_bSoftKeyboardShown = true;
		controller.pause().resume().stop();
		assertEquals(Arrays.asList("onPauseActivity", "onRemoveFocusFromTextFields", "onResumeActivity", "onRemoveFocusFromTextFields",
				"onRemoveFocusFromTextFields"), game.calls);
		assertFalse(CNativeFunctions.isKeyboardOpen());

		// A trim at level 80 and a pre-IME key press together give these three calls, in this
		// order.
		game.calls.clear();
		activity.onTrimMemory(80);
		CNativeFunctions.mainView.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(Arrays.asList("onTrimMemory(80)", "onPauseActivity", "onRemoveFocusFromTextFields"), game.calls);
	}

	@Test public void backButtonReachesTheGame()
	{
		// The back press goes through the activity's extension to CBackButton. It is recorded with
		// its class name because it does not come from CNativeFunctions.
		activity.onBackPressed();
		assertEquals(Arrays.asList("CBackButton.onBackButton"), game.calls);
	}

	/**
	 * Takes the next started activity, which must be a chooser, and returns the intent it wraps.
	 */
	private Intent sharedIntent()
	{
		Intent chooser = host().getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Returns the newest message logged under the tag trace, and throws when nothing was logged
	 * under that tag.
	 */
	private static String lastLog()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("trace");
		return logs.get(logs.size() - 1).msg;
	}
}
