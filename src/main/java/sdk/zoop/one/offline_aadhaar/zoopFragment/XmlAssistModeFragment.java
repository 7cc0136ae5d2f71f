/*
 * Drives the UIDAI offline-KYC web form inside a WebView, while the user types into a native input
 * card instead of the page. A string state moves from UID to captcha to share code to OTP. At each
 * step submitData writes the value into the page through javascript: URLs, and page messages come
 * back through the WebAppInterface bridge. An intercepted POST turns the OTP submission into a
 * download. downloadZip then repeats that submission over HttpsURLConnection with the WebView's
 * cookies and saves the reply to app storage. onXmlDownloadFinished base64-encodes the file for
 * the gateway, and the API callbacks set the host activity's result and finish it.
 */
package sdk.zoop.one.offline_aadhaar.zoopFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.sentry.Sentry;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultContainer;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultController;
import sdk.zoop.one.offline_aadhaar.zoopController.XmlEventListener;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopAssitiveModeState;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopCameraUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopStringUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopUidValidator;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopValidationUtils;

public class XmlAssistModeFragment extends Fragment implements XmlEventListener, ApiResultContainer {
    private static final String LOG_TAG = "QT_SDK_LOGS: ";
    /**
     * Class-wide copies of what the bridge and submitData last received. They outlive any one
     * fragment instance, and gUid also feeds error reports and the field refill in onPageFinished.
     */
    public static String gotp = "";
    public static String gzipcode = "";
    /**
     * Counts intercepted POSTs. onCreate resets it to 0, shouldInterceptRequest raises it, and
     * onRequestOTP sets it to 1 so that the next POST is answered with a synthetic download. It is
     * static, so every instance shares it.
     */
    public static int post_counter = 0;
    public static String gUid = "";
    /**
     * Set on the UI thread once downloadZip has written the file and handed it to
     * onXmlDownloadFinished.
     */
    public boolean isXmlFileDownloaded = false;
    DownloadXmlListener downloadXmlListener;
    XmlEventListener xmlEventListener;
    SwipeRefreshLayout swipe;
    ProgressBar progressBar;
    /**
     * Mime type from the last onDownloadStart; it holds the text "null" until a download has
     * started.
     */
    String downloadMimeType = "null";
    /**
     * Name of the saved archive. onCreate appends the transaction id to it, and onDownloadStart
     * and downloadZip later replace it with the name guessed from the download headers.
     */
    String fileName = "offlineaadhaar";
    private String qtTransactionId;
    private String qtEnvironment;
    private String qtRegisteredEmail;
    private String qtRegisteredMobile;
    private String qtUid = "";
    private WebView uidaiWebView;
    private LinearLayout llWebViewLoader;
    private LinearLayout lltimerOverLay;
    private TextView tvLoadingMsg;
    private ProgressBar overlayProgressBar;
    /**
     * When true, an OTP-sent message that arrives in the OTP step sends the flow back to the
     * share-code step; see handleUidaiWebError.
     */
    private boolean isShareCodePrefill = false;

    private LinearLayout llInputView;
    private LinearLayout llOnTimerFinish;
    private LinearLayout llInputView1;
    private EditText etInputText;
    private Button ivSubmitText;
    private TextView tvTimer;
    private TextView tvTimerInstr;
    private CountDownTimer otpTimer;
    private TextView tvRetry;
    private TextView tvCancel;
    private TextView tvInstructions;
    /**
     * Current step as the request string of a mode-state enum value, compared everywhere with
     * equalsIgnoreCase. It is set in onCreate, submitData, onRequestOTP and onShareCodeView, and
     * read on the UI thread, the WebView request thread and the bridge thread.
     */
    private String zoopAssistiveModeState;
    private CardView cvAssitiveModeView;
    WebView loadedWebView;
    /**
     * Second WebView, placed beside the input, that shows the captcha image loaded from a string
     * resource during the captcha step.
     */
    WebView captchaImage;

    private static final String CAPTCHA_MATCHING = "captcha";
    private static final String URL_FORM = "http://form.example";

    /**
     * Creates a new instance of the fragment.
     * @param qtTransactionId
     * @param qtEnvironment
     * @param qtRegisteredEmail
     * @param qtRegisteredMobile
     * @param qtUid
     * @param isShareCodePrefill
     */
    public static XmlAssistModeFragment newInstance(String qtTransactionId, String qtEnvironment,
                                                    String qtRegisteredEmail, String qtRegisteredMobile,
                                                    String qtUid, boolean isShareCodePrefill) {
        XmlAssistModeFragment fragment = new XmlAssistModeFragment();
        // These keys must match the ones onCreate reads back. Passing them as fragment arguments
        // lets the system rebuild the fragment with the same values.
        Bundle args = new Bundle();
        args.putString("zoop_transaction_id", qtTransactionId);
        args.putString("zoop_env", qtEnvironment);
        args.putString("zoop_registered_email", qtRegisteredEmail);
        args.putString("zoop_registered_phone", qtRegisteredMobile);
        args.putString("zoop_uid_number", qtUid);
        args.putBoolean("zoop_share_code_prefill", isShareCodePrefill);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes every WebView cookie, which drops any site session the page held. From API 22
     * removeAllCookies is followed by flush to persist the removal. Older releases go through
     * CookieSyncManager, whose start, remove, stop and sync sequence pushes the change to storage.
     */
    public static void clearCookies(Context mContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(LOG_TAG,"Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d(LOG_TAG,"Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(mContext);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Accepts only exactly 12 digits (an Aadhaar number) or exactly 16 digits (a VID). Anything
     * else, such as 11 or 13 digits or any letter, returns false without reaching the checksum. A
     * matching length returns whatever validateVerhoeff returns.
     */
    public static boolean validateAadhaarAndVid(String aadharNumber) {
        Pattern aadharPattern = Pattern.compile("\\d{12}");
        Pattern vidPattern = Pattern.compile("\\d{16}");
        boolean isValidAadhar = aadharPattern.matcher(aadharNumber).matches();
        boolean isValidVID = vidPattern.matcher(aadharNumber).matches();
        if (!isValidAadhar && !isValidVID) {
            return false;
        } else {
            return ZoopUidValidator.validateVerhoeff(aadharNumber);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View uidaiView = inflater.inflate(R.layout.fragment_zoop_webview_v2, container, false);
        // Views must be bound first, because redirectToUidai and the callbacks it installs use the
        // fields that initialiseUidaiView sets.
        initialiseUidaiView(uidaiView);
        redirectToUidai();
        return uidaiView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            qtTransactionId = getArguments().getString("zoop_transaction_id");
            qtEnvironment = getArguments().getString("zoop_env");
            qtRegisteredEmail = getArguments().getString("zoop_registered_email");
            qtRegisteredMobile = getArguments().getString("zoop_registered_phone");
            qtUid = getArguments().getString("zoop_uid_number");
            isShareCodePrefill = getArguments().getBoolean("zoop_share_code_prefill");

            // When a number is passed in, the UID step is skipped: the flow starts at the captcha
            // step and onPageFinished writes gUid into the page. Without a number, the user types
            // it in the UID step.
            if (ZoopStringUtils.isNotNullOrEmpty(qtUid)) {
                gUid = qtUid;
                zoopAssistiveModeState = ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest();
            } else {
                gUid = "";
                zoopAssistiveModeState = ZoopAssitiveModeState.UID_VIEW.getRequest();
            }
        }
        Log.i(LOG_TAG,qtTransactionId + " " + qtRegisteredEmail + " " + qtEnvironment);

        // Initialise variables
        if (qtTransactionId != null) {
            // Per-transaction name; for example, id T1 gives offlineaadhaarT1.
            fileName = "offlineaadhaar" + qtTransactionId;
        }
        // The counter is static and may still hold a value from an earlier run;
        // shouldInterceptRequest relies on it starting at 0 for each new flow.
        post_counter = 0;

    }

    /*Initialise uidai view*/
    public void initialiseUidaiView(View uidaiView) {
        uidaiWebView = uidaiView.findViewById(R.id.wvUidaiOfflineKyc);
        llWebViewLoader = uidaiView.findViewById(R.id.llWebViewLoader);
        progressBar = uidaiView.findViewById(R.id.awv_progressBar);
        swipe = uidaiView.findViewById(R.id.swipe);
        tvLoadingMsg = uidaiView.findViewById(R.id.tvWebviewLoadingMsg);
        tvInstructions = uidaiView.findViewById(R.id.tvInstructions);
        captchaImage = uidaiView.findViewById(R.id.captchaImage);

        progressBar.setMax(100);
        progressBar.setProgress(1);

        // The native input card starts hidden. onPageFinished or onShareCodeView makes it visible
        // once the page is ready for the current step.
        cvAssitiveModeView = uidaiView.findViewById(R.id.assistiveCardView);
        cvAssitiveModeView.setVisibility(View.GONE);
        cvAssitiveModeView.setBackgroundResource(R.drawable.card_view_radius);
        llInputView = uidaiView.findViewById(R.id.llInputView);
        etInputText = uidaiView.findViewById(R.id.etInputData);
        ivSubmitText = uidaiView.findViewById(R.id.ivSubmitData);
        tvTimer = uidaiView.findViewById(R.id.tvTimer);
        tvTimerInstr = uidaiView.findViewById(R.id.tvTimerInstruction);
        llOnTimerFinish = uidaiView.findViewById(R.id.llTimerFinish);
        tvRetry = uidaiView.findViewById(R.id.tvRetry);
        tvCancel = uidaiView.findViewById(R.id.tvCancel);
        // The timer views stay hidden until onShareCodeView starts the countdown. The retry and
        // cancel row appears only when that countdown runs out.
        tvTimer.setVisibility(View.GONE);
        tvTimerInstr.setVisibility(View.GONE);
        tvTimerInstr.setText(getString(R.string.zoopTimerInstr));
        llOnTimerFinish.setVisibility(View.GONE);

        lltimerOverLay = uidaiView.findViewById(R.id.llTimerOverlay);
        overlayProgressBar = uidaiView.findViewById(R.id.overlayProgressBar);
        overlayProgressBar.setVisibility(View.GONE);
        etInputText.setPadding(10, 0, 0, 20);
        // Every keystroke goes to onEditTextChangeEvent, which colours the text and sets errors
        // according to the current step.
        etInputText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               onEditTextChangeEvent(s);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // One submit button serves every step; submitData decides from the state what a press
        // means.
        ivSubmitText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Handle the button click event
                submitData();
            }
        });

        // Both buttons of the timed-out row end the flow through onOTPTimesUp; only the error code
        // and the message differ.
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(LOG_TAG,"Retrying on otp timeout");
                onOTPTimesUp("OTP_RETRY");
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(LOG_TAG,"cancelling on otp timeout");
                onOTPTimesUp("OTP_CANCEL");
            }
        });
    }
    /**
     * Replaces all input filters with a single length cap, so a later call fully overrides the
     * earlier one (for example 5 after 16).
     */
    private void setMaxLimitEditText(int length) {
        etInputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /**
     * Shows the loader and reports a JSON error to the host. OTP_CANCEL gives a user-termination
     * code and message; any other event gives the wait-time-finished code and message.
     */
    public void onOTPTimesUp(String timesupEvent) {
        llWebViewLoader.setVisibility(View.VISIBLE);
        JSONObject otpTimeFinishJson = new JSONObject();
        try {
            if (timesupEvent.equalsIgnoreCase("OTP_CANCEL")) {
                otpTimeFinishJson.put("error_code", "ZOOP_024");
                otpTimeFinishJson.put("sdk_response", "gateway terminated by user.");
            } else {
                otpTimeFinishJson.put("error_code", "ZOOP_026");
                otpTimeFinishJson.put("sdk_response", "OTP wait time finished");
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG,e.getLocalizedMessage());
            qtSendResponseToUser(e.getLocalizedMessage(), 400);
        }
        downloadXmlListener.onDownloadError(otpTimeFinishJson.toString());
    }

    /**
     * Gives live feedback only; nothing is submitted here. Each step has a length cap. At the cap
     * the text turns green, or red for a UID that fails validation. Above the cap an error is set,
     * and below it errors clear and the text turns black. The captcha step has no green state.
     */
    public void onEditTextChangeEvent(CharSequence s)  {
        if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
            int maxLength = 12;
            int maxLengthVID = 16;

            if (s.toString().length() > maxLengthVID) {
                String limitReached = "Aadhaar Number cannot be more than 12 digits";
                etInputText.setError(limitReached);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (s.toString().length() == maxLength || s.toString().length() == maxLengthVID) {
                if (validateAadhaarAndVid(s.toString())) {
                    etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopGreen));
                } else {
                    etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
                    if (s.toString().length() == maxLength) {
                        etInputText.setError("Invalid Aadhaar Number");
                    } else if (s.toString().length() == maxLengthVID) {
                        etInputText.setError("Invalid VID");
                    }
                }
            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }

        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
            int maxLength = 5;
            if (s.toString().length() > maxLength) {
                String limitReached = "Captcha cannot be more than 5 characters";
                etInputText.setError(limitReached);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (s.toString().length() == maxLength) {
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest())) {
            int maxLength = 4;
            if (s.toString().length() > maxLength) {
                String limitReached = "Share Code cannot be more than 4 digits";
                etInputText.setError(limitReached);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (s.toString().length() == maxLength) {
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopGreen));
            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
            int maxLength = 6;
            if (s.toString().length() > maxLength) {
                String limitReached = "OTP cannot be more than 6 digits";
                etInputText.setError(limitReached);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (s.toString().length() == maxLength) {
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopGreen));
            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }
        }
    }

    /**
     * Handles a press of the submit button for the current step. It checks the typed value, writes
     * it into the matching page field through a javascript: URL, and reshapes the native input for
     * the next step. On a bad value it only sets an error, and the state stays unchanged.
     */
    private void submitData() {
        if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
            qtUid = etInputText.getText().toString();

            // Length is checked before the checksum. For example, 16 digits that pass
            // validateAadhaarAndVid take the VID path below, while 13 digits fail here.
            if (ZoopStringUtils.isNotNullOrEmpty(qtUid) && ((qtUid.length() == 12 || qtUid.length() == 16) && validateAadhaarAndVid(qtUid))) {
                Log.i(LOG_TAG," qtuid: " + qtUid);
                // The page has links labelled Virtual ID and Aadhaar Number; the script clicks the
                // one whose text matches the kind of number typed. If no such link exists, [0] is
                // undefined and the script throws inside the page.
                if (qtUid.length() > 12) {
                    uidaiWebView.loadUrl("javascript:window(Array(...document.getElementsByTagName('a')).filter(element => element.innerText == 'Virtual ID')[0].click())");
                } else {
                    uidaiWebView.loadUrl("javascript:window(Array(...document.getElementsByTagName('a')).filter(element => element.innerText == 'Aadhaar Number')[0].click())");
                }
                // The number goes in quoted: as a numeric literal a 16-digit VID would be rounded.
                uidaiWebView.loadUrl("javascript:window(document.getElementById('uid1').value =\""+qtUid+"\");");

                // Reset values for captcha view
                gUid = qtUid;
                // The UID step does not submit the page form. The state moves to captcha, and the
                // input is reset for a 5-character text code.
                zoopAssistiveModeState = ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest();
                etInputText.getText().clear();
                etInputText.setHint(Objects.requireNonNull(getActivity()).getResources().getString(R.string.security_code_hint));
                setMaxLimitEditText(5);
                tvInstructions.setText(getResources().getString(R.string.enter_captcha_instruction));
                // The captcha is shown in its own WebView beside the input. The row is split with
                // weights 0.7 and 0.27 out of a sum of 1.0.
                captchaImage.loadUrl(getResources().getString(R.string.captcha));
                captchaImage.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
                params.weight = 0.7f;
                etInputText.setLayoutParams(params);
                etInputText.setPadding(10, 0, 0, 20);
                LinearLayout.LayoutParams captchaParams = (LinearLayout.LayoutParams) captchaImage.getLayoutParams();
                captchaParams.weight = 0.27f;
                captchaImage.setLayoutParams(captchaParams);
                llInputView.setWeightSum(1.0f);
                // Text input type so letters can be typed; the UID step used a number pad.
                etInputText.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                Log.i(LOG_TAG," qtuid: " + qtUid);
                // On failure, a length up to 12 is treated as an attempted Aadhaar number and
                // anything longer as a VID; for example, 14 digits show Invalid VID.
                if (qtUid.length()<=12) {
                    etInputText.setError("Invalid Aadhaar number");
                } else {
                    etInputText.setError("Invalid VID");
                }
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
            String securityCode = etInputText.getText().toString();

            // The state stays on captcha after this branch. It moves to share code only when the
            // page reports that an OTP was sent, through handleUidaiWebError and onRequestOTP. The
            // code is written into the page, and a script from a string resource presses the
            // page's button.
            if (ZoopStringUtils.isNotNullOrEmpty(securityCode) && (securityCode.length() == 5)) {
                Log.i(LOG_TAG," captcha: " + securityCode);
                Log.i(LOG_TAG," mode00: " + zoopAssistiveModeState);
                llInputView.setVisibility(View.GONE);
                hideKeyboard();
                uidaiWebView.loadUrl("javascript:window(document.getElementById('security_code').value =\"" + securityCode + "\");");
                uidaiWebView.loadUrl(getResources().getString(R.string.share_code_btn_click));
                llWebViewLoader.setVisibility(View.VISIBLE);

                // Reset values for share code view
                setMaxLimitEditText(4);
                // While the page is submitting, the input is pre-shaped for the share-code step: a
                // 4-character cap, full width, and the captcha view hidden.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
                params.weight = 1.0f;
                tvTimerInstr.setText(getString(R.string.zoopTimerInstrShare));
                etInputText.setLayoutParams(params);
                etInputText.setPadding(10, 0, 0, 25);
                llInputView.setWeightSum(1.0f);
                captchaImage.setVisibility(View.GONE);
            } else {
                Log.i(LOG_TAG," captcha: " + securityCode);
                etInputText.setError("Invalid Captcha");
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest())) {
            String shareCode = etInputText.getText().toString();
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (ZoopStringUtils.isNotNullOrEmpty(shareCode) && shareCode.length() == 4) {
                Log.i(LOG_TAG," share code length: " + shareCode.length());
                Log.i(LOG_TAG," mode00: " + zoopAssistiveModeState);
                // This branch fills the page's zipcode field but presses nothing; the next button
                // press happens in the OTP step.
                uidaiWebView.loadUrl("javascript:window(document.getElementsByName('zipcode')[0].value =\"" + shareCode + "\");");
                etInputText.getText().clear();
                ivSubmitText.setText("Submit");
                // Because the state moves to OTP here, before any page reply, onPageFinished keeps
                // the loader up and the input hidden on later page loads.
                zoopAssistiveModeState = ZoopAssitiveModeState.OTP_VIEW.getRequest();
                etInputText.setPadding(10, 0, 0, 25);

                setMaxLimitEditText(6);
                tvTimerInstr.setText(getString(R.string.zoopTimerInstr));
                etInputText.setHint(Objects.requireNonNull(getActivity()).getResources().getString(R.string.otp_hint));
                tvInstructions.setText(getResources().getString(R.string.enter_otp_code_instruction));
                etInputText.requestFocus();
            } else {
                Log.e(LOG_TAG," share code err, length: " + shareCode.length());
                etInputText.setError("Invalid 4 digit share code");
            }

        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
            String otp = etInputText.getText().toString();
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Exactly 6 characters are required. For example, 5 digits only set the error and keep
            // the OTP step, so the user can type again.
            if (ZoopStringUtils.isNotNullOrEmpty(otp) && otp.length() == 6) {
                Log.i(LOG_TAG," otp length: " + otp.length());
                etInputText.clearFocus();
                etInputText.setVisibility(View.GONE);
                hideKeyboard();
                if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility()==View.INVISIBLE) {
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    Log.i(LOG_TAG,"loader 0: " + llWebViewLoader.getVisibility());
                }
                // The OTP goes in quoted: as a numeric literal a leading 0 would be dropped or
                // read as octal.
                uidaiWebView.loadUrl("javascript:window(document.getElementsByName('totp')[0].value =\"" + otp + "\");");
                // Pressing the page's button makes it send a POST. shouldInterceptRequest answers
                // that POST with a synthetic download when post_counter is 1, and that download
                // starts the native fetch through the DownloadListener.
                uidaiWebView.loadUrl(getResources().getString(R.string.ripple_button_click));
                llInputView.setVisibility(View.GONE);
                tvTimer.setVisibility(View.GONE);
                tvTimerInstr.setVisibility(View.GONE);
                overlayProgressBar.setVisibility(View.VISIBLE);
                Log.i(LOG_TAG," mode02: " + zoopAssistiveModeState);
                if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility()==View.INVISIBLE) {
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    Log.i(LOG_TAG,"loader 1: " + llWebViewLoader.getVisibility());
                }
            } else {
                Log.e(LOG_TAG," otp err, length: " + otp.length());
                etInputText.setError("Invalid otp");
            }
        }
    }

    /**
     * Loads the offline-KYC page and installs the bridge, the download listener and the
     * WebViewClient that together drive the flow. These callbacks run on different threads and
     * share the fragment's fields and the static counters.
     */
    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast","CheckResult"})
    private void redirectToUidai() {
            String url = "https://resident.uidai.gov.in/offline-kyc";
            // Cache and history are cleared so that the page and its captcha are not served from
            // an earlier session.
            uidaiWebView.clearCache(true);
            uidaiWebView.clearHistory();
            uidaiWebView.loadUrl(url);
            // JavaScript and DOM storage are needed both for the page's own scripts and for the
            // javascript: URLs this class injects.
            uidaiWebView.getSettings().setJavaScriptEnabled(true);
            uidaiWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            uidaiWebView.getSettings().setDomStorageEnabled(true); //Enable support of DOM Storage
            uidaiWebView.getSettings().setUseWideViewPort(true);
            uidaiWebView.getSettings().setLoadWithOverviewMode(true);
            final WebAppInterface wai = new WebAppInterface(getActivity());
            // Exposed to the page as window.Android, the name every injected script uses to call
            // back into WebAppInterface. The same wai object is read by the download thread for
            // the OTP and the share code.
            uidaiWebView.addJavascriptInterface(wai, "Android");

            uidaiWebView.setDownloadListener(new DownloadListener() {
                @SuppressLint("StaticFieldLeak")
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            final String contentDisposition, final String mimeType,
                                            long contentLength) {
                    // Called when the WebView meets a download, here the synthetic attachment that
                    // shouldInterceptRequest returns for the OTP POST. The real file is fetched by
                    // downloadZip, not by the WebView.
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    // guessFileName builds a name from the URL, the Content-Disposition header and
                    // the mime type. Any double quotes are stripped so they do not end up in the
                    // file name.
                    fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    fileName = fileName.replaceAll("\"", "");
                    downloadMimeType = mimeType;
                    // The form is posted to the page URL itself, not to the URL of the intercepted
                    // response.
                    String uri = "https://resident.uidai.gov.in/offline-kyc";
                    String otpJS = getResources().getString(R.string.otp_js);
                    String zipcodeJS = getResources().getString(R.string.zip_code);
                    // These scripts are injected before the worker thread's pause, and wai.otp
                    // and wai.zipcode are only read after it.
                    uidaiWebView.loadUrl(otpJS);
                    uidaiWebView.loadUrl(zipcodeJS);
                    Log.d(LOG_TAG,"downloadlistener0: " + userAgent + " " + mimeType + " " + contentLength + " " + contentDisposition + " " + url);
                    Log.d(LOG_TAG,"Downloading file =========== " + fileName);
                    // downloadZip does blocking network and file I/O, so it runs on a new thread.
                    // If the sleep is interrupted, that is only logged and the download still
                    // runs.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            System.out.println("Thread Running");
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Log.e(LOG_TAG,"downloadListener err: " + e.getLocalizedMessage());
                            }
                            // An empty share code from the bridge falls back to a fixed four-digit
                            // value. The OTP is sent as received.
                            downloadZip(uri, userAgent, contentDisposition, mimeType, wai.otp, wai.zipcode.isEmpty() ? "4444" : wai.zipcode);
                            // After the download attempt, the page's first alert message, if any,
                            // is sent back through the bridge so that errors shown by the page
                            // reach handleUidaiWebError. post moves the WebView call onto the UI
                            // thread.
                            uidaiWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    uidaiWebView.loadUrl("javascript:window.Android.handleUidaiWebError(document.getElementsByClassName('alert-message')[0].innerText);");
                                }
                            });
                        }
                    };
                    thread.start();
                }
            });


            /*to keep webview in our app while loading URL*/
            uidaiWebView.setWebViewClient(new WebViewClient() {
                // Shows the loader at the start of every page load; onPageFinished hides it again
                // in every step except OTP.
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                        llWebViewLoader.setVisibility(View.VISIBLE);
                        Log.i(LOG_TAG,"loader 2: " + llWebViewLoader.getVisibility());
                    }
                }

                // Error callback with an int code. It reports to Sentry, swaps in the bundled
                // error page, and passes the code and description to the host as hand-built JSON.
                // The code is written inside quotes, so the host receives it as a string.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Sentry.capture("ZOOP_025" + errorCode + " -- stack\n " + description + " " + failingUrl);
                    uidaiWebView.loadUrl("file:///android_asset/error.html");

                    Log.i(LOG_TAG,"received webview error: " + errorCode + "; " + description);
                    downloadXmlListener.onDownloadError("{\"error_code\":" + "\"" + errorCode + "\"" + "," + "\n" + "\"sdk_response\":"
                            + "\"function error; " + description + "\"" + "}");
                }

                public void onLoadResource(WebView view, String url){
                }

                // Runs after every page load to refill the number field and restore the native UI
                // for the current step. The field is written on each finished load, whatever the
                // step.
                public void onPageFinished(WebView view, String url) {
                    swipe.setRefreshing(false);
                    Log.d(LOG_TAG,"guid: " + gUid + "_____||||_____ qtuid: " + qtUid);

                    // A 12-digit gUid is written as a bare numeric literal. Anything else,
                    // including a 16-digit VID or no number at all, goes through JSONObject.quote
                    // as a string.
                    if (ZoopStringUtils.isNotNullOrEmpty(gUid) && gUid.length() == 12) {
                        Log.i(LOG_TAG," guid: " + gUid);
                        view.loadUrl("javascript:window(document.getElementById('uid1').value =" + gUid + ");");
                    } else {
                        Log.i(LOG_TAG," qtuid: " + qtUid);
                        // Quoted, so a 16-digit VID is not rounded; no number gives an empty field.
                        view.loadUrl("javascript:window(document.getElementById('uid1').value =" + JSONObject.quote(qtUid) + ");");
                    }
                    // The page can finish loading after the fragment has left its activity; in
                    // that case no views are touched.
                    if (getActivity() != null) {
                        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The initial loading message is hidden once any page has finished
                                // loading.
                                tvLoadingMsg.setVisibility(View.GONE);
                                Log.i(LOG_TAG," mode0: " + zoopAssistiveModeState);
                                // In every step except OTP the loader is hidden here; the OTP
                                // branch below turns it back on.
                                if (!zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
                                    llWebViewLoader.setVisibility(View.GONE);
                                    Log.i(LOG_TAG," mode1: " + zoopAssistiveModeState);
                                }

                                // The UID and captcha steps show the input card and the keyboard,
                                // and setUpInputForState applies the hint, cap and layout. The
                                // share-code branch only reshapes the layout, because
                                // onShareCodeView handles its visibility.
                                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
                                    loadedWebView = view;
                                    Log.i(LOG_TAG," mode2: " + zoopAssistiveModeState);
                                    cvAssitiveModeView.setVisibility(View.VISIBLE);
                                    llInputView.setVisibility(View.VISIBLE);
                                    etInputText.setVisibility(View.VISIBLE);
                                    etInputText.requestFocus();
                                    ivSubmitText.setVisibility(View.VISIBLE);
                                    setUpInputForState();
                                    showKeyboard();
                                } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                                    cvAssitiveModeView.setVisibility(View.VISIBLE);
                                    llInputView.setVisibility(View.VISIBLE);
                                    etInputText.setVisibility(View.VISIBLE);
                                    etInputText.requestFocus();
                                    ivSubmitText.setVisibility(View.VISIBLE);
                                    setUpInputForState();
                                    showKeyboard();
                                } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest())) {
                                    captchaImage.setVisibility(View.GONE);
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
                                    params.weight = 1.0f;
                                    etInputText.setLayoutParams(params);
                                    llInputView.setWeightSum(1.0f);
                                    Log.i(LOG_TAG," mode3: " + zoopAssistiveModeState);
                                } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
                                    // In the OTP step, the input and keyboard stay hidden and the
                                    // loader is forced back on.
                                    captchaImage.setVisibility(View.GONE);
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
                                    params.weight = 1.0f;
                                    etInputText.setLayoutParams(params);
                                    llInputView.setVisibility(View.GONE);
                                    hideKeyboard();
                                    Log.i(LOG_TAG," mode4: " + zoopAssistiveModeState);
                                    if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                        llWebViewLoader.setVisibility(View.VISIBLE);
                                        Log.i(LOG_TAG,"loader 2: " + llWebViewLoader.getVisibility());
                                    }
                                }
                            }
                        });
                    }
                }

                // This overload is also called for failed subresources, not only the main page.
                // Each call is reported to Sentry; only a failed main page ends with a 400 result
                // and the activity finishing. errDesc and errTitle are only logged.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    int errorCode = error.getErrorCode();
                    String errDesc = "";
                    String errTitle = "";
                    if (errorCode == ERROR_AUTHENTICATION) {
                        errDesc = "User authentication failed on server";
                        errTitle = "Auth Error";
                    } else if (errorCode == ERROR_TIMEOUT) {
                        errDesc = "The server is taking too much time to communicate. Try again later.";
                        errTitle = "Connection Timeout";
                    } else if (errorCode == ERROR_TOO_MANY_REQUESTS) {
                        errDesc = "Too many requests during this load";
                        errTitle = "Too Many Requests";
                    } else if (errorCode == ERROR_UNKNOWN) {
                        errDesc = "Generic error";
                        errTitle = "Unknown Error";
                    } else if (errorCode == ERROR_BAD_URL) {
                        errDesc = "Check entered URL..";
                        errTitle = "Malformed URL";
                    } else if (errorCode == ERROR_CONNECT) {
                        errDesc = "Failed to connect to the server";
                        errTitle = "Connection";
                    } else if (errorCode == ERROR_FAILED_SSL_HANDSHAKE) {
                        errDesc = "Failed to perform SSL handshake";
                        errTitle = "SSL Handshake Failed";
                    } else if (errorCode == ERROR_HOST_LOOKUP) {
                        errDesc = "Server or proxy hostname lookup failed";
                        errTitle = "Host Lookup Error";
                    } else if (errorCode == ERROR_PROXY_AUTHENTICATION) {
                        errDesc = "User authentication failed on proxy";
                        errTitle = "Proxy Auth Error";
                    } else if (errorCode == ERROR_REDIRECT_LOOP) {
                        errDesc = "Too many redirects";
                        errTitle = "Redirect Loop Error";
                    } else if (errorCode == ERROR_UNSUPPORTED_AUTH_SCHEME) {
                        errDesc = "Unsupported authentication scheme (not basic or digest)";
                        errTitle = "Auth Scheme Error";
                    } else if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
                        errDesc = "Unsupported URI scheme";
                        errTitle = "URI Scheme Error";
                    } else if (errorCode == ERROR_FILE) {
                        errDesc = "Generic file error";
                        errTitle = "File";
                    } else if (errorCode == ERROR_FILE_NOT_FOUND) {
                        errDesc = "File not found";
                        errTitle = "File";
                    } else if (errorCode == ERROR_IO) {
                        errDesc = "The server failed to communicate. Try again later.";
                        errTitle = "IO Error";
                    }
                    Log.d("----erRec", errDesc + " -Title-" + errTitle);
                    // getErrorCode and getDescription on WebResourceError exist from API 23, so
                    // both the Sentry report and the log check the version before using them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Sentry.capture("ZOOP_025" + error.getErrorCode() + " --   stack\n " + error.getDescription().toString() + "web view error");
                    } else {
                        Sentry.capture("ZOOP_025" + " --   stack\n " + "web view error");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.e(LOG_TAG,"received webview error: " + request.getMethod() + "; " + error.getErrorCode() + "; " + error.getDescription().toString());
                    } else {
                        Log.e(LOG_TAG,"received webview error: " + request.getMethod() + "; " + error.toString());
                    }

                    if (getActivity() != null && request.isForMainFrame()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The toast and the result text include the WebView's own description
                            // of the failure.
                            Toast.makeText(getActivity(), "Your Internet Connection May not be active Or " + error.getDescription().toString(), Toast.LENGTH_LONG).show();
                            qtSendResponseToUser("{\"internal_status\":\"ZOOP_025\",\"sdk_response\":\"Please check your internet connectivity " + error.getDescription().toString() + "\"}", 400);
                        } else {
                            Toast.makeText(getActivity(), "Your Internet Connection May not be active Or ", Toast.LENGTH_LONG).show();
                            qtSendResponseToUser("{\"internal_status\":\"ZOOP_025\",\"sdk_response\":\"Please check your internet connectivity " + "\"}", 400);
                        }
                    }
                }

                // Returning true cancels every navigation the page starts by link or redirect, so
                // the main page changes only through this class's loadUrl calls. POST submissions
                // are not passed to this callback, so the page's form posts still go out.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.i(LOG_TAG,"listener " +
                            " overide url ");
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    // Pages with an invalid certificate are never loaded
                    Log.e(LOG_TAG,"SSL Certificate error: " + error.getPrimaryError());
                    handler.cancel();
                }


                // Called on a WebView background thread for every request, subresources included,
                // so all view and WebView work is posted to the UI thread. In the captcha step
                // each request triggers a read of the page's alert message. That read is how the
                // OTP-sent or bad-captcha text reaches handleUidaiWebError.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                        uidaiWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(LOG_TAG," mode000: " + zoopAssistiveModeState);
                                // If the page has no alert-message element, [0] is undefined and
                                // the script throws in the page, so the bridge is not called until
                                // a message appears.
                                view.loadUrl("javascript:window.Android.handleUidaiWebError(document.getElementsByClassName('alert-message')[0].innerText);");
                            }
                        });
                    }
                    // Any POST hides the input and shows the loader. It then asks the page for its
                    // alert message and runs the uid_value script from resources.
                    if ("POST".equals(request.getMethod())) {
                        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                llInputView.setVisibility(View.GONE);
                                etInputText.setVisibility(View.GONE);
                                etInputText.clearFocus();
                                View view = getActivity().getCurrentFocus();
                                if (view != null) {
                                    view.clearFocus();
                                    hideKeyboard();
                                    Log.i(LOG_TAG," mode5: " + zoopAssistiveModeState);
                                }

                                if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                    llWebViewLoader.setVisibility(View.VISIBLE);
                                    Log.i(LOG_TAG,"loader 3: " + llWebViewLoader.getVisibility());
                                }
                            }

                        });

                        uidaiWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(LOG_TAG,"4 " + gUid);
                                if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                    llWebViewLoader.setVisibility(View.VISIBLE);
                                    Log.i(LOG_TAG,"loader 4: " + llWebViewLoader.getVisibility());
                                }

                                Log.i(LOG_TAG," mode001: " + zoopAssistiveModeState);
                                view.loadUrl("javascript:window.Android.handleUidaiWebError(document.getElementsByClassName('alert-message')[0].innerText);");
                                view.loadUrl(getResources().getString(R.string.uid_value));
                            }
                        });

                        Log.i(LOG_TAG,"downloadListener data0: " + post_counter);
                        // Trace of a fresh run: the captcha POST finds 0, goes to the else branch
                        // and raises the counter to 1. When the OTP-sent message arrives,
                        // onRequestOTP sets it to 1 again. The OTP POST then finds 1 and gets the
                        // synthetic reply below.
                        if (post_counter == 1) {
                            try {
                                Log.i(LOG_TAG," mode6: " + zoopAssistiveModeState);
                                uidaiWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                            llWebViewLoader.setVisibility(View.VISIBLE);
                                            Log.i(LOG_TAG,"loader 5: " + llWebViewLoader.getVisibility());
                                        }

                                        ivSubmitText.setVisibility(View.INVISIBLE);
                                    }
                                });
                                // A 200 reply with an empty body, a zip mime type and an
                                // attachment Content-Disposition. Returning it means the WebView
                                // does not send the page's own request; it hands this reply to the
                                // DownloadListener instead of rendering it.
                                Map<String, String> resp_headers = new HashMap<String, String>();
                                resp_headers.put("Content-Disposition", "attachment; filename=" + fileName);
                                ByteArrayInputStream emptyBody = new ByteArrayInputStream("".getBytes());
                                return new WebResourceResponse("application/zip", "Binary", 200, "HTTP OK", resp_headers, emptyBody);

                            } catch (Exception e) {
                                Log.e(LOG_TAG,"function error: " + e.getMessage());
                                downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_007\"," + "\n" + "\"sdk_response\":" + "\"function error; " + e.getMessage() + "\"" + "}");
                            }
                            // Reached only if building the reply threw; the host gets a
                            // function-error JSON, and the request then goes ahead normally.
                            return super.shouldInterceptRequest(view, request);
                        } else {

                            // The counter is raised on this background thread and checked later on
                            // the UI thread. Any value above 1 at that point is reported to the
                            // host as a failed KYC xml download.
                            post_counter++;
                            try {
                                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (llWebViewLoader.getVisibility()==View.GONE || llWebViewLoader.getVisibility()==View.INVISIBLE){
                                            llWebViewLoader.setVisibility(View.VISIBLE);
                                        }
                                        if(post_counter>1){
                                            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_008\"," + "\n" + "\"sdk_response\":" + "\"Download KYC xml failed\"" + "}");
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(LOG_TAG,"function error: " + e.getMessage());
                                downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_007\"," + "\n" + "\"sdk_response\":" + "\"function error; " + e.getMessage() + "\"" + "}");
                            }
                            return super.shouldInterceptRequest(view, request);
                        }
                    }
                    return super.shouldInterceptRequest(view, request);
                }
            });
    }

    /**
     * Configures the single input for the current step: input type, hint, character cap (16, 5, 4
     * or 6), instruction text and layout weights. Only the captcha step loads the captcha image
     * and splits the row 0.7 to 0.27.
     */
    private void setUpInputForState() {
        if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            captchaImage.setVisibility(View.GONE);
            etInputText.setHint(this.getResources().getString(R.string.uid_hint));
            setMaxLimitEditText(16);
            tvInstructions.setText(getResources().getString(R.string.aadhar_number_enter_instruction));
            llInputView.setWeightSum(1.0f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
            params.weight = 1.0f;
            etInputText.setLayoutParams(params);
            llInputView.setWeightSum(1.0f);
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
            captchaImage.loadUrl(getResources().getString(R.string.captcha));
            captchaImage.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
            params.weight = 0.7f;
            etInputText.setLayoutParams(params);
            etInputText.setPadding(10, 0, 0, 20);
            LinearLayout.LayoutParams captchaParams = (LinearLayout.LayoutParams) captchaImage.getLayoutParams();
            captchaParams.weight = 0.27f;
            captchaImage.setLayoutParams(captchaParams);
            llInputView.setWeightSum(1.0f);
            etInputText.setInputType(InputType.TYPE_CLASS_TEXT);
            setMaxLimitEditText(5);
            etInputText.setHint(this.getResources().getString(R.string.security_code_hint));
            tvInstructions.setText(getResources().getString(R.string.enter_captcha_instruction));
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest())) {
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            captchaImage.setVisibility(View.GONE);
            etInputText.setHint(this.getResources().getString(R.string.share_code_hint));
            setMaxLimitEditText(4);
            tvInstructions.setText(getResources().getString(R.string.enter_share_code_instruction));
            llInputView.setWeightSum(1.0f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
            params.weight = 1.0f;
            etInputText.setLayoutParams(params);
            llInputView.setWeightSum(1.0f);
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            captchaImage.setVisibility(View.GONE);
            etInputText.setHint(this.getResources().getString(R.string.otp_hint));
            setMaxLimitEditText(6);
            tvInstructions.setText(getResources().getString(R.string.enter_otp_code_instruction));
            llInputView.setWeightSum(1.0f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
            params.weight = 1.0f;
            etInputText.setLayoutParams(params);
            llInputView.setWeightSum(1.0f);
        }
    }

    /**
     * Any API error ends the flow: the error JSON becomes the result with code 400, and the
     * activity finishes.
     */
    @Override
    public void onApiErrorResult(JSONObject error) {
        Log.e(LOG_TAG,error.toString());
        Log.e(LOG_TAG,"errorlevel 1: " + error);
        qtSendResponseToUser(error.toString(), 400);
        llWebViewLoader.setVisibility(View.GONE);
    }

    /**
     * Picks the ending from the parsed reply. face_match Y together with transaction_status 21
     * calls the host's openFmFragment; status 5 finishes with code 200; anything else finishes
     * with 400. For example, face_match N with status 21 gives 400. A missing field throws
     * JSONException, which finishes with 400 and its message.
     */
    @Override
    public void onApiSuccessResult(JSONObject parsedXmlJson) {
        Log.d(LOG_TAG,parsedXmlJson.toString());
        try {
            if (parsedXmlJson.getString("face_match").equalsIgnoreCase("Y") && parsedXmlJson.getInt("transaction_status") == 21) {
                downloadXmlListener.openFmFragment();
            } else if(parsedXmlJson.getInt("transaction_status") == 5){
                qtSendResponseToUser(parsedXmlJson.toString(), 200);
            }
            else {
                qtSendResponseToUser(parsedXmlJson.toString(), 400);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            qtSendResponseToUser(e.getLocalizedMessage(), 400);
        }
    }

    /**
     * This overload only hides the loader.
     */
    @Override
    public void onApiSuccessResult(JSONObject success, String uid) {
        llWebViewLoader.setVisibility(View.GONE);
    }

    /**
     * The countdown refers to this fragment's views; cancelling it stops onTick and onFinish from
     * running after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (otpTimer != null) {
            otpTimer.cancel();
        }
    }

    /**
     * The host activity must implement DownloadXmlListener, otherwise attaching throws.
     * xmlEventListener points back at this fragment, so the bridge and the download thread reach
     * onRequestOTP and onXmlDownloadFinished through that interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DownloadXmlListener) {
            downloadXmlListener = (DownloadXmlListener) context;
            if (this instanceof XmlEventListener) {
                xmlEventListener = this;
            } else {
                throw new RuntimeException(this.toString()
                        + " must implement AfterResultDisplayedListener");
            }
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement AfterResultDisplayedListener");
        }
    }

    /**
     * Clears the host reference taken in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        downloadXmlListener = null;
    }

    @Override
    public void onXmlDownloadFinished(String shareCode, String qtEnv) {
        // if the downloaded file exists, encode it to base64, build the json request and send it to the zoop api
        Log.i(LOG_TAG," mode8: " + zoopAssistiveModeState);
        // The file is looked up from the transaction id alone. A null result reports a
        // file-not-found error, and an empty share code reports an invalid-share-code error; in
        // both cases nothing is sent.
        File xmlFile = ZoopValidationUtils.getXmlfile(getActivity(), qtTransactionId);

        if (xmlFile != null) {
            if(ZoopStringUtils.isNotNullOrEmpty(shareCode)) {
                //prepare json
                ApiResultController qtResponseHandler = new ApiResultController();
                // The request URL is the environment host, followed by the gateway offline-aadhaar
                // path and the transaction id.
                String reqUrl = "https://" + qtEnv + "/gateway/offline-aadhaar/" + qtTransactionId;
                Log.i(LOG_TAG,qtEnv + qtTransactionId);
                Log.d(LOG_TAG,"url: " + reqUrl);

                //encode to base64
                String encodedFile = ZoopValidationUtils.encodeFileToBase64Binary(xmlFile);
                // Line breaks are stripped so the base64 text is one unbroken string inside the
                // request JSON.
                String base64XmlFile = encodedFile.replace("\n", "").replace("\r", "");
                Log.d(LOG_TAG,"final base64 xml file: " + base64XmlFile.length() + " chars");

                //build req json
                JSONObject reqJson = ZoopValidationUtils.reqJson(base64XmlFile, shareCode, qtRegisteredEmail, qtRegisteredMobile);
                // Passing this fragment as the ApiResultContainer sends the reply to
                // onApiSuccessResult or onApiErrorResult. The loader stays up in the meantime.
                qtResponseHandler.getService(getActivity(), this, 1, reqUrl, reqJson, null);
                Log.d(LOG_TAG,"url: " + reqUrl);
                Log.d(LOG_TAG,"reqJson built");
                if (llWebViewLoader.getVisibility() == View.GONE) {
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    Log.i(LOG_TAG,"loader 21: " + llWebViewLoader.getVisibility());
                }
            }else{
                downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_009\"," + "\n" + "\"sdk_response\":" + "\"Share code is invalid.\"" + "}");
            }
        } else {
            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_010\"," + "\n" + "\"sdk_response\":" + "\"File not found\"" + "}");
        }
    }

    /**
     * Sets the share-code state, shows the input and starts a 5-minute countdown (300000 ms,
     * ticking every 1000 ms). When it runs out, the input is hidden and retry/cancel are shown.
     * A countdown still running from an earlier call is cancelled first, and onDestroy cancels it.
     */
    private void onShareCodeView() {
        if (getActivity() != null) {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reset values for share code view
                    zoopAssistiveModeState = ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest();
                    tvTimer.setVisibility(View.VISIBLE);
                    tvTimerInstr.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        if (otpTimer != null) {
                            otpTimer.cancel();
                        }
                        otpTimer = new CountDownTimer(300000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                // Formats the remaining time as mm:ss. For example, 185000 ms
                                // gives 185000 / 60000 = 3 minutes and (185000 % 60000) / 1000 = 5
                                // seconds, shown as 03:05.
                                tvTimer.setText(checkDigit((int) (millisUntilFinished / 60000)) + ":" + checkDigit((int) ((millisUntilFinished % 60000) / 1000)));
                            }

                            public void onFinish() {
                                tvTimer.setText(R.string.zoop_init_timer);
                                tvTimerInstr.setText(R.string.tv_timer_finish);
                                ivSubmitText.setVisibility(View.GONE);
                                etInputText.setVisibility(View.GONE);
                                etInputText.clearFocus();
                                llOnTimerFinish.setVisibility(View.VISIBLE);
                                llInputView.setVisibility(View.GONE);
                                hideKeyboard();

                            }
                        }.start();
                    }
                    // The card and input become visible again after the captcha step hid them. The
                    // field is emptied so the captcha text does not remain in it.
                    cvAssitiveModeView.setVisibility(View.VISIBLE);
                    llInputView.setVisibility(View.VISIBLE);
                    etInputText.setVisibility(View.VISIBLE);
                    etInputText.getText().clear();
                    etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    tvInstructions.setVisibility(View.GONE);
                    tvInstructions.setText(getResources().getString(R.string.enter_share_code_instruction));
                    etInputText.setHint(Objects.requireNonNull(getActivity()).getResources().getString(R.string.share_code_hint));
                    // The keyboard is requested only when the field lacks focus, because
                    // showKeyboard toggles the keyboard and could close one that is already open.
                    if (!etInputText.hasFocus()) {
                        Log.i(LOG_TAG,"focus0: " + etInputText.hasFocus());
                        etInputText.requestFocus();
                        showKeyboard();
                    }

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
                    params.weight = 1.0f;
                    etInputText.setLayoutParams(params);
                    llInputView.setWeightSum(1.0f);

                    // The state was set to share code at the start of this runnable, so the
                    // 4-character cap is the one applied.
                    if (zoopAssistiveModeState.equals(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest())) {
                        setMaxLimitEditText(4);
                    } else if (zoopAssistiveModeState.equals(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
                        setMaxLimitEditText(6);
                    }
                    captchaImage.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Called from the bridge thread when the page reports that an OTP was sent. It sets the POST
     * counter to the given value (1 in every call from this class), so the next POST, the OTP
     * submission, is answered with the synthetic download. It then moves to the share-code step,
     * and onShareCodeView does the view work on the UI thread.
     */
    @Override
    public void onRequestOTP(String uid, int postCounter) {
        post_counter = postCounter;
        Log.d(LOG_TAG,"handleUidaiPageData: " + gUid + "___|||||||___" + post_counter);
        zoopAssistiveModeState = ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest();
        Log.i(LOG_TAG," mode7: " + zoopAssistiveModeState);
        onShareCodeView();
    }

    // Hide keyboard
    public void hideKeyboard() {
        // Acts only when some view has focus: that view loses focus, and its window token is used
        // to hide the soft keyboard. With no focused view, nothing happens.
        if (getActivity() != null) {
            View view = Objects.requireNonNull(getActivity()).getCurrentFocus();
            if (view != null) {
                view.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * toggleSoftInput flips the keyboard's current state rather than forcing it open.
     */
    public void showKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Pads values up to 9 with a leading zero, so 5 gives 05 and 12 stays 12.
     */
    public String checkDigit(int number) {
        return number <= 9 ? "0" + number : String.valueOf(number);
    }

    /**
     * Runs on the download thread and repeats the OTP submission itself. It POSTs the form with
     * the WebView's cookies and user agent, saves the reply as the archive, then hands control to
     * onXmlDownloadFinished. Every outcome reaches the views or the host through runOnUiThread.
     */
    public void downloadZip(String url_str, String userAgent, String contentDisposition, String mimeType, String otp, String zipcode) {
        try {
            // Proceeds only when shared external storage is mounted; otherwise the user gets a
            // toast and the host gets a no-storage error.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                fileName = URLUtil.guessFileName(url_str, contentDisposition, mimeType);
                fileName = fileName.replaceAll("\"", "");
                // The file is saved in the app's external downloads folder, inside a subfolder
                // named after the transaction id.
                File path = Objects.requireNonNull(getActivity()).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File folder = new File(path, qtTransactionId);
                File f = new File(folder, fileName);
                // Read and write access are granted to the app's own package on the URI that
                // getOutputMediaFileUri builds for this file.
                Objects.requireNonNull(getActivity()).grantUriPermission(getContext().getPackageName(), ZoopCameraUtils.getOutputMediaFileUri(getContext(), f), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Objects.requireNonNull(getActivity()).grantUriPermission(getContext().getPackageName(), ZoopCameraUtils.getOutputMediaFileUri(getContext(), f), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (!folder.exists())
                    folder.mkdir();
                URL url = new URL(url_str);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // Read timeout is 10 s and connect timeout is 60 s. A timeout surfaces as
                // SocketTimeoutException and is reported as a connectivity problem.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(60000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Cookies are copied from the WebView so the POST runs in the same site session
                // that served the captcha and the share code.
                String cookies = CookieManager.getInstance().getCookie(url_str);
                connection.setRequestProperty("Cookie", cookies);
                connection.setRequestProperty("User-Agent", userAgent);
                // Requesting identity encoding keeps the body uncompressed, so the bytes written
                // to disk are exactly what the server sends.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Form fields in sending order; getQuery turns them into, for example,
                // task=valOtp&boxchecked=0&zipcode=1234&totp=123456.
                List<AbstractMap.SimpleEntry> params = new ArrayList<>();
                params.add(new AbstractMap.SimpleEntry("task", "valOtp"));
                params.add(new AbstractMap.SimpleEntry("boxchecked", 0));
                params.add(new AbstractMap.SimpleEntry("zipcode", zipcode));
                params.add(new AbstractMap.SimpleEntry("totp", otp));

                // The body is written and closed first; getResponseCode and getInputStream then
                // read the reply.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(params));
                writer.close();
                os.close();
                connection.connect();
                Log.d(LOG_TAG,"=======status code: " + connection.getResponseCode());
                Log.d(LOG_TAG,"=======status message: " + connection.getResponseMessage());

                long total = 0;
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(f);
                // Copies the body in 10240-byte chunks until read returns -1, and total adds up
                // the bytes written.
                byte data[] = new byte[10240];
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                int lengthOfFile = connection.getContentLength();
                System.out.println("File length: " + lengthOfFile);
                if (lengthOfFile >= -1) {
                    Log.d("--->lengthOfFile", lengthOfFile + "");
                    // On the UI thread the download is marked done, and onXmlDownloadFinished
                    // receives the share code that was posted and the environment from the
                    // arguments.
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivSubmitText.setVisibility(View.INVISIBLE);
                            isXmlFileDownloaded = true;
                            xmlEventListener.onXmlDownloadFinished(zipcode, qtEnvironment);
                            if (llWebViewLoader.getVisibility() == View.GONE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i(LOG_TAG,"loader 22: " + llWebViewLoader.getVisibility());
                            }
                        }
                    });
                } else {
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void run() {
                            if (llWebViewLoader.getVisibility() == View.GONE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i(LOG_TAG,"loader 23: " + llWebViewLoader.getVisibility());
                            }
                            Log.e(LOG_TAG,"Error Downloading xml on phone as file length is below expected");
                            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_015\"," + "\n" + "\"sdk_response\":" + "\"Error downloading xml on phone.\"" + "}");
                        }
                    });

                }
            } else {
                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Error downloading xml on your phone.", Toast.LENGTH_LONG).show();
                        Log.e(LOG_TAG,"Error Downloading xml on phone as no storage directory was found");
                        downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_016\"," + "\n" + "\"sdk_response\":" + "\"Error Downloading xml on phone; no storage directory was found\"" + "}");
                    }
                });
            }
        } catch (SocketTimeoutException e) {
            // A timeout is reported to Sentry and to the host with a connectivity message. Any
            // other failure gets a download-failed message, including a reply of 400 or above, for
            // which getInputStream throws.
            Sentry.capture("ZOOP_017- " + e.getMessage() + " -- stack\n " + e.fillInStackTrace().toString());

            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("Download Error: ", Log.getStackTraceString(e));
                    downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_017\"," + "\n" + "\"sdk_response\":" + "\"Please check your internet connectivity; " + e.getMessage() + "\"" + "}");
                }
            });
        } catch (Exception e) {
            Sentry.capture("ZOOP_017- " + e.getMessage() + " -- stack\n " + e.fillInStackTrace().toString());
            // The host is told only when the fragment still has an activity.
            if (getActivity() != null) {
                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void run() {
                        Log.e("Download Error: ", Log.getStackTraceString(e));
                        downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_017\"," + "\n" + "\"sdk_response\":" + "\"download zip failed; " + e.getMessage() + "\"" + "}");
                    }
                });
            }
        }
    }

    private void editTextMaxLength(int maxLength) {
        setMaxLimitEditText(maxLength);
    }

    // Send response to customer's module
    public void qtSendResponseToUser(String response, int resultType) {
        // Ends the flow: the response text and the request type go into the result intent,
        // resultType becomes the activity's result code (200 or 400 in this class), and the host
        // activity finishes. The fragment must be attached, because requireNonNull throws
        // otherwise.
        Log.d(LOG_TAG,"sending data: " + response + " " + resultType);
        Intent backIntent = new Intent();
        backIntent.putExtra("ZOOP_RESULT", response);
        backIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
        Objects.requireNonNull(getActivity()).setResult(resultType, backIntent);
        getActivity().finish();
    }

    /**
     * Builds an application/x-www-form-urlencoded body. Each key and value is UTF-8 URL-encoded
     * and pairs are joined with &, with none before the first. Values go through toString, so the
     * integer 0 becomes "0", and an empty list gives "".
     */
    private String getQuery(List<AbstractMap.SimpleEntry> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (AbstractMap.SimpleEntry pair : params) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getKey().toString(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue().toString(), "UTF-8"));
        }
        return result.toString();
    }

    private void getToast(String errorMessage) {
        Toast.makeText(getContext(), "Aadhaar Number cannot be more than 12 digits", Toast.LENGTH_SHORT).show();
    }

    public class WebAppInterface {
        Context mContext;
        /**
         * Latest values received from the page. The download thread reads otp and zipcode after
         * its sleep, and an empty zipcode triggers the fixed fallback.
         */
        String otp = "";
        String zipcode = "";
        String uid = "";

        WebAppInterface(Context context) {
            mContext = context;
        }

        /**
         * Stores the OTP value the page reports, both on the bridge and in the static copy, then
         * hides the submit button.
         */
        @JavascriptInterface
        public void processOTPHTML(String formData) {
            Log.i(LOG_TAG,"otp form data received");
            otp = formData;
            gotp = formData;
            // Bridge calls come on the WebView's JS thread, so the view is changed on the UI thread.
            ivSubmitText.post(new Runnable() {
                @Override
                public void run() {
                    ivSubmitText.setVisibility(View.INVISIBLE);
                }
            });
        }

        /**
         * Stores the share code the page reports; downloadZip posts it as the zipcode field.
         */
        @JavascriptInterface
        public void processZipCodeHTML(String formData) {
            Log.i(LOG_TAG,"zipcode form data received");
            zipcode = formData;
            gzipcode = formData;
        }

        /**
         * Overwrites gUid with what the page reports. onPageFinished writes that value into the
         * number field on the next load.
         */
        @JavascriptInterface
        public void getUID(String uidData) {
            uid = uidData;
            gUid = uidData;
            Log.e(LOG_TAG,"uid data0:  " + gUid);
        }

        /**
         * Sorts the page's first alert text by comparing it, ignoring case, with string resources
         * and one literal. Known errors become JSON errors for the host, while the OTP-sent text
         * and the two-attempts-left text move the flow forward instead. This runs on the bridge
         * thread, so the loader is first hidden through runOnUiThread.
         */
        @JavascriptInterface
        public void handleUidaiWebError(String error) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        llWebViewLoader.setVisibility(View.GONE);
                    }
                });
            }

            // The technical-issue, unlinked-mobile and invalid-number messages each go to the host
            // with a code and the page text as sdk_response. The unlinked-mobile and
            // invalid-number cases share one code.
            if (error.equalsIgnoreCase(getResources().getString(R.string.technical_issue_error))) {
                Log.e(LOG_TAG,"wvErr23: " + error);
                JSONObject technicalIssueErr = new JSONObject();
                try {
                    technicalIssueErr.put("error_code", "ZOOP_022");
                    technicalIssueErr.put("sdk_response", error);
                } catch (JSONException e) {
                    Log.e(LOG_TAG,e.getLocalizedMessage());
                    qtSendResponseToUser(e.getLocalizedMessage(), 400);
                }
                downloadXmlListener.onDownloadError(technicalIssueErr.toString());
            } else if (error.equalsIgnoreCase(getResources().getString(R.string.mobile_number_not_linked_error))) {
                Log.e(LOG_TAG,"wvErr20: " + gUid + error);
                JSONObject unlinkedPhoneErr = new JSONObject();
                try {
                    unlinkedPhoneErr.put("error_code", "ZOOP_020");
                    unlinkedPhoneErr.put("sdk_response", error);
                } catch (JSONException e) {
                    Log.e(LOG_TAG,e.getLocalizedMessage());
                    qtSendResponseToUser(e.getLocalizedMessage(), 400);
                }
                downloadXmlListener.onDownloadError(unlinkedPhoneErr.toString());
            } else if (error.equalsIgnoreCase(getResources().getString(R.string.invalid_uid_error))) {
                Log.e(LOG_TAG,"wvErr20: " + gUid + error);
                Log.e(LOG_TAG,"errorlevel 2: " + error);
                JSONObject invalidUidErr = new JSONObject();
                try {
                    invalidUidErr.put("error_code", "ZOOP_020");
                    invalidUidErr.put("sdk_response", error);
                } catch (JSONException e) {
                    Log.e(LOG_TAG,e.getLocalizedMessage());
                    qtSendResponseToUser(e.getLocalizedMessage(), 400);
                }
                downloadXmlListener.onDownloadError(invalidUidErr.toString());
            } else if (error.equalsIgnoreCase(getResources().getString(R.string.invalid_captcha_error))) {
                Log.e(LOG_TAG,"wvErr: " + gUid + post_counter + error);
                Log.e(LOG_TAG,"wvErr20: " + gUid + error);
                JSONObject inValidCaptchaErr = new JSONObject();
                try {
                    inValidCaptchaErr.put("error_code", "ZOOP_021");
                    inValidCaptchaErr.put("sdk_response", error);
                } catch (JSONException e) {
                    Log.e(LOG_TAG,e.getLocalizedMessage());
                    qtSendResponseToUser(e.getLocalizedMessage(), 400);
                }

                Log.i(LOG_TAG," mode9: " + zoopAssistiveModeState);
                // A bad captcha is acted on only in the captcha step. The input is hidden, the
                // loader is shown, and the host gets the error together with gUid through the
                // two-argument onDownloadError.
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            llWebViewLoader.setVisibility(View.VISIBLE);
                            llInputView.setVisibility(View.GONE);
                            etInputText.setVisibility(View.GONE);
                            etInputText.clearFocus();
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                view.clearFocus();
                                hideKeyboard();
                                Log.i(LOG_TAG," mode9.1: " + zoopAssistiveModeState);
                            }
                        }
                    });
                    downloadXmlListener.onDownloadError(inValidCaptchaErr.toString(), gUid);
                }
            } else if (error.equalsIgnoreCase(getResources().getString(R.string.otp_sent_to_mobile_message))) {
                Log.i(LOG_TAG,"wvOK: " + gUid + post_counter);
                Log.i(LOG_TAG," mode10: " + zoopAssistiveModeState);
                // An OTP-sent message during the captcha step moves the flow to share code. In the
                // OTP step it does so again only when the share code is prefilled; otherwise it
                // only logs.
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                    Log.i(LOG_TAG," mode11: " + zoopAssistiveModeState);
                    xmlEventListener.onRequestOTP(gUid, 1);
                }
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
                    if (isShareCodePrefill) {
                        xmlEventListener.onRequestOTP(gUid, 1);
                    } else {
                        if (llWebViewLoader != null ||
                                llWebViewLoader.getVisibility() == View.GONE ||
                                llWebViewLoader.getVisibility() == View.INVISIBLE) {
                            Log.i(LOG_TAG,"loader 12: " + llWebViewLoader.getVisibility());
                        }
                    }
                }
            } else if (error.equalsIgnoreCase("OTP/TOTP Fail 2 attempts remaining.")) {
                Log.d("--------ccc", "check");
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                    Log.i(LOG_TAG," mode11: " + zoopAssistiveModeState);
                    xmlEventListener.onRequestOTP(gUid, 1);
                }
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
                    if (isShareCodePrefill) {
                        xmlEventListener.onRequestOTP(gUid, 1);
                    } else {
                        if (llWebViewLoader.getVisibility()==View.GONE || llWebViewLoader.getVisibility()==View.INVISIBLE){
                            llWebViewLoader.setVisibility(View.VISIBLE);
                            Log.i(LOG_TAG,"loader 12: " + llWebViewLoader.getVisibility());
                        }
                    }
                }
            } else {
                // Any other text is passed to the host as a generic page error, with the text as
                // sdk_response.
                JSONObject errJson = new JSONObject();
                try {
                    errJson.put("error_code", "ZOOP_023");
                    errJson.put("sdk_response", error);
                } catch (JSONException e) {
                    Log.e(LOG_TAG,e.getLocalizedMessage());
                    qtSendResponseToUser(e.getLocalizedMessage(), 400);
                }
                downloadXmlListener.onDownloadError(errJson.toString());
                Log.e(LOG_TAG,"error data1:  " + error);
                Log.i(LOG_TAG,"wvErr1: " + gUid + post_counter);
            }
        }
    }

    /*Needs to be implemented by the host activity*/
    public interface DownloadXmlListener {
        /**
         * The one-argument onDownloadError receives page, timer and download errors as JSON text,
         * and the two-argument form is used for a bad captcha. openFmFragment is called after a
         * reply with face_match Y and status 21.
         */
        void onDownloadError(String error);
        void onDownloadError(String error, String guid);
        void openFmFragment();
    }
}
