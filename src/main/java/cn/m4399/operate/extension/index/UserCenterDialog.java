/*
 * Shows the user-center web page inside a dialog and connects it to native SDK features. When the
 * web view is set up, it exposes a JavaScript object named personalCenter, subscribes to ping and
 * user-change notifications, and checks after every finished page load whether the page should
 * show an unread-message red dot. Observer pushes become JavaScript calls on the page. Calls from
 * the page either read SDK state or open native screens, dialogs and game-box routes, posting UI
 * work to the owner activity's thread. Dismissing removes both observers and shows the assistant
 * again, so the subscriptions made in initWebView() and their removal in dismiss() must stay
 * paired.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.GameBoxRouter;
import cn.m4399.operate.GameUnionInfo;
import cn.m4399.operate.LatestMessageRequest;
import cn.m4399.operate.MessageData;
import cn.m4399.operate.MessageReadCache;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.Result;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.AccountSwitcher;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterDialog extends BaseHtmlCloseDialog implements Observer {

    /**
     * The content layout is picked by resource name through ResourceHelper, so a layout with that
     * name must exist in the host's resources; the url and the other arguments go unchanged to the
     * base dialog.
     */
    public UserCenterDialog(Activity activity, String url) {
        super(activity, false, url, 2,
                new AbsDialog.DialogParams().setContentLayout(
                        ResourceHelper.layoutId("m4399_ope_uc_general_html")));
    }

    @Override
    protected void initWebView() {
        // The base setup runs first; webView is only used after it has run.
        super.initWebView();
        // Page scripts reach the methods below as window.personalCenter; Android delivers these
        // calls on a WebView background thread, which is why every method that touches views posts
        // its work with runOnUiThread.
        webView.addJsInterface(new UserCenterJsInterface(), "personalCenter");
        // Both subscriptions deliver into update(), and dismiss() removes them again; without that
        // removal OperateCore would keep calling into this dialog after it has closed.
        OperateCore.get().pingObservable().addObserver(this);
        OperateCore.get().addUserObserver(this);
        // Replacing the client makes every finished page load, after the base client's own
        // handling, trigger a fresh red-dot check.
        webView.setWebViewClient(new AlWebViewClient(getOwnerActivity(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshRedDot();
            }
        });
        LayoutAdapter.adapt(getOwnerActivity(), contentView, false);
    }

    /**
     * Observers are removed before the base dismiss so that no ping or user push drives a web view
     * that is being torn down; the assistant is made visible again on this close path.
     */
    @Override
    public void dismiss() {
        OperateCore.get().pingObservable().deleteObserver(this);
        OperateCore.get().removeUserObserver(this);
        OperateCore.get().assistant().setVisible(true);
        super.dismiss();
    }

    @Override
    public void update(Observable observable, final Object object) {
        // Integers come from the ping observable and UserInfo values from the user observer; any
        // other value is ignored. The buckets have exclusive upper bounds: zero or less means no
        // reading, below fluentMax is fluent, below normalMax is normal, anything else is
        // un-smooth. For example, with fluentMax 100 and normalMax 300, a ping of 150 fails the
        // first bound and passes the second, so the normal text is formatted with 150, while a
        // ping of exactly 300 gets the un-smooth text.
        if (object instanceof Integer) {
            final int ping = ((int) object);
            String updateContent;
            if (ping <= 0) {
                updateContent = ResourceHelper.format(
                        ResourceHelper.stringId("m4399_ope_index_ping_no_value"), ping);
            } else if (ping < OperateCore.get().config().ping.fluentMax) {
                updateContent = ResourceHelper.format(
                        ResourceHelper.stringId("m4399_ope_index_ping_fluent"), ping);
            } else if (ping < OperateCore.get().config().ping.normalMax) {
                updateContent = ResourceHelper.format(
                        ResourceHelper.stringId("m4399_ope_index_ping_normal"), ping);
            } else {
                updateContent = ResourceHelper.format(
                        ResourceHelper.stringId("m4399_ope_index_ping_un_smooth"), ping);
            }
            // The formatted text goes into the script as a single-quoted string literal. The call
            // runs only when the page has defined window.pingObservable, so pages without that
            // handler are left untouched.
            webView.runJs("javascript: if(window.pingObservable) window.pingObservable('" + updateContent + "');");
        }else if (object instanceof UserInfo) {
            // A user change only tells the page to refresh; the page can then read the new session
            // through user().
            webView.runJs("javascript:window.userRefresh();");
        }
    }

    /**
     * Asks for the latest message and shows the unread marker only when the request succeeds and
     * that message's id is not in the local read cache. This path never hides the dot, and on a
     * failed request nothing happens.
     */
    private void refreshRedDot() {
        new LatestMessageRequest().request(new Callback<MessageData>() {
            @Override
            public void onResult(Result<MessageData> resp) {
                if (!resp.isSuccess()) {
                    return;
                }

                String latestId = resp.data().json().optString("id");
                if (!new MessageReadCache().isRead(latestId)) {
                    webView.runJs("javascript:window.msgRedDotVisible();");
                }
            }
        });
    }

    @Keep
    private class UserCenterJsInterface {
        @JavascriptInterface
        public String device() {
            return OperateCore.get().device();
        }

        @JavascriptInterface
        public String gameKey() {
            return OperateCore.get().config().getGameKey();
        }

        @JavascriptInterface
        public String gameUnion() {
            // Returns an empty string when no union info has been loaded, instead of failing on
            // the missing record.
            GameUnionInfo data = cn.m4399.operate.recharge.RechargeManager.getInstance().unionInfo();
            return data == null ? "" : data.union;
        }

        @JavascriptInterface
        public String user() {
            // Builds a new JSON string on every call from six session fields. If a put throws, the
            // exception is only printed and the fields added up to that point are still returned.
            UserInfo sess = OperateCore.get().user();
            JSONObject userInfo = new JSONObject();
            try {
                userInfo.put("uid", sess.uid);
                userInfo.put("accessToken", sess.accessToken);
                userInfo.put("state", sess.state);
                userInfo.put("avatar", sess.avatar);
                userInfo.put("nick", sess.nick);
                userInfo.put("name", sess.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return userInfo.toString();
        }

        @JavascriptInterface
        public void backPressed() {
            // Closing is skipped when the owner activity is no longer valid; otherwise dismiss()
            // is posted to the UI thread, because this call arrives on the bridge thread.
            if (!ContextChecker.isValid(getOwnerActivity())) {
                return;
            }
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }

        @JavascriptInterface
        public void switchAccount() {
            // The request is refused with a toast only when the checker disallows switching and
            // the config also limits it; if either one allows it, AccountSwitcher starts with a
            // callback that ignores the result. A changed user reaches update() only if it is
            // announced to user observers.
            if (!ContextChecker.canSwitchAccount() && OperateCore.get().config().account.switchLimited) {
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiHelper.toast(ResourceHelper.stringId("m4399_ope_index_switch_account_msg"));
                    }
                });
            } else {
                AccountSwitcher.switchAccount(getOwnerActivity(), 22, new Callback<UserInfo>() {
                    @Override
                    public void onResult(Result<UserInfo> resp) {

                    }
                });
            }
        }

        @JavascriptInterface
        public void dynamicClick() {
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameBoxRouter().dynamic().navigate(getOwnerActivity());
                }
            });
        }

        @JavascriptInterface
        public void circleItemClick(final String json) {
            // getInt throws when tid is missing or not numeric, so a malformed payload is printed
            // and nothing navigates. The forum id comes from config, not from the page.
            try {
                JSONObject jsonObject = new JSONObject(json);
                final int tid = jsonObject.getInt("tid");
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxRouter().withTarget(tid,
                                OperateCore.get().config().circle.forumId, "extra_user_center_dialog")
                                .navigate(getOwnerActivity());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void recommendItemClick(String json) {
            // When the game-box route for ACTION is supported, the item opens its game detail by
            // id (0 when absent) and name and url are not used. Otherwise the url opens in a plain
            // HTML dialog through showUrlDialog().
            try {
                JSONObject jsonObject = new JSONObject(json);
                String name = jsonObject.optString("name");
                String url = jsonObject.optString("url");
                final int id = jsonObject.optInt("id");
                if (GameBoxRouter.isSupported(GameBoxRouter.ACTION)) {
                    getOwnerActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxRouter().gameDetail(id).navigate(getOwnerActivity());
                        }
                    });
                    return;
                }
                showUrlDialog(name, url, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void websiteClick() {
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameBoxRouter().website().navigate(getOwnerActivity());
                }
            });
        }

        @JavascriptInterface
        public void itemClick(String json) {
            // Dispatches on source on the UI thread; an unknown or missing source does nothing.
            // The service branch runs serviceClick() on the UI thread, whereas the page calling
            // serviceClick() directly runs it on the bridge thread.
            try {
                JSONObject jsonObject = new JSONObject(json);
                final String source = jsonObject.optString("source");
                final String action = jsonObject.optString("action");

                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (source) {
                            case "strategy":
                                new GameBoxRouter().strategy().navigate(getOwnerActivity());
                                break;
                            case "service":
                                serviceClick();
                                break;
                            case "coupon":
                                new CouponListDialog(getOwnerActivity(), OperateCore.get().config().coupon.listUrl, "").show();
                                break;
                            case "circle":
                                new GameBoxRouter().circle().navigate(getOwnerActivity());
                            default:
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void giftClick(String json) {
            // The action value, empty when absent, is passed unchanged to the gift route.
            try {
                JSONObject jsonObject = new JSONObject(json);
                final String action = jsonObject.optString("action");
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxRouter().gift(action).navigate(getOwnerActivity());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void qaClick() {
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameBoxRouter().qa().navigate(getOwnerActivity());
                }
            });
        }

        @JavascriptInterface
        public void toolItemClick(final String json) {
            // Unlike the other JSON handlers, this one parses inside the posted runnable, so a bad
            // payload fails on the UI thread and is only printed. The url field both selects the
            // tool route and serves as the target action, and title labels both the target and the
            // opened screen.
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int displayId = jsonObject.optInt("id");
                        final String buttonName = jsonObject.optString("title");
                        String action = jsonObject.optString("url");
                        new GameBoxRouter().tool(action)
                                .withTarget(displayId, buttonName, action)
                                .title(buttonName)
                                .navigate(getOwnerActivity());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void alHtmlClick(String json) { // UC页面跳转H5对话框
            // isReportViolationType defaults to false, so pages that leave it out get the ordinary
            // HTML dialog.
            try {
                JSONObject jsonObject = new JSONObject(json);
                String name = jsonObject.optString("name");
                String url = jsonObject.optString("url");
                final boolean isReportViolationType = jsonObject.optBoolean("isReportViolationType", false);
                showUrlDialog(name, url, isReportViolationType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String udId() {
            return OperateCore.get().udid();
        }

        @JavascriptInterface
        public boolean isNewCouponState() {
            // Read-and-clear: the first call after the flag is set returns true and resets it, so
            // later calls return false until something sets the flag again.
            boolean isNew = OperateCore.get().couponState().isNew();
            OperateCore.get().couponState().setNew(false);
            return isNew;
        }

        @JavascriptInterface
        public void personalSettingClick() {
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cn.m4399.operate.extension.person.PersonSettingLauncher.open(getOwnerActivity());
                }
            });
        }

        @JavascriptInterface
        public void serviceClick() {
            // Returns early when customer service is disabled in config. The screen depends on the
            // configured URL: one that contains the fixed API path prefix opens
            // CustomerServiceFragment, any other opens CustomerServiceFragment54, both full-screen
            // inside OperateActivity.
            OperateConfig.ServiceConfig service = OperateCore.get().config().service;
            if (!service.enabled) {
                return;
            }
            String url = service.url;
            HtmlFullScreenFragment.builder()
                    .fragment(url.contains("https://m.operate-api.example/openapiv2/") ?
                            CustomerServiceFragment.class : CustomerServiceFragment54.class)
                    .title(ResourceHelper.stringId("m4399_ope_index_customer_service_web_title"))
                    .url(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    /**
     * Shared by recommendItemClick() and alHtmlClick(), and posts to the UI thread itself, so
     * callers on the bridge thread can call it directly. Report-violation pages get sdk_version
     * appended as a query parameter and open in ReportViolationDialog with a null second argument;
     * other pages open in UserCenterHtmlDialog titled with name.
     */
    private void showUrlDialog(final String name, final String url, final boolean isReportViolationType) {
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isReportViolationType) {
                    new ReportViolationDialog(getOwnerActivity(), null, name,
                            UrlHelper.appendQuery(url,
                                    "sdk_version=" + OperateCore.sdkVersion())).show();
                } else {
                    new UserCenterHtmlDialog(getOwnerActivity(), name, url).show();
                }
            }
        });
    }
}
