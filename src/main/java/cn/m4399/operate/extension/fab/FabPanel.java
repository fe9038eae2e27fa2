/*
 * Declares the operations a floating-ball panel offers: showing, hiding, attaching with config and
 * listeners, enabling, item setup and dismissal.
 */
package cn.m4399.operate.extension.fab;

interface FabPanel {
    void show();

    void hide();

    boolean isShown();

    void attachPanel(FabFactory.FabConfig config, FabFactory.HideListener hideListener);

    void setPanelListener(FabFactory.FabConfig config);

    void dismiss();

    void setEnabled(boolean enabled);

    void setItems(FabFactory.ShowListener listener);
}
