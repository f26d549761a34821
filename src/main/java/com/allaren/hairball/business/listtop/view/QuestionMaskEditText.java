/*
 * Keeps the field's text shaped as a question ending in an ASCII question mark. Each constructor
 * adds trim, clean and length-limit filters, plus a watcher that strips surrounding whitespace,
 * clears a lone mark, converts full-width marks and appends a missing mark with the cursor before
 * it. Backspace at the very end only steps back over that mark. The input connection turns
 * one-character soft-keyboard deletes into delete key events so the key listener sees them too.
 */
package com.allaren.hairball.business.listtop.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.allaren.base.widget.font.EditText;

import com.allaren.hairball.widget.filter.StringCleanInputFilter;
import com.allaren.hairball.widget.filter.TrimInputFilter;
import com.allaren.hairball.widget.filter.LengthLimitInputFilter;

/**
 * 自动在文本后面加 ? 的输入框
 */

public class QuestionMaskEditText extends EditText {

    public static final String ASCII_QUESTION_MARK = "?";
    public static final String FULLWIDTH_QUESTION_MARK = "？";

    public QuestionMaskEditText(Context context) {
        super(context);
        setupInputBehavior();
    }

    public QuestionMaskEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every constructor installs the filters, the watcher and the delete-key handling.
        setupInputBehavior();
    }

    public QuestionMaskEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupInputBehavior();
    }

    private void setupInputBehavior() {


        // Filters are added in this order; 300 is the limit handed to the length filter.
        addFilter(new TrimInputFilter());
        addFilter(new StringCleanInputFilter());

        addFilter(new LengthLimitInputFilter(300));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                // setText runs this watcher again, so it returns here and leaves the mark handling
                // to that second pass.
                if (!input.trim().equals(input)) {//去掉首尾空格或者换行
                    int currentPosition = getSelectionEnd();
                    setText(input.trim());
                    // E.g. " abc?" with the cursor at 1 becomes "abc?" with the cursor at 0; from
                    // any other position the cursor goes to the end.
                    if (currentPosition == 0 || currentPosition == 1) {
                        setSelection(0);
                    } else {
                        setSelection(getText().length());
                    }
                    return;
                }

                if (!TextUtils.isEmpty(input)) {
                    // Deleting the last character before the mark, e.g. "a?" with the cursor at 1,
                    // leaves a bare mark, which is emptied here.
                    if (input.length() == 1 && (FULLWIDTH_QUESTION_MARK.equals(input) || ASCII_QUESTION_MARK.equals(input))) {
                        setText("");
                        return;
                    }

                    boolean needReset = false;
                    int cursorPos = -1;

                    char[] chars = input.toCharArray();
                    for (char aChar : chars) {
                        // Full-width marks force a rewrite with the cursor at the end; replacement
                        // is one character for one, so that length still holds.
                        if (FULLWIDTH_QUESTION_MARK.equals(aChar + "")) {
                            cursorPos = chars.length;
                            needReset = true;
                            break;
                        }
                    }

                    input = input.replaceAll(FULLWIDTH_QUESTION_MARK, ASCII_QUESTION_MARK);
                    // E.g. typing "ab" gives "ab?" with the cursor at 2, so further typing lands
                    // before the mark; this overrides the position set above.
                    if (!ASCII_QUESTION_MARK.equals(input.substring(input.length() - 1, input.length()))) {
                        needReset = true;
                        cursorPos = input.length();
                        input += ASCII_QUESTION_MARK;
                    }

                    if (needReset) {
                        // The re-run pass finds an ASCII mark at the end and no full-width ones,
                        // so needReset stays false and the recursion stops.
                        setText(input);
                        setSelection(cursorPos);
                    }

                }
            }
        });

        //光标在末尾且无选区时, 删除键只把光标前移一位, 不删除末尾的字符
        setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                int start = getSelectionStart();
                int end = getSelectionEnd();
                if (start == end) {
                    if (getText().toString().length() == start) {
                        // Consuming the event keeps the trailing mark; the next backspace, no
                        // longer at the end, returns false and deletes normally.
                        if (start > 0) {
                            start = start - 1;
                            setSelection(start);
                            return true;
                        }
                    }
                }
            }
            return false;
        });
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new QuestionMaskInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
    }

    private class QuestionMaskInputConnection extends InputConnectionWrapper {

        QuestionMaskInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            return super.sendKeyEvent(event);
        }

        //将删除单个字符转为删除键的按下和抬起事件
        @Override
        public boolean deleteSurroundingText(int before, int after) {
            boolean ok;
            // Only a one-character backspace is converted, and UP is sent only if DOWN succeeded;
            // larger deletes skip the key listener.
            if (before == 1 && after == 0) {
                ok = sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DEL));
                ok = ok && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_DEL));
            } else {
                ok = super.deleteSurroundingText(before, after);
            }
            return ok;
        }
    }
}
