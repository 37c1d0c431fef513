package com.alvator.arch;

/**
 * Error aggregators/handlers should declare messages that
 * are suitable to be shown to users here as part of a 
 * handler chain
 */

public interface IErrorHandler { 
    void error(String msg);
    void userError(String msg);
    void warn(String msg);
    void info(String msg);
    /**
     * Elixir.error(msg, t) passes a message already built by getErrorMsg, which may include the
     * throwable's text.
     */
    void error(String msg, Throwable t);
    void setProgress(String msg);
    

}
