package com.alvator.arch;

/**
 * Version of an installed component, as returned by IDBInstaller
 */
public class VersionInfo {

    private final String m_Version;

    public VersionInfo(String version) {
        m_Version = version;
    }

    public String getVersion() {
        return m_Version;
    }

    @Override
    public String toString() {
        return m_Version;
    }
}
