/*
 * Splash screen on a white background that, when the splash stops, starts MainActivity and
 * finishes itself so back skips it.
 */
package com.privozo.zombies;

import android.content.Intent;
import android.graphics.Color;

import com.jwuc.GameSplashActivity;

public class SplashActivity extends GameSplashActivity {
    @Override
    public void onSplashStop() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }
}
