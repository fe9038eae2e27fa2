/*
 * Builds and shows a notice banner: it inflates the banner layout, writes the notice text, with an
 * optional clickable link, into an AlignTextView, starts a countdown taken from the notice, then
 * sets the width and horizontal offset before showing it. Clicks on the link are reported to the
 * caller's listener.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.Announcement3;
import cn.m4399.operate.LinkInfo;
import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.BannerWindow;
import cn.m4399.operate.NavigationBarHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;

class AntiBubble {
    static BannerWindow createAntiBubble(Activity activity, Announcement3 notice,
                                         AlListener<String> listener) {
        BannerWindow banner = BannerWindow.create();
        View content = AlContext.inflate(Res.layout("m4399_ope_banner_anti_bubble"));
        banner.setView(content);

        AlignTextView view;
        // When the layout lacks the content view, the banner comes back with its view set but with
        // no text, countdown, size or show call.
        if ((view = (AlignTextView) content.findViewById(
                Res.id("m4399_ope_id_atv_content"))) == null) {
            return banner;
        }

        view.setOnALabelClick(listener);
        LinkInfo link = notice.link;
        // The link is appended as an anchor with a customonclick: scheme only when AlText.nonEmpty
        // accepts both url and name. Otherwise the plain notice content is used. Clicks on the
        // anchor reach the listener set just above.
        String content_str =
                AlText.nonEmpty(link.url, link.name)
                        ? notice.content
                        + "  <a href='customonclick:" + link.url + "' style='color:#ffa92d'>" + link.name + "</a>"
                        : notice.content;
        view.setData(content_str, Res.color("m4399_ope_color_ffffff"),
                2.5f, 13);

        long expireTime = notice.expireTime;
        // expireTime is multiplied by 1000 before it is handed over, so 30 becomes 30000.
        banner.setNegativeCountdown(notice.expireText, expireTime * 1000);
        // The X offset is 0 only in portrait on a screen whose notch width is 0. In every other
        // case it is the navigation bar height.
        banner.setWidth(activity.getResources()
                        .getDimensionPixelOffset(Res.dimen("m4399_ope_banner_width")))
                .setX(OperateCenter.getInstance().getConfig().isPortrait()
                        && NotchScreenHelper.getNotchWidth() == 0 ? 0 :
                        NavigationBarHelper.getNavBarHeight(false, activity))
                .show(true);

        return banner;
    }
}
