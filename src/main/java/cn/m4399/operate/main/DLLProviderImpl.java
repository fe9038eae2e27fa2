/*
 * Adapts the SDK's singleton provider to the DLLProvider interface. Most methods read from or act
 * on SdkProvider.getInstance(): the uid request params, the current user, the configured click
 * statistics URL and the anti-cheat controller. useIntent instead parses a JSON object into an
 * action and launches it from the given activity. @Keep stops code shrinking from removing or
 * renaming the class.
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.support.annotation.Keep;

import cn.m4399.operate.ActionHelper;
import cn.m4399.operate.dll.DLLProvider;
import cn.m4399.operate.dll.DLLUser;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import java.util.HashMap;

import org.json.JSONObject;

@Keep
public class DLLProviderImpl implements DLLProvider {

    @Override
    public HashMap<String, String> devBody() {
        return SdkProvider.getInstance().getUidParams();
    }

    @Override
    public DLLUser user() {
        UserModel source = SdkProvider.getInstance().getUser();

        // Copies only uid, state and level into a new DLLUser, so callers get a separate object
        // rather than the provider's UserModel.
        DLLUser user = new DLLUser();
        user.uid = source.uid;
        user.state = source.state;
        user.level = source.level;
        return user;
    }

    @Override
    public String clickStatisticsUrl() {
        return SdkProvider.getInstance().getConfig().statistics.clickUrl;
    }

    @Override
    public void destroyAntiController() {
        SdkProvider.getInstance().getAntiCheat().destroy();
    }

    @Override
    public void useIntent(Activity context, JSONObject intentJson) {
        ActionHelper.ActionModel actionModel = new ActionHelper.ActionModel();
        actionModel.parse(intentJson);
        ActionHelper.launchAction(context, actionModel);
    }
}
