package com.alvator.arch;

/**
 * MimeInfo registry 
 * 
 */
public interface IMimeInfo {
    /*
     * Determines the Mime type of the file name passed in.
     * 
     * @param fileName  file name or just extension
     * @return the mime type, like image/gif
     */
    public String getMimeType(String fileName);
    
    /***
     * determines the extensions (without the leading ".") for a given mime type
     * 
     * @param mimeType	eg "image/tiff"
     * @return		eg "tiff"
     */
    public String getExtension(String mimeType);

}
