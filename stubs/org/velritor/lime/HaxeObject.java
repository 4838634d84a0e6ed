package org.velritor.lime;

import java.util.Arrays;

/**
 * Stand-in for the game's Haxe callback object, which the Lime host hands to setHaxeCB and no
 * registry serves. It prints each call that would reach the Haxe code, long strings (a base64
 * picture) by their length.
 */
public class HaxeObject
{
	public void call0(String className, String function)
	{
		System.out.println(className + "." + function + "()");
	}

	public void call1(String className, String function, Object arg)
	{
		call(className, function, arg);
	}

	public void call3(String className, String function, Object arg0, Object arg1, Object arg2)
	{
		call(className, function, arg0, arg1, arg2);
	}

	private void call(String className, String function, Object... args)
	{
		for (int i = 0; i < args.length; i++)
			if (args[i] instanceof String && ((String) args[i]).length() > 64)
				args[i] = "<" + ((String) args[i]).length() + " chars>";
		System.out.println(className + "." + function + Arrays.toString(args));
	}
}
