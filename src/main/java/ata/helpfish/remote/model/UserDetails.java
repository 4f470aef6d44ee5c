/*
 * Holds three version strings in one map, which Gson writes under the JSON key "usermeta" as a
 * single nested object rather than as three separate fields.
 */
package ata.helpfish.remote.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class UserDetails {
    private static final String HARDWARE_VERSION_KEY = "hardwareVersion";
    private static final String OS_VERSION_KEY = "osVersion";
    private static final String APP_VERSION_KEY = "bundleVersion";

    /**
     * Keys are the three constants above; HashMap accepts null, so a null argument is stored as a
     * null value.
     */
    @SerializedName("usermeta")
    private final Map<String, String> metadata = new HashMap<>();

    public UserDetails(String hardwareVersion, String osVersion, String appVersion) {
        metadata.put(HARDWARE_VERSION_KEY, hardwareVersion);
        metadata.put(OS_VERSION_KEY, osVersion);
        metadata.put(APP_VERSION_KEY, appVersion);
    }

    @Override
    public String toString() {
        return "UserDetails{" +
                "metadata=" + metadata +
                '}';
    }
}
