// Stand-in for Unity's player (the host program): only the member the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
