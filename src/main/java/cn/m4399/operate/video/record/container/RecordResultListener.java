/*
 * Receives the storage check result for the recording entrance. Only on success does it set
 * container state 2, start the suspension on the SDK's current activity with flags false and true,
 * report event 78 and dismiss the menu; a failed check does nothing.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class RecordResultListener implements AlListener<Void> {
    final RecordClickListener clickListener;

    RecordResultListener(RecordClickListener l) {
        this.clickListener = l;
    }

    @Override
    public void onFinished(AlResult<Void> status) {
        if (status.success()) {
            RecordMenu.getContainer().state = 2;
            RecordMenu.getContainer().startSuspension(RecordMenu.getActivity(), false, true);
            // report
            EventReporter.report(78);
            clickListener.menu.dismiss();
        }
    }
}
