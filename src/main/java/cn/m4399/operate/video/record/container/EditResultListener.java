/*
 * Receives the storage check result for the edit entrance. Only on success does it start the
 * container's suspension on the SDK's current activity with both flags true, report event 64 and
 * dismiss the menu; a failed check leaves the menu open.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class EditResultListener implements AlListener<Void> {
    final EditClickListener clickListener;

    EditResultListener(EditClickListener l) {
        this.clickListener = l;
    }

    @Override
    public void onFinished(AlResult<Void> status) {
        if (status.success()) {
            RecordMenu.getContainer().startSuspension(RecordMenu.getActivity(), true, true);
            // report
            EventReporter.report(64);

            clickListener.menu.dismiss();
        }
    }
}
