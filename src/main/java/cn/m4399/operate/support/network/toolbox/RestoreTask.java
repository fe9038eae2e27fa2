/*
 * Posted on the cycle's main-thread handler by scheduleRestore. When run, it sends a request to
 * the cycle's check API and hands the outcome to RestoreCallback, which either restores the cycle
 * or calls extend.
 */
package cn.m4399.operate.support.network.toolbox;

import cn.m4399.operate.support.network.Request;

/**
 * To restore the domain with a delayed task, and poll the result of the domain alive.
 */
class RestoreTask implements Runnable {
    final DomainRecovery.DomainCycle cycle;

    RestoreTask(DomainRecovery.DomainCycle cycle) {
        this.cycle = cycle;
    }

    @Override
    public void run() {
        // Captured at run time, so the callback clears the record entry of the domain that was in
        // use when the check started.
        final String failed = cycle.current().name;
        cycle.owner.log("[DomainCycle] check primary domain use %s\n", cycle.checkApi);
        Request.get().api(cycle.checkApi)
                .recoverable(false)
                .execute(new RestoreCallback(this, failed));
    }

    final void extend() {
        final String failed = cycle.current().name;
        // For example, a current time of T gives restoreAt T + 3600000, one hour later. Persisting
        // it lets register resume the wait after a restart.
        cycle.restoreAt = System.currentTimeMillis() + DomainRecovery.DomainCycle.TTL_MS;
        cycle.owner.record.put(failed, cycle.restoreAt);
        cycle.owner.log("[DomainCycle] extend domain %s to %s\n", failed, cycle.restoreAt);
        cycle.scheduleRestore(DomainRecovery.DomainCycle.TTL_MS);
    }
}
