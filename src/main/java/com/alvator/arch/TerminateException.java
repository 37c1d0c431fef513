package com.alvator.arch;

/**
 * TerminateException is thrown to request termination with an exit code
 */
public class TerminateException extends RuntimeException {

    /**
     * The exit code is carried to whatever catches this. Elixir.throwTerminate creates it.
     */
    private final int m_Code;
    public TerminateException(int code, String msg){
        super(msg);
        m_Code=code;
    }
    public int getCode() {
        return m_Code;
    }

}
