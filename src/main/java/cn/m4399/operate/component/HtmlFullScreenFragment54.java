/*
 * Starts full-screen web pages through a Creator bound to this class. openCustomerService picks
 * the fragment class from the url and launches it in OperateActivity under the customer service
 * title.
 */
package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

/**
 * Full-screen web page of the newer customer service; also the default page of its creator.
 */
public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {

    public static Creator newCreator() {
        return Creator().clazz(HtmlFullScreenFragment54.class);
    }

    /**
     * Opens the customer service at url; the older service pages keep their own fragment. The
     * config the caller got with the url is not read.
     */
    public void openCustomerService(Activity activity, String url, JSONObject config) {
        // The class set by newCreator is replaced here. A url containing the older api path gets
        // CustomerServiceFragment; any other url gets CustomerServiceFragment54.
        newCreator()
                .clazz(url.contains("https://m.api.example/openapiv2/")
                        ? CustomerServiceFragment.class : CustomerServiceFragment54.class)
                .title(Res.string("m4399_ope_index_customer_service_web_title"))
                .url(url)
                .start(activity, OperateActivity.class);
    }
}
