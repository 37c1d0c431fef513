package com.alvator.arch.licence;

/**
 * This interface defines common constants that are included in some
 * licences.  
 */

public interface LicenceConstants {

    /**
     * These are property keys read through ILicence.getProperty. LicenceUtil reads USER_NAME.
     */
    public static String USER_NAME = "user";
    public static String PRODUCT = "product";
    public static String MAJOR_VERSION = "major-version";
    public static String EXPIRY ="expiry";

    public static String NONE = "none";
    public static String LICENSE = "license";
    public static String USER_CAP = "user-cap";
    
    public static String LICENSED_FOR = "licensed-for";
    
    // various properties
    public static String YES = "Yes";
    /**
     * LicenceUtil compares YES and NO with equals, so case matters.
     */
    public static String NO = "No";
    
    /**
     * A USER_NAME value equal to this makes isReadOnly return true.
     */
    public static String VIEWER = "Viewer";
}
