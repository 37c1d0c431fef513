package com.alvator.arch;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Installer for a database component
 * 
 */
public interface IDBInstaller {
    /**
     * User readable name for product installation
     * 
     * @return current database name
     */
    String getName();
    /**
     * Check if the database exists
     * 
     * @return true if the database exists
     */
    boolean doesDBExist();
    /**
     * Install the baseline version of the database.
     * 
     * @throws SQLException
     * @throws IOException
     */
    void installBaselineVersion() throws SQLException, IOException;
    /**
     * Get a description of the current database version
     *  
     * @return a Version info instance
     * @throws SQLException
     */
    VersionInfo getCurrentDBVersion() throws SQLException;
    /**
     * Install upgrades from the current installed version to the 
     * latest version. 
     * 
     * @throws SQLException
     * @throws IOException 
     */
    void upgrade() throws SQLException, IOException;
    /**
     * Delete the database.
     * 
     * @throws IOException original cause of failure to delete
     */
    void delete() throws IOException;

}
