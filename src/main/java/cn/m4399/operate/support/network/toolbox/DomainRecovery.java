package cn.m4399.operate.support.network.toolbox;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkProperties;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * To lookup a domain with url. If the input api is using a broken domain, a normal domain replaced
 * is returned instead.
 * <p>
 * So, the domain invoker chain should be like this:
 * <pre>
 * Caller --&gt; Domain Recovery
 *       ^            | (backup)
 *       |   lookup   v
 *       |     &amp;
 *       +------------
 * Reporter
 * </pre>
 */
public class DomainRecovery {
    /**
     * A listener to handle the results of the domain recovery.
     */
    public interface Listener {
        /**
         * The result will be notified when a domain replacement occurs.
         **/
        void onChanged(String oldDomain, String newDomain);
    }

    /**
     * Statuses at or above this value count as failures; 2xx and 3xx are never reported as broken.
     */
    private static final int HTTP_ERROR_THRESHOLD = 400; // http status code threshold
    /**
     * WebView error codes strictly below this value count as failures, so -12 itself and anything
     * above are ignored.
     */
    private static final int WEBVIEW_ERROR_THRESHOLD = -12; // webview error code threshold
    static final String RECORD_FILE_NAME = "recovery_record.properties";
    /**
     * Fair lock guarding the record's properties during readValid and remove; replace and put do
     * not take it.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    /**
     * Tracing the relation of all the domains. And maintain a domains list, which can be used as a
     * backup.
     */
    DomainCycle[] cycles;

    /**
     * Records the broken domains with their restore time.
     */
    RecoveryRecord record;
    private Listener listener;
    /**
     * Maps each registered domain name to its cycle and position. A name listed in several groups
     * keeps only the last registration.
     */
    private final Map<String, Index> indexMap = new ConcurrentHashMap<>();

    /**
     * Write log.
     *
     * @param format A format used to generate the final message.
     * @param args   Optional. Used to generate the final message.
     */
    void log(String format, Object... args) {
        AlContext.supportLog.v(String.format(format, args));
    }

    /**
     * The domain list, which is actually a key/value table, like this:
     *
     * <pre>
     *    usingY -----
     *              /
     *     0       1       2       3       4
     *   domain0  domain1 domain2 domain3 domain4
     * </pre>
     * <p>
     * It's tracing all the available domains. Normally using the domain0. The domain1 is the backup.
     * If the domain0 is broken, it will be replaced by the domain1. And the domain0 will be restored
     * 1 hour later. This is implemented with the schedule of Handler in android.
     */
    class DomainCycle {
        /**
         * One hour: how long a backup stays in use before the primary is tried again.
         */
        final static long TTL_MS = 3600000;
        private final Domain[] domains;
        final String checkApi;
        private Runnable restoreTask;
        /**
         * Index 0 is the primary; any other value means a backup is in use and a restore may be
         * pending.
         */
        int usingIndex = 0;
        /**
         * Long.MAX_VALUE means no restore is scheduled, so isRestoreDue stays false.
         */
        long restoreAt = Long.MAX_VALUE;
        boolean checked = false;
        final DomainRecovery owner;

        /**
         * To restore the using index with @param savedDomains.
         */
        public DomainCycle(String[] domains, String checkApi,
                           Map<String, Long> savedDomains) {
            this.owner = DomainRecovery.this;
            this.domains = new Domain[domains.length];
            this.checkApi = checkApi;
            for (int i = 0; i < domains.length; i++) {
                final String domain = domains[i];
                this.domains[i] = new Domain(domain);
                // Only backups are looked up in the saved record, because a saved entry names the
                // backup in use. If several backups are saved, the last one wins.
                if (i != 0 && savedDomains.containsKey(domain)) {
                    usingIndex = i;
                    Long broke = savedDomains.get(domain);
                    if (broke != null) {
                        restoreAt = broke;
                        // The delay can be negative when the saved time has already passed;
                        // Handler then runs the task as soon as possible.
                        scheduleRestore(restoreAt - System.currentTimeMillis());
                    } else {
                        // A key with no value gets a fresh hour and is written back, so the next
                        // start sees a real time.
                        restoreAt = System.currentTimeMillis() + TTL_MS;
                        scheduleRestore(TTL_MS);
                        owner.record.put(domain, restoreAt);
                    }
                }
            }
        }

        /**
         * Goes back to the primary and cancels any pending restore. The saved record entry is left
         * for the caller to remove.
         */
        final void reset() {
            usingIndex = 0;
            restoreAt = Long.MAX_VALUE;
            if (restoreTask != null) {
                owner.handler.removeCallbacks(restoreTask);
                restoreTask = null;
            }
        }

        Domain switchToNext() {
            Domain failed = domains[usingIndex];
            // The failing domain's count is cleared so it starts from zero the next time the cycle
            // reaches it.
            failed.reset();

            // Wraps around; with 3 domains at index 2 the next index is 0. A one-domain group
            // stays on itself.
            usingIndex = (usingIndex + 1) % domains.length;
            Domain backup = domains[usingIndex];
            restoreAt = System.currentTimeMillis() + TTL_MS;
            // Swaps the failed name for the backup in the record, so at most one entry per cycle
            // tracks the backup in use.
            owner.record.replace(failed.name, backup.name, restoreAt);
            scheduleRestore(TTL_MS);

            owner.log("[DomainRecovery] domain changed '%s' -> '%s'\n",
                    failed.name, backup.name);
            return backup;
        }

        /**
         * Only cycles without a checkApi restore lazily here, once restoreAt has passed; cycles
         * with a checkApi rely on RestoreTask instead.
         */
        boolean isRestoreDue() {
            // Don't need to check whether broken or not. Saved broken domain has already expired.
            if (restoreAt >= System.currentTimeMillis() || !TextUtils.isEmpty(checkApi)) {
                return false;
            }
            reset();
            return true;
        }

        Domain domainAt(int i) {
            return domains[i];
        }

        Domain current() {
            return domains[usingIndex];
        }

        void scheduleRestore(long delay) {
            // Without a checkApi nothing polls the primary, and on the primary there is nothing to
            // restore.
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                return;
            }

            owner.log("[DomainCycle] restore domain automatically after %d, "
                    + "checkApi: %s, usingY: %d\n", delay, checkApi, usingIndex);

            // Cancels the previous task so only one restore is pending per cycle.
            if (restoreTask != null) {
                owner.handler.removeCallbacks(restoreTask);
            }
            restoreTask = new RestoreTask(this);
            owner.handler.postDelayed(restoreTask, delay);
        }

        /**
         * Executor-based variant of scheduleRestore. It creates a new single-thread executor on
         * every call and shuts it down after scheduling, so its thread ends once the task has run.
         */
        void scheduleCheckRestore(long delay) {
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                return;
            }

            owner.log("[DomainCycle java] restore domain automatically " +
                    "after %d(s), checkApi: %s, usingY: %d\n", delay, checkApi, usingIndex);

            restoreTask = new Runnable() {

                @Override
                public void run() {
                    final String failed = current().name;
                    owner.log("[DomainCycle java] check primary domain use %s\n", checkApi);
                    try {
                        URL url = new URL(checkApi);
                        URLConnection conn = url.openConnection();

                        conn.setRequestProperty("accept", "*/*");
                        conn.setRequestProperty("connection", "Keep-Alive");
                        conn.setRequestProperty("user-agent", "Mozilla/9.0 (compatible; " +
                                "MSIE 6.0; Windows NT 5.1;SV1)");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.connect();

                        InputStream is = conn.getInputStream();
                        // available() is only an estimate, so the buffer can have zero length;
                        // read then returns 0 and the restore is extended.
                        byte[] buf = new byte[is.available()];
                        // The first successful check after scheduling only extends by one hour; a
                        // restore needs a later check.
                        if (!checked) {
                            checked = true;
                            extend();
                            return;
                        }

                        if (is.read(buf) != 0) {
                            reset();
                            String healing = current().name;
                            owner.log("[DomainCycle java] restored '%s'->'%s' after check",
                                    failed, healing);
                        } else {
                            extend();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        extend();
                    }
                }

                private void extend() {
                    final String failed = current().name;
                    restoreAt = System.currentTimeMillis() + TTL_MS;
                    owner.log("[DomainCycle java] extend domain %s to %s\n", failed, restoreAt);
                    owner.record.put(failed, restoreAt);
                    scheduleCheckRestore(TTL_MS);
                }
            };

            ScheduledExecutorService se = Executors.newSingleThreadScheduledExecutor();
            se.schedule(restoreTask, delay, TimeUnit.MILLISECONDS);
            se.shutdown();
        }

        @NonNull
        @Override
        public String toString() {
            return "DomainCycle{" +
                    "domains=" + Arrays.toString(domains) +
                    ", usingIndex=" + usingIndex +
                    ", restoreAt=" + restoreAt +
                    '}';
        }
    }

    /**
     * The table of domain list, each item is a domain with a broken threshold and a broken count.
     * If the broken count reach the threshold, this domain is considered broken, and the using
     * domain will be switched to a backup.
     */
    static class Domain {
        private static final int DEFAULT_THRESHOLD = 3;
        final String name;
        final int threshold;
        int brokenCount;

        Domain(String name) {
            this.name = name;
            this.threshold = DEFAULT_THRESHOLD;
            this.brokenCount = 0;
        }

        void markBroken() {
            ++brokenCount;
            System.out.printf("Domain broken: %s, %d\n", name, brokenCount);
        }

        boolean isBroken() {
            return brokenCount >= threshold;
        }

        void reset() {
            brokenCount = 0;
        }

        @NonNull
        @Override
        public String toString() {
            return "[" + name + '\'' +
                    ", bkThreshold=" + threshold +
                    ", bkCount=" + brokenCount +
                    ']';
        }
    }

    /**
     * To find domain with a url, the Index will be returned. Domain can be found with index at
     * {@link #cycles}.
     */
    static class Index {
        int cycleIndex;
        int domainIndex;

        public Index(int i, int j) {
            this.cycleIndex = i;
            this.domainIndex = j;
        }

        @NonNull
        @Override
        public String toString() {
            return "Index{" +
                    "i=" + cycleIndex +
                    ", j=" + domainIndex +
                    '}';
        }
    }

    /**
     * A persisted table of broken domains, each mapped to the time it should be restored at.
     */
    class RecoveryRecord {
        private final String path;
        Properties domains;

        public RecoveryRecord(String path) {
            this.path = path;

            File file = new File(path);
            if (!SdkFileIO.accessible(file)) {
                return;
            }
            domains = SdkProperties.load(file);
        }

        private boolean isLoaded() {
            return domains != null;
        }

        /**
         * Returns entries whose restore time has not passed yet, and deletes expired ones from
         * memory and from the file.
         */
        public Map<String, Long> readValid() {
            Map<String, Long> validDomains = new ConcurrentHashMap<>();
            if (!isLoaded()) {
                return validDomains;
            }

            lock.lock();
            try {
                // Iterate over a copy, expired entries are removed while looping.
                Set<Object> keys = new HashSet<>(domains.keySet());
                for (final Object k : keys) {
                    // The cast relies on every value having been stored as a string, as put and
                    // replace do.
                    String v = (String) domains.get(k);
                    if (v == null) {
                        continue;
                    }
                    try {
                        final long broke = Long.parseLong(v);
                        if (broke >= System.currentTimeMillis()) {
                            validDomains.put((String) k, broke);
                        } else {
                            remove(k);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                lock.unlock();
            }

            return validDomains;
        }

        public void remove(Object k) {
            // If the file could not be read at construction, all record changes are dropped
            // silently.
            if (!isLoaded()) {
                return;
            }
            lock.lock();
            try {
                domains.remove(k);
                SdkProperties.store(new File(path), domains);
            } finally {
                lock.unlock();
            }
        }

        void replace(String remove, String add, long broke) {
            if (!isLoaded()) {
                return;
            }
            domains.remove(remove);
            domains.put(add, String.valueOf(broke));
            SdkProperties.store(new File(path), domains);
        }

        void put(String name, long broke) {
            if (!isLoaded()) {
                return;
            }
            domains.put(name, String.valueOf(broke));
            SdkProperties.store(new File(path), domains);
        }
    }

    /**
     * Restore tasks run on the main thread, so they are serialized with other main-looper work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean notReady() {
        return cycles == null || record == null;
    }

    /**
     * To register all the domains.
     */
    public void register(String[][] groups, String[] checkApis, String recordDir,
                         @NonNull Listener listener) {
        this.listener = listener;

        File record = new File(recordDir, RECORD_FILE_NAME);
        // The file is created before RecoveryRecord checks whether it can be read, so a first run
        // still gets a writable record.
        SdkFileIO.touchIfNeed(record);

        this.record = new RecoveryRecord(record.getAbsolutePath());
        cycles = new DomainCycle[groups.length];

        // Must be read before the cycles are built. The record field must already be set, because
        // the DomainCycle constructor may write to it.
        Map<String, Long> saved = this.record.readValid();
        for (int i = 0; i < groups.length; i++) {
            String[] domains = groups[i];
            String checkApi = null;
            // checkApis can be shorter than groups; later groups get a null checkApi and so are
            // restored only by lookup.
            if (checkApis.length > i) {
                checkApi = checkApis[i];
            }
            cycles[i] = new DomainCycle(domains, checkApi, saved);
            for (int j = 0; j < domains.length; j++) {
                indexMap.put(domains[j], new Index(i, j));
            }
        }
        JUL.sLog.i("[DomainRecovery] domain registered: " + indexMap);
    }

    /**
     * To report the invoke fails with a url and status code of http.
     *
     * @param url    The called url.
     * @param status The returned status code of http.
     */
    public void reportHttp(String url, int status) {
        report(url, status, new Prediction<Integer>() {
            @Override
            public boolean test(Integer status) {
                return status >= HTTP_ERROR_THRESHOLD;
            }
        });
    }

    /**
     * To report the invoke fails with a url and error code of WebView.
     *
     * @param url     The called url.
     * @param errCode The returned error code of WebView.
     */
    public void reportWebView(String url, int errCode) {
        report(url, errCode, new Prediction<Integer>() {
            @Override
            public boolean test(Integer code) {
                return code < WEBVIEW_ERROR_THRESHOLD;
            }
        });
    }

    private void report(String url, int code, Prediction<Integer> prediction) {
        if (notReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return;
        }
        if (Device.noAvailableNetwork()) {
            log("[DomainRecovery] No available net work\n");
            return;
        }

        String host = extractHost(url);
        if (host == null) {
            return;
        }
        // The host is extracted before the code test; an unparsable url is ignored regardless of
        // the code.
        if (!prediction.test(code)) {
            return;
        }

        Index index = indexOf(host);
        if (index == null) {
            return;
        }

        DomainCycle cycle = cycles[index.cycleIndex];
        // Failures on a domain that is no longer in use are dropped, so late reports cannot push
        // the cycle further.
        if (cycle.usingIndex != index.domainIndex) {
            log("[DomainRecovery] domain '%s' not using now, so ignore reporting\n", url);
            return;
        }

        Domain using = cycle.domainAt(index.domainIndex);
        using.markBroken();
        log("[DomainRecovery] report url: %s(%s), %d\n", url, host, code);

        // Switching happens on the report that reaches the threshold (the third by default), and
        // the listener is called synchronously.
        if (using.isBroken()) {
            Domain backup = cycle.switchToNext();
            listener.onChanged(host, backup.name);
        }
    }

    /**
     * To look up a valid domain for url. Give it a url, and a valid url will be return. The host
     * of domain may be modified in the url. This is the very important API of this help class.
     * <p>
     * NOTE: The caller of HTTP API who wants to use this help class must call it to check whether
     * the url is valid before invoking the protocol. Then, we can switch to the usable domain
     * automatically.
     *
     * @param url The url to be verified.
     * @return The verified url, maybe modified. If this url is invalid or can't be found in config,
     * the returned url is the origin one.
     */
    public String lookup(String url) {
        if (notReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return url;
        }

        String host = extractHost(url);
        if (host == null) {
            log("[DomainRecovery] unable to get host in url '%s'\n", url);
            return url;
        }

        Index index = indexOf(host);
        if (index != null) {
            DomainCycle cycle = cycles[index.cycleIndex];
            Domain using = cycle.current();

            // Check whether it's time to restore the broken domain.
            if (cycle.isRestoreDue()) {
                record.remove(using.name);
                log("[DomainRecovery] restore domain directly: %s(%s)\n", using.name, url);
            }

            String newHost = cycle.current().name;
            if (!newHost.equals(host)) {
                // String.replace replaces every occurrence of the host, including ones in the path
                // or query.
                String newUrl = url.replace(host, newHost);
                log("[DomainRecovery] lookup url '%s', and get '%s'\n", url, newUrl);
                return newUrl;
            }
        }

        return url;
    }

    String extractHost(String url) {
        try {
            // The "https" test is already covered by "http". A string without a scheme but
            // containing a dot is used as the host unchanged.
            if (url.startsWith("http") || url.startsWith("https")) {
                URL parsing = new URL(url);
                return parsing.getHost();
            } else if (url.contains(".")) {
                return url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    Index indexOf(String host) {
        return indexMap.get(host);
    }
}
