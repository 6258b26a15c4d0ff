/*
 * Runs busybox commands, mostly through separate su shells. It measures the offset between busybox
 * listing times and Java file times, checks that busybox runs, and kills a process by name. Each
 * method starts its own process rather than sharing one. getTimeDifference stores its result in a
 * static field and is synchronized, so only one measurement runs at a time.
 */
package com.lantavan.DataSync.utils.su;

import android.content.Context;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.utils.AppDataUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class BusyBox {
    
    /**
     * Holds -1 until a measurement succeeds; every failure path returns 0 without storing
     * anything, so a later call tries again.
     */
    private static long timedifference = -1L;
    
    /**
     * Wraps the string in single quotes and turns each embedded quote into '\'' so the shell sees
     * one literal argument, e.g. it's becomes 'it'\''s'.
     */
    private static String shellQuote(String s) {
        return "'"+s.replace("'", "'\\''")+"'";
    }
    
    
    /**
     * Get the difference between the timestamp busybox reports for a freshly written
     * cache file and that file's lastModified time in whole seconds, as the listing gives it.
     * The result is cached once determined.
     */
    public static synchronized long getTimeDifference(Context c) {
        if(timedifference == -1L) {
            File timedifferenceFile = new File(c.getCacheDir()+"/timedifference");
            FileOutputStream fileOut;
            try {
                // Writing one byte creates or rewrites the file, so its modification time is
                // current for both the listing and lastModified.
                fileOut = new FileOutputStream(timedifferenceFile);
                fileOut.write(0);
                fileOut.close();
                Process suProcess = Runtime.getRuntime().exec("su");
                BufferedReader inputS = new BufferedReader(new InputStreamReader(suProcess.getInputStream()));
                DataOutputStream outputS = new DataOutputStream(suProcess.getOutputStream());
                outputS.writeBytes("busybox ls -R -e "+timedifferenceFile.getParent()+"\n");
                // The marker line lets the read loop stop without waiting for the shell to end.
                outputS.writeBytes("\necho --EOF--\n");
                outputS.flush();
                outputS.close();
                String line;
                while((line = inputS.readLine()) != null && (!line.equals("--EOF--"))) {
                    if(line.contains("timedifference")) {
                        //Skip permissions, links, owner, group, size, the next column and the file name
                        String[] s = line.split(" ");
                        int spaceIndex = 0;
                        String date = "";
                        for(String string : s) {
                            if(string.length() != 0) {
                                switch(spaceIndex) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 10:
                                        break;
                                    default:
                                        date = date.concat(string+" ");
                                }
                                spaceIndex++;
                            }
                        }
                        try {
                            // Removes the trailing space added after the last kept token; an empty
                            // date throws here and lands in the catch, returning 0.
                            date = date.substring(0, date.length()-1);
                            // lastModified is cut to whole seconds to match the listing, e.g.
                            // 1234567 ms becomes 1234000 before the subtraction.
                            timedifference = AppDataUtils.appTimestampFormat.parse(date).getTime()-timedifferenceFile.lastModified()/1000*1000;
                            Log.i("Determined timedifference: "+timedifference);
                            return timedifference;
                        } catch(Exception e) {
                            Log.printStackTrace(e);
                            return 0L;
                        }
                    }
                }
                Log.i("No timedifference file");
                return 0L;
            } catch(Exception e) {
                Log.printStackTrace(e);
                return 0L;
            }
        } else {
            return timedifference;
        }
    }
    
    /**
     * check if busybox is installed.
     */
    public static boolean checkBusyBox() {
        try {
            Process process = Runtime.getRuntime().exec("busybox");
            InputStreamReader ir = new InputStreamReader(process.getErrorStream());
            // Waits for exit, then treats any byte on stderr as a sign that busybox did not run.
            // An IOException from exec means no busybox binary could be started.
            process.waitFor();
            if(ir.read() == -1) {
                return true;
            }
        } catch(IOException e) {
            Log.printStackTrace(e);
        } catch(InterruptedException e) {
            Log.printStackTrace(e);
        }
        Log.i("BusyBox not installed");
        return false;
    }
    
    /**
     * @param name of the app to be killed.
     * kill process by name (usually app's packagename).
     * does not delete application data.
     */
    public static void killPs(String name) {
        // Never kills this app's own package.
        if(!name.equals(Global.thisPackageName)) {
            try{
                Process suProcess = Runtime.getRuntime().exec("su");
                DataOutputStream outputS = new DataOutputStream(suProcess.getOutputStream());
                // The su process is not waited on, so the kill may still be pending when this
                // method returns.
                outputS.writeBytes("busybox killall "+shellQuote(name)+"\n");
                outputS.writeBytes("exit\n");
                outputS.flush();
                outputS.close();
            } catch(IOException e) {
                Log.printStackTrace(e);
            }
        }
    }
}
