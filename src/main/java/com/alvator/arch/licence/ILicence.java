package com.alvator.arch.licence;

/**
 * Object used to query licence metadata.
 * 
 */
public interface ILicence {

    /**
     * Get the specified property from the licence.
     * 
     * @param key	key property to read
     * @return		value of the property
     * @throws LicenceException
     */
    public String getProperty(String key) throws LicenceException;
    
    /***
     * Return all the keys in the licence.
     * 
     * @return all the keys in the licence.
     * @throws LicenceException
     */
    public String[] getKeys() throws LicenceException;

    /***
     * Determine if a licence exists.
     * 
     * @return	true if the licence exists, otherwise false
     */
    public boolean exists();
    
    /***
     * Determine if the licence has passed its expiration date.
     * 
     * @return true if licence has expired
     * @throws LicenceException
     */
    public boolean hasExpired() throws LicenceException;
    
    /**
     * LicenceUtil never calls this. Its checks use hasExpired and getProperty, and a
     * LicenceException counts as a denial.
     */
    public void ensureValid() throws LicenceException;

}
