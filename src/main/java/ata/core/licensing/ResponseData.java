package ata.core.licensing;

/**
 * The signed answer of the licence service.
 */
public class ResponseData {
    public String signedData;
    public String signature;
}
