package com.jwuc;

import android.app.Application;

/**
 * Stand-in for the publisher SDK's application class, which can't be had here; it adds nothing to
 * Application.
 */
public class GameApplication extends Application {
}
