/*
 * Application class that adds nothing to its base class's startup.
 */
package com.privozo.zombies;

public class GameApplication extends com.jwuc.GameApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
