/*
 * Extends an item with its state from one query: whether it is bought, whether buying is allowed,
 * a numeric status and a backup string. Every field is final, so a new query is needed to see any
 * change.
 */
package cn.m4399.operate.api;

public class DLCSkuState extends DLCSku {
    private final boolean purchased;
    private final boolean allowBuy;
    private final int status;
    private final String backup;

    /**
     * The parameter order puts status before allowBuy, unlike the field order, so callers must
     * follow this signature.
     */
    public DLCSkuState(String skuId, String skuName, String originalPrice, String price, boolean purchased, int status, boolean allowBuy, String backup) {
        super(skuId, skuName, originalPrice, price);
        this.purchased = purchased;
        this.status = status;
        this.allowBuy = allowBuy;
        this.backup = backup;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public int getStatus() {
        return status;
    }

    public boolean isAllowBuy() {
        return allowBuy;
    }

    public String getBackup() {
        return backup;
    }

    @Override
    public String toString() {
        // The base fields are read through getters because DLCSku keeps them private.
        return "DLCSkuState{" +
                "id='" + getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", originalPrice='" + getOriginalPrice() + '\'' +
                ", price='" + getPrice() + '\'' +
                ",isPurchased=" + purchased +
                ", allowBuy=" + allowBuy +
                ", status=" + status +
                ", backup='" + backup + '\'' +
                '}';
    }
}
