// Stand-in for the Unity engine's player view, which is not rebuilt here: messages to the game are
// logged, and unload reports back to the activity as the engine does once unloaded.
package com.unity3d.player;

import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {
    private final UnityPlayerActivity activity;

    public UnityPlayer(UnityPlayerActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public static void UnitySendMessage(String object, String method, String arg) {
        Log.i("Unity", "UnitySendMessage " + object + " " + method + " " + arg);
    }

    public void unload() { activity.onUnityPlayerUnloaded(); }
}
