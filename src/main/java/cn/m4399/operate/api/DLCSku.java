/*
 * Immutable value holding one item's id, name, original price and sale price, all kept as the
 * strings given, with no parsing or formatting. DLCSkuState extends it with purchase state. All
 * four fields are final and set once in the constructor.
 */
package cn.m4399.operate.api;

import android.support.annotation.NonNull;

/**
 * DLC 商品信息
 */
public class DLCSku {
    private final String skuId;
    private final String skuName;
    private final String originalPrice;
    private final String price;

    public DLCSku(String skuId, String skuName, String originalPrice, String price) {
        this.skuId = skuId;
        this.skuName = skuName;
        this.originalPrice = originalPrice;
        this.price = price;
    }

    /**
     * 获取商品id
     *
     * @return 商品id
     */
    public String getId() {
        return skuId;
    }

    /**
     * 获取商品名称
     *
     * @return 商品名称
     */
    public String getName() {
        return skuName;
    }


    /**
     * 获取商品原价
     *
     * @return 商品原价
     */
    public String getOriginalPrice() {
        return originalPrice;
    }


    /**
     * 获取商品售卖价格
     *
     * @return 商品售卖价格
     */
    public String getPrice() {
        return price;
    }

    @Override
    @NonNull
    public String toString() {
        // The label printed is SkuEntity, and the prices appear exactly as stored, with no
        // currency or rounding.
        return "SkuEntity{" +
                "id='" + skuId + '\'' +
                ", name='" + skuName + '\'' +
                ", originalPrice='" + originalPrice + '\'' +
                ", price='" + price + '\'' +
                '}';
    }

}
