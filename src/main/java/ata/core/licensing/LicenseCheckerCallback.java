/*
 * Receives the outcome of a licence check: allowed, refused, or an application error code.
 */
package ata.core.licensing;

public interface LicenseCheckerCallback {

    public void allow(int reason);

    public void dontAllow(int reason);

    public void applicationError(int errorCode);
}
