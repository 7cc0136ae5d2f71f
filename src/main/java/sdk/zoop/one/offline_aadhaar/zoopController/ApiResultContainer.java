/*
 * The callback contract for ApiResultController. The uid form of the success callback is used only
 * when the caller passed a uid.
 */
package sdk.zoop.one.offline_aadhaar.zoopController;

import org.json.JSONObject;

/**
 * Receives ApiResultController's answer on the main thread.
 */
public interface ApiResultContainer {
    void onApiSuccessResult(JSONObject result);

    void onApiSuccessResult(JSONObject result, String uid);

    void onApiErrorResult(JSONObject error);
}
