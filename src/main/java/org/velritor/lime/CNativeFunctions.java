/*
 * Connects a Haxe game to Android services: the safe area around display cutouts, in-app review,
 * memory and device info, vibration, the soft keyboard, taking or picking photos, saving, sharing
 * and printing images, and storage permission. Results go back to Haxe through the static
 * m_Callback, which setHaxeCB must set before most methods run, since only the lifecycle hooks and
 * onActivityResult check it for null. getImageFromCamera and getImageFromGallery start an activity
 * with request code 5020 or 5000 and store the size limit in m_nMaxBitmapWid. onActivityResult
 * then routes the result to managePhotoFromCamera or managePhotoFromGallery, which decode, orient,
 * resize, JPEG-encode and Base64-encode the image. onCreate must build the review manager before
 * requestReviewGameDlg is used.
 */
package org.velritor.lime;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.print.PrintHelper;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.WindowInsets;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.velritor.extension.Extension;

/*
 ***************Remember to add ***************
 <uses-permission android:name="android.permission.CAMERA"/>
 <uses-feature android:name="android.hardware.camera" />
 <uses-feature android:name="android.hardware.camera.autofocus" />
 <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"/>
 */
class CNativeFunctions extends Extension
{
	private final static int BUFFER_SIZE = 4096;
    /**
     * Holds the safe area as Rect.flattenToString text ("left top right bottom"); it stays null
     * until initSafeAreaRect has run.
     */
    public static String m_szSafeArea;
    /**
     * Set by createImageFile just before the camera intent starts, and read by
     * managePhotoFromCamera when the result arrives; being static, it carries the path across the
     * two calls.
     */
    public static String m_szCurrentPhotoPath;

    /**
     * Longest-side limit in pixels, written by getImageFromCamera and getImageFromGallery and read
     * later by resizeBitmap when the picked image comes back.
     */
    public static int m_nMaxBitmapWid;

    public static ReviewManager m_RevManager; // Must be instantiated in onCreate()

    /**
     * Receives every result by method name with the class tag "CNativeFunctions"; most methods
     * call it without a null check, so setHaxeCB has to come first.
     */
    public static HaxeObject m_Callback=null;

	/**
	 * Records the last requested keyboard state, not the state the IME reports; onPause clears it
	 * after hiding the keyboard.
	 */
	public static boolean m_bSoftKeyboardShown = false;

    // It is /* REQUEST_CODE_PHOTO_FROM_CAMERA = 5020; */ and 5000 /* REQUEST_CODE_PHOTO_FROM_GALLERY */
    // In order for the RESULT_OK to work it has to be  -1.
    private int RESULT_OK = -1;
    /**
     * These match Activity's result values; onActivityResult reports 0 as CanceledByUser and any
     * code other than -1 as UnknownError.
     */
    private int RESULT_CANCELED = 0;

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * the storage answer.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 32;

    /**
     * Creates the review manager from mainContext; requestReviewGameDlg dereferences m_RevManager,
     * so it depends on this having run.
     */
    @Override public void onCreate (Bundle savedInstanceState, Activity activity) {
        m_RevManager = ReviewManagerFactory.create(mainContext);
	}

    /**
     * Returns null if initSafeAreaRect has not been called yet.
     */
    public static String getSafeAreaRect() {
		return m_szSafeArea;
	}

    /**
     * Starts from the full real screen size, including system bars, and shrinks it by the cutout's
     * safe insets. For example, on a 1080x2340 screen with a top inset of 80 and no other insets,
     * the stored string is "0 80 1080 2340".
     */
    public static void initSafeAreaRect() {
        Display display = mainActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        Rect safeArea = new Rect(0, 0, size.x, size.y);

        // On API 28 the cutout comes from the root window insets, which are null before the view
        // is attached. Below API 28 no cutout is read, so the whole screen is the safe area.
        DisplayCutout cutout = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            cutout = display.getCutout();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowInsets insets = mainActivity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null)
                cutout = insets.getDisplayCutout();
        }

        if (cutout != null)
            safeArea.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), size.x - cutout.getSafeInsetRight(), size.y - cutout.getSafeInsetBottom());
        // The flattened form is what getSafeAreaRect hands to the caller.
        m_szSafeArea = safeArea.flattenToString();
    }

    // Asks the Play Store for the in-app review flow and launches it when available
    public static void requestReviewGameDlg()
    {
        // The request and launch run asynchronously. A failed request is dropped without a
        // callback, and the launch outcome is not observed.
        m_RevManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
        {
            @Override public void onComplete(Task<ReviewInfo> task)
            {
                if (task.isSuccessful())
                {
                    ReviewInfo reviewInfo = task.getResult();
                    m_RevManager.launchReviewFlow(mainActivity, reviewInfo);
                }
            }
        });
    }

	/**
	 * Total PSS is in kilobytes, and integer division truncates it. For example, 150000 kB returns
	 * 146 MB.
	 */
	public static long getUsedSysMemMB()
	{
		Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memInfo);
		return memInfo.getTotalPss() / 1024;
	}

	public static String getDeviceMakeModelAndOS()
	{
		// Produces text like "Make: M Model: X OS:R", with no space after "OS:".
		return "Make: " + Build.MANUFACTURER + " Model: " + Build.MODEL + " OS:" + Build.VERSION.RELEASE;
	}

	public static void printUsedSysMemMB()
	{
		Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memInfo);
		// Divides by 1024.0 so the three kilobyte counts print as megabytes with two decimals.
		Log.d("trace", String.format("App Memory: Pss=%.2f MB\nPrivate=%.2f MB\nShared=%.2f MB", memInfo.getTotalPss() / 1024.0, memInfo.getTotalPrivateDirty() / 1024.0, memInfo.getTotalSharedDirty() / 1024.0));
	}

	/**
	 * For each signing certificate of the hard-coded package, takes the "SHA" (SHA-1) digest and
	 * logs it in Base64. Any failure, such as an unknown package, is swallowed, so nothing is
	 * logged.
	 */
	public static void outputHashKeyToDebugConsole()
	{
		try
		{
			final String szPackageName = "com.example.game";
			PackageInfo info = mainActivity.getPackageManager().getPackageInfo(szPackageName, PackageManager.GET_SIGNATURES);
			for(Signature curSig : info.signatures)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(curSig.toByteArray());
				Log.d("trace", "App Keyhash is: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		}
		catch (Exception e)
		{
			// No exception handling for this one
		}
	}

	/**
	 * Only opens the file read-only and logs its length. The try-with-resources closes it, and
	 * open errors are logged at error level.
	 */
	public static void outputFullFilepathToDebugConsole(String szFilename)
	{
		try (RandomAccessFile raf = new RandomAccessFile(szFilename, "r"))
		{
			Log.d("trace","length: " + raf.length());
		}
		catch(Exception e)
		{
			Log.e("trace", e.toString());
		}
	}
	
	/**
	 * Always throws, with the Haxe text placed after the prefix "Haxe Stack trace: " in the
	 * exception message.
	 */
	public static void forceCrashWithOutput(String szOutput) throws Exception
	{
		throw new Exception("Haxe Stack trace: " + szOutput);
	}

    /**
     * The back key is logged, then handed to CBackButton.
     */
    @Override public void onBackButton()
    {
        Log.i("trace", "OnBackButton");
        CBackButton.onBackButton();
    }

	/**
	 * The millisecond count is widened to long for Vibrator.vibrate.
	 */
	public static void vibrate(int nMilliseconds)
	{
		Vibrator v = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(nMilliseconds);
	}

	/**
	 * Stores the requested state first and hides any open keyboard. The hide call runs on the
	 * calling thread; only the immersive-mode restore is posted to the UI thread.
	 */
	public static void showSoftKeyboard(boolean bShow)
	{
		m_bSoftKeyboardShown = bShow;

		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Safely hide the keyboard (probably already hidden) before we show it
		imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);

		// Show it
		if(bShow == true)
		{
			// toggleSoftInput flips the current state, so the hide just before it makes this call
			// open the keyboard instead of closing it.
			imm.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_FORCED, 0);
		}
		else
		{
            // System UI flags on the decor view must be set from the UI thread, so the restore is
            // posted there.
            mainActivity.runOnUiThread(new Runnable()
            {
                // The version test is strictly greater than KITKAT, so on API 19 these flags are
                // not reapplied.
                @Override
                public void run()
                {
                    // Restore immersive mode once the keyboard is gone
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                        mainActivity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            });
		}
	}

	/**
	 * Returns the scale factor relative to the 160 dpi baseline, for example 2.0 on an xhdpi
	 * screen.
	 */
	public static float getDisplayDensity()
	{
		return mainContext.getResources().getDisplayMetrics().density;
	}

    /**
     * Builds a name of the form JPEG_yyyyMMdd_HHmmss_, and createTempFile appends a unique suffix
     * plus ".jpg". The file goes in the app's own external Pictures directory, and its path is
     * stored as a side effect.
     */
    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = mainContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Remember the path so the photo can be read back when the camera returns
        m_szCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Posts to the UI thread, creates the target file and launches the camera with an output Uri;
     * the photo comes back through onActivityResult with code 5020. If no camera activity
     * resolves, the method ends without calling back.
     */
    public static void getImageFromCamera(final int nMaxBitmapWid)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Stored before the camera starts because resizeBitmap reads it only after the
                // result returns.
                m_nMaxBitmapWid = nMaxBitmapWid;


                try
				{
					// resolveActivity returns null when no installed app handles image capture.
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Ensure that there's a camera activity to handle the intent
					if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
						// Create the File where the photo should go
						File photoFile = null;
						try {
							photoFile = createImageFile();
						} catch (IOException ex) {
                            // Error occurred while creating the File
                            m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera", "IOException");
                            return;
                        }
						// Continue only if the File was successfully created
						if (photoFile != null) {
							// The authority string must match the FileProvider declared in the
							// manifest, or getUriForFile throws, and that is reported as
							// UnknownError below.
							Uri photoURI = FileProvider.getUriForFile(mainContext, "com.example.game.fileprovider", photoFile);

							// Before API 21 the camera apps need explicit permission on the Uri
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								// Older camera apps get read and write access to the content Uri
								// explicitly, one package at a time, for every matching activity.
								List<ResolveInfo> resInfoList = mainContext.getPackageManager()
										.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

								for (ResolveInfo resolveInfo : resInfoList) {
									String packageName = resolveInfo.activityInfo.packageName;
									mainContext.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}
							}

							// With EXTRA_OUTPUT set, the camera writes the full image to the file.
							// That is why managePhotoFromCamera reads m_szCurrentPhotoPath rather
							// than the returned intent.
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                            // This request code must match the 5020 branch in onActivityResult.
                            mainActivity.startActivityForResult(takePictureIntent, 5020);
						}
					}
				}
				catch (Exception e)
				{
					// Any other failure while building or starting the intent is reported as
					// UnknownError.
					m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera",  "UnknownError");

                    return;
				}
            }
		});
    }

	/**
	 * Decodes Base64 image bytes into a bitmap on the UI thread and passes it to
	 * CapturePhotoUtils. Its boolean result picks the success callback or "ImageNotSaved".
	 */
	public static void saveImageToGallery(final String jpgBytes, final String szName, final String szDesc)
	{
        mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {

                // Base64.DEFAULT decoding accepts input with line breaks. If the bytes do not
                // decode as an image, bmp is null and is passed on as it is.
                byte[] decodedString = Base64.decode(jpgBytes.getBytes(), Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                boolean bSaved = CapturePhotoUtils.saveImageToGallery(mainContext.getContentResolver(), bmp, szName, szDesc);

                if (bSaved) {
                    m_Callback.call0("CNativeFunctions", "onImgSavedToGallerySuccess");
                    return;
                }
                m_Callback.call1("CNativeFunctions", "onImgSavedToGalleryFailed", "ImageNotSaved");
            }
		});
	}


	/**
	 * Opens a chooser for any image type via ACTION_GET_CONTENT. The picked Uri comes back through
	 * onActivityResult with code 5000, where managePhotoFromGallery reads it.
	 */
	public static void getImageFromGallery(final int nMaxBitmapWid)
	{

        mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                m_nMaxBitmapWid = nMaxBitmapWid;

                try
				{
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					mainActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 5000);
				}
				catch (Exception e)
				{
					Log.d("trace", "onImgFailedToGetFromGallery UnknownError " + e);
					m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery",  "UnknownError");
				}
            }
		});
	}
	
	/**
	 * Turns an EXIF orientation code into a transform matrix, resizes first so the transform works
	 * on the smaller bitmap, and then applies the matrix. Rotations by 90 degrees swap the
	 * dimensions: an 800x600 bitmap with ROTATE_90 becomes 600x800. Failures are reported to Haxe
	 * and return null.
	 */
	public Bitmap orientateBmp(Bitmap bmp, int nOrientation)
	{
		Matrix matrix = new Matrix();
		
		switch(nOrientation)
		{
		// Codes that are not listed reach the default label and keep the identity matrix, so the
		// bitmap is only resized.
		case ExifInterface.ORIENTATION_NORMAL:
		case ExifInterface.ORIENTATION_UNDEFINED:
		// Unknown codes fall here and leave the identity matrix.
		default:
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;	
		case ExifInterface.ORIENTATION_ROTATE_180:
            matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			// A rotation of -90 degrees equals 270 degrees clockwise.
			matrix.setRotate(-90);
			break;

		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            matrix.setScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            // A 180 degree rotation followed by a horizontal mirror gives a vertical flip.
            matrix.setRotate(180);
            matrix.postScale(-1,1);
            break;
        case ExifInterface.ORIENTATION_TRANSPOSE:
            // Transpose is a 90 degree rotation followed by a mirror, and transverse is the same
            // with -90 degrees.
            matrix.setRotate(90);
            matrix.postScale(-1,1);
            break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
            matrix.setRotate(-90);
            matrix.postScale(-1,1);
            break;
		}
		
		try
		{
			bmp = resizeBitmap(bmp);
			if(bmp == null)
			{
				m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery", "UnknownError");
				return null;
			}

			// Passing true as the filter argument smooths rotated pixels; with an identity matrix
			// this still returns a bitmap of the same size.
			return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		catch (OutOfMemoryError e)
		{
			m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery",  "OutOfMemory");
			return null;
		}
	}
	
	/**
	 * Scales so the longer side equals m_nMaxBitmapWid while keeping the aspect ratio. With a
	 * limit of 1024, a 4000x3000 bitmap becomes 1024x768 and a 3000x4000 one becomes 768x1024; a
	 * square falls into the else branch. Bitmaps within the limit come back as the same object.
	 */
	public Bitmap resizeBitmap(Bitmap bmp) 
	{
		float fWidth = bmp.getWidth();
		float fHeight = bmp.getHeight();
		
		if (fWidth > m_nMaxBitmapWid || fHeight > m_nMaxBitmapWid) 
		{
			if(fWidth > fHeight)
			{
				fHeight = (m_nMaxBitmapWid / fWidth) * bmp.getHeight();
				fWidth = m_nMaxBitmapWid;
			}
			else
			{
				fWidth = (m_nMaxBitmapWid / fHeight) * bmp.getWidth();
				fHeight = m_nMaxBitmapWid;
			}
		}
		 
		// A limit of zero or less drives the computed width or height to zero or below. For
		// example, with limit 0 a 4000x3000 bitmap gives width 0, and the method returns null.
		if (fWidth <= 0 || fHeight <= 0)
		{
			return null;
		}
		
		// Don't create a new bitmap if it doesnt need resizing
		if(fWidth != bmp.getWidth())
		{
			// The float sizes are truncated to int, and filter false uses nearest-neighbour
			// sampling.
			bmp = Bitmap.createScaledBitmap(bmp, (int)fWidth, (int)fHeight, false);
		}
		else
		{
			return bmp;
		}
		
		return bmp;
	}
	
	/**
	 * Returns the file's EXIF orientation code, ORIENTATION_UNDEFINED when the tag is absent, or
	 * -1000 after reporting an IOException to Haxe.
	 */
	public int getImageOrientationFromFile(String szFilepath)
	{
		ExifInterface exif = null;
		
		try
		{
			// The constructor reads the file's EXIF block. An unreadable file is reported under
			// the camera failure name, since managePhotoFromCamera is the caller here.
			exif = new ExifInterface(szFilepath);
		}
		catch (IOException e) 
		{
			m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera",  "IOException");
			return -1000;
		}
		// Returns the raw tag value, which orientateBmp maps to a matrix.
		return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
	}
	
	/**
	 * Reads EXIF through the metadata library and consumes the stream. Returns ORIENTATION_NORMAL
	 * when there is no IFD0 directory or no orientation tag.
	 */
	public static int getImageOrientationFromStream(InputStream imageInputStream) throws IOException, MetadataException, ImageProcessingException
    {
        // The reader detects the format from the stream's bytes. ImageProcessingException for an
        // unrecognised format, and IOException, propagate to the caller.
        Metadata metadata = ImageMetadataReader.readMetadata(imageInputStream);
        ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        if (directory == null) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        try {
            // getInt throws MetadataException when the tag is missing or not numeric; that case
            // falls back to normal orientation.
            return directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
        } catch (MetadataException me) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Copies the stream in 16 KiB chunks into a growing in-memory buffer and leaves the stream
     * open for the caller to close. On an IO error or out of memory, it reports to Haxe and
     * returns null.
     */
    public ByteArrayOutputStream inputStreamToBytes(InputStream inputStream)
	{
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        try
        {
            int nRead;
            byte[] data = new byte[16384];
            while ((nRead = inputStream.read(data, 0, data.length)) != -1)
            {
                byteBuffer.write(data, 0, nRead);
            }
            byteBuffer.flush();
            return byteBuffer;
        }
		catch (IOException | OutOfMemoryError e)
        {
            m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery",  "IOException");
        	return null;
        }
	}

	/**
	 * Reads the picked content fully into memory, takes the EXIF orientation from one copy and
	 * decodes the bitmap from another. It then orients and resizes the image, encodes it as JPEG
	 * quality 90 in Base64, and passes it to Haxe with its final width and height. Every failure
	 * calls back once and returns.
	 */
	public void managePhotoFromGallery(Intent imageReturnedIntent)
	{
		InputStream is = null;

		try
		{
			is = mainActivity.getContentResolver().openInputStream(imageReturnedIntent.getData());
		}
		catch (FileNotFoundException e)
		{
            m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery",  "FileNotFound");
			return;
		}
		
		// The bytes are buffered because they are read twice, once for metadata and once for
		// decoding, and a content stream cannot be rewound.
		final ByteArrayOutputStream byteBuffer = inputStreamToBytes(is);
		try
		{
			// The stream is closed even when buffering failed.
			is.close();
		}
		catch (IOException e)
		{
			// The bytes are already read, so a failed close loses nothing.
		}
		// inputStreamToBytes has already reported the failure, so nothing more is sent.
		if(byteBuffer == null)
		{
			return;
		}
		
		int nImgOrientation;
		try
		{
			// A fresh ByteArrayInputStream is needed because the metadata reader consumes the
			// stream it is given.
			nImgOrientation = getImageOrientationFromStream(new ByteArrayInputStream(byteBuffer.toByteArray()));
		}
		catch (IOException | MetadataException | ImageProcessingException e)
		{
			m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery",  "IOException");
			return;
		}
		// Treats -1000 as the failure sentinel, the same way managePhotoFromCamera does.
		if(nImgOrientation == -1000)
		{
			return;
		}
		
		byte[] imageBytes = byteBuffer.toByteArray();

		Bitmap selectedImage = null;
		
		try
		{
			// decodeByteArray returns null for data it cannot decode, which is handled below; only
			// OutOfMemoryError is caught here.
			selectedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		}
		catch (OutOfMemoryError e)
		{
			m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery",  "OutOfMemory");
			return;
		}
		if(selectedImage == null)
		{
			m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery",  "FileNotFound");
			return;
		}
		
		// orientateBmp reports its own failures, so a null result just ends the method.
		Bitmap rotatedBitmap = orientateBmp(selectedImage, nImgOrientation);
        if(rotatedBitmap == null)
        {
            return;
        }

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		
		String szBase64 = "";
        try
		{
        	// System.gc is only a hint; the byte copy and Base64 text below are the large
        	// allocations.
        	System.gc();
			byte[] b = baos.toByteArray();
		
			// NO_WRAP yields a single line with no newline characters.
			szBase64 = Base64.encodeToString(b, Base64.NO_WRAP);
		}
		catch (OutOfMemoryError e)
		{
			 // Retry with a lower quality image
			 try
			 {
				 System.gc(); // Give back memory
				 final ByteArrayOutputStream baos_2 = new ByteArrayOutputStream();
				 
				 // Quality 20 shrinks the JPEG and the Base64 text built from it; the reported
				 // width and height stay the same.
				 rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos_2);
				 
				 szBase64 = Base64.encodeToString(baos_2.toByteArray(), Base64.NO_WRAP);
			 }
			 catch (OutOfMemoryError e2)
			 {
				 m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery",  "OutOfMemory");
				 return;
			 }
		}

        // The width and height are those after resizing and rotation, not those of the original
        // file.
        m_Callback.call3("CNativeFunctions","onImageGotFromGallery",  szBase64, rotatedBitmap.getWidth(), rotatedBitmap.getHeight());
	}

    /**
     * Ignores the intent and decodes the file the camera wrote to m_szCurrentPhotoPath, then takes
     * the orientation from that file's EXIF. It resizes, compresses and encodes like the gallery
     * path, without a lower-quality retry. Exceptions escaping this method are reported as
     * UnknownError by onActivityResult.
     */
    public void managePhotoFromCamera (Intent imageReturnedIntent) {
		Bitmap bitmap = BitmapFactory.decodeFile(m_szCurrentPhotoPath);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int nImgOrientation = getImageOrientationFromFile(m_szCurrentPhotoPath);
        if(nImgOrientation == -1000)
        {
            return;
        }
        Bitmap rotatedBitmap = orientateBmp(bitmap, nImgOrientation);
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);

		String base64 = "";
		try {
            System.gc();

			byte[] byteArray = byteArrayOutputStream.toByteArray();

            base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);
		} catch (OutOfMemoryError e) {
			m_Callback.call1("CNativeFunctions", "onImgFailedToGetFromCamera", "OutOfMemory");
			return;
		}

        // Sends the Base64 JPEG together with the dimensions after resizing and rotation.
        m_Callback.call3("CNativeFunctions","onImageGotFromCamera", base64, rotatedBitmap.getWidth(), rotatedBitmap.getHeight());
    }

	/**
	 * Routes results by request code: 5020 from getImageFromCamera and 5000 from
	 * getImageFromGallery. For both, a canceled result becomes CanceledByUser, any other non-OK
	 * result becomes UnknownError, and an OK result goes to the matching manage method. It returns
	 * true for every request code.
	 */
	@Override public boolean onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
        // m_Callback is static and unset until setHaxeCB runs, so a result that arrives before
        // then is only logged.
        if(m_Callback == null)
        {
			Log.d("trace", "onActivityResult haxe callback is null! Probably the game ran out of memory and restarted.");
            return true;
        }

        // Get from camera
		if (requestCode == 5020)
		{
            try
            {
                if(resultCode == RESULT_CANCELED)
                {
					m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera",  "CanceledByUser");
					return true;
                }
                else if (resultCode != RESULT_OK)
        		{
					m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera",  "UnknownError");
					return true;
        		}

                managePhotoFromCamera(imageReturnedIntent);
            }
    		catch (Exception e)
    		{
				Log.d("trace", "onImgFailedToGetFromCamera UnknownError " + e);
				if(m_Callback == null)
					return true;

    			m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera",  "UnknownError");
    			return true;
    		}
		}
		// Get from gallery
		else if (requestCode == 5000)
		{
            try
            {
                if(resultCode == RESULT_CANCELED)
                {
					m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery",  "CanceledByUser");
					return true;
                }
                else if (resultCode != RESULT_OK)
        		{
					m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery",  "UnknownError");
					return true;
        		}

                managePhotoFromGallery(imageReturnedIntent);
    		}
    		catch (Exception e)
    		{
				Log.d("trace", "onImgFailedToGetFromGallery UnknownError " + e);
				if(m_Callback == null)
					return true;

    			m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery",  "UnknownError");
    			return true;
    		}
		}

		if (requestCode == 5000)
		{
			try {
				Intent intent = new Intent();
				mainActivity.startActivityForResult(intent, 666);
			}
			catch (Exception e)
			{
				return true;
			}
		}


		return true;
	}

    /**
     * Has three outcomes. If permission is already granted, success is sent immediately. If a
     * rationale should be shown, failure "UserNeedsExplanation" is sent without asking. Otherwise
     * the system dialog opens, and its answer arrives in onRequestPermissionsResult.
     */
    public static void requestStoragePermission()
    {
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // More info needed?
                m_Callback.call1("CNativeFunctions", "onRequestWriteStoragePermissionFailed", "UserNeedsExplanation");
            }
            else // Request the permission
            {
                ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
        // Write permission is already granted
        else
        {
            m_Callback.call0("CNativeFunctions", "onRequestWriteStoragePermissionSuccess");
        }
    }

    /**
     * Only code 32 is handled. An empty grantResults array, which comes from a cancelled request,
     * counts as denial.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                m_Callback.call0("CNativeFunctions", "onRequestWriteStoragePermissionSuccess");
            } else
            {
                // permission denied!
                m_Callback.call1("CNativeFunctions", "onRequestWriteStoragePermissionFailed", "UserNotGranted");
            }
        }
    }
	
	/**
	 * Returns false both when the package is missing and when it is installed but disabled.
	 */
	public static boolean isInstagramInstalled()
	{
		try
		{
			ApplicationInfo info = mainContext.getPackageManager().getApplicationInfo("com.instagram.android", 0 );
			return info.enabled;
		}
		catch( PackageManager.NameNotFoundException e )
		{
		}
		return false;
	}	

	/**
	 * Builds a text/plain share chooser on the UI thread.
	 */
	public static void shareLinkToApps(final String szLink)
	{
        mainActivity.runOnUiThread(new Runnable()
        {
        	@Override public void run()
        	{
        		ShareCompat.IntentBuilder.from(mainActivity)
        		.setType("text/plain")
        		.setText(szLink)
        		.startChooser();
        	}
        });
	}

	/**
	 * Runs on the calling thread, not the UI thread. It writes the decoded bytes to share.gif at
	 * the root of external storage and shares that file's Uri through a chooser. A write failure
	 * sends "ImageNotSaved".
	 */
	public static void shareGifToApps(final String gifBytes)
	{
		final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		File myDir = new File(root);
		File gifFile = new File(myDir, "share.gif");
		// Any earlier share.gif is removed before the new bytes are written.
		if(gifFile.exists())
			gifFile.delete();

		byte[] decodedString = Base64.decode(gifBytes.getBytes(), Base64.DEFAULT);

		try (FileOutputStream out = new FileOutputStream(gifFile))
		{
			out.write(decodedString);
		} 
		catch(Exception e)
		{ 
			m_Callback.call1("CNativeFunctions","onShareRequestFailed",  "ImageNotSaved");
			return;
		}			

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/gif");

		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gifFile));
	    mainActivity.startActivity(Intent.createChooser(intent, "Share..."));
	}

	/**
	 * Decodes the image and inserts it into MediaStore, which adds a new gallery entry titled
	 * "Share" on each call. The returned content Uri string is then shared through a chooser.
	 */
	public static void shareImageToApps(final String imgBytes)
	{
		mainActivity.runOnUiThread(new Runnable()
        {
        	@Override public void run()
        	{
        		byte[] decodedString = Base64.decode(imgBytes.getBytes(), Base64.DEFAULT);
        		Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        		String pathofBmp = null;
				try
				{
					pathofBmp = MediaStore.Images.Media.insertImage(mainContext.getContentResolver(), bmp, "Share", "Image to share");
				}
				catch(Exception e)
				{
					m_Callback.call1("CNativeFunctions","onShareRequestFailed",  "ImageNotSaved");
					return;
				}

				// insertImage returns null when the insert fails, and that is reported the same
				// way as an exception.
				if(pathofBmp == null)
				{
					m_Callback.call1("CNativeFunctions","onShareRequestFailed",  "ImageNotSaved");
					return;
				}

				ShareCompat.IntentBuilder.from(mainActivity)
				.setType("image/jpg")
				.setStream(Uri.parse(pathofBmp))
				.startChooser();
        	}
        });
	}

	/**
	 * The installed check runs on the calling thread before any decoding, so a missing or disabled
	 * app fails fast with "AppUnavailable".
	 */
	public static void shareImageToInstagram(final String imgBytes)
	{
		if(isInstagramInstalled() == false)
		{
			m_Callback.call1("CNativeFunctions","onShareRequestFailed",  "AppUnavailable");
			return;
		}

		mainActivity.runOnUiThread(new Runnable()
        {
        	@Override public void run()
        	{
        		byte[] decodedString = Base64.decode(imgBytes.getBytes(), Base64.DEFAULT);
        		Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        		String pathofBmp = null;
				try
				{
					pathofBmp = MediaStore.Images.Media.insertImage(mainContext.getContentResolver(), bmp, "Share", "Image to share");
				}
				catch(Exception e)
				{
					m_Callback.call1("CNativeFunctions","onShareRequestFailed",  "ImageNotSaved");
					return;
				}

				if(pathofBmp == null)
				{
					m_Callback.call1("CNativeFunctions","onShareRequestFailed",  "ImageNotSaved");
					return;
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");

				share.putExtra(Intent.EXTRA_STREAM, Uri.parse(pathofBmp));
				// Setting the package targets the intent at that app directly, so no chooser
				// appears.
				share.setPackage("com.instagram.android");

			    mainActivity.startActivity(share);
        	}
        });
        
	}

	/**
	 * Decodes the Base64 image and prints it on the UI thread. SCALE_MODE_FIT fits the whole
	 * bitmap on the page and keeps its aspect ratio.
	 */
	public static void printImage(final String szPrintDescription, final String imgBytes)
	{
        mainActivity.runOnUiThread(new Runnable()
        {
        	@Override public void run()
        	{
        		byte[] decodedString = Base64.decode(imgBytes.getBytes(), Base64.DEFAULT);
        		Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        		PrintHelper printHelper = new PrintHelper(mainActivity);
				printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
				printHelper.printBitmap(szPrintDescription, bitmap);
        	}
        });
	}

    /**
     * Reports the last requested state kept in m_bSoftKeyboardShown, not a value queried from the
     * IME.
     */
    public static boolean isKeyboardOpen()
	{
		return m_bSoftKeyboardShown;
	}

    /**
     * Must be called before any method that reports to Haxe, since most of them call m_Callback
     * without a null check.
     */
    public static void setHaxeCB(HaxeObject callback)
	{
		m_Callback = callback;
	}

	/**
	 * Forwards the system's trim-memory level number to Haxe unchanged.
	 */
	@Override public void onTrimMemory (int nLevel)
	{
        if(m_Callback == null)
            return;

		m_Callback.call1("CNativeFunctions", "onTrimMemory", nLevel);
    }

    /**
     * Hides the keyboard only if it was marked shown, clearing the flag, and then sends
     * onPauseActivity followed by onRemoveFocusFromTextFields.
     */
    @Override public void onPause()
	{


        if(m_Callback == null)
            return;

        if(m_bSoftKeyboardShown)
        {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);

            m_bSoftKeyboardShown = false;
        }

		m_Callback.call0("CNativeFunctions", "onPauseActivity");

    	m_Callback.call0("CNativeFunctions", "onRemoveFocusFromTextFields");
	}

    /**
     * Sends the resume notice before clearing text field focus, mirroring the order in onPause.
     */
    @Override public void onResume()
	{

        if(m_Callback == null)
            return;

        m_Callback.call0("CNativeFunctions", "onResumeActivity");

        m_Callback.call0("CNativeFunctions", "onRemoveFocusFromTextFields");
    }

    /**
     * Only clears text field focus on stop; no pause notice is sent here.
     */
    @Override public void onStop()
	{

        if(m_Callback == null)
            return;

    	m_Callback.call0("CNativeFunctions", "onRemoveFocusFromTextFields");
    }

    /**
     * Every key that reaches the IME pre-processing step, down or up, runs the full onPause path,
     * which hides the keyboard and notifies Haxe.
     */
    @Override public void onKeyPreIme(int keyCode, KeyEvent event)
	{
        onPause();
    }
}
