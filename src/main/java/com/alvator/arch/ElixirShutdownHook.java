/*
 * Runs as the JVM shutdown hook that the Elixir constructor registers. It takes every IOnShutdown
 * instance from the global container and calls each one in turn.
 */
package com.alvator.arch;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Shutdown hook that calls every registered IOnShutdown
 * 
 */

public class ElixirShutdownHook extends Thread {

    public ElixirShutdownHook() {
        super("ElixirShutdownHook");
    }

    @Override
    public void run() {
        m_Log.debug("Shutdown started...");
        try {
            List<IOnShutdown> list = Elixir
                    .getAll(IOnShutdown.class);
            for (IOnShutdown hook : list) {
                try {
                    m_Log.debug("Calling " + hook.getClass().getName());
                    hook.onShutdown();
                } catch (Throwable t) {
                    m_Log.error("Error processing shutdown hook: " + t, t);
                }
            }
        } finally {
            m_Log.debug("Shutdown completed");
        }
    }

    private static final Logger m_Log = Logger
            .getLogger(ElixirShutdownHook.class);

}
