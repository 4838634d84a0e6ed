/*
 * Passes a back-button press to the game as CBackButton.onBackButton, and does nothing while no
 * Haxe callback is registered.
 */
package org.velritor.lime;

/**
 * Tells the game that the back button was pressed, through the Haxe callback registered with
 * CNativeFunctions.setHaxeCB.
 */
class CBackButton
{
	public static void onBackButton()
	{
		if(CNativeFunctions.m_Callback == null)
			return;

		CNativeFunctions.m_Callback.call0("CBackButton", "onBackButton");
	}
}
