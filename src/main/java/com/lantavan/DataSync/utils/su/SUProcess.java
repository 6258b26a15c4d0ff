/*
 * Sends root shell commands that prepare, finalize, delete and list files, plus helpers to probe
 * for su and install packages. runSuTask keeps one long-lived su shell in a static field,
 * restarting it when a test write fails, and dispatches integer task codes to private helpers that
 * write commands to that shell. Output is framed by echoed marker lines: a start marker is read
 * before each task, and waitForEnd consumes everything up to an end marker afterwards, which keeps
 * the stream in step for the next call. Parameters arrive as Bundle entries such as path, uid,
 * permissions and dateModified; listings come back under files.
 */
package com.lantavan.DataSync.utils.su;

import android.os.Bundle;

import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.utils.ConvertUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SUProcess {
    
    /**
     * Shared root shell reused across tasks; null until the first task starts it.
     */
    private static Process suProcess;
    
    
    private static void startSuProcess() throws IOException {
        try {
            // On the first call suProcess is null and this throws. Writing to a shell whose stream
            // was closed also fails. Either way the catch path starts a fresh su process.
            DataOutputStream dataOut = new DataOutputStream(suProcess.getOutputStream());
            //Just test if running
            dataOut.writeBytes("echo \"-!-START-!-\"\n");
            dataOut.flush();
        } catch(Exception e) {
            if(suProcess != null) {
                try {
                    //Try stopping, maybe partially failed
                    stopSuProcess();
                } catch(Exception e1) {}
            }
            Log.i("Start new SU process");
            // The echoed start marker is what runSuTask reads as its readiness line.
            suProcess = Runtime.getRuntime().exec("su");
            
            DataOutputStream dataOut = new DataOutputStream(suProcess.getOutputStream());
            dataOut.writeBytes("echo \"-!-START-!-\"\n");
            dataOut.flush();
        }
    }
    
    private static void stopSuProcess() {
        try {
            DataOutputStream outputS = new DataOutputStream(suProcess.getOutputStream());
            // Closing the stream after exit makes any later write to this process fail, which is
            // how startSuProcess knows a new shell is needed.
            outputS.writeBytes("exit\n");
            outputS.flush();
            outputS.close();
        } catch(Exception e) {}
    }
    
    public synchronized static Bundle runSuTask(int task, Bundle b) throws IOException {
        Bundle r = null;
        //Check if we need to start a new SU process
        startSuProcess();
        
        BufferedReader inputS = new BufferedReader(new InputStreamReader(suProcess.getInputStream()));
        DataOutputStream outputS = new DataOutputStream(suProcess.getOutputStream());
        //Wait until ready
        inputS.readLine();
        
        switch(task) {
            // Task codes: 1 deletes, 2 prepares, 3 and 5 both finish a synced file, 6 lists files,
            // and 7 lists in a fresh shell.
            case 1:
                removeFile(outputS, b);
                break;
            case 2:
                prepareFileSync(inputS, outputS, b);
                break;
            case 3:
                finishFileSync(outputS, b);
                break;
            case 5:
                finishFileSync(outputS, b);
                break;
            case 7:
                stopSuProcess();
                //Lists the files in a new su process
                return runSuTask(6, b);
            case 6:
                r = getFilesRecursive(suProcess, b);
                break;
        }
        // Drains output up to the end marker so that leftover lines are not read as the next
        // task's start marker.
        waitForEnd(inputS, outputS);
        return r;
    }
    
    public static String checkSU() {
        // Every stderr line longer than one character is logged and appended. An empty result
        // after the process exits means root access worked; an exception gives "error".
        String error = "";
        Process suProcess;
        try {
            suProcess = Runtime.getRuntime().exec("su");
            DataOutputStream outputS = new DataOutputStream(suProcess.getOutputStream());
            outputS.writeBytes("exit\n");
            outputS.flush();
            BufferedReader errorS = new BufferedReader(new InputStreamReader(suProcess.getErrorStream()));
            String line;
            while((line = errorS.readLine()) != null) {
                if(line.length() > 1) {
                    //There was an error? Probably not SU binary.
                    Log.e("SU "+line);
                    error += line;
                }
            }
            suProcess.waitFor();
            errorS.close();
            outputS.close();
            if(error.length() == 0) {
                return "rooted";
            }
            return error;
        } catch(Exception e) {
            Log.printStackTrace(e);
        }
        return "error";
    }
    
    public static boolean findSUBinary() {
        // Only existence is checked, so any file named su in one of these directories counts.
        String[] binaryPaths = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                                "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/",
                                "/data/local/"};
        File su;
        for(String path : binaryPaths) {
            su = new File(path+"su");
            if(su.exists()) {
                Log.i("Found SU binary at "+path);
                return true;
            }
        }
        Log.i("No SU binary found");
        Log.i("Device isn't rooted?");
        return false;
    }
    
    private static void prepareFileSync(BufferedReader inputS, DataOutputStream outputS, Bundle b) throws IOException {
        File localFile = new File(b.getString("path"));
        int uid = b.getInt("uid");
        
        boolean isRetry = b.getBoolean("isRetry", false);
        
        String path = localFile.getPath();
        // Escaped paths go inside double quotes in the commands below, unlike the single-quoted
        // paths elsewhere in this class.
        path = ConvertUtils.escapePath(path);
        //Create file and set permissions, if needed: the app keeps it, this app's group may read and write it
        outputS.writeBytes("touch \""+path+"\"\n");
        // The owner becomes the target uid and the group becomes this app's uid, so with mode 660
        // both can read and write the file.
        outputS.writeBytes("chown "+uid+":"+android.os.Process.myUid()+" \""+path+"\"\n");
        outputS.writeBytes("chmod 660 \""+path+"\"\n");
        outputS.flush();
        // Blocks until the shell has run the commands, so the exists check below sees their
        // effect.
        waitForEnd(inputS, outputS);
        
        if(!localFile.exists()) {
            //Walk through path up until the first parent is there
            ArrayList<File> dirs = new ArrayList<File>();
            File parent = localFile;
            boolean parentExists = false;
            // The loop stops at the first ancestor that is a directory. That ancestor is the last
            // entry added, so it also receives mkdir, chmod and chown below.
            while(!parentExists) {
                parent = parent.getParentFile();
                dirs.add(parent);
                if(parent.isDirectory()) {
                    parentExists = true;
                }
            }
            //Now, walk down from there creating directories and such
            String escapedPath;
            // Iterating from the end creates the outermost missing directory first. For
            // root/a/b/file with only root existing, dirs holds b, a, root and the commands run
            // for root, then a, then b.
            for(int i = dirs.size()-1; i > -1; i--) {
                escapedPath = ConvertUtils.escapePath(dirs.get(i).getPath());
                //Create folder and set permissions
                outputS.writeBytes("mkdir \""+escapedPath+"\"\n");
                outputS.writeBytes("chmod 771 \""+escapedPath+"\"\n");
                outputS.writeBytes("chown "+uid+":"+uid+" \""+escapedPath+"\"\n");
            }
            
            //Create file and set permissions, if needed
            outputS.writeBytes("touch \""+path+"\"\n");
            outputS.writeBytes("chmod 660 \""+path+"\"\n");
            outputS.writeBytes("chown "+uid+":"+android.os.Process.myUid()+" \""+path+"\"\n");
            
            waitForEnd(inputS, outputS);
        }
        
        if(localFile.exists()) {
            Log.i("File prepared: "+path);
        } else {
            if(!isRetry) {
                Log.i("File not prepared, retry: "+path);
                // The flag is written into the caller's Bundle, so at most one retry happens per
                // Bundle.
                b.putBoolean("isRetry", true);
                prepareFileSync(inputS, outputS, b);
            } else {
                Log.i("Couldn't prepare file: "+path);
            }
        }
    }
    
    private static void removeFile(DataOutputStream outputS, Bundle b) throws IOException {
        File localFile = new File(b.getString("path"));
        // Deletion is tried with the app's own permissions first. rm runs in the root shell only
        // when that fails, and runSuTask's waitForEnd waits for it.
        boolean success = localFile.delete();
        if(!success) {
            //Try deleting via su, if local deletion didn't work
            String path = localFile.getPath();
            outputS.writeBytes("rm "+shellQuote(path)+"\n");
            outputS.flush();
        }
    }
    
    private static void finishFileSync(DataOutputStream outputS, Bundle b) throws IOException {
        String path = b.getString("path");
        int uid = b.getInt("uid");
        String permissions = b.getString("permissions");
        // getLong yields 0 when dateModified is absent.
        String timestamp = String.valueOf(b.getLong("dateModified"));
        
        //Set correct permissions.
        //Set UID
        outputS.writeBytes("chown "+uid+":"+uid+" "+shellQuote(path)+"\n");
        //Set permissions, if avail no change otherwise 777
        if(permissions == null) {
            outputS.writeBytes("chmod 777 "+shellQuote(path)+"\n");
        } else {
            outputS.writeBytes("chmod "+shellQuote(permissions)+" "+shellQuote(path)+"\n");
        }
        //Set last modified timestamp (milliseconds cut to seconds)
        try {
            // Dropping the last three digits turns milliseconds into seconds, e.g. 1234567890123
            // becomes 1234567890. A string shorter than three characters, such as "0" for a
            // missing value, throws here, and only the log line is written.
            timestamp = timestamp.substring(0, timestamp.length()-3);
            outputS.writeBytes("busybox touch -t @"+timestamp+" "+shellQuote(path)+"\n");
        } catch(IndexOutOfBoundsException e) {
            Log.i("Couldn't set timestamp for: "+path);
        }
        outputS.flush();
    }
    
    public static void finishAPKUpSync(File localAPK) throws IOException, InterruptedException {
        Process p = Runtime.getRuntime().exec("su");
        DataOutputStream o = new DataOutputStream(p.getOutputStream());
        o.close();
        p.waitFor();
    }
    
    public static void installApplication(String path) throws IOException, InterruptedException  {
        Process p = Runtime.getRuntime().exec("su");
        DataOutputStream o = new DataOutputStream(p.getOutputStream());
        // -r lets pm replace an app that is already installed; waitFor then blocks until the shell
        // exits.
        o.writeBytes("pm install -r "+shellQuote(path)+"\n");
        o.writeBytes("exit\n");
        o.flush();
        p.waitFor();
        o.close();
    }
    
    private static Bundle getFilesRecursive(Process p, Bundle b) throws IOException {
        String localDirPath = b.getString("path");
        BufferedReader inputS = new BufferedReader(new InputStreamReader(p.getInputStream()));
        DataOutputStream outputS = new DataOutputStream(p.getOutputStream());
        // -a includes hidden entries and --color=never keeps escape codes out of the lines. The
        // raw ls text is returned without parsing.
        outputS.writeBytes("busybox ls -R -e -a --color=never "+shellQuote(localDirPath)+"\n");
        outputS.writeBytes("echo \"-!-END-!-\"\n");
        outputS.flush();
        
        String line;
        ArrayList<String> strings = new ArrayList<String>();
        // Reading stops at the end marker or end of stream; empty lines between directory blocks
        // are dropped.
        while((line = inputS.readLine()) != null && (!line.equals("-!-END-!-"))) {
            //Line isn't empty?
            if(line.length() != 0) {
                strings.add(line);
            }
        }
        String[] stringsArray = new String[strings.size()];
        stringsArray = strings.toArray(stringsArray);
        
        Bundle c = new Bundle();
        c.putStringArray("files", stringsArray);
        return c;
    }
    
    private static String shellQuote(String s) {
        return "'"+s.replace("'", "'\\''")+"'";
    }
    
    private static void waitForEnd(BufferedReader inputS, DataOutputStream outputS) throws IOException {
        String line;
        // The shell runs commands in order, so the marker appears only after everything queued
        // before it has finished. All output before the marker is discarded.
        outputS.writeBytes("echo \"-!-END-!-\"\n");
        outputS.flush();
        while((line = inputS.readLine()) != null && (!line.equals("-!-END-!-"))) {}
    }
}
