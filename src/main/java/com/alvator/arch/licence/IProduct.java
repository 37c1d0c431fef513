/*
 * Describes a licensed product: its names, its major version and a call to save a licence.
 */
package com.alvator.arch.licence;

public interface IProduct {
    String getLicenceName();
    
    String getProductName();
    
    int getMajorVersion();
    
    void saveLicence(String key);

}
