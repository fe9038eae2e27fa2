/*
 * Handles the result of a domain health check. On success it drops the failed domain from the
 * persisted record and returns the cycle to its primary domain. On failure it has the task push
 * the restore time out by one TTL.
 */
package cn.m4399.operate.support.network.toolbox;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Response;

/**
 * Receives the result of the check request. When it succeeds, the broken domain is restored.
 */
class RestoreCallback implements AlListener<Response> {
    final RestoreTask task;
    final String domain;

    RestoreCallback(final RestoreTask task, final String failed) {
        this.task = task;
        this.domain = failed;
    }

    @Override
    public void onFinished(AlResult<Response> result) {
        if (result.success()) {
            task.cycle.owner.record.remove(domain);
            // Sets the using index back to 0, so current() below yields the primary domain.
            task.cycle.reset();
            String f = domain;
            String h = task.cycle.current().name;
            task.cycle.owner.log("[DomainCycle] restored '%s'->'%s' after check", f, h);
        } else {
            task.extend();
        }
    }
}
