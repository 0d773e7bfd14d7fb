// Stand-in for the Unity engine's activity, which is not rebuilt here: it shows a blank player
// view and takes the engine's lifecycle reports. No game runs behind it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    public void onUnityPlayerUnloaded() {}

    public void onUnityPlayerQuitted() {}
}
