/*
 * Shows a maintenance notice whose HTML text comes from the "maintenance_content" argument and
 * whose single button ends the game. setupListeners relies on bindViews having found the views and
 * on setupViews having read the argument. It parses the HTML with a custom tag handler, recolours
 * every link without an underline, and opens a tapped link in the browser when its URL validates.
 * The button dismisses the dialog, reports 1102 to the session's InitUiCallback if one is set, and
 * exits the app.
 */
package sdk.ui.maintenance;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.net.http.HttpUtils;
import app.sdk.init.SdkSession;
import app.text.html.CustomTagHandler;
import app.text.html.BetterLinkMovementMethod;
import app.ui.dialog.BaseDialogFragment;

import com.m3839.sdk.common.widget.richtext.LineSpaceExtraTextView;

import sdk.callback.InitUiCallback;

public class MaintenanceDialogFragment extends BaseDialogFragment {
    public Button negativeButton;
    public LineSpaceExtraTextView contentView;
    public String maintenanceContent;

    @Override
    public String getLayoutName() {
        return "hykb_init_maintenance_dialog_fragment";
    }


    @Override
    public void bindViews(View dialogView) {
        // Ids are looked up by name at runtime, so the layout named by getLayoutName must contain
        // both.
        contentView = dialogView.findViewById(HttpUtils.getIdResId(getActivity(), "tv_maintenance_content"));
        negativeButton = dialogView.findViewById(HttpUtils.getIdResId(getActivity(), "dlg_btn_negative"));
        // A transparent highlight hides the background a pressed link would otherwise get.
        contentView.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public void loadData() {
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the error is reported, then the app exits.
                dismissAllowingStateLoss();
                InitUiCallback uiCallback = SdkSession.SingletonHolder.INSTANCE.uiCallback;
                if (null != uiCallback) {
                    uiCallback.onError(1102, "退出游戏");
                }
                HttpUtils.exitApp(getActivity());
            }
        });
    }

    @Override
    public void setupViews() {
        Bundle bundle = getArguments();
        // Arguments must be set before the dialog is shown, or getString is called on null here.
        maintenanceContent = bundle.getString("maintenance_content");
    }

    @Override
    public void setupListeners() {

        // Null or empty content leaves the text view as laid out.
        if (!TextUtils.isEmpty(maintenanceContent)) {
            String content = maintenanceContent;

            TextView[] normalTextViews = new TextView[] { contentView };
            BetterLinkMovementMethod urlMethodInstance = new BetterLinkMovementMethod();
            for (TextView text : normalTextViews) {
                text.setMovementMethod(urlMethodInstance);
            }
            // Returning true marks every tap as handled, so a URL that fails isValidUrl is simply
            // ignored.
            urlMethodInstance.setOnUrlClickListener(new BetterLinkMovementMethod.OnUrlClickListener() {
                @Override
                public boolean onUrlClick(TextView widget, String url) {
                    if (HttpUtils.isValidUrl(url)) {
                        HttpUtils.openUrlInBrowser(widget.getContext(), url);
                    }

                    return true;
                }
            });
            urlMethodInstance.unhighlight(contentView);

            // 用自定义的TagHandler解析HTML
            // Html handles <span> itself and drops rgb() colours, so spans reach the TagHandler
            // under another name, inside a body so that one at the very start closes in place.
            Spanned spanned = Html.fromHtml("<body>" + content.replaceAll("(?i)<(/?)span\\b", "<$1customspan"), null, new CustomTagHandler());

            // After the rewrite, "<SPAN style=...>x</span>" reaches the handler as "<customspan
            // style=...>x</customspan>". The \b leaves longer tag names such as "<spanx"
            // unchanged.
            LineSpaceExtraTextView textLinksView = contentView;

            // 创建一个新的SpannableStringBuilder来修改URLSpan
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spanned);
            URLSpan[] urls = spannableStringBuilder.getSpans(0, spanned.length(), URLSpan.class);

            // 默认的超链接颜色
            int defaultHyperlinkColor = Color.parseColor("#23c268"); // 默认颜色
            // Each link gets an extra colour span over the same range. The URLSpan stays, so taps
            // still resolve and only the link's look changes.
            for (URLSpan span : urls) {
                int start = spannableStringBuilder.getSpanStart(span);
                int end = spannableStringBuilder.getSpanEnd(span);

                // 移除下划线
                spannableStringBuilder.setSpan(new NoUnderlineColorSpan(this, defaultHyperlinkColor), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            textLinksView.setCustomText(spannableStringBuilder);

            // The movement method is set again once the new text is in place.
            textLinksView.setMovementMethod(urlMethodInstance);
        }
    }
}
