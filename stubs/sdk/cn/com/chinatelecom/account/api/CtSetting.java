// Stand-in for the China Telecom one-key sign-in SDK class cn.com.chinatelecom.account.api.CtSetting
// (request timeouts): the carrier service is not present here and nothing waits on it, so the
// timeouts are accepted and not kept.
package cn.com.chinatelecom.account.api;

public class CtSetting {
    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
    }
}
