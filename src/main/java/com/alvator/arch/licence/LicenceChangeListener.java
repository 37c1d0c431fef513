package com.alvator.arch.licence;

/**
 * Monitor for receiving licence change events
 * 
 */
public interface LicenceChangeListener {
    
    /***
     * Called when the licence changes.
     */
    void licenceChanged();

}
