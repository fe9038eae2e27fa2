/*
 * ID-number field for real-name verification. Its filter compares the plain character count
 * against getConstraintLength() and returns a warning text once the count would go over. The
 * filter is installed each time an input connection is created.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.component.ConstraintEditText;
import cn.m4399.operate.component.TextFilter;
import cn.m4399.operate.support.Res;

/**
 * 实名认证页面上的身份证区域
 */
public class IdCardSerialEditText extends ConstraintEditText {

    public IdCardSerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdCardSerialEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setInputType(InputType.TYPE_NULL);
    }

    private TextFilter[] createLengthConstraints() {
        TextFilter validator = new TextFilter() {
            @Override
            public String replace(Editable source, int start, String sequence) {
                String warning = "";
                // Each character counts as one here, with no double-byte weighting. With a limit
                // of 10, nine existing characters plus two inserted give 11, so the warning is
                // returned.
                if (getConstraintLength() > 0
                        && (source.length() + sequence.length() > getConstraintLength())) {
                    warning = Res.getString(
                            Res.string("m4399_ope_bind_id_card_max"),
                            getConstraintLength() + "");
                }
                // An empty string means the edit is allowed.
                return warning;
            }
        };

        return new TextFilter[]{validator};
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Set before super so that the base class sees the constraints when it builds the
        // connection.
        setConstraints(createLengthConstraints());
        return super.onCreateInputConnection(editorInfo);
    }
}
