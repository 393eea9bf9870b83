/*
 * Stand-in for Unity's UnityPlayer (the Unity engine is not rebuilt here).
 * It only prints the message a Unity game's GameObject would receive.
 * Compiled with the library so that it builds, and left out of its jar.
 */
package com.unity3d.player;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
	}
}
