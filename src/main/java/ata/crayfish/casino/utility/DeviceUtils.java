/*
 * Reads device facts: total RAM in bytes from the kernel's /proc/meminfo, and screen width in
 * density-independent pixels relative to a 320 dp baseline.
 */
package ata.crayfish.casino.utility;

import android.util.DisplayMetrics;

import ata.core.util.DebugLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getName();

    public static long getTotalMemory() {
    	long bytes_per_unit = 1024;
    	long unit = -1;
        try {
            FileReader fstream = new FileReader("/proc/meminfo");
            BufferedReader in = new BufferedReader(fstream, 8192);
            String memLine = in.readLine();
            // The first line looks like "MemTotal: 2048000 kB"; token 1 is kilobytes, so this
            // gives 2097152000 bytes. If the file can't be read, -1 is returned.
            String[] split = memLine.split("\\s+");
            // Multiply as long so devices with more than 2 GB don't overflow
            unit = Integer.valueOf(split[1]) * bytes_per_unit;
            in.close();
            fstream.close();
        } catch (IOException e) {
        	DebugLog.e(TAG, "Failed to read memory info: "+e.getMessage());
        }
        
        return unit;
    }

	public static float getDeviceDensityScale(DisplayMetrics displayMetrics) {
		float logicalDensity = displayMetrics.density;
		// Width in dp over 320: 1080 px at density 3.0 is 360 dp, giving 1.125.
		return displayMetrics.widthPixels / logicalDensity / 320;
	}
}
