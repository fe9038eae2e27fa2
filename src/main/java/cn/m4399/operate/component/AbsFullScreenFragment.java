/*
 * Base for fragments that, once their view is created, call NotchScreenHelper.applyNotchPort on
 * the host activity after the parent's own onViewCreated work has run.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.support.app.AbsFragment;

public abstract class AbsFullScreenFragment extends AbsFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotchScreenHelper.applyNotchPort(getActivity());
    }
}
