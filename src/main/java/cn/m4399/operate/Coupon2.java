/*
 * Holds one coupon's fields as filled in through the ResponseModel contract: isSuccess decides
 * whether a response body counts as a coupon response, then parse copies its keys into the public
 * fields. createSample builds a randomised coupon without any request, and toString renders most
 * fields for logging.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.Random;

import org.json.JSONObject;

public class Coupon2 implements ResponseModel {

    /**
     * 优惠券数量
     */
    public String quota;

    /**
     * 优惠券id
     */
    public String couponId;

    public int type;

    /**
     * 优惠券名称
     */
    public String couponName;

    /**
     * 使用门槛
     */
    public String minRecharge;

    /**
     * 过期时间
     */
    public String expireTime;

    /**
     * 可用游戏
     */
    public String limitGames;

    /**
     * 状态
     */
    public int status;

    /**
     * 提示文本
     */
    public String tips;

    public static Coupon2 createSample() {
        Coupon2 coupon = new Coupon2();
        // nextFloat is uniform in [0, 1), so about one sample in five gets type 0 and the rest get
        // type 1.
        if (new Random().nextFloat() > 0.8) {
            coupon.type = 0;
        } else {
            coupon.type = 1;
        }
        coupon.couponId = String.valueOf(System.currentTimeMillis());
        int _randomQuota = new Random().nextInt(10);
        coupon.quota = String.valueOf(_randomQuota);
        int _minRecharge = new Random().nextInt(5);
        // The threshold is |quota - r| with quota in 0–9 and r in 0–4, so it stays in 0–9; e.g.
        // quota 7 and r 3 give "4", and quota 2 and r 4 give "2".
        coupon.minRecharge = String.valueOf(Math.abs(_randomQuota - _minRecharge));
        coupon.couponName = coupon.quota + "元优惠券";
        // Expiry is set ten seconds after creation and formatted by AlText.toDate.
        coupon.expireTime = AlText.toDate(System.currentTimeMillis() + 10 * 1000, "yyyy-mm-dd");
        coupon.limitGames = "None";
        coupon.tips = "这是一张100000000元优惠券，但是需要充值20000000元才能使用";
        return coupon;
    }

    @Override
    public boolean isSuccess(int errCode, JSONObject body) {
        // Success depends only on a "result" object being present in the body; errCode is not
        // consulted.
        return body.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject body) {
        // Missing string keys yield empty strings and a missing type yields 0; limitGames and
        // status are not read here, so they keep their previous values.
        couponId = body.optString("id");
        type = body.optInt("type");
        quota = body.optString("quota", "");
        minRecharge = body.optString("min_recharge");
        couponName = body.optString("name", "");
        expireTime = body.optString("expire_time", "");
        tips = body.optString("tips", "");
    }

    @NonNull
    @Override
    public String toString() {
        // type and tips are left out of this text.
        final StringBuilder sb = new StringBuilder("Coupon{");
        sb.append("id='").append(couponId).append('\'');
        sb.append(", name='").append(couponName).append('\'');
        sb.append(", quota=").append(quota);
        sb.append(", minRecharge=").append(minRecharge);
        sb.append(", expireTime='").append(expireTime).append('\'');
        sb.append(", limitGames='").append(limitGames).append('\'');
        sb.append(", status=").append(status);
        sb.append('}');
        return sb.toString();
    }
}
