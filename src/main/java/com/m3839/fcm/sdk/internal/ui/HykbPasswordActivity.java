/*
 * Runs a password step of the youth-mode flow inside a screen that is reused for several steps,
 * picked by the "key_action" intent extra. Digits from the on-screen DigitKeyboard feed the
 * PasswordEditText; its full and incomplete callbacks turn the confirm controls on or off, and
 * handleConfirm then checks or stores the password in FcmPreferences and either opens the next
 * step or ends the flow. A two-entry step passes the first entry forward as the "key_password"
 * extra, so the confirm step compares the new input with it. In landscape a second layout adds a
 * keyboard panel and a mirror EditText, which every helper keeps in step with the main field.
 */
package com.m3839.fcm.sdk.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.fcm2.ActivityStack;
import app.fcm2.FcmManager;
import app.fcm2.FcmPreferences;
import app.fcm2.ScheduleTimer;
import app.fcm2.WorkSchedule;
import app.net.http.HttpUtils;
import app.resource.ResourceViews;
import app.listener.ConfirmClickListener;
import app.listener.CloseClickListener;
import app.listener.ExitClickListener;
import app.listener.ForgetPasswordClickListener;
import app.listener.PasswordClickListener;

import com.m3839.fcm.sdk.internal.widget.DigitKeyboard;
import com.m3839.fcm.sdk.internal.widget.PasswordEditText;

public class HykbPasswordActivity extends HykbBaseActivity implements DigitKeyboard.DigitKeyboardClickListener, PasswordEditText.PasswordFullListener {

    public PasswordEditText passwordEdit;
    public DigitKeyboard digitKeyboard;
    public TextView confirmButton;
    public ImageView closeButton;
    public TextView exitButton;
    public TextView titleView;
    public TextView contentView;
    public TextView forgetPasswordView;

    public LinearLayout keyboardLayout;
    /**
     * Together with keyboardLayout and confirmTextView, this is looked up only when the landscape
     * layout is in use, so it stays null in portrait; the helpers check either the orientation or
     * null before touching these.
     */
    public EditText dialogPasswordEdit;
    public TextView confirmTextView;
    /**
     * Read from FcmPreferences in onCreate with -1 as the fallback, which equals
     * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED. Only an exact SCREEN_ORIENTATION_LANDSCAPE
     * match turns on the landscape-only views.
     */
    public int orientation;
    /**
     * Selects the branch in handleConfirm and which views onCreate shows; the values used are
     * "set_password", "confirm_password", "modify_password", "set_new_password",
     * "confirm_new_password", "close_fcm", "continue_fcm" and "night_mode".
     */
    public String action;
    public String title;
    public String content;
    public String buttonText;
    /**
     * Holds the first entry of a two-entry step, so only the confirm steps read it; the other
     * steps launch the page with an empty string here.
     */
    public String password;

    /**
     * Each step starts a new instance of this same activity on top of the current one, so earlier
     * steps stay on the back stack until ActivityStack finishes them.
     */
    public static void launchPage(Activity activity, String action, String title, String content, String buttonText, String password) {

        Intent intent = new Intent(activity, HykbPasswordActivity.class);
        intent.putExtra("key_action", action);
        intent.putExtra("key_title", title);
        intent.putExtra("key_content", content);
        intent.putExtra("key_button_text", buttonText);
        intent.putExtra("key_password", password);
        activity.startActivity(intent);
    }

    @Override
    public void hideKeyboardLayout() {
        // The keyboard panel exists only in the landscape layout, so in portrait this does
        // nothing.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            keyboardLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Drawables are looked up by name at runtime with getIdentifier, so renaming the resource
     * would leave no compile-time error.
     */
    public void setConfirmEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);

        if (enabled) {
            confirmButton.setBackgroundResource(getResources().getIdentifier("hykb_bg_open_button", "drawable", getPackageName()));
        } else {
            confirmButton.setBackgroundResource(getResources().getIdentifier("hykb_bg_disable_button", "drawable", getPackageName()));
        }
    }

    public void setConfirmTextEnabled(boolean enabled) {
        // Null in portrait and also in landscape when the layout has no "tv_confirm" view.
        if (confirmTextView == null) {
            return;
        }

        confirmTextView.setEnabled(enabled);
        if (enabled) {
            confirmTextView.setBackgroundResource(getResources().getIdentifier("hykb_bg_keyboard_confirm_button_press", "drawable", getPackageName()));
        } else {
            confirmTextView.setBackgroundResource(getResources().getIdentifier("hykb_bg_keyboard_confirm_button_normal", "drawable", getPackageName()));
        }
    }

    public void copyPasswordToInput() {
        // The main field's whole text is copied rather than a single digit being appended, so
        // after each input the mirror matches it exactly.
        if(dialogPasswordEdit != null && orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            dialogPasswordEdit.setText(passwordEdit.getText().toString());
        }
    }

    public void clearInput(){
        if(dialogPasswordEdit != null && orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            dialogPasswordEdit.setText("");
        }
    }


    /**
     * Called when the confirm button is pressed. Each step that fails a check shows a toast and
     * clears both the main field and the landscape mirror, so the user can type again on the same
     * page.
     */
    public void handleConfirm() {
        // 获取用户输入的密码
        String inputPwd = passwordEdit.getText().toString();

        // 读取已保存的密码
        String savedPwd = (String) FcmPreferences.InstanceHolder.instance.getValue(this, "hykb_password", "");

        // Example: if nothing has been saved yet, typing the stored default (or the "3839"
        // fallback) counts as correct; once "1234" has been saved, only "1234" does.
        boolean passwordCorrect = false;

        String defaultPassword = (String) FcmPreferences.InstanceHolder.instance.getValue(this,"hykb_default_password","3839");


        // The default password opens the pages only until a personal password has been set.
        if (inputPwd.equals(savedPwd) || (TextUtils.isEmpty(savedPwd) && inputPwd.equals(defaultPassword))) {
            passwordCorrect = true;
        }

        switch (action) {
            // No check is made here; the entry goes forward as the "key_password" extra for the
            // confirm step to compare against.
            case "set_password":
                // 第一次输入密码后，跳转二次确认页面
                launchPage(this, "confirm_password", "确认密码", "启动青少年模式，需先设置独立密码", "下一步", inputPwd);
                break;
            case "confirm_password":
                // Compares the new input with the first entry that was passed forward, not with
                // the stored password.
                if (inputPwd.equals(password)) {
                    // 密码保存
                    FcmPreferences.InstanceHolder.instance.putValue(this, "hykb_password", inputPwd);

                    // The password is stored before FCM is started, so the following guide page
                    // opens with a password already in place.
                    FcmManager.InstanceHolder.instance.startFcm();
                    // 进入青少年模式引导页面
                    Intent intent = new Intent(this, HykbFcmNewModeActivity.class);
                    intent.putExtra("key_fcm_new", true);
                    intent.putExtra("key_fcm_is_open", true);
                    intent.putExtra("key_fcm_close_all_pre", true);
                    startActivity(intent);
                } else {
                    HttpUtils.showToastOnUiThread(this, "与第一次输入密码不一致");
                    passwordEdit.setText("");
                    clearInput();
                }
                break;
            // The old password must pass the check above before the new password can be entered.
            case "modify_password":
                // 修改密码第一步：输入旧密码
                if (passwordCorrect) {

                    // 跳转设置新密码页面
                    launchPage(this, "set_new_password", "请输入新密码", "", "下一步", "");
                } else {
                    HttpUtils.showToastOnUiThread(this, "密码输入错误，请重试");
                    passwordEdit.setText("");
                    clearInput();
                }
                break;
            case "set_new_password":
                // 输入新密码后，跳转二次确认新密码
                launchPage(this, "confirm_new_password", "再次输入新密码", "", "下一步", inputPwd);
                break;
            case "confirm_new_password":
                if (inputPwd.equals(password)) {
                    // 新密码保存
                    FcmPreferences.InstanceHolder.instance.putValue(this, "hykb_password", inputPwd);
                    // 返回默认设置页面
                    ActivityStack.getInstance().finishExcept(HykbFcmModeActivity.class);
                } else {
                    HttpUtils.showToastOnUiThread(this, "与第一次输入密码不一致");
                    passwordEdit.setText("");
                    clearInput();
                }
                break;
            // Undoes the running mode step by step: it stops the manager and sends event 1001,
            // marks the mode as off, sets today's stored long to zero, stops the timer, removes
            // the lifecycle callbacks and resets the stored orientation to -1. Only then are all
            // tracked activities closed.
            case "close_fcm":
                // 输入密码关闭青少年模式
                if (passwordCorrect) {
                    FcmManager fcmManager = FcmManager.InstanceHolder.instance;
                    fcmManager.stopFcm();
                    fcmManager.notifyEvent(1001, "close fcm");
                    FcmPreferences.InstanceHolder.instance.saveFcmOpen(fcmManager.activity, false);
                    String dateKey = WorkSchedule.Holder.instance.today();
                    FcmPreferences.InstanceHolder.instance.saveLong(fcmManager.activity, dateKey, 0L);
                    ScheduleTimer.getInstance().stop();
                    Activity fcmActivity = fcmManager.activity;
                    // The manager's activity can be null, so the callbacks are removed only when
                    // there is an activity whose application they can be removed from.
                    if (fcmActivity != null) {
                        fcmActivity.getApplication().unregisterActivityLifecycleCallbacks(fcmManager.lifecycleCallbacks);
                    }
                    FcmPreferences.InstanceHolder.instance.saveOrientation(this, -1);
                    ActivityStack.getInstance().finishAll();
                } else {
                    HttpUtils.showToastOnUiThread(this, "密码输入错误，请重试");
                    passwordEdit.setText("");
                    clearInput();
                }
                break;
            // The input fields are hidden on this page, so this branch checks nothing and only
            // opens the close_fcm page, where the password is actually checked.
            case "continue_fcm":
                // 继续青少年模式验证密码
                launchPage(this, "close_fcm", "关闭青少年模式", "请输入密码确认", "下一步", "");
                break;
        }
    }

    public void updateButtonsForMode() {
        // Covers every action except "continue_fcm" and "night_mode", so only the password-entry
        // pages get the fixed-size landscape button.
        if ("set_password".equals(action) || "confirm_password".equals(action)
                || "modify_password".equals(action) || "set_new_password".equals(action)
                || "confirm_new_password".equals(action) || "close_fcm".equals(action)) {
            setConfirmButtonLayout();
        }
    }

    public void bindConfirmClick() {
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && confirmTextView != null) {
            confirmTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In landscape the keyboard's own confirm key only hides the keyboard panel.
                    // It clears HttpUtils.lastClickTime so the next click is not checked against
                    // this one.
                    if (!HttpUtils.isFastClick()){
                        HttpUtils.lastClickTime = 0;
                        keyboardLayout.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    public void setConfirmButtonLayout() {
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            // A fixed 240 by 40 dp size with weight 0 stops the button from stretching within its
            // LinearLayout row.
            LinearLayout.LayoutParams layoutParamsBtn = new LinearLayout.LayoutParams(HttpUtils.dp2px(this, 240), HttpUtils.dp2px(this, 40));
            layoutParamsBtn.gravity = Gravity.CENTER;
            layoutParamsBtn.weight = 0;
            confirmButton.setLayoutParams(layoutParamsBtn);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is read and requested before super.onCreate and before setContentView,
        // because it decides which of the two layouts is inflated.
        orientation = FcmPreferences.InstanceHolder.instance.getOrientation(this, -1);
        setRequestedOrientation(orientation);

        super.onCreate(savedInstanceState);

        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            setContentView(getResources().getIdentifier("hykb_activity_password_land", "layout", getPackageName()));
        }
        else{
            setContentView(getResources().getIdentifier("hykb_activity_password", "layout", getPackageName()));
        }

        // 接收页面参数
        Intent intent = getIntent();
        action = intent.getStringExtra("key_action");
        title = intent.getStringExtra("key_title");
        content = intent.getStringExtra("key_content");
        buttonText = intent.getStringExtra("key_button_text");
        password = intent.getStringExtra("key_password");

        // 绑定控件
        closeButton = (ImageView) ResourceViews.findViewByName(this, getResources(), "btn_close", "id");
        titleView = (TextView) ResourceViews.findViewByName(this, getResources(), "tv_title", "id");
        contentView = (TextView) ResourceViews.findViewByName(this, getResources(), "tv_content", "id");
        confirmButton = (TextView) ResourceViews.findViewByName(this, getResources(), "btn_sure", "id");
        exitButton = (TextView) ResourceViews.findViewByName(this, getResources(), "tv_exit_game", "id");
        forgetPasswordView = (TextView) ResourceViews.findViewByName(this, getResources(), "tv_get_password", "id");
        passwordEdit = (PasswordEditText) ResourceViews.findViewByName(this, getResources(), "et_password", "id");
        digitKeyboard = (DigitKeyboard) ResourceViews.findViewByName(this, getResources(), "custom_key_board", "id");

        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            keyboardLayout = (LinearLayout) ResourceViews.findViewByName(this, getResources(), "ll_keyboard", "id");
            dialogPasswordEdit = (EditText) ResourceViews.findViewByName(this, getResources(), "et_dialog_password", "id");
            confirmTextView = (TextView) ResourceViews.findViewByName(this, getResources(), "tv_confirm", "id");
            if(confirmTextView != null){
                confirmTextView.setText("确认");
            }
        }

        // 设置标题和内容
        titleView.setText(title);
        contentView.setText(content);
        confirmButton.setText(buttonText);
        exitButton.setText("退出游戏");

        // On "continue_fcm" the entry fields and keyboard are hidden and the exit button is shown.
        // In landscape, the forget-password link is pushed to the right with a 14 dp top margin.
        if ("continue_fcm".equals(action)) {
            exitButton.setVisibility(View.VISIBLE);

            if (keyboardLayout != null) {
                keyboardLayout.setVisibility(View.GONE);
            }
            if (passwordEdit != null) {
                passwordEdit.setVisibility(View.GONE);
            }
            if (digitKeyboard != null) {
                digitKeyboard.setVisibility(View.GONE);
            }

            if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                LinearLayout.LayoutParams layoutParamsBtn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamsBtn.gravity = Gravity.RIGHT;
                layoutParamsBtn.topMargin = HttpUtils.dp2px(this, 14);
                forgetPasswordView.setLayoutParams(layoutParamsBtn);
                forgetPasswordView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        } else {
            exitButton.setVisibility(View.GONE);

            if (keyboardLayout != null) {
                keyboardLayout.setVisibility(View.VISIBLE);
            }
            if (passwordEdit != null) {
                passwordEdit.setVisibility(View.VISIBLE);
            }
            if (digitKeyboard != null) {
                digitKeyboard.setVisibility(View.VISIBLE);
            }
        }

        // 设置按钮或状态等样式
        updateButtonsForMode();

        // 找回密码文本处理
        if ("set_password".equals(action) || "confirm_password".equals(action) || "set_new_password".equals(action) || "confirm_new_password".equals(action)) {
            forgetPasswordView.setVisibility(View.GONE);
        } else {
            forgetPasswordView.setVisibility(View.VISIBLE);
            SpannableString spannableString = new SpannableString("忘记了？找回密码");
            // Span indices 4 to 8 cover the last four characters of the eight-character string, so
            // only the text after the question mark is clickable.
            spannableString.setSpan(new ClickableListenerSpan(
                            new ForgetPasswordClickListener(HykbPasswordActivity.this)),
                    4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            forgetPasswordView.setText(spannableString);
            forgetPasswordView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        digitKeyboard.setOnDigitKeyboardClickListener(this);

        passwordEdit.setOnPasswordFullListener(this);

        // Both pages without a close button also block the back key in onKeyDown, so the user
        // cannot leave them without going through the page's own buttons.
        if ("continue_fcm".equals(action) || "night_mode".equals(action)) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }

        closeButton.setOnClickListener(new CloseClickListener(HykbPasswordActivity.this));

        confirmButton.setOnClickListener(new ConfirmClickListener(HykbPasswordActivity.this));

        exitButton.setOnClickListener(new ExitClickListener(HykbPasswordActivity.this));

        // The field is made non-focusable so the system soft keyboard never opens, and text
        // selection is turned off. Input comes only from DigitKeyboard, while taps go to
        // PasswordClickListener.
        passwordEdit.setEnabled(true);
        passwordEdit.setFocusable(false);
        passwordEdit.setFocusableInTouchMode(false);
        passwordEdit.setClickable(true);
        passwordEdit.setOnClickListener(new PasswordClickListener(HykbPasswordActivity.this));
        HttpUtils.disableTextSelection(passwordEdit);

        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            dialogPasswordEdit.setEnabled(true);
            dialogPasswordEdit.setFocusable(false);
            dialogPasswordEdit.setFocusableInTouchMode(false);
            HttpUtils.disableTextSelection(dialogPasswordEdit);
        }

        bindConfirmClick();
    }

    @Override
    public void onDestroy() {
        // lastClickTime is shared through HttpUtils, so it is reset here so that no click time
        // from this page carries over to the next one.
        HttpUtils.lastClickTime = 0;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The digit keyboard gets the key event first. The back-key block below applies only when
        // the keyboard did not handle the event.
        boolean handled = digitKeyboard.handleKeyEvent(event);

        boolean shouldBlockBack = ("continue_fcm".equals(action) || "night_mode".equals(action))
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK;

        if (!handled) {
            if (shouldBlockBack) {
                // super.onKeyDown is skipped here, so the base class does not handle back on the
                // "continue_fcm" and "night_mode" pages.
                return false; // 拦截返回键
            }
            return super.onKeyDown(keyCode, event); // 其他按键正常处理
        }
        return handled;
    }

    @Override
    public void onDigitDelete() {
        passwordEdit.deleteDigit();
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            // The mirror is trimmed before its last character is removed; on empty text nothing is
            // removed, so deleting from an empty field does no harm.
            String currentText = dialogPasswordEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(currentText)) {
                String newText = currentText.substring(0, currentText.length() - 1);
                dialogPasswordEdit.setText(newText);
            }
        }
    }

    @Override
    public void onDigitInput(String digit) {
        // The digit is appended to the main field first, then its full text is copied to the
        // landscape mirror.
        passwordEdit.appendDigit(digit);
        copyPasswordToInput();
    }

    @Override
    public void onPasswordFull(String text) {
        // Called by PasswordEditText once the entry is full; onPasswordIncomplete below reverses
        // it, so the confirm controls are enabled only while the entry is complete.
        setConfirmEnabled(true);
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            setConfirmTextEnabled(true);
        }

    }

    @Override
    public void onPasswordIncomplete(String text) {
        setConfirmEnabled(false);
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setConfirmTextEnabled(false);
        }
    }

    /**
     * Turns a View.OnClickListener into a span, so the forget-password listener can serve as a
     * link inside the text.
     */
    static class ClickableListenerSpan extends ClickableSpan {
        public final View.OnClickListener listener;

        public ClickableListenerSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Drawn in a fixed green with no underline, instead of the TextPaint's default link
            // look.
            ds.setUnderlineText(false); // 去掉下划线
            ds.setColor(Color.parseColor("#23c268"));
        }
    }
}
