package com.melnovio.common.app;

/**
 * EventBus events BaseApp posts when the app comes to the foreground or goes to the background.
 */
public class AppLifecycleEvents {

    public static class AppForegroundEvent {
    }

    public static class AppBackgroundEvent {
    }
}
