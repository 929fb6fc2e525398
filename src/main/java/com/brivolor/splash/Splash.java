package com.brivolor.splash;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;

/**
 * Splash closes the splash screen the program was started with (java -splash:...), once the
 * program's own windows take over.
 */
public class Splash
{
    /**
     * Closes the start-up splash screen, if there is one.
     */
    public static void hide()
    {
        if (GraphicsEnvironment.isHeadless())
        {
            return;
        }
        SplashScreen splash = SplashScreen.getSplashScreen();
        if (splash != null && splash.isVisible())
        {
            splash.close();
        }
    }
}
