/*
 * Answers licence questions by fetching the ILicenceHolder from the global container and reading
 * the current ILicence's expiry and string properties. Each method returns a boolean and logs
 * licence errors instead of throwing them.
 */
package com.alvator.arch.licence;

import com.alvator.arch.Elixir;

import org.apache.log4j.Logger;

public class LicenceUtil {
  
   
    /***
     * Convenience method that determines if the user may only view items
     * 
     * @return true if the licence has expired, belongs to a Viewer user or can't be read
     */
    public static boolean isReadOnly() {

        ILicenceHolder holder = Elixir
                .get(ILicenceHolder.class);
        ILicence licence = holder.getLicence();
        try {
            if (licence.hasExpired()) {
                return true;
            }
            String user = licence.getProperty(LicenceConstants.USER_NAME);
            return LicenceConstants.VIEWER.equals(user);
        } catch (Throwable t) {
            m_Log.error("Error determining readOnly: " + t);
            return true;
        }
    }
    
    
    public static boolean isLicensed(String module){
        ILicenceHolder holder = Elixir.get(ILicenceHolder.class);
        ILicence lic = holder.getLicence();
        try {
            // Only the exact, case-sensitive value Yes licenses the module; null, No or yes all
            // give false.
            return LicenceConstants.YES.equals( lic.getProperty(module));
        } catch (LicenceException e) {
            m_Log.error("Error checking licence for module '" + module + "'"
                    + e); 
            return false;
        }
    }
    
    
    public static boolean isLicensedDefaultYes(String module){
        ILicenceHolder holder = Elixir.get(ILicenceHolder.class);
        ILicence lic = holder.getLicence();
        try {
            // Any value except exactly No, null included, counts as licensed, yet a
            // LicenceException still gives false.
            return ! LicenceConstants.NO.equals( lic.getProperty(module));
        } catch (LicenceException e) {
            m_Log.error("Error checking licence for module '" + module + "'"
                    + e); 
            return false;
        }
    }
    
    public static boolean isEditable(String module){
        ILicenceHolder holder = Elixir.get(ILicenceHolder.class);
        ILicence lic = holder.getLicence();
        try {
            if(lic.hasExpired())
                return false;
            
            // Editing reads a separate key with _Edit appended, e.g. module X reads X_Edit, which
            // must equal Yes.
            return LicenceConstants.YES.equals( lic.getProperty(module + "_Edit"));
        } catch (LicenceException e) {
            m_Log.error("Error checking if module '" + module + "'" +
                    "is editable: " + e);
            return false;
        }
    }
    
    private static final Logger m_Log = Logger.getLogger(LicenceUtil.class);
}
