/*
 * A full-screen web fragment whose only change is a customer-service title read from a string
 * resource looked up by name.
 */
package cn.m4399.operate.extension.ics;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * The customer-service page.
 */
public class CustomerServiceFragment54 extends HtmlFullScreenFragment {
    @Override
    protected String getDefaultTitle() {
        return getString(ResourceHelper.stringId("m4399_ope_index_customer_service_web_title"));
    }
}
