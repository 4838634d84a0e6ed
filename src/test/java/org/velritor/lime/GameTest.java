/*
 * Base class for the Robolectric tests. Before each test it builds and starts a fresh
 * GameActivity, keeps its CNativeFunctions as ext, and installs a recording Game as the Haxe
 * callback. Game turns each callback into one string such as onImageGotFromGallery(150x200) and
 * keeps the last picture aside, so tests can compare whole call lists. The static helpers make
 * JPEG test pictures with an optional EXIF orientation and convert base64 both ways.
 */
package org.velritor.lime;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Starts the host activity and records what the game's Haxe callback receives. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest
{
	static class Game extends HaxeObject
	{
		final List<String> calls = new ArrayList<>();
		String picture;

		@Override public void call0(String className, String function) { record(className, function, ""); }

		@Override public void call1(String className, String function, Object arg) { record(className, function, "(" + arg + ")"); }

		@Override public void call3(String className, String function, Object pic, Object w, Object h)
		{
			picture = (String) pic;
			record(className, function, "(" + w + "x" + h + ")");
		}

		/**
		 * Calls from CNativeFunctions are kept as the bare function name. Any other class is
		 * prefixed, as in CBackButton.onBackButton.
		 */
		private void record(String className, String function, String args)
		{
			calls.add((className.equals("CNativeFunctions") ? "" : className + ".") + function + args);
		}
	}

	Game game = new Game();
	ActivityController<GameActivity> controller;
	GameActivity activity;
	CNativeFunctions ext;

	@Before public void startHost()
	{
		// The keyboard flag is static and would otherwise carry over from an earlier test.
		CNativeFunctions.m_bSoftKeyboardShown = false;
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		ext = activity.extension;
		// The callback is set after setup, so callbacks made while the activity is created and
		// resumed are not recorded in this test's Game.
		CNativeFunctions.setHaxeCB(game);
	}

	ShadowActivity host()
	{
		return shadowOf(activity);
	}

	/** A JPEG of w x h pixels, with the EXIF orientation tag when orientation is above 0. */
	static byte[] jpeg(int w, int h, int orientation) throws IOException
	{
		File file = File.createTempFile("pic", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// With no tag written, the orientation later reads as 1.
		if (orientation > 0)
		{
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return Files.readAllBytes(file.toPath());
	}

	static String base64(byte[] bytes)
	{
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	static Bitmap decode(String base64)
	{
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
