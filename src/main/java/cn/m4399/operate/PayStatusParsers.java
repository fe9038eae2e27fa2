/*
 * Picks a status reader per channel: only channel id CODE_0 reads a bare stat success as paid,
 * while every other id needs upstat 1.
 */
package cn.m4399.operate;

/**
 * Gives the reader of the order status answer for a pay channel.
 */
public final class PayStatusParsers {

    /**
     * The 4399 coin exchange ("0") is done when its order is created, so stat "success" means
     * paid; the other channels are paid only once the server marks the order (upstat 1).
     */
    public static PayStatus3 parserFor(String channelId) {
        return new PayStatus3(CodeSets.CODE_0.equals(channelId));
    }
}
