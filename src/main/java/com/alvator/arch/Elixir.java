package com.alvator.arch;

import com.alvator.arch.ioc.Container;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * Application entry point holding the global IoC container
 */
public class Elixir {

    // System properties used to configure the application.
    public static final String ELIXIR_HOME = "elixir.home";
    public static final String ELIXIR_CONFIG = "elixir.config";
    public static final String ELIXIR_EXT = "elixir.ext";
    public static final String ELIXIR_DB = "elixir.db";
    public static final String ELIXIR_SAFE_MODE = "elixir.safe.mode";
    // Manifest attribute naming an extension's entry class.
    public static final String ELIXIR_EXTENSION = "Elixir-Extension";	
    protected static boolean m_IsGUIMode;	
    public Elixir() {
        // Each construction adds another shutdown hook, so every instance means one more run of
        // the IOnShutdown callbacks at exit.
        Runtime.getRuntime().addShutdownHook(new ElixirShutdownHook());
    }
    /**
     * Replaces the container with an empty one
     */
    public static void reset() {
        // Drops every registration. The shutdown hook reads the container only at exit, so
        // callbacks registered before a reset are not run.
        m_Container = new Container();
    }
    /**
     * Wrapper for System.exit()
     * 
     * @param code
     */
    public static void exit(int code) {
        System.exit(code);
    }
    /**
     * Returns container
     * 
     * @return container
     */
    public static Container getContainer() {
        return m_Container;
    }
    /**
     * Gets the registered instance for the given type
     * 
     * @param <T> return type
     * @param cls search type
     * @return registered instance for the search type
     */
    public static <T> T get(final Class<T> cls) {
        return m_Container.get(cls);
    }

    /**
     * Finds all registered instances matching the supplied 
     * type
     * 
     * @param <T> return type
     * @param cls search type
     * @return list of all instances matching supplied type
     */
    public static <T> List<T> getAll(Class<T> cls) {
        return m_Container.getAll(cls);
    }
    
    /**
     * Error handler/aggregator convenience method
     * 
     * @param msg error message to present
     */
    public static void error(String msg) {
        // The handler is looked up on every call, so a later registration takes effect at once.
        IErrorHandler handler = get(IErrorHandler.class);
        handler.error(msg);
    }

    /**
     * Error handler/aggregator convenience method
     * 
     * @param msg error message to present
     */
    public static void userError(String msg){
        IErrorHandler handler = get(IErrorHandler.class);
        handler.userError(msg);
 
    }
    /**
     * Error handler/aggregator convenience method
     * 
     * @param msg warning message to present
     */
    public static void warn(String msg) {
        IErrorHandler handler = get(IErrorHandler.class);
        handler.warn(msg);
    }
   
    /**
     * Error handler/aggregator convenience method
     * 
     * @param msg error to present
     * @param t throwable associated with the error
     */
    public static void error(String msg, Throwable t) {
        IErrorHandler handler = get(IErrorHandler.class);
        handler.error(getErrorMsg(msg, t), t);
    }

    /**
     * Get a detailed error message from a user message + throwable
     * 
     * @param userMsg user message
     * @param ex traceable throwable
     * @return detailed message combining the user message, details and cause
     */
    
    public static String getErrorMsg(String userMsg, Throwable ex) {
        // Both arguments must be non-null, and the i18n.base bundle must be on the class path or
        // getBundle throws MissingResourceException. Example: user message "Save failed" with
        // exception "disk full" and no cause gives Error.Details with both texts. User message
        // "Save failed: disk full" comes back unchanged.
        ResourceBundle rb = ResourceBundle.getBundle("i18n.base");
        String unknownError = rb.getString("Error.Unknown");

        // Get the development friendly error message
        String detailedMsg = ex.getLocalizedMessage();
        if (detailedMsg == null) {
            detailedMsg = unknownError;
        }
        // Skip the details if they are already part of
        // the user message
        if (userMsg.indexOf(detailedMsg) >= 0) {
            detailedMsg = "";
        }
        // No cause to show?
        if (ex.getCause() == null) {
            // This identity comparison holds only for the literal assigned above, which marks the
            // details as already shown.
            if (detailedMsg == "") {
                return userMsg;
            }
            return getString(rb, "Error.Details", userMsg, detailedMsg);
        }
        // A cause without a message is formatted by MessageFormat as the text null.
        String cause = ex.getCause().getLocalizedMessage();
        if (detailedMsg == "") {
            return getString(rb, "Error.Details", userMsg, cause);
        }
        return getString(rb, "Error.DetailsWithCause", userMsg, detailedMsg,
                cause);
    }

    /**
     * Simplifies string formatting
     * 
     * @param rb source resource bundle
     * @param key key to lookup
     * @param args optional arguments
     * @return formatted string
     *
     */
    public static String getString(ResourceBundle rb, String key,
            Object... args) {
        String pattern = rb.getString(key);
        // Blank patterns are returned as they are, and args are ignored.
        if (pattern == null || pattern.trim().length() == 0) {
            return pattern;
        }
        // Escape single quotes in the pattern so MessageFormat
        // keeps them literally
        pattern = pattern.replace("'", "''");
        return MessageFormat.format(pattern, args);
    }

    /**
     * Safe mode is indicated by the elixir.safe.mode system property
     * 
     * @return true if running in safe mode
     */
    public static boolean isSafeMode() {
        // Any value, even "false" or empty, turns safe mode on.
        return System.getProperty(ELIXIR_SAFE_MODE) != null;
    }

    /**
     * Detect if code from an unknown source would be granted
     * all permissions
     * 
     * @return true if there is no security manager or unknown code has all permissions
     */
    public static boolean trustUnknownCodes(){
        if (System.getSecurityManager() == null) {
            return true;
        }
        PermissionCollection permissions;
        try {
            // A CodeSource without a location or certificates stands for code of unknown origin.
            permissions = Policy.getPolicy().getPermissions(
                    new CodeSource(null, (Certificate[]) null));
        } catch (SecurityException e) {
            // the policy can't be queried, so unknown
            // code is not trusted
            return false;
        }
        if (permissions.implies(new AllPermission())) {
            return true;
        } else {
            return false;
        }
    }
 
    /**
     * elixir.home must be set, because a null path makes the File constructor throw
     * NullPointerException. The mkdirs result is ignored, so the directory may still be missing.
     */
    public static File getHomeDir(){
        String home=System.getProperty(ELIXIR_HOME);
        File ret = new File(home);
        ret.mkdirs();
        return ret;
    }
    public static File getConfigDir(){
        File ret=null;
        String config=System.getProperty(ELIXIR_CONFIG);
        if(config!=null){
            ret = new File(config);
        }else{
            File home=getHomeDir();
            ret = new File(home,"config");
        }
        ret.mkdirs();
        return ret;
    }
    /**
     * Get/create an extension directory
     * 
     * @return extension directory
     */
    public static File getExtDir(){
        File ret=null;
        String ext = System.getProperty(ELIXIR_EXT);
        if(ext!=null){
            ret = new File(ext);
        }else{
            File home=getHomeDir();
            ret = new File(home,"ext");
        }
        ret.mkdirs();
        return ret;
    }
    
    /**
     * Get/create the help directory under the home directory
     * 
     * @return help directory
     */
    public static File getHelpDir(){
        File home = getHomeDir();
        File ret = new File(home,"help");
        ret.mkdirs();
        return ret;
    }
    
    /**
     * Get/create database location directory based on {@value #ELIXIR_DB} 
     * property, otherwise default to '${elixir.home}/db'
     * 
     * @return database directory
     */
    public static File getDbDir() {
        File dbDir = null;
        String db = System.getProperty(ELIXIR_DB);
        
        // Unlike elixir.config and elixir.ext, a blank value here falls back to the home
        // directory.
        if (db != null && db.trim().length() > 0) {
            dbDir = new File(db);
        } else {
            dbDir = new File(getHomeDir(), "db");
        }
        
        dbDir.mkdirs();
        return dbDir;
    }
    
    /**
     * Opens a stream against a config file that could come from the filesystem or the class path
     * 
     * @param name file name 
     * @return input stream
     * @throws IOException
     */
    public static InputStream getConfigStream(String name) throws IOException {
        // A file in the config directory overrides the class path resource config/<name>. Null is
        // returned when neither exists, and the caller closes the stream.
        File f = new File(getConfigDir(),name);
        if(f.exists()){
            return new FileInputStream(f);
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl.getResourceAsStream("config/" + name);
    }
    public static boolean isHeadless(){
        return GraphicsEnvironment.isHeadless();
    }

    /**
     * This always throws. Callers still need their own return or throw after it for the compiler.
     */
    public static void throwTerminate(int code, String msg) {
        throw new TerminateException(code, msg);
    }

    public static <T> void registerInstance(final Class<T> key, final T instance) {
        m_Container.register(key, instance);
    }
    public static <T> void register(final Class<T> key, final Class<? extends T> cls) {
        m_Container.register(key, cls);
    }
    public static <T> void register(final Class<T> implementation) {
        m_Container.register(implementation, implementation);
    }
    
    protected static Container m_Container = new Container();	

    private static final Logger m_Log = Logger.getLogger(Elixir.class);

    public static void loadExtensions() {
        // Failures are logged without the exception and never reach the caller.
        try {

            File ext = Elixir.getExtDir();
            m_Log.info("Loading extensions");
            m_Log.info("Extension directory: " + ext);
            // getExtDir has already tried to create the directory, so this skips loading only when
            // that failed.
            if (ext.exists() && ext.isDirectory()) {
                loadExtensions(ext);
            }

            m_Log.info("All extensions loaded");
        } catch (Exception ex) {
            m_Log.warn("Load Extensions() failed");
        }
    }
    private static void loadExtensions(File dir) {
        try {
            m_Log.debug("loadExtensions(" + dir + ")");
            // listFiles returns null on an I/O error. Entry order is unspecified, so extension
            // load order is unspecified too.
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    loadExtensions(files[i]);
                } else {
                    String name = files[i].getName();
                    // The suffix match is case-sensitive, so .JAR files are ignored.
                    if (name.endsWith(".jar")) {
                        loadExtension(files[i],
                                Elixir.ELIXIR_EXTENSION);
                    }
                }
            }
        } catch (Exception ex) {
            m_Log.warn("Load Extensions(dir=" + dir + ") failed");
        }
    }

    public static void loadExtension(File file, String keyName) {
        JarFile jar = null;
        try {
            // The open JarFile is handed to the extension constructor and is not closed then;
            // otherwise it is closed here.
            jar = new JarFile(file);
            Manifest mf = jar.getManifest();
            if (mf != null) {
                Attributes attrs = mf.getMainAttributes();
                Attributes.Name key = new Attributes.Name(keyName);
                String extClass = (String) attrs.get(key);
                if (extClass != null) {
                    loadClass(extClass, jar);
                    jar = null;
                }
            }
        } catch (Exception ex) {
            m_Log.error("Can't load extension manifest from " + file + " : "
                    + ex);
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    protected static void loadClass(String clsName, JarFile jar)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, InvocationTargetException {
        m_Log.info("Loading extension " + clsName);
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The class is resolved through the context class loader, not from this jar, so it must
        // already be reachable there. Its static initializers run now.
        Class<?> cls = Class.forName(clsName, true, cl);
        try {
            // The created instance is not kept, so an extension must register itself in its
            // constructor. Only public constructors are found.
            Constructor<?> ctor = cls.getConstructor(JarFile.class);
            ctor.newInstance(jar);
        } catch (NoSuchMethodException nsme) {
            // Allow a simple 0-arg constructor
            cls.newInstance();
        }
    }


}
