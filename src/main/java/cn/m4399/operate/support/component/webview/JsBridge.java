package cn.m4399.operate.support.component.webview;

/**
 * An object a page reaches under a name, registered before the page loads.
 */
public class JsBridge {
    /**
     * Exposed to the page's JavaScript under name by AlWebView.load.
     */
    final Object target;
    final String name;

    public JsBridge(Object target, String name) {
        this.target = target;
        this.name = name;
    }
}
