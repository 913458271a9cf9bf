// Stand-in for the Unity engine's UnityPlayer: prints each message sent to the game and keeps it
// in messages, as "gameObject.method: message", where a test can read it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		String line = gameObject + "." + method + ": " + message;
		System.out.println("UnitySendMessage " + line);
		messages.add(line);
	}
}
