package org.velritor.lime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.velritor.extension.Extension;

/**
 * Stand-in for the Lime game's activity, which no registry serves. It does the host's part:
 * sets the extension statics, creates CNativeFunctions and forwards its events to it.
 */
public class GameActivity extends Activity
{
	CNativeFunctions extension;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View view = new View(this)
		{
			@Override public boolean onKeyPreIme(int keyCode, KeyEvent event)
			{
				extension.onKeyPreIme(keyCode, event);
				return super.onKeyPreIme(keyCode, event);
			}
		};
		setContentView(view);
		Extension.mainActivity = this;
		Extension.mainContext = this;
		Extension.mainView = view;
		extension = new CNativeFunctions();
		extension.onCreate(savedInstanceState, this);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		extension.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		extension.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Hands the press to the extension only and never calls super, so the activity is not finished
	 * as Android's default onBackPressed would do.
	 */
	@Override public void onBackPressed()
	{
		extension.onBackButton();
	}

	@Override protected void onPause()
	{
		super.onPause();
		extension.onPause();
	}

	@Override protected void onResume()
	{
		super.onResume();
		extension.onResume();
	}

	@Override protected void onStop()
	{
		super.onStop();
		extension.onStop();
	}

	@Override public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		extension.onTrimMemory(level);
	}
}
