/*
 * Plain data holder for a firmware version, file name and download URI.
 */
package com.landavia.winycam;

public class FWInfo {
    public FWVersion fw_ver;
    public String fw_filename;
    public String fw_download_uri;
}
