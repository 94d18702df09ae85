/*
 * Moves a camera's configuration between the camera and the app over anonymous FTP, converting
 * between the configuration file and a ConfigData object through native code from the "configdat"
 * library. Loading downloads the named file into the download path and parses it. Saving has
 * native code write an update file, uploads that file, then signals the camera on a background
 * thread. Three static fields hold the language and event ratios captured by
 * getUnchangeableDefaultValue, so that setUnchangeableDefaultValue can put them back after
 * defaults are applied. Until a capture runs, all three read as 0.
 */
package com.landavia.winycam;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class ConfigManager {
	private final static String LOG_TAG = ConfigManager.class.getSimpleName();

	/**
	 * Parses the configuration file at the given absolute path into a ConfigData.
	 */
	private native static ConfigData nativeLoadConfig(String path);
    /**
     * Writes an update file from configData to the path given as fileName; callers treat any
     * negative return as failure.
     */
    private native static int nativeSaveOemConfig(ConfigData configData, String platDataPath, String fileName);
    
    /**
     * Shared static state, written only by getUnchangeableDefaultValue and read by
     * setUnchangeableDefaultValue and changedMemory.
     */
    private static long mAutoEventRatio, mParkEventRatio;
    private static long mLanguage;

    static {
		// Runs once when the class is initialised, so the native methods above can be bound before
		// any of them is called.
		System.loadLibrary("configdat");
    }

	/**
	 * Returns the native step's negative code unchanged. Otherwise it returns 0 on success, -10 to
	 * -14 for connection or upload failures, or -15 to -17 when closing the stream, logging out or
	 * disconnecting throws.
	 */
	public static int saveConfigurationToFTP(ConfigData config_data, int mtype) {
		String config_dat_path = WinyCamGlobal.getInstance().getDownloadFullPath(mtype);
        String config_update_path = WinyCamGlobal.getInstance().getUpdateFullPath(mtype);
    	int ret = nativeSaveOemConfig(config_data, config_dat_path, config_update_path);
    	Log.d(LOG_TAG, "nativeSaveOemConfig ret = " + ret);
    	if (ret >= 0) {
    		int result = 0;
            FTPClient client = new FTPClient();
            boolean bLogin = false;
            InputStream is = null;
            try {
                client.connect(WinyCamGlobal.getInstance().getCameraAddress());
                // Logs in as anonymous with an empty password; a refused login skips the upload
                // and leaves result at -10.
                boolean bScuess = client.login("anonymous", "");
                if (bScuess)
                {
                	bLogin = true;
                	int reply = client.getReplyCode();
                    // Checks the reply code from the login before any transfer is attempted.
                    if (FTPReply.isPositiveCompletion(reply)) {
                    	// Passive mode has the client open the data connection to the server.
                    	client.enterLocalPassiveMode();
                    	File fileUpdate = new File(config_update_path);
                        is = new FileInputStream(fileUpdate);
                        // Binary type keeps the file's bytes unchanged, with no ASCII line-ending
                        // conversion.
                        client.setFileType(FTPClient.BINARY_FILE_TYPE);
                        // Stores the file under its base name in the server's working directory.
                        // The finish command runs on its own thread, so a 0 result does not mean
                        // the command reached the camera.
                        if (client.storeFile(fileUpdate.getName(), is)) {
                            // send socket cmd
                            sendCFGFinishCmd();
                        }
                        else
                        	result = -14;
                    }
                    else
                    	result = -11;
                }
                else
                	result = -10;
            } catch (SocketException e) {
            	// SocketException is a subclass of IOException, so it has to be caught first to
            	// get its own code.
            	result = -12;
            } catch (IOException e) {
            	result = -13;
            } finally {
                // a failing cleanup step returns the code of that step
                try {
                    if (is != null) {
                    	// Each cleanup step stages its code before it runs, so the catch returns
                    	// the code of the step that threw. For example, if logout throws, -16 is
                    	// returned and result is discarded.
                    	ret = -15;
                        is.close();
                    }
                    if (bLogin) {
                    	ret = -16;
                        client.logout();
                    }
                    // Staged before disconnect; if nothing throws, it is overwritten by result
                    // below.
                    ret = -17;
                    if (client.isConnected()) {
                        client.disconnect();
                    }
                } catch (IOException e) {
                    try {
                        // Disconnect is tried again so the control connection is not left open
                        // after an earlier cleanup step failed.
                        client.disconnect();
                    } catch (IOException e2) {
                        Log.e(LOG_TAG, "saveConfigurationToFTP disconnect IOException");
                    }
                    return ret;
                }
            }
            // This is reached only when cleanup did not throw. It replaces the staged -17 with 0
            // on success, -10 if login is refused, -11 if the reply is not positive, -12 on a
            // socket error, -13 on another IO error or -14 if the camera refused the file.
            ret = result;
    	}
    	return ret;
    }
	
	/**
	 * Returns null if the download fails, if any cleanup step throws, or if the file is missing
	 * afterwards; otherwise it returns the parsed data.
	 */
	public static ConfigData loadConfigurationFromFTP(int mtype) {
		File dir = new File(WinyCamGlobal.DOWNLOAD_PATH);
        if (!dir.exists()) dir.mkdirs();
		File confFile = new File(WinyCamGlobal.getInstance().getDownloadFullPath(mtype));
		// Deleting an old copy first keeps a failed download from leaving stale data to be parsed.
		if (confFile.exists()) confFile.delete();
        FTPClient client = new FTPClient();
        boolean bLogin = false;
        boolean bDownloaded = false;
        OutputStream os = null;
        try {         
            client.connect(WinyCamGlobal.getInstance().getCameraAddress());
            boolean bSuccess = client.login("anonymous", "");
            if (bSuccess) {
            	bLogin = true;
            	int reply = client.getReplyCode();
                if (FTPReply.isPositiveCompletion(reply)) {
                	client.enterLocalPassiveMode();
                	os = new FileOutputStream(confFile);
                	client.setFileType(FTPClient.BINARY_FILE_TYPE);
                	// Fetches the remote file named for mtype into the local download path.
                	bDownloaded = client.retrieveFile(WinyCamGlobal.getInstance().getConfigurationName(mtype), os);
                }
            }
        } catch (SocketException e) {
        	Log.e(LOG_TAG, "loadConfigurationFromFTP SocketException");
        } catch (IOException e) {
        	Log.e(LOG_TAG, "loadConfigurationFromFTP IOException 1");
        } finally {
        	try {
                // Closing flushes the stream before the native code reads the file.
                if (os != null) os.close();
            } catch (IOException e) {
            	Log.e(LOG_TAG, "loadConfigurationFromFTP os.close IOException");
            	return null;
            }
            try {
            	if (bLogin) client.logout();
            } catch (IOException e) {
            	Log.e(LOG_TAG, "loadConfigurationFromFTP logout IOException");
            	try {
            		client.disconnect();
            	} catch (IOException e2) {
            		Log.e(LOG_TAG, "loadConfigurationFromFTP disconnect IOException");
            	}
            	return null;
            }
            try {
            	if (client.isConnected()) client.disconnect();
            } catch (IOException e) {
            	Log.e(LOG_TAG, "loadConfigurationFromFTP disconnect IOException");
            	return null;
            }
        }
        // Both conditions must hold before the file is handed to native parsing.
        if (!bDownloaded || !confFile.exists()) return null;
		return nativeLoadConfig(confFile.getAbsolutePath());

	}

	/**
	 * Returns at once. The one-second sleep only delays the end log on the worker thread.
	 */
	public static void sendAccessSDCmd() {
        Thread thread = new Thread(new Runnable() {
        	public void run() {
        		CommandSocket sock = new CommandSocket();        		
    			try {
    				Log.d(LOG_TAG, "sendAccessSDCmd start");
    				sock.sendAccessSDCmd();
    				Thread.sleep(1000);
    				Log.d(LOG_TAG, "sendAccessSDCmd end");
    			} catch (IOException e) {
    				Log.e(LOG_TAG, "sendAccessSDCmd IOException end");
    			} catch (InterruptedException e) {
    				Log.e(LOG_TAG, "sendAccessSDCmd InterruptedException end");
				}                    
        	}
        });
        thread.start();
	}

	/**
	 * Catches every Exception, so a send failure is only logged.
	 */
	public static void sendCFGFinishCmd() {
        Thread thread = new Thread(new Runnable() {
        	public void run() {
        		CommandSocket sock = new CommandSocket();
    			try {
					sock.sendCFGCmd();
				} catch (Exception e) {
					Log.e(LOG_TAG, "sendCFGFinishCmd Exception");
				}
        	}
        });
        thread.start();
	}

    /**
     * Overwrites three fields of configData with the captured values; a null argument is ignored.
     */
    public static void setUnchangeableDefaultValue(ConfigData configData) {
        if (configData!=null) {
            configData.devInfo.language = mLanguage;
            configData.autoEventRatio = mAutoEventRatio;
            configData.parkEventRatio = mParkEventRatio;
        }
    }

    /**
     * Captures the language and event ratios from a loaded configuration for later restoring and
     * comparison.
     */
    public static void getUnchangeableDefaultValue(ConfigData configData) {
        if (configData!=null) {
            mLanguage = configData.devInfo.language;
            mAutoEventRatio = configData.autoEventRatio;
            mParkEventRatio = configData.parkEventRatio;
        }
    }

    /**
     * Reports whether either ratio differs from the captured ones. For example, with 30 and 20
     * captured, a call with (30, 25) returns true.
     */
    public static boolean changedMemory(long event, long parking) {
        Log.d(LOG_TAG,"[Memory] event: "+event+" -> "+mAutoEventRatio+", park:"+parking+" ->"+mParkEventRatio);
        return event != mAutoEventRatio || parking != mParkEventRatio;
    }

	/**
	 * Expects config_data, its nested objects and cameraInfo[0] to exist; none of them is
	 * null-checked.
	 */
	public static void setConfigurationDefault(ConfigData config_data) {
		config_data.statusUseEventMode = 0;
		config_data.statusFrontCameraQuility = 2;
		config_data.statusBackCameraQuility = 2;
		config_data.statusMotionSensitive = 3;
		config_data.statusImpactSensitiveParking = 3;
		config_data.statusImpactSensitiveDriving = 3;
		config_data.statusSpeakerOnOff = 1;
		config_data.statusSpeakerVolume = 2;
		config_data.statusMic = 1;
		config_data.statusMicVolume = 2;
		config_data.statusVoltage = 5;
		config_data.tempProtect = 1;
		config_data.statusUseOSD = 1;
		config_data.statusUseDualChannel = 1;
		config_data.gpsConfigInfo.statusSpeedAlarmOnOff = 0;
		config_data.gpsConfigInfo.speed_type = 0;
		config_data.statusDaylight = 0;//Set Day Light Off
		config_data.statusWifi = 0;
		config_data.adas_info.adas_run_speed = 0;
		config_data.adas_info.adas_warning = 0;
		config_data.adas_info.adas_fvsa = 0;
		config_data.adas_info.adas_ldwsset_height = 0;
		config_data.timeZone = 18;
		config_data.statusIsDST = 0;

		config_data.cameraInfo[0].brightness = 50;//default value
		config_data.cameraInfo[0].contrast = 50;
		config_data.cameraInfo[0].sharpness = 50;
		
		// Restores the captured values before the LED check, so the LED choice follows the
		// captured language. If nothing has been captured, the language is 0 and the LED is turned
		// on.
		setUnchangeableDefaultValue(config_data);
		if(config_data.devInfo.language == 0 || config_data.devInfo.language == 4) //languages 0 and 4 turn on LED
		{
			config_data.statusUseLED = 1; //on
		}
		else {
			config_data.statusUseLED = 0; //default off
		}
	}

	/**
	 * Sends the rear camera command on a new thread and returns without waiting for it.
	 */
	public static void sendRearCamCmd() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                CommandSocket sock = new CommandSocket();
                try {
                    Log.d(LOG_TAG, "sendRearCamCmd start");
                    sock.sendRearCamCmd();
                    Log.d(LOG_TAG, "sendRearCamCmd end");
                } catch (IOException e) {
                    Log.e(LOG_TAG, "sendRearCamCmd IOException");
                }
            }
        });
        thread.start();

	}
}
