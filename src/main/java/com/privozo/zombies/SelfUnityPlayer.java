/*
 * Extends the Unity player with a sticky pause flag: SetPause sets it so that later onResume calls
 * from the activity are ignored until SetResume clears it.
 */
package com.privozo.zombies;

import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class SelfUnityPlayer extends UnityPlayer {

    protected boolean forcePause = false;

    public SelfUnityPlayer(Context context) {
        super(context);
    }


    @Override
    protected void addPhoneCallListener() {
        // No phone call listener on Android 12 (API 31) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;
        super.addPhoneCallListener();
    }

    @Override
    public void onResume() {
        // Lets an explicit SetPause outlast activity resumes.
        if (!this.forcePause) {
            super.onResume();
        }
    }

    public void SetPause() {
        setupUnityToBePaused();
        this.forcePause = true;
    }

    public void SetResume() {
        setupUnityToBeResumed();
        this.forcePause = false;
    }
}
