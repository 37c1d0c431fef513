package com.alvator.arch.licence;

/**
 * Interface for adding licence registry to system
 * 
 */
public interface ILicenceHolder {
    /**
     * This must return a non-null licence for isLicensed, isLicensedDefaultYes and isEditable in
     * LicenceUtil.
     */
    ILicence getLicence();
    void setLicence(ILicence licence);
    

}
