package org.velritor.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * Stand-in for the Lime host's extension base class, which no registry serves. The host sets
 * the three statics and forwards its activity's events to these methods, which do nothing here.
 */
public class Extension
{
	public static Activity mainActivity;
	public static Context mainContext;
	public static View mainView;

	public void onCreate(Bundle savedInstanceState, Activity activity) {}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return true; }

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

	public void onBackButton() {}

	public void onPause() {}

	public void onResume() {}

	public void onStop() {}

	public void onTrimMemory(int level) {}

	public void onKeyPreIme(int keyCode, KeyEvent event) {}
}
