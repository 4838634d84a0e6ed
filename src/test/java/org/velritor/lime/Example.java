package org.velritor.lime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A game's calls played against the host stand-in, with Robolectric as the Android host. The
 * picture file named by -Dimage is what the user picks in the gallery.
 * Run: mvn test -Dtest=Example -Dimage=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example
{
	@Test public void pickPicture() throws Exception
	{
		GameActivity activity = Robolectric.setupActivity(GameActivity.class);
		CNativeFunctions.setHaxeCB(new HaxeObject());
		System.out.println(CNativeFunctions.getDeviceMakeModelAndOS());

		// 1024 is the size limit passed with the request. This call only starts the picker; the
		// answer arrives when receiveResult delivers it to the activity.
		CNativeFunctions.getImageFromGallery(1024);
		// The gallery's part: it answers with the picked picture
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://gallery/picked");
		// The picked URI reads from the file named by the image property, and the test fails when
		// that property is not set.
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new FileInputStream(System.getProperty("image")));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
	}
}
