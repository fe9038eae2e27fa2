/*
 * Currency name and rate read from JSON, falling back to an empty name and a rate of 1 when a key
 * is absent.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class Currency {
    public final String currencyName;
    public final int currencyRate;

    public Currency(JSONObject json) {
        currencyName = json.optString("currency_name", "");
        currencyRate = json.optInt("currency_rate", 1);
    }

    @NonNull
    @Override
    public String toString() {
        return "Currency{" +
                "name='" + currencyName + '\'' +
                ", rate=" + currencyRate +
                '}';
    }
}
