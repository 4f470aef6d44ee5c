package ata.core.licensing;

/**
 * Limits how many devices a user may license; answers a Policy code.
 */
public interface DeviceLimiter {

    public int isDeviceAllowed(String userId);
}
