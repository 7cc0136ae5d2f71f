/*
 * The card's steps in the order the tests walk them: number, captcha, share code, OTP. getRequest
 * returns each constant's own name.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

/**
 * The step the assistive card is on, from entering the number to entering the OTP.
 */
public enum ZoopAssitiveModeState {
    UID_VIEW("UID_VIEW"),
    CAPTCHA_VIEW("CAPTCHA_VIEW"),
    SHARE_CODE_VIEW("SHARE_CODE_VIEW"),
    OTP_VIEW("OTP_VIEW");

    private final String request;

    ZoopAssitiveModeState(String request) {
        this.request = request;
    }

    public String getRequest() {
        return request;
    }
}
