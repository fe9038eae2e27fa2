/*
 * Builds a banner from a face-verify popup, with an optional title, rich content text and a close
 * button. The banner's x offset depends on orientation and notch. The bubble also listens for taps
 * on links in the content: it remembers the activity from the latest buildBubble call, and
 * onFinished routes the tapped link's data through UrlRouter.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.fv.FaceVerifyPopup;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

public class FaceVerifyBubble implements AlListener<String> {
    private Activity activity;

    public BannerWindow buildBubble(Activity activity, FaceVerifyPopup info) {
        this.activity = activity;
        BannerWindow banner = BannerWindow.create();
        View view = AlContext.inflate(Res.layout("m4399_ope_face_verify_bubble"));
        banner.setView(view);

        TextView title = (TextView) view.findViewById(Res.id("m4399_ope_id_fv_title"));
        AlignTextView content = (AlignTextView) view.findViewById(Res.id("m4399_ope_id_fv_content"));

        content.setOnALabelClick(this);
        title.setText(info.title);

        // An empty title is hidden rather than shown as a blank line.
        title.setVisibility(TextUtils.isEmpty(info.title) ? View.GONE : View.VISIBLE);
        content.setData(info.content, Res.color("m4399_ope_color_deffffff"), 2.0F, 12);
        banner.setNegativeCountdown(info.closeButton.name, 0L);

        banner.setWidth(((Context) activity).getResources().getDimensionPixelOffset(Res.dimen("m4399_ope_banner_width")));
        // The offset is 0 only in portrait with no notch. Otherwise the banner is shifted by the
        // navigation bar height.
        boolean noMargin = OperateCenter.getInstance().getConfig().isPortrait() && NotchScreenHelper.getNotchWidth() == 0;
        int margin = noMargin ? 0 : NavigationBarHelper.getNavBarHeight(false, activity);
        banner.setX(margin).show(true);

        return banner;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Uses the activity stored by the most recent buildBubble, and passes itself again as the
        // listener for the routed URL.
        UrlRouter.handleUrl(activity, this, result.data());
    }
}
