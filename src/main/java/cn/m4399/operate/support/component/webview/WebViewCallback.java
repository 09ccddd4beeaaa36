/*
 * Receives a page's failed load: the failing url and the error code as text.
 */
package cn.m4399.operate.support.component.webview;

public interface WebViewCallback {
    void showLoadError(String failingUrl, String errorCode);
}
