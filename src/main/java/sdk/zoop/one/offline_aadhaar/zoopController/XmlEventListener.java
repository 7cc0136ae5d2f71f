/*
 * Reports a finished download with its share code, and an OTP request for a number.
 */
package sdk.zoop.one.offline_aadhaar.zoopController;

/**
 * Steps of the offline-KYC flow that the page and the download report back.
 */
public interface XmlEventListener {
    void onXmlDownloadFinished(String shareCode, String qtEnv);

    void onRequestOTP(String uid, int postCounter);
}
