/*
 * Opens the pay FAQ as an HTML page in the given activity. It takes its title from a string
 * resource and its address from the faqUrl of the current pay config.
 */
package cn.m4399.operate.recharge.faq;

import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The pay FAQ page of the pay config, over the current pay page.
 */
public class FaqFragment extends HtmlFragment {

    public static void open(AbsActivity activity) {
        HtmlFragment.Creator()
                .clazz(FaqFragment.class)
                .title(Res.string("m4399_ope_pay_faq_title"))
                .url(PayDispatch.getInstance().getPayConfig().faqUrl)
                .replace(activity, true);
    }
}
