/*
 * Shows a dialog listing SdkLint issues: a message from the prompt config on top, then one
 * underlined text item per issue, each opening a browser page built from the prompt's URL
 * template. The constructor stores the issues and prompt strings, and initViews, run by the dialog
 * base, turns them into views; the confirm button only dismisses the dialog.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.List;

class IssuesDialog extends ActionDialog {

    /**
     * Rendered in list order by initViews; an empty list adds no items, so only the message is
     * shown.
     */
    private final List<SdkLint.Issue> issues;
    private final String message;
    /**
     * Passed to each issue's anchorOf to build that issue's own link.
     */
    private final String urlTemplate;

    public IssuesDialog(@NonNull Activity activity,
                        List<SdkLint.Issue> issues,
                        ConfigModel.PromptConfig promptConfig) {
        super(activity,
                new AbsDialog.Builder().title(promptConfig.promptTitle)
                        .width(Res.dimen("m4399_dialog_width_medium"))
                        .layout(Res.layout("m4399_ope_init_issues_dialog"))
                        .positiveButton(Res.string("m4399_action_confirm"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
        this.issues = issues;
        this.message = promptConfig.promptMessage;
        this.urlTemplate = promptConfig.issuesUrl;
    }

    @Override
    protected void initViews() {
        ((TextView) findViewById(Res.id("m4399_ope_lint_issues_message"))).setText(message);

        LinearLayout issuesContainer = (LinearLayout) findViewById(Res.id("m4399_ope_init_issues_container"));

        for (final SdkLint.Issue issue : issues) {
            // Each item is inflated fresh from the item layout, so that layout's root must be a
            // TextView or the cast fails.
            TextView item = (TextView) AlContext.inflate(Res.layout("m4399_ope_init_issue_item"));
            // The underline, together with the click listener below, makes the issue name look and
            // act like a link.
            item.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            item.setText(issue.name);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browser = new Intent(Intent.ACTION_VIEW);
                    // The URL is built at click time from this item's issue and the shared
                    // template, then handed to an ACTION_VIEW intent for a browser to open.
                    browser.setData(Uri.parse(issue.anchorOf(urlTemplate)));
                    ActivityExt.start(browser);
                }
            });

            issuesContainer.addView(item);
        }
    }
}
