package com.unity3d.player;

/**
 * Stand-in for the Unity engine's UnityPlayer (Unity's classes.jar, not on Maven Central): only
 * the member the SDK calls. A message to a game object of the Unity scene is printed on one line,
 * so a run shows what the game would receive.
 */
public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
	}
}
