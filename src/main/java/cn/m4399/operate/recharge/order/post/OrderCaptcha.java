/*
 * Dialog that makes the user type the text of a server-issued captcha image before a payment goes
 * on. The subclass learns the outcome through onCaptchaResult: 0 when verified, 1 when cancelled.
 * initContent loads the first image. loadCaptcha fetches the raw image and keeps the Set-Cookie
 * header that came with it. verifyCaptcha then sends the typed code with the user's uid, token and
 * that cookie, so the server can match the answer to the image. setLoading hides the confirm
 * button and animates a refresh icon while a request runs. A rejected answer brings a new image.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.RawResponse;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Result;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Captcha authenticator for payments.
 */
public abstract class OrderCaptcha extends ActionDialog {

    private TextView messageView;
    private EditText captchaEdit;
    /**
     * Set by the last image load that gave a valid result and sent back as the Cookie header on
     * verify; null until then.
     */
    private String cookie;

    public OrderCaptcha(Activity activity) {
        super(activity, new AbsDialog.DialogParams()
                .setContentLayout(ResourceHelper.layoutId("m4399_pay_order_catpcha_dialog"))
                .setWidth(ResourceHelper.dimenId("m4399_dialog_width_normal")));
        params.setNegativeButton(ResourceHelper.stringId("m4399_action_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports 1 before the dialog closes.
                        onCaptchaResult(1); // Cancel
                        dismiss();
                    }
                })
                .setPositiveButton(ResourceHelper.stringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only verify when the network is available
                                if (ContextChecker.isNetworkAvailable()) {
                                    verifyCaptcha();
                                } else {
                                    UiHelper.toast(ResourceHelper.stringId("m4399_pay_captcha_error_network"));
                                }
                            }
                        });
    }

    private void showMessageById(int id) {
        showMessage(ResourceHelper.getString(id));
    }

    /**
     * Showing a message also clears the typed code.
     */
    private void showMessage(String message) {
        TextView textView = findViewById(ResourceHelper.viewId("m4399_pay_captcha_message"));
        textView.setVisibility(View.VISIBLE);
        textView.setText(message);
        ((TextView) findViewById(ResourceHelper.viewId("m4399_pay_captcha_edt"))).setText("");
    }

    private void loadCaptcha() {
        // Earlier input and any message are cleared before a new image is requested.
        captchaEdit.setText("");
        ((TextView) findViewById(ResourceHelper.viewId("m4399_pay_captcha_message")))
                .setVisibility(View.INVISIBLE);
        setLoading(true);
        messageView.setText(ResourceHelper.stringId("m4399_pay_captcha_msg_requesting"));

        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        // The current time is sent with each request.
        params.put("time", String.valueOf(System.currentTimeMillis()));
        HttpRequest.create()
                .url("https://pay.example/sdk_pay_notify.php")
                .params(params)
                .requestRaw(new Callback<RawResponse>() {
                    @Override
                    public void onResult(Result<RawResponse> response) {
                        if (response.isSuccess()) {
                            CaptchaResult captcha = new CaptchaResult(response.data());
                            // The image and cookie are replaced only when both came back;
                            // otherwise the old image stays and an error message is shown.
                            if (captcha.isValid()) {
                                ImageView imageView =
                                        findViewById(ResourceHelper.viewId("m4399_pay_captcha_iv"));
                                imageView.setImageBitmap(captcha.image);
                                cookie = captcha.cookie;
                            } else {
                                showMessageById(ResourceHelper.stringId("m4399_pay_captcha_msg_request_failed"));
                            }
                        } else {
                            showMessageById(ResourceHelper.stringId("m4399_pay_captcha_msg_request_failed"));
                        }
                        // Loading ends on every outcome of the image request.
                        setLoading(false);
                    }
                });
    }

    private void verifyCaptcha() {
        CharSequence captchaCode = ((TextView) findViewById(ResourceHelper.viewId("m4399_pay_captcha_edt"))).getText();
        // The captcha must have at least 4 characters.
        if (TextUtils.isEmpty(captchaCode) || captchaCode.length() < 4) {
            showMessageById(ResourceHelper.stringId("m4399_pay_captcha_error_length"));
            return;
        }
        messageView.setText(ResourceHelper.stringId("m4399_pay_captcha_msg_validating"));
        setLoading(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("captcha", String.valueOf(captchaCode));

        UserInfo account = OperateCore.get().user();
        params.put("uid", account.uid);
        params.put("token", account.token);
        params.put("time", String.valueOf(System.currentTimeMillis()));
        HttpRequest.create()
                .url("https://pay.example/sdk_pay_notify.php")
                .params(params)
                .header("Cookie", cookie)
                .execute(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> response) {
                        JSONObject json = response.data().json();
                        // A missing "stat" defaults to "error", so only an explicit "success"
                        // passes.
                        if ("success".equals(json.optString("stat", "error"))) {
                            onCaptchaResult(0); // Succeeded
                            dismiss();
                            setLoading(false);
                        } else {
                            // A failed attempt gets a fresh image, whose answer ends the loading.
                            // The message is shown after loadCaptcha because loadCaptcha hides the
                            // message view.
                            loadCaptcha();
                            // The server's "msg" is shown, or the network error text when it is
                            // absent.
                            String text = json.optString("msg",
                                    ResourceHelper.getString(ResourceHelper.stringId("m4399_pay_captcha_error_network")));
                            showMessage(text);
                        }
                    }
                });
    }

    /**
     * Called with 0 after successful verification and 1 on cancel.
     */
    protected abstract void onCaptchaResult(int result);

    @Override
    protected void initContent() {
        messageView = findViewById(ResourceHelper.viewId("m4399_pay_captcha_message"));
        captchaEdit = findViewById(ResourceHelper.viewId("m4399_pay_captcha_edt"));
        // Focus is cleared from the input when the content is set up.
        captchaEdit.clearFocus();

        loadCaptcha();

        // Tapping the image asks for a new one.
        setClickListener(ResourceHelper.viewId("m4399_pay_captcha_iv"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });
    }

    private void setLoading(boolean loading) {
        // The confirm button is hidden while loading, so a second submit cannot start during a
        // request.
        setViewVisible(ResourceHelper.viewId("m4399_id_tv_positive"), !loading);
        ImageView imageView = findViewById(ResourceHelper.viewId("m4399_pay_refresh_refresh"));
        if (loading) {
            ProgressAnimator.start(imageView);
            setViewVisible(ResourceHelper.viewId("m4399_pay_refresh_refresh"), true);
        } else {
            setViewVisible(ResourceHelper.viewId("m4399_pay_refresh_refresh"), false);
            // The drawable is cleared once loading ends.
            imageView.setImageDrawable(null);
        }
    }

    static class CaptchaResult {
        Bitmap image;
        String cookie;

        public CaptchaResult(RawResponse response) {
            byte[] bytes = response.getBody();
            // decodeByteArray gives null for bytes that are not an image, which isValid then
            // rejects.
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            cookie = response.getHeaders().get("Set-Cookie");
        }

        boolean isValid() {
            // A result counts only with both a decoded image and a non-empty cookie.
            return image != null && !TextUtils.isEmpty(cookie);
        }
    }
}
