/*
 * Returns the same fixed code for every user id, ignoring the argument.
 */
package ata.core.licensing;

public class NullDeviceLimiter implements DeviceLimiter {

    @Override
    public int isDeviceAllowed(String userId) {
        return 256;
    }

}
