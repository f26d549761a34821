/*
 * Maps the fully qualified tag names of the app's own widgets to skin-aware subclasses that
 * implement SkinSupportable, so those views can later be re-themed through applySkin. createView
 * is a pure lookup: a prefix test, then an exact string switch, with null meaning no match.
 */
package com.allaren.hairball.utils.skin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.hairball.utils.skin.support.SkinCompatRecyclerView;
import com.allaren.hairball.utils.skin.widget.SkinCompatAdoreImageView;
import com.allaren.hairball.utils.skin.widget.SkinCompatAdoreWebView;
import com.allaren.hairball.utils.skin.widget.SkinCompatEditText;
import com.allaren.hairball.utils.skin.widget.SkinCompatHairBallImageView;
import com.allaren.hairball.utils.skin.widget.SkinCompatTextView;
import com.allaren.skin.inflater.SkinViewCreator;

/**
 * 描述：
 *  1.重写需要换肤的view
 *  2.在此inflate中返回skinView
 *  3.在此重写inflate只针对包名以{com.allaren.}开头的自定义控件
 *
 */
public class SkinViewInflater implements SkinViewCreator {

    @Override
    public View createView(@NonNull Context context, String name, @NonNull final AttributeSet attrs) {
        // Stays null for any name outside the table, and null is what the method returns in that
        // case.
        View view = null;

        // name is dereferenced without a null check, so callers must pass a non-null tag name; the
        // prefix test skips the switch for framework tags and other library tags.
        if (name.startsWith("com.allaren.")) {
            //对自定义控件中的包名进行处理
            switch (name) {
                case "com.allaren.hairball.widget.image.HairBallImageView":
                    view = new SkinCompatHairBallImageView(context, attrs);
                    break;
                // Two package paths share one wrapper, so a layout using either name gets
                // SkinCompatAdoreImageView.
                case "com.allaren.hairball.widget.image.AdoreImageView":
                case "com.allaren.image.AdoreImageView":
                    view = new SkinCompatAdoreImageView(context, attrs);
                    break;
                case "com.allaren.base.widget.font.EditText":
                    view = new SkinCompatEditText(context, attrs);
                    break;
                case "com.allaren.base.widget.font.TextView":
                    view = new SkinCompatTextView(context, attrs);
                    break;
                case "com.allaren.base.widget.AdoreWebView":
                    view = new SkinCompatAdoreWebView(context, attrs);
                    break;
                case "com.allaren.hairball.widget.recyclerview.HairBallRecyclerView":
                    view = new SkinCompatRecyclerView(context, attrs);
                    break;
                default:
                    break;
            }
        }


        return view;
    }
}
