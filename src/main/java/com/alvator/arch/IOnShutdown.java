package com.alvator.arch;

/**
 * Callback invoked by ElixirShutdownHook when the JVM shuts down
 * 
 */
public interface IOnShutdown {
    /**
     * This runs on the shutdown hook thread. If it throws, the error is logged and the other
     * callbacks still run.
     */
    void onShutdown();

}
