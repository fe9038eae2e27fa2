/*
 * Keeps a comma-separated list of recently used account uids in the "history_accounts" persisted
 * unit. saveAccount rewrites the list with the given uid in front, and loadAccounts returns the
 * stored string as is.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.persist.SdkProperties;

class AccountHistory {

    private static final String HISTORY_UNIT = "history_accounts";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final int MAX_ACCOUNTS = 5;

    static void saveAccount(String uid) {
        SdkProperties prefs = SdkProperties.fromUnit(HISTORY_UNIT);
        String accounts = prefs.get(KEY_ACCOUNTS, "");
        if (accounts == null) {
            prefs.put(KEY_ACCOUNTS, uid);
            return;
        }

        // Newest account first, followed by at most MAX_ACCOUNTS - 1 older distinct entries
        String[] sort = accounts.split(",");
        StringBuilder sequence = new StringBuilder(uid);
        int len = sort.length;
        // Rebuilds the list with uid first, drops its older copy and keeps at most four others.
        // For example, stored "a,b,c,d,e" and uid "c" give "c,a,b,d,e".
        for (int i = 0, pos = 0; i < len && pos < MAX_ACCOUNTS - 1; i++) {
            if (uid.equals(sort[i])) {
                continue;
            }
            sequence.append(",").append(sort[i]);
            pos++;
        }
        prefs.put(KEY_ACCOUNTS, sequence.toString()).apply();
    }

    /**
     * Returns the raw joined string, with "" as the default, so callers split it themselves.
     */
    static String loadAccounts() {
        return SdkProperties.fromUnit(HISTORY_UNIT).get(KEY_ACCOUNTS, "");
    }

}
