/*
 * Finds, parses, compares and delivers firmware image files through one shared instance that also
 * keeps the version reported by the connected camera. Local images come from the firmware folder
 * in descending name order, and the server's image name comes from the fourth line of an info
 * page. getFWVersion turns either name into a major.minor.build triple that versionCompair orders.
 * uploadFirmware sends a chosen file to the camera over FTP and, after a successful store, sends a
 * finish command through CommandSocket on a background thread.
 */
package com.landavia.winycam;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FWManager {
    private static final String LOG_TAG = FWManager.class.getSimpleName();

    private static FWManager mFWManager = null;
    /**
     * Camera-reported version shared with the update screen, which calls toString on it, so
     * setConnectedFW must run before that screen opens.
     */
    private FWVersion mFWVBB;

    private FWManager() {
    }

    public static FWManager getInstance() {
        if (mFWManager == null) {
            mFWManager = new FWManager();
        }
        return mFWManager;
    }

    public void setConnectedFW(FWVersion ver) {
        mFWVBB = ver;
    }

    public FWVersion getConnectedFW() {
        return mFWVBB;
    }

    /**
     * Splits the text between the last '_' and the four-character extension on dots, so
     * bb_X_1.2.015.bin gives major 1, minor 2 and build_date 15. Returns null for names isFWFile
     * rejects or with fewer than three parts, and a non-numeric part makes parseInt throw
     * NumberFormatException.
     */
    public FWVersion getFWVersion(String filename) {
        FWVersion fwver = null;

        if (isFWFile(filename)) {
            int idx = filename.lastIndexOf('_') + 1;
            String version = filename.substring(idx, filename.length() - 4);
            String[] version_detail = version.split("\\.");
            if (version_detail.length >= 3) {
                fwver = new FWVersion();
                fwver.major = Integer.parseInt(version_detail[0]);
                fwver.minor = Integer.parseInt(version_detail[1]);
                fwver.build_date = Integer.parseInt(version_detail[2]);
            }
        }
        return fwver;
    }

    /**
     * Passes the text from after the first '_' up to the extension to getIdxByProject (for
     * bb_X_1.2.015.bin that text is X_1.2.015) and reports a match only when that index equals the
     * connected camera's index from getIdxByModelname.
     */
    public boolean checkFirmware(String file) {
        boolean result = false;

        if (isFWFile(file)) {
            int divIdx1 = file.indexOf('_') + 1;
            String model = file.substring(divIdx1, file.length() - 4);
            int modelIdx = WinyCamGlobal.getIdxByModelname();
            int fwfileIdx = WinyCamGlobal.getIdxByProject(model);

            Log.i(LOG_TAG, "connected model idx=" + modelIdx + ", fw idx=" + fwfileIdx);
            if (modelIdx == fwfileIdx)
                result = true;

        }
        return result;
    }

    /**
     * Uses only the first entry of readFWs, the greatest name, and returns null when there is none
     * or its version does not parse.
     */
    public FWInfo getDownloadedFWInfo() {
        FWInfo fw_info = null;

        File[] fws = readFWs();
        if (fws != null && fws.length != 0) {
            String fname = fws[0].getName();
            FWVersion fw_ver = getFWVersion(fname);
            if (fw_ver != null) {
                fw_info = new FWInfo();
                fw_info.fw_filename = fname;
                fw_info.fw_ver = fw_ver;
            }
        }
        return fw_info;
    }

    /**
     * Reads the fourth line of the info page as the image name, trims it, removes <br> tags and
     * appends it to the download prefix. Returns null on a non-200 status, on fewer than four
     * lines or on any IOException, including one while closing, because a return in finally
     * overrides the try block.
     */
    public FWInfo getServerFWInfo() {
        FWInfo fw_info = null;

        String fw_download_uri_prefix = WinyCamGlobal.getInstance().getServerURL();
        String fw_server_fw_info = WinyCamGlobal.getInstance().getServerInfoURL();

        Log.d(LOG_TAG, "fw_server_fw_info = " + fw_server_fw_info);

        HttpURLConnection httpcon;
        URL url;
        InputStream is;
        String line = null;
        int lineIdx;
        boolean success = false;

        BufferedReader buf_reader = null;

        try {
            url = new URL(fw_server_fw_info);

            httpcon = (HttpURLConnection) url.openConnection();
            int sts = httpcon.getResponseCode();
            if (sts == HttpURLConnection.HTTP_OK) {
                is = httpcon.getInputStream();
                buf_reader = new BufferedReader(new InputStreamReader(is));
                lineIdx = 0;

                // the firmware file name is on the fourth line
                while (true) {
                    line = buf_reader.readLine();
                    if (line == null) {
                        Log.d(LOG_TAG, "buffer read error");
                        break;
                    }

                    // The post-increment makes this true on the fourth line read, index 3, and
                    // that line stays in line; a three-line page reaches null first, so success
                    // stays false.
                    if (lineIdx++ >= 3) {
                        success = true;
                        break;
                    }
                }

            }
        } catch (IOException ioEx) {
            Log.e(LOG_TAG, "getServerFWInfo getItem IOException 1");
            return null;
        } finally {
            if (buf_reader != null) {
                try {
                    buf_reader.close();
                } catch (IOException ioEx) {
                    Log.e(LOG_TAG, "getServerFWInfo getItem IOException 2");
                    return null;
                }
            }
        }

        if (success == false) {
            return null;
        }

        line = line.trim();
        line = line.replace("<br>","");

        fw_info = new FWInfo();
        fw_info.fw_filename = line;
        fw_info.fw_ver = getFWVersion(line);

        fw_info.fw_download_uri = fw_download_uri_prefix + line;

        Log.d(LOG_TAG, "fw_info.fw_download_uri = " + fw_info.fw_download_uri);
        return fw_info;
    }

    /**
     * Keeps plain files that pass isFWFile and reverses File's natural order, which compares
     * pathnames character by character, so bb_X_1.2.015.bin sorts before bb_X_1.1.020.bin and
     * index 0 holds the greatest name.
     */
    public File[] readFWs() {
        File fpath = new File(WinyCamGlobal.getFirmwarePath());
        File[] arrFiles = fpath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean fwFile;
                if (pathname.isFile()) {
                    String filename = pathname.getName();
                    fwFile = isFWFile(filename);
                } else {
                    fwFile = false;
                }

                return fwFile;
            }
        });

        // listFiles gives null for a missing or unreadable folder, and sorting null throws
        // NullPointerException; that is mapped to a null result, so callers check for null as well
        // as for length.
        try {
            Arrays.sort(arrFiles, Collections.reverseOrder());
        } catch (NullPointerException ex) {
            arrFiles = null;
        }

        return arrFiles;
    }

    /**
     * Requires a dot that is not the last character, the exact lowercase extension bin and the
     * prefix bb_. The tests short-circuit in order, so a name that reaches the prefix test has at
     * least four characters and substring(0, 3) stays in range.
     */
    public boolean isFWFile(String filename) {
        final int pnt = filename.lastIndexOf('.');
        return ((0 <= pnt)
                && (pnt != (filename.length() - 1))
                && (filename.substring(pnt + 1, filename.length()).equals("bin"))
                && (filename.substring(0, "bb_".length()).equals("bb_")));

    }

    /**
     * Checks major, then minor, then build_date, and returns -1 when fw1 is newer, 0 when equal
     * and 1 when older. For fw1 1.2.015 and fw2 1.3.001 the majors match and minor 2 < 3, so the
     * initial 1 stands.
     */
    public int versionCompair(FWVersion fw1, FWVersion fw2) {
        int result = 1;

        if (fw1.major > fw2.major) {
            result = -1;
        } else if (fw1.major == fw2.major) {
            if (fw1.minor > fw2.minor) {
                result = -1;
            } else if (fw1.minor == fw2.minor) {
                if (fw1.build_date > fw2.build_date) {
                    result = -1;
                } else if (fw1.build_date == fw2.build_date) {
                    result = 0;
                }

            }
        }

        return result;
    }


    /**
     * Connects to the camera address on the FTP default port, logs in anonymously with an empty
     * password and, in passive binary mode, stores the file under its own name. Returns true only
     * when the store succeeded and cleanup raised no IOException; a null file or a failed login
     * gives false.
     */
    public boolean uploadFirmware(File fw) {
        boolean result = false;

        if (fw != null) {
            FTPClient ftp = new FTPClient();
            InputStream is = null;

            boolean bLogin = false;
            boolean bUpload = false;

            try {
                ftp.connect(WinyCamGlobal.getInstance().getCameraAddress());
                if (ftp.login("anonymous", "")) {
                    bLogin = true;

                    int reply = ftp.getReplyCode();
                    if (FTPReply.isPositiveCompletion(reply)){

                        ftp.enterLocalPassiveMode();
                        is = new FileInputStream(fw);
                        ftp.setFileType(FTP.BINARY_FILE_TYPE);

                        bUpload = ftp.storeFile(fw.getName(), is);
                        // The finish command runs on its own thread and is not awaited, so it does
                        // not affect the returned value.
                        if (bUpload) sendFWFinishCmd();
                    }
                }
            } catch (SocketException ex) {
                Log.e(LOG_TAG, "uploadFirmware SocketException");
            } catch (IOException ex) {
                Log.e(LOG_TAG, "uploadFirmware IOException");
            } finally {
                // Cleanup runs after any outcome: it closes the stream, logs out only after a
                // successful login, then disconnects. A failure in any step returns false from
                // finally.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        Log.e(LOG_TAG, "uploadFirmware close IOException");
                        return false;
                    }
                }
                if (bLogin) {
                    try {
                        ftp.logout();
                    } catch (IOException ex) {
                        Log.e(LOG_TAG, "uploadFirmware logout IOException");
                        try {
                            ftp.disconnect();
                        } catch (IOException ex2) {
                            Log.e(LOG_TAG, "uploadFirmware disconnect IOException");
                        }
                        return false;
                    }
                }
                try {
                    if (ftp.isConnected()) {
                        ftp.disconnect();
                    }
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "uploadFirmware disconnect IOException");
                    return false;
                }

                result = bUpload;
            }
        }

        return result;
    }

    /**
     * An IOException from sendFWCmd is only logged, since nothing waits on this thread.
     */
    public static void sendFWFinishCmd() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                CommandSocket sock = new CommandSocket();
                try {
                    sock.sendFWCmd();
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "sendFWFinishCmd IOException");
                }
            }
        });

        t.start();
    }

    /**
     * Uses the first three characters, ignoring case: INF gives N, EVT gives E and anything else
     * gives P. A name shorter than three characters makes substring throw.
     */
    public FileListAdapter.Item.Type getType(String name) {
        FileListAdapter.Item.Type type;
        String filePrefix = name.substring(0, 3);
        if (filePrefix.equalsIgnoreCase("INF"))
            type = FileListAdapter.Item.Type.N;
        else if (filePrefix.equalsIgnoreCase("EVT"))
            type = FileListAdapter.Item.Type.E;
        else
            type = FileListAdapter.Item.Type.P;

        return type;
    }
}
