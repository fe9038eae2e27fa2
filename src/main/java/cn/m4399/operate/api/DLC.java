/*
 * Static entry points for DLC items: listing, buying and checking state all pass straight to
 * OperateFacade, and results come back through the given listener, not a return value.
 */
package cn.m4399.operate.api;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateFacade;

import java.util.List;

/**
 * SDK DLC，全称为可下载内容（Downloadable Content），是用于查询、购买游戏 DLC 内容的功能集合。
 */
public class DLC {
    /**
     * 查询商品列表，包括商品基础信息（商品 ID、商品名称、商品售价、商品原价）。
     *
     * @param listener 结果响应回调函数
     */
    public static void querySkuList(OpeDataListener<List<DLCSku>> listener) {
        OperateFacade.querySkuList(listener);
    }

    /**
     * 购买商品
     *
     * @param skuId    商品 ID
     * @param reSkuId  变价商品 ID
     * @param listener 结果响应回调函数
     */
    public static void purchase(String skuId, String reSkuId, OpeResultListener listener) {
        // Both ids are passed on unchanged; any choice between them is left to OperateFacade.
        OperateFacade.purchase(skuId, reSkuId, listener);
    }

    /**
     * 查询商品状态，商品状态包括是否可购买、是否已购买等。
     *
     * @param ids      要查询的商品列表
     * @param listener 结果响应回调函数
     */
    public static void querySkuState(List<String> ids, OpeDataListener<List<DLCSkuState>> listener) {
        OperateFacade.querySkuState(ids, listener);
    }
}
