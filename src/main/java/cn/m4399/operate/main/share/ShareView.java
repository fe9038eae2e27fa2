package cn.m4399.operate.main.share;

import cn.m4399.operate.support.AlListener;

import java.util.ArrayList;

/**
 * Everything the share screen must provide to SharePresenter; uploadShare has to call its listener
 * for the presenter to carry on.
 */
interface ShareView {
    void showItems(ShareModel.ShareEntity entity, ArrayList<ShareModel.ItemEntity> internalItems,
            ArrayList<ShareModel.ItemEntity> externalItems);

    void showMessage(String message);

    void uploadShare(ShareModel.ShareEntity entity, AlListener<Void> callback);

    void onUploaded(ShareModel.ShareEntity entity);

    void openShareTarget(String taget, ShareModel.ShareEntity entity);
}
