// Stand-in for the Unity engine's player: each message that Unity would receive goes to the
// Android log under the tag "Unity", as "objectName.methodName: message".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
  public static void UnitySendMessage(String objectName, String methodName, String message) {
    Log.i("Unity", objectName + "." + methodName + ": " + message);
  }
}
