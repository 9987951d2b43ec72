package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity, which hosts the game and is handed to the plug-in's
 * calls. Here it is a plain Activity with nothing of the engine in it.
 */
public class UnityPlayerActivity extends Activity
{
}
