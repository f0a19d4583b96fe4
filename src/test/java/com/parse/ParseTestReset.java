package com.parse;

/**
 * Lets a new Application in the same test JVM initialize Parse again, as a new process would.
 */
public class ParseTestReset {
    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
