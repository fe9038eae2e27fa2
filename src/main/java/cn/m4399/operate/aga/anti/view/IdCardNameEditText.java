/*
 * Name field for real-name verification that limits input by weighted length, counting each
 * character in the pattern's range as two units and any other character as one. The limit is twice
 * getConstraintLength(), so a constraint of 5 allows 5 double-byte or 10 single-byte characters.
 * The filter is installed whenever an input connection is created.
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
 * 实名认证界面上的真实姓名输入框
 */
public class IdCardNameEditText extends ConstraintEditText {

    // 匹配双字节字符（包括汉字在内）
    private static final String CHINESE_CHAR_PATTERN = "[\u0391-\uFFE5]";

    public IdCardNameEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public IdCardNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For "张a" this returns 3: two for the double-byte character and one for the Latin letter.
     */
    private static int countWeightedLength(String content) {
        int length = 0;
        for (int i = 0; i < content.length(); ++i) {
            // Each char is matched on its own one-character substring.
            String c = content.substring(i, i + 1);
            // 双字节字符算两个普通字符长度
            if (c.matches(CHINESE_CHAR_PATTERN)) {
                length += 2;
            } else {
                length += 1;
            }
        }
        return length;
    }

    private TextFilter[] createLengthConstraints() {
        TextFilter validator = new TextFilter() {
            @Override
            public String replace(Editable source, int start, String sequence) {
                String warning = "";
                // A constraint of 0 or less turns the check off. The limit is read on each call,
                // so a changed constraint applies to the next edit.
                if (getConstraintLength() > 0
                        && (countWeightedLength(source.toString()) + countWeightedLength(sequence)
                        > getConstraintLength() * 2)) {
                    // The message is formatted with both the character limit and the doubled unit
                    // limit.
                    warning = Res.getString(
                            Res.string("m4399_ope_bind_id_real_name_max"),
                            getConstraintLength() + "",
                            getConstraintLength() * 2 + "");
                }

                // An empty string means the edit is within the limit. A non-empty string carries
                // the warning text.
                return warning;
            }
        };

        return new TextFilter[]{validator};
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Installed before super so that the constraints are in place for the connection the base
        // class creates.
        setConstraints(createLengthConstraints());
        return super.onCreateInputConnection(editorInfo);
    }
}
