/*
 * Shown after recording stops for low storage, it presents the HTML duration message and a fixed
 * tip, with a close button that dismisses it.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.text.Html;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class StorageWarningDialog extends ActionDialog {
    final RecordService service;
    final String content;

    StorageWarningDialog(RecordService service, Activity activity,
                         AbsDialog.Builder builder, String content) {
        super(activity, builder);
        this.service = service;
        this.content = content;
    }

    @Override
    protected void initViews() {
        // Parsed as HTML so the font tag added in RecordService colours the duration.
        setText(Res.id("m4399_record_id_check_content"), Html.fromHtml(content));
        setTextRes(Res.id("m4399_record_id_check_tip"),
                Res.string("m4399_record_insufficient_storage_space_tip"));

        setOnClick(Res.id("m4399_ope_id_ib_close"), new DismissDialogListener(this));
    }
}
