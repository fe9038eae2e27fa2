/*
 * Uses its own layout, which holds a question box. Before the parent's view setup, it adds to the
 * web view a CustomerServiceJs bridge built with the activity and that box.
 */
package cn.m4399.operate.extension.ics;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.support.Res;

/**
 * Customer service page of the older service: a web page with a native question box. The page
 * reaches the SDK through CustomerServiceJs, under the name "opeNativeApi".
 */
public class CustomerServiceFragment extends HtmlFullScreenFragment {

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_ope_customer_service_html");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // This runs before super.onViewCreated, so the bridge is in place before the parent sets
        // up the page.
        EditText question = findView(Res.id("m4399_ope_id_edt_question"));
        webView.addJsInterface(new CustomerServiceJs(getActivity(), question), "opeNativeApi");
        super.onViewCreated(view, savedInstanceState);
    }
}
