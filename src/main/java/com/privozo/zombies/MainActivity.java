package com.privozo.zombies;

/**
 * The game activity that the splash opens; all its work comes from UnityPlayerActivity.
 */
public class MainActivity extends UnityPlayerActivity {
}
