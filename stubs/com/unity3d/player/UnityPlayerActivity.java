// Stand-in for the Unity engine's launcher activity, the game's main screen; no registry serves it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
