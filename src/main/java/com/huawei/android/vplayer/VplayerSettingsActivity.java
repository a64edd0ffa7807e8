/*
 * Settings screen that reads the device's current version from the device at mIP, asks an update
 * server for a newer version and its file list, then downloads and pushes the update image when
 * the user asks. Each network step runs on its own worker thread that writes its result into a
 * static field, while the calling thread polls that field on a fixed schedule until it changes or
 * a retry limit runs out. onCreate starts preToDisplay on a background thread, which chains
 * getCurrentVersion, getOnlineVersionInfo, parseOnlineVersionInfo, getXmlFile and
 * parseXmlFilelist, each step needing the fields the earlier one filled. The update button's
 * thread runs downloadUpdateFile and then pushUpdateFile, and reports progress and results to
 * settingHandler, whose messages drive updateUI on the UI thread.
 */
package com.huawei.android.vplayer;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.apache.http.client.ClientProtocolException;

public class VplayerSettingsActivity extends Activity {
    private static String currentVersion = null;
    /**
     * Raw response of the update server, kept with the "start" sentinel in front;
     * parseOnlineVersionInfo reads its url, version, versionID and status into the fields below.
     */
    private static String versionInfo = null;
    private static String newVersion = null;
    private static String newVersionId = null;
    private static String newVersionUrl = null;
    private static String newVersionStatus = null;
    /**
     * Raw file list text, kept with the "start" sentinel in front; parseXmlFilelist copies the
     * values of its first entry into the xml fields that follow.
     */
    private static String xmlFilelist = null;
    private static String xmlMd5 = null;
    private static String xmlName = null;
    private static String xmlSize = null;
    private static String xmlOperation = null;
    private static String xmlSourcePath = null;
    private static String xmlDomesticPath = null;
    /**
     * Address of the device, copied from VplayerActivity.mIP in preToDisplay and used for both the
     * version query and the upload.
     */
    private static String mIP = null;

    /**
     * Holds one of three values: "unpush" while an upload runs, "succeed" or "fail" once the
     * worker of pushUpdateFile ends.
     */
    private static String mPushFileResult = "unpush"; // the result of pushing
    // file to route
    private static int mProgressCounter = 0; // to record the progress(%) of
    // downloading update file
    private static boolean enableUpdate = false; // if online version or
    // current version is unavailable,
    // update is inaccessible
    private static boolean isUpdate = false; // to mark the downloading and
    // pushing process
    private static boolean hasUpdate = false; // if the update is finished,
    // update is inaccessible
    private static boolean isInterconnect = false; // if vplayer is
    // connected with route
    private static File mUpdateFile = null;

    private TextView versionTextView = null;
    private Button updateButton = null;
    private ProgressBar downloadProgressBar = null;
    /**
     * Runs on the UI thread, so worker threads send it message codes instead of touching views: 0
     * repaints, 1 means the download passed, 2 and 4 mean cancel or failure, 3 means the push
     * succeeded.
     */
    private final Handler settingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.v("VplayerSettingsActivity", "handleMessage msg.what" + msg.what);
            boolean isDelete;
            switch (msg.what) {
            // Plain repaint, sent after preToDisplay ends and every two seconds during a download
            // so the progress bar follows mProgressCounter.
            case 0:
                updateUI();
                break;
            // Download and md5 check passed; the push phase follows, so the screen keeps its
            // cancel state.
            case 1:
                isUpdate = true;
                hasUpdate = false;
                updateUI();
                break;
            // Cancel (2) or a failed download or push (4): the partial or unused image is deleted
            // and the screen returns to its idle state.
            case 2:
            case 4:
                if (mUpdateFile != null) {
                    isDelete = mUpdateFile.delete();
                    if (isDelete) {
                        Log.v("VplayerSettingsActivity", "isDelete: succeed");
                    }
                }
                isUpdate = false;
                hasUpdate = false;
                updateUI();
                break;
            // Push succeeded; hasUpdate makes updateUI show the latest-version text once.
            case 3:
                isUpdate = false;
                hasUpdate = true;
                updateUI();
                break;
            }
        }
    };

    /**
     * Sets visibility from three flags in order: enableUpdate false hides button and bar, isUpdate
     * true shows the bar and a cancel label, otherwise the version text and an update label show;
     * hasUpdate then overrides all of this.
     */
    private void updateUI() {
        versionTextView.setText(currentVersion);
        downloadProgressBar.setProgress(mProgressCounter);
        // shown again once the check that onCreate starts has enabled the update
        updateButton.setVisibility(View.VISIBLE);
        if (!enableUpdate) {
            updateButton.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.GONE);
        } else if (isUpdate) {
            updateButton.setText(getResources().getText(
                    R.string.cancel));
            versionTextView.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.VISIBLE);
        } else {
            updateButton.setText(getResources().getText(
                    R.string.update));
            versionTextView.setVisibility(View.VISIBLE);
            downloadProgressBar.setVisibility(View.GONE);
        }

        // hasUpdate is cleared right after use, so the latest-version text shows only on this one
        // repaint; a later repaint returns to the states above.
        if (hasUpdate) {
            updateButton.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.GONE);
            versionTextView.setVisibility(View.VISIBLE);
            versionTextView.setText(getResources().getText(
                    R.string.latest_version));
            hasUpdate = false;
        }
    }

    /**
     * Returns true only if the worker found a version line within about one second: ten waits of
     * 100 ms each, checked after every wait.
     */
    private boolean getCurrentVersion() {
        Log.v("VplayerSettingsActivity", "getCurrentVersion begin");
        final String currentVersionUrl = "http://" + mIP + "/cgi-bin/version.sh";
        // "Ver" is the sentinel the poll below compares against; the worker appends to it, so a
        // found line always changes it.
        currentVersion = "Ver";

        new Thread() {
            @Override
            public void run() {
                try {
                    String mReadLine;
                    String mStartFlag = "V";
                    int mStartIndex;
                    Log.v("VplayerSettingsActivity", "getCurrentVersion: New thread begin");
                    URL url = new URL(currentVersionUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url
                            .openConnection();
                    httpURLConnection.getPermission();
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("Accept",
                            "text/html,application/xhtml+xml,application/xml");
                    httpURLConnection.setRequestProperty("Accept-Encoding",
                            "gzip,deflate,sdch");
                    httpURLConnection
                            .setRequestProperty("Accept-Language", "zh-CN,zh");
                    httpURLConnection.setRequestProperty("Accept-Charset",
                            "GBK,utf-8");
                    httpURLConnection.setRequestProperty("Connection",
                            "keep-alive");
                    httpURLConnection
                            .setRequestProperty(
                                    "Content-Type",
                                    "text/html; "
                                            + "boundary=------WebKitFormBoundaryFR2kePjwU7dlvjch");
                    InputStream is = httpURLConnection.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is, "utf-8");
                    BufferedReader br = new BufferedReader(isr);
                    // Only the first line containing "Version" is used; the text from its last "V"
                    // onward is appended, so "Version: V1.2" gives "Ver V1.2".
                    while((mReadLine = br.readLine()) != null) {
                        if (mReadLine.contains("Version")) {
                            mStartIndex = mReadLine.lastIndexOf(mStartFlag);
                            currentVersion = currentVersion + " " + mReadLine.substring(mStartIndex);
                            Log.v("VplayerSettingsActivity", "getCurrentVersion: currentVersion: "
                                    + currentVersion + " mReadLine: " + mReadLine);
                            break;
                        }
                    }
                    br.close();
                    isr.close();
                    is.close();
                    Log.v("VplayerSettingsActivity", "getCurrentVersion: New thread end");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        for (int i = 1; i <= 10; i++) {
            try {
                Log.v("VplayerSettingsActivity", "getCurrentVersion: Main thread join begin for "
                        + i + " times");
                // Joining the current thread cannot end early, since a thread never finishes while
                // it waits on itself, so each call waits the full 100 ms.
                Thread.currentThread().join(100);
                Log.v("VplayerSettingsActivity", "getCurrentVersion: Main thread join end for " + i
                        + " times");
                // Any change from "Ver" counts as success; if the worker throws or finds no
                // version line, the field stays "Ver" and the loop runs out and returns false.
                if (!currentVersion.equals("Ver")) {
                    Log.v("VplayerSettingsActivity", "getCurrentVersion end succeed");
                    return true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        Log.v("VplayerSettingsActivity", "getCurrentVersion end failed");
        return false;
    }

    /**
     * Posts a fixed JSON body to the update server and polls versionInfo for up to ten waits of
     * 500 ms, about five seconds; the response must contain "status" to count.
     */
    private boolean getOnlineVersionInfo() {
        Log.v("VplayerSettingsActivity", "getOnlineVersionInfo begin");
        // Sentinel that the worker appends the response to, so a response with no lines leaves it
        // unchanged and the poll times out.
        versionInfo = "start";

        new Thread() {
            @Override
            public void run() {
                try {
                    Log.v("VplayerSettingsActivity", "getOnlineVersionInfo: New thread begin");
                    // The server address comes from the system property persist.sys.updateserver,
                    // with a built-in default when the property is not set.
                    URL url = new URL("http://"
                            + SystemProperties.get("persist.sys.updateserver", "203.0.113.10:8180")
                            + "/vtest/v2/check.action");
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url
                            .openConnection();
                    httpURLConnection.getPermission();
                    httpURLConnection.setDoInput(true);// allow to read
                    // response data
                    httpURLConnection.setDoOutput(true);// allow to send
                    // parameters
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Connection",
                            "keep-alive");
                    httpURLConnection.setRequestProperty("Accept",
                            "text/html,application/xhtml+xml,application/xml");
                    httpURLConnection.setRequestProperty("Accept-Encoding",
                            "gzip,deflate,sdch");
                    httpURLConnection
                            .setRequestProperty("Accept-Language", "zh-CN,zh");
                    httpURLConnection.setRequestProperty("Accept-Charset",
                            "GBK,utf-8");
                    httpURLConnection
                            .setRequestProperty(
                                    "Content-Type",
                                    "text/json; "
                                            + "boundary=------WebKitFormBoundaryFR2kePjwU7dlvjch");

                    Log.v("VplayerSettingsActivity",
                            "getOnlineVersionInfo: DataOutputStream begin");
                    DataOutputStream dos = new DataOutputStream(
                            httpURLConnection.getOutputStream());
                    Log.v("VplayerSettingsActivity", "getOnlineVersionInfo: DataOutputStream-"
                            + dos.toString());

                    // The body is a JSON object with one "rules" member, followed by the closing
                    // multipart boundary line.
                    dos.writeBytes("{\r\n \"rules\": \r\n{\r\n");
                    dos.writeBytes(" \"IMEI\":\"000000000000000\" \r\n");
                    dos.writeBytes("}\r\n}");
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--------WebKitFormBoundaryFR2kePjwU7dlvjch--\r\n");
                    dos.flush();
                    dos.close();

                    // Short pause between sending the body and reading the response; the read
                    // itself blocks until the server answers.
                    Thread.sleep(100);
                    Log.v("VplayerSettingsActivity",
                            "getOnlineVersionInfo: DataOutputStream end");

                    String mLineOfVersionInfo;
                    Log.v("VplayerSettingsActivity",
                            "getOnlineVersionInfo: InputStream begin");
                    InputStream is = httpURLConnection.getInputStream();
                    Log.v("VplayerSettingsActivity", "getOnlineVersionInfo: InputStream-"
                            + is.toString());
                    InputStreamReader isr = new InputStreamReader(is, "utf-8");
                    BufferedReader br = new BufferedReader(isr);
                    while ((mLineOfVersionInfo = br.readLine()) != null) {
                        versionInfo = versionInfo + mLineOfVersionInfo;
                    }
                    Log.v("VplayerSettingsActivity", "getOnlineVersionInfo: versionInfo: "
                            + versionInfo);
                    br.close();
                    isr.close();
                    is.close();
                    Log.v("VplayerSettingsActivity",
                            "getOnlineVersionInfo: InputStream end");

                    httpURLConnection.disconnect();
                    Log.v("VplayerSettingsActivity", "getOnlineVersionInfo: New thread end");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        for (int i = 1; i <= 10; i++) {
            try {
                Log.v("VplayerSettingsActivity",
                        "getOnlineVersionInfo: Main thread join begin for " + i + " times");
                Thread.currentThread().join(500);
                Log.v("VplayerSettingsActivity", "getOnlineVersionInfo: Main thread join end for "
                        + i + " times");
                // A changed value that lacks "status" returns false at once rather than waiting
                // out the remaining rounds.
                if (!versionInfo.equals("start")) {
                    if (versionInfo.contains("status")) {
                        Log.v("VplayerSettingsActivity", "getOnlineVersionInfo end: succeed");
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        Log.v("VplayerSettingsActivity", "getOnlineVersionInfo end: failed");
        return false;
    }

    /**
     * Pulls each value out of the JSON text by offset, without a JSON parser: each offset skips
     * the key plus three characters for the quote, colon and opening quote, and the value runs up
     * to the next quote.
     */
    private void parseOnlineVersionInfo() {
        int mIndexUrl = versionInfo.indexOf("url");
        int mIndexName = versionInfo.indexOf("name");
        int mIndexStatus = versionInfo.indexOf("status");
        // indexOf finds the first occurrence, so each value comes from wherever its key first
        // appears in the text.
        int mIndexVersion = versionInfo.indexOf("version");
        int mIndexVersionId = versionInfo.indexOf("versionID");
        int mIndexTime = versionInfo.indexOf("createTime");
        int mIndexDes = versionInfo.indexOf("description");

        // "url" has three letters, so +6 skips url":" and starts at the value; the same rule gives
        // +7 for name, +9 for status, +10 for version, +12 for versionID, +13 for createTime and
        // +14 for description.
        String url = versionInfo.substring(mIndexUrl + 6, versionInfo.indexOf("\"", mIndexUrl + 6));
        String name = versionInfo.substring(mIndexName + 7, versionInfo.indexOf("\"",
                mIndexName + 7));
        String status = versionInfo.substring(mIndexStatus + 9, versionInfo.indexOf("\"",
                mIndexStatus + 9));
        String version = versionInfo.substring(mIndexVersion + 10, versionInfo.indexOf("\"",
                mIndexVersion + 10));
        String versionId = versionInfo.substring(mIndexVersionId + 12, versionInfo.indexOf("\"",
                mIndexVersionId + 12));
        String time = versionInfo.substring(mIndexTime + 13, versionInfo.indexOf("\"",
                mIndexTime + 13));
        String description = versionInfo.substring(mIndexDes + 14, versionInfo.indexOf("\"",
                mIndexDes + 14));

        Log.v("VplayerSettingsActivity", "url=" + url + " name=" + name + " status=" + status
                + " version=" + version + "versionID=" + versionId + " createTime=" + time
                + " description=" + description);

        // Only url, version, versionID and status are kept; newVersionUrl must end with a slash
        // for getXmlFile's "full/" path to join correctly.
        newVersionUrl = url;
        newVersion = version;
        newVersionId = versionId;
        newVersionStatus = status;
    }

    /**
     * Requires parseOnlineVersionInfo to have set newVersionUrl; polls the fetched list for up to
     * ten waits of 100 ms and needs the text to contain "xml".
     */
    private boolean getXmlFile() {
        Log.v("VplayerSettingsActivity", "getXmlFile begin");
        if (newVersionUrl == null) {
            Log.e("VplayerSettingsActivity", "Empty url in new version info");
            return false;
        }
        final String mXmlFileUrl = newVersionUrl + "full/" + "filelist.xml";
        xmlFilelist = "start";

        new Thread() {
            @Override
            public void run() {
                try {
                    Log.v("VplayerSettingsActivity", "downloadXmlFile: New thread begin");
                    URL url = new URL(mXmlFileUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url
                            .openConnection();
                    httpURLConnection.getPermission();
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Connection",
                            "keep-alive");
                    httpURLConnection.setRequestProperty("Accept",
                            "text/html,application/xhtml+xml,application/xml");
                    httpURLConnection.setRequestProperty("Accept-Encoding",
                            "gzip,deflate,sdch");
                    httpURLConnection
                            .setRequestProperty("Accept-Language", "zh-CN,zh");
                    httpURLConnection.setRequestProperty("Accept-Charset",
                            "GBK,utf-8");
                    httpURLConnection
                            .setRequestProperty(
                                    "Content-Type",
                                    "text/json; "
                                            + "boundary=------WebKitFormBoundaryFR2kePjwU7dlvjch");

                    String mLineOfXmlFileList;
                    Log.v("VplayerSettingsActivity",
                            "downloadXmlFile: InputStream begin");
                    InputStream is = httpURLConnection.getInputStream();
                    Log.v("VplayerSettingsActivity", "downloadXmlFile: InputStream-"
                            + is.toString());
                    InputStreamReader isr = new InputStreamReader(is, "utf-8");
                    BufferedReader br = new BufferedReader(isr);
                    while ((mLineOfXmlFileList = br.readLine()) != null) {
                        xmlFilelist = xmlFilelist + mLineOfXmlFileList;
                    }
                    Log.v("VplayerSettingsActivity", "downloadXmlFile: xmlFilelist: "
                            + xmlFilelist);
                    br.close();
                    isr.close();
                    is.close();
                    Log.v("VplayerSettingsActivity",
                            "downloadXmlFile: InputStream end");

                    httpURLConnection.disconnect();
                    Log.v("VplayerSettingsActivity", "downloadXmlFile: New thread end");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        for (int i = 1; i <= 10; i++) {
            try {
                Log.v("VplayerSettingsActivity", "downloadXmlFile: Main thread join begin for " + i
                        + " times");
                Thread.currentThread().join(100);
                Log.v("VplayerSettingsActivity", "downloadXmlFile: Main thread join end for " + i
                        + " times");
                // As above, a changed value without "xml" ends the poll with false at once.
                if (!xmlFilelist.equals("start")) {
                    if (xmlFilelist.contains("xml")) {
                        Log.v("VplayerSettingsActivity", "downloadXmlFile end: succeed");
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        Log.v("VplayerSettingsActivity", "downloadXmlFile end: failed");
        return false;
    }

    /**
     * Reads only the first entry of the list by tag offset: each offset skips the tag name and its
     * ">", and the value runs up to the next "</"; for example "md5" +4 skips md5>, "operation"
     * +10 skips operation>, "spath" +6 skips spath>.
     */
    private void parseXmlFilelist() {
        int mIndexMd5 = xmlFilelist.indexOf("md5");
        int mIndexName = xmlFilelist.indexOf("name");
        int mIndexSize = xmlFilelist.indexOf("size");
        int mIndexOperation = xmlFilelist.indexOf("operation");
        int mIndexSourcePath = xmlFilelist.indexOf("spath");
        int mIndexDomesticPath = xmlFilelist.indexOf("dpath");

        String md5 = xmlFilelist
                .substring(mIndexMd5 + 4, xmlFilelist.indexOf("</", mIndexMd5 + 4));
        String name = xmlFilelist.substring(mIndexName + 5, xmlFilelist.indexOf("</",
                mIndexName + 5));
        String size = xmlFilelist.substring(mIndexSize + 5, xmlFilelist.indexOf("</",
                mIndexSize + 5));
        String operation = xmlFilelist.substring(mIndexOperation + 10, xmlFilelist.indexOf("</",
                mIndexOperation + 10));
        String sourcePath = xmlFilelist.substring(mIndexSourcePath + 6, xmlFilelist.indexOf("</",
                mIndexSourcePath + 6));
        String domesticPath = xmlFilelist.substring(mIndexDomesticPath + 6, xmlFilelist.indexOf(
                "</", mIndexDomesticPath + 6));

        Log.v("VplayerSettingsActivity", "md5=" + md5 + "name=" + name + "size=" + size
                + "operation=" + operation + "sourcePath=" + sourcePath + "domesticPath="
                + domesticPath);

        // These fields feed downloadUpdateFile: xmlSourcePath names the file, xmlSize sets the
        // expected length and xmlMd5 the checksum.
        xmlMd5 = md5;
        xmlName = name;
        xmlSize = size;
        xmlOperation = operation;
        xmlSourcePath = sourcePath;
        xmlDomesticPath = domesticPath;
    }

    /**
     * Downloads the image from newVersionUrl + "full/" + xmlSourcePath into the app files folder,
     * polling every two seconds for up to 300 rounds, about ten minutes; returns true only when
     * the file reached xmlSize bytes and its md5 matches xmlMd5.
     */
    private boolean downloadUpdateFile() {
        Log.v("VplayerSettingsActivity", "downloadUpdateFile begin");
        if (xmlSourcePath == null) {
            Log.e("VplayerSettingsActivity", "Empty source path in filelist");
            return false;
        }
        final String mUpdateFileUrl = newVersionUrl + "full/" + xmlSourcePath;
        // xmlSize must be a decimal integer string; Integer.valueOf throws NumberFormatException
        // otherwise, before any thread starts.
        final int mFileSize = Integer.valueOf(xmlSize);
        File filesDir = getFilesDir();
        File updateFile = new File(filesDir.getPath(), xmlSourcePath);
        // Checked before anything is written, so a source path holding ".." parts that lead out of
        // the files folder gets no download.
        if (!isInsideFolder(filesDir, updateFile)) {
            Log.e("VplayerSettingsActivity", "Source path in filelist is outside files dir");
            return false;
        }
        // Progress restarts at zero on every retry, and mUpdateFile is shared with the handler and
        // pushUpdateFile, which delete or upload it.
        mProgressCounter = 0;
        mUpdateFile = updateFile;
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.v("VplayerSettingsActivity", "downloadUpdateFile: New thread begin");
                    URL url = new URL(mUpdateFileUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url
                            .openConnection();
                    httpURLConnection.getPermission();
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Connection",
                            "keep-alive");
                    httpURLConnection.setRequestProperty("Accept",
                            "text/html,application/xhtml+xml,application/xml");
                    httpURLConnection.setRequestProperty("Accept-Encoding",
                            "gzip,deflate,sdch");
                    httpURLConnection
                            .setRequestProperty("Accept-Language", "zh-CN,zh");
                    httpURLConnection.setRequestProperty("Accept-Charset",
                            "GBK,utf-8");
                    httpURLConnection
                            .setRequestProperty(
                                    "Content-Type",
                                    "text/json; "
                                            + "boundary=------WebKitFormBoundaryFR2kePjwU7dlvjch");

                    Log.v("VplayerSettingsActivity",
                            "downloadUpdateFile: InputStream begin");
                    InputStream is = httpURLConnection.getInputStream();
                    Log.v("VplayerSettingsActivity", "downloadUpdateFile: InputStream-"
                            + is.toString());
                    FileOutputStream fileOutStream = null;
                    Log.v("VplayerSettingsActivity", "file: " + mUpdateFile.toString());

                    try {
                        fileOutStream = new FileOutputStream(mUpdateFile);
                        Log.v("VplayerSettingsActivity", "FileOutputStream: "
                                + fileOutStream.toString());
                        // The read buffer is as large as the whole expected file, so one read can
                        // in principle take the full image.
                        byte mBuffer[] = new byte[mFileSize];
                        int count = -1;
                        while ((count = is.read(mBuffer)) != -1) {
                            fileOutStream.write(mBuffer, 0, count);
                            // Stops reading once the file on disk holds at least xmlSize bytes,
                            // even if the server keeps sending.
                            if ((int) mUpdateFile.length() >= mFileSize) {
                                break;
                            }
                            // Cancel from the button clears isUpdate; the worker ends its read
                            // loop on the next chunk, and the poll below deletes the file.
                            if (!isUpdate) {
                                break;
                            }
                        }
                        Log.v("VplayerSettingsActivity", "downloadUpdateFile: file.length(): "
                                + mUpdateFile.length());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (fileOutStream != null) {
                            fileOutStream.close();
                        }
                    }
                    is.close();
                    Log.v("VplayerSettingsActivity",
                            "downloadUpdateFile: InputStream end");

                    httpURLConnection.disconnect();
                    Log.v("VplayerSettingsActivity", "downloadUpdateFile: New thread end");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        int mTimeCounter = 1;
        while (mTimeCounter <= 300) {
            try {
                Log.v("VplayerSettingsActivity", "downloadUpdateFile: Main thread join begin for "
                        + mTimeCounter + " times");
                // Joining the current thread waits the full two seconds each round, as in
                // getCurrentVersion.
                Thread.currentThread().join(2000);
                // Percentage from bytes on disk, e.g. 2,500,000 of 10,000,000 bytes gives
                // (int)(100.0 * 0.25) = 25; the 100.0 factor makes the division floating point so
                // it does not truncate to zero.
                mProgressCounter = (int) (100.0 * mUpdateFile.length() / mFileSize);
                Log.v("VplayerSettingsActivity", "downloadUpdateFile: " + mUpdateFile.length()
                        + "/" + mFileSize + " = " + mProgressCounter + "% has downloaded");
                settingHandler.sendEmptyMessage(0);
                // Checked before the size test, so a cancel wins even when the file is already
                // complete.
                if (!isUpdate) {
                    boolean isDelete = mUpdateFile.delete();
                    if (isDelete) {
                        Log.v("VplayerSettingsActivity", "isDelete: succeed");
                    }
                    return false;
                }
                // The md5 check runs only once the size is reached; a mismatch returns false and
                // the caller's retry loop downloads again.
                if ((int) mUpdateFile.length() >= mFileSize) {
                    // the file must match the md5 of the file list
                    boolean isVerified = md5Of(mUpdateFile).equalsIgnoreCase(xmlMd5);
                    Log.v("VplayerSettingsActivity", "downloadUpdateFile end: "
                            + (isVerified ? "succeed" : "md5 differs"));
                    return isVerified;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            mTimeCounter++;
        }
        Log.v("VplayerSettingsActivity", "downloadUpdateFile end: failed");
        return false;
    }

    /**
     * Reads the file in 4096-byte chunks into an MD5 digest and returns it as lowercase hex, two
     * digits per byte; the caller compares it case-insensitively.
     */
    private static String md5Of(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        FileInputStream fileInStream = new FileInputStream(file);
        try {
            byte mBuffer[] = new byte[4096];
            int count = -1;
            while ((count = fileInStream.read(mBuffer)) != -1) {
                digest.update(mBuffer, 0, count);
            }
        } finally {
            fileInStream.close();
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x keeps the leading zero, so a byte of 0x0a becomes "0a" and the string is always
            // 32 characters.
            md5.append(String.format("%02x", b));
        }
        return md5.toString();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so "files/../x" is judged
     * by where it really points; an IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding the separator keeps a sibling such as "/data/files2/a" from passing as inside
            // "/data/files".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uploads the downloaded image to the device as one multipart form part, then waits for the
     * worker's result; needs mUpdateFile to exist, so it runs only after downloadUpdateFile.
     */
    private boolean pushUpdateFile() {
        Log.v("VplayerSettingsActivity", "pushUpdateFile begin");
        if (!mUpdateFile.exists()) {
            Log.e("VplayerSettingsActivity", "Update file does not exist");
            return false;
        }
        final String mPushFileUrl = "http://" + mIP + "/cgi-bin/upload.sh";
        // The file length is read once here and sizes the read buffer, so the whole image can be
        // copied in a single read.
        final int mFileSize = (int) mUpdateFile.length();
        // clear the result of an earlier attempt before pushing again
        mPushFileResult = "unpush";

        new Thread() {
            @Override
            public void run() {
                try {
                    Log.v("VplayerSettingsActivity", "pushUpdateFile: New thread begin");
                    URL url = new URL(mPushFileUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url
                            .openConnection();
                    httpURLConnection.getPermission();
                    httpURLConnection.setDoInput(true);// allow to read response
                    // data
                    httpURLConnection.setDoOutput(true);// allow to send
                    // parameters
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Accept",
                            "text/html,application/xhtml+xml,application/xml");
                    httpURLConnection.setRequestProperty("Accept-Encoding",
                            "gzip,deflate");
                    httpURLConnection.setRequestProperty("Accept-Language",
                            "zh-CN");
                    httpURLConnection.setRequestProperty("Accept-Charset",
                            "GBK,utf-8");
                    httpURLConnection.setRequestProperty("Connection",
                            "keep-alive");
                    httpURLConnection
                            .setRequestProperty(
                                    "Content-Type",
                                    "multipart/form-data; "
                                            + "boundary=------WebKitFormBoundaryFR2kePjwU7dlvjch");

                    Log.v("VplayerSettingsActivity", "pushUpdateFile: DataOutputStream begin");
                    DataOutputStream dos = new DataOutputStream(
                            httpURLConnection.getOutputStream());
                    // Multipart header: the boundary line is the Content-Type boundary with two
                    // extra dashes in front, then the part headers and a blank line before the
                    // file bytes.
                    dos.writeBytes("--------WebKitFormBoundaryFR2kePjwU7dlvjch\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name =\"NewImage\";"
                            + " filename=\"upg_image_V100R001C01B100SP0X.bin\"\r\n");
                    dos.writeBytes("Content-Type: application/octet-stream\r\n");
                    dos.writeBytes("\r\n");

                    FileInputStream fileInStream = null;
                    try {
                        fileInStream = new FileInputStream(mUpdateFile.getPath());
                        // The buffer is as large as the whole file; the loop still copies whatever
                        // count each read returns.
                        byte mBuffer[] = new byte[mFileSize];
                        int count = -1;
                        while ((count = fileInStream.read(mBuffer)) != -1) {
                            Log.v("VplayerSettingsActivity", "pushUpdateFile: count--" + count);
                            dos.write(mBuffer, 0, count);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (fileInStream != null) {
                            fileInStream.close();
                        }
                    }
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--------WebKitFormBoundaryFR2kePjwU7dlvjch--\r\n");
                    dos.flush();
                    dos.close();
                    Log.v("VplayerSettingsActivity", "pushUpdateFile: DataOutputStream end");

                    // Reading the response waits for the device to accept the upload; an error
                    // status makes this throw, which sets the result to "fail".
                    httpURLConnection.getInputStream().close();
                    httpURLConnection.disconnect();
                    // Set only after the whole body was sent and the response opened; the catch
                    // blocks below set "fail", so the poll always ends with one of the two.
                    mPushFileResult = "succeed";
                    Log.v("VplayerSettingsActivity", "pushUpdateFile: New thread end");
                } catch (ClientProtocolException e) {
                    mPushFileResult = "fail";
                    e.printStackTrace();
                } catch (IOException e) {
                    mPushFileResult = "fail";
                    e.printStackTrace();
                } catch (Exception e) {
                    mPushFileResult = "fail";
                    e.printStackTrace();
                }
            }
        }.start();

        // waits for the box's answer however long it takes, so that no second upload starts beside it
        for (int i = 1; ; i++) {
            try {
                Log.v("VplayerSettingsActivity", "pushUpdateFile: Main thread join begin for " + i
                        + " times");
                // Each round waits 200 ms and the loop has no round limit; it ends only on a
                // worker result, on cancel, or on an exception.
                Thread.currentThread().join(200);
                if (mPushFileResult.equals("succeed")) {
                    Log.v("VplayerSettingsActivity", "pushUpdateFile end: succeed");
                    return true;
                } else if (mPushFileResult.equals("fail")) {
                    Log.v("VplayerSettingsActivity", "pushUpdateFile end: fail");
                    return false;
                }
                // Cancel during the upload deletes the local image and returns false; the worker
                // thread is left running.
                if (!isUpdate) {
                    boolean isDelete = mUpdateFile.delete();
                    if (isDelete) {
                        Log.v("VplayerSettingsActivity", "isDelete: succeed");
                    }
                    return false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        Log.v("VplayerSettingsActivity", "pushUpdateFile end: fail");
        return false;
    }

    /**
     * Runs on the background thread from onCreate and decides enableUpdate: it stays false unless
     * the current version is read, the device is interconnected, the server answers and its status
     * is 0 or 3; it then fetches the file list the download needs.
     */
    private void preToDisplay() {
        Log.v("VplayerSettingsActivity", "preToDisplay begin");

        try {
            // An empty routename means no interconnection; mIP is copied in both branches, so the
            // current version can still be read and shown.
            if (VplayerService.routename.equals("")) {
                isInterconnect = false;
                mIP = VplayerActivity.mIP;
                Log.v("VplayerSettingsActivity",
                        "preToDisplay: vplayer is not interconnectted with route");
            } else {
                isInterconnect = true;
                Log.v("VplayerSettingsActivity",
                        "preToDisplay: vplayer is interconnectted with route");
                mIP = VplayerActivity.mIP;
                Log.v("VplayerSettingsActivity",
                        "preToDisplay: get route IP succeed: mIP--" + mIP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Up to three attempts of about one second each; after the third failure the update stays
        // disabled and the rest is skipped.
        for (int i = 0; i < 3; i++) {
            Log.v("VplayerSettingsActivity", "preToDisplay: getCurrentVersion begin for " + i
                    + " times");
            if (getCurrentVersion()) {
                Log.v("VplayerSettingsActivity",
                        "preToDisplay: getCurrentVersion succeed: currentVersion: " + currentVersion);
                break;
            }
            if (i == 2) {
                Log.e("VplayerSettingsActivity", "preToDisplay: getCurrentVersion fail");
                enableUpdate = false;
                return;
            }
        }

        // Without interconnection the screen shows only the current version, and enableUpdate
        // keeps the false value set in onCreate.
        if (!isInterconnect) {
            Log.v("VplayerSettingsActivity",
                    "preToDisplay: vplayer is not interconnectted with route");
            return;
        }
        // An empty address ends the check here, before the update server is contacted.
        if (mIP.equals("")) {
            Log.v("VplayerSettingsActivity", "preToDisplay: fail to get route IP");
            return;
        }
        // Up to three attempts of about five seconds each; parsing runs only on the attempt that
        // succeeded.
        for (int i = 0; i < 3; i++) {
            Log.v("VplayerSettingsActivity", "preToDisplay: getOnlineVersionInfo begin for " + i
                    + " times");
            if (getOnlineVersionInfo()) {
                Log.v("VplayerSettingsActivity", "preToDisplay: getOnlineVersionInfo succeed");
                parseOnlineVersionInfo();
                Log.v("VplayerSettingsActivity",
                        "preToDisplay: parseOnlineVersionInfo succeed: newVersion: " + newVersion);
                break;
            }
            if (i == 2) {
                Log.e("VplayerSettingsActivity", "preToDisplay: getOnlineVersionInfo fail");
                return;
            }
        }

        Log.e("VplayerSettingsActivity", "Integer.valueOf(newVersionStatus)"
                + Integer.valueOf(newVersionStatus));
        // status must be an integer string; only 0 and 3 enable the update and go on to the file
        // list, while -1, 1, 2 and any other value disable it and return.
        switch (Integer.valueOf(newVersionStatus)) {
        case -1:
            enableUpdate = false;
            return;
        case 0:
            enableUpdate = true;
            break;
        case 1:
            enableUpdate = false;
            return;
        case 2:
            enableUpdate = false;
            return;
        case 3:
            enableUpdate = true;
            break;
        default:
            enableUpdate = false;
            return;
        }

        // Up to three attempts; if all fail, enableUpdate is still true but the xml fields stay as
        // before, and downloadUpdateFile returns false while xmlSourcePath is null.
        for (int i = 0; i < 3; i++) {
            Log.v("VplayerSettingsActivity", "preToDisplay: getXmlFile begin for " + i + " times");
            if (getXmlFile()) {
                Log.v("VplayerSettingsActivity", "preToDisplay: getXmlFile succeed");
                parseXmlFilelist();
                Log.v("VplayerSettingsActivity", "preToDisplay: parseXmlFilelist succeed");
                break;
            }
            if (i == 2) {
                Log.e("VplayerSettingsActivity", "preToDisplay: getXmlFile fail");
                return;
            }
        }
        Log.v("VplayerSettingsActivity", "preToDisplay end");
    }

    /**
     * Sets up the views, shows the screen with the update disabled, then runs preToDisplay off the
     * UI thread and repaints with message 0 when it ends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_list);

        versionTextView = (TextView) findViewById(R.id.versionTextView);
        updateButton = (Button) findViewById(R.id.updateButton);
        downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);

        // the update is inaccessible until the check below, which waits on the network off the main thread
        enableUpdate = false;
        // Drops repaint and download-passed messages still queued, so an earlier run cannot change
        // the fresh screen.
        settingHandler.removeMessages(0);
        settingHandler.removeMessages(1);
        updateUI();
        // preToDisplay blocks for seconds while it polls, so it runs here instead of on the UI
        // thread.
        new Thread() {
            @Override
            public void run() {
                preToDisplay();
                settingHandler.sendEmptyMessage(0);
            }
        }.start();

        // The same button starts and cancels: isUpdate tells which, and the worker threads read it
        // to stop.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("VplayerSettingsActivity", "SettingsAdapter: updateButton onClick");
                // Cancel: clears isUpdate so the download or push loops stop and delete the file,
                // and sends message 2, which deletes it too and repaints idle.
                if (isUpdate) {
                    isUpdate = false;
                    versionTextView.setVisibility(View.VISIBLE);
                    downloadProgressBar.setVisibility(View.GONE);
                    updateButton.setText(getResources().getText(
                            R.string.update));
                    updateButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                    settingHandler.sendEmptyMessage(2);
                    Log.v("VplayerSettingsActivity",
                            "SettingsAdapter: downloadUpdateFile cancel");
                } else {
                    // Start: switches the view to the cancel state at once, then runs the download
                    // and push on a worker thread, since both poll for a long time.
                    isUpdate = true;
                    versionTextView.setVisibility(View.GONE);
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    updateButton.setText(getResources().getText(
                            R.string.cancel));
                    updateButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                    mProgressCounter = 0;
                    new Thread() {
                        @Override
                        public void run() {
                            Log.v("VplayerSettingsActivity", "SettingsAdapter: New thread begin");
                            // Up to three download attempts; message 1 marks success and the push
                            // phase follows.
                            for (int i = 0; i < 3; i++) {
                                Log.v("VplayerSettingsActivity",
                                        "SettingsAdapter: downloadUpdateFile begin for " + i
                                                + " times");
                                if (downloadUpdateFile()) {
                                    settingHandler.sendEmptyMessage(1);
                                    Log.v("VplayerSettingsActivity",
                                            "SettingsAdapter: downloadUpdateFile succeed");
                                    break;
                                }
                                // Stops after the third failure or as soon as the user cancelled,
                                // sending message 2 so the file is deleted and the screen resets.
                                if ((i == 2) || !isUpdate) {
                                    settingHandler.sendEmptyMessage(2);
                                    Log.e("VplayerSettingsActivity",
                                            "SettingsAdapter: downloadUpdateFile fail");
                                    return;
                                }
                            }
                            // Up to three push attempts; message 3 shows the latest-version text,
                            // and message 4 after the third failure deletes the image and resets
                            // the screen.
                            for (int i = 0; i < 3; i++) {
                                Log.v("VplayerSettingsActivity",
                                        "SettingsAdapter: pushUpdateFile begin for " + i + " times");
                                if (pushUpdateFile()) {
                                    settingHandler.sendEmptyMessage(3);
                                    Log.v("VplayerSettingsActivity",
                                            "SettingsAdapter: pushUpdateFile succeed");
                                    break;
                                }
                                // A failed push that came from cancel still retries until the
                                // third attempt; each later attempt finds the file deleted and
                                // returns false at once.
                                if ((i == 2)) {
                                    settingHandler.sendEmptyMessage(4);
                                    Log.e("VplayerSettingsActivity",
                                            "SettingsAdapter: pushUpdateFile fail");
                                    break;
                                }
                            }
                            Log.v("VplayerSettingsActivity", "SettingsAdapter: New thread end");
                        }
                    }.start();
                }
            }
        });
    }
}
