/*
 * Lets the user create a new favorite folder, or rename one and change its privacy when a
 * FavoriteBean arrives as the "entity" extra. The name field is cleaned and capped at 10
 * characters, and the commit button is enabled only while the trimmed text is non-blank. The
 * privacy switch keeps privacyFlag at 0 or 1, and that flag is sent to the server as a string. A
 * create returns the new folder id under "id" and an edit returns the new name under "entity".
 * Both set RESULT_OK and leave through onBackPressed. initView reads fromMainOrSelect, so it
 * relies on isCreateAllowed having set it first.
 */
package com.allaren.hairball.business.favorite.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.main.ui.MainActivity;
import com.allaren.hairball.model.entity.FavoriteBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.widget.SampleSwitchView;
import com.allaren.hairball.widget.filter.LengthLimitInputFilter;
import com.allaren.hairball.widget.filter.StringCleanInputFilter;
import com.allaren.hairball.widget.toast.ToastUtils;

public class CreateFavoritesActivity extends BaseActivity implements View.OnClickListener {

    private EditText nameInput;
    private SampleSwitchView privateSwitch;
    private TextView titleView;
    private TextView commitButton;
    private View privateHint;

    /**
     * 1 means private and 0 means public. Both the switch listener and initData write it, and
     * commit sends it as "1" or "0".
     */
    private int privacyFlag = 0;

    /**
     * True when activityFrom names MainActivity or SelectFavoritesActivity. It selects the
     * back-arrow icon instead of the close icon and adds the fade-left exit animation.
     */
    private boolean fromMainOrSelect;

    /**
     * Non-null means edit mode, so commit calls updateFavorite instead of createFavorite.
     */
    private FavoriteBean favorite;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_favorites;
    }

    @Override
    protected boolean isCreateAllowed() {
        fromMainOrSelect = MainActivity.class.getName().equals(activityFrom)
                || SelectFavoritesActivity.class.getName().equals(activityFrom);
        return super.isCreateAllowed();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        nameInput = findViewCached(R.id.et_name);
        privateSwitch = findViewCached(R.id.swib_private);
        titleView = findViewCached(R.id.activity_new_favorites_title);
        commitButton = findViewCached(R.id.btn_commit);

        ImageView back = findViewById(R.id.iv_back);
        back.setImageResource(fromMainOrSelect ? R.drawable.selector_back_left : R.drawable.ic_close);
        // Turning the switch on records the flag and shows the hint, and turning it off hides the
        // hint. INVISIBLE keeps the hint's layout space, so nothing below it shifts.
        privateSwitch.setStateChangeListener(open -> {
            if (open) {
                privacyFlag = 1;
                privateHint.setVisibility(View.VISIBLE);
            } else {
                privacyFlag = 0;
                privateHint.setVisibility(View.INVISIBLE);
            }
        });

        privateHint = findViewCached(R.id.tv_private_hint);
        privateHint.setVisibility(View.INVISIBLE);

        setClickListeners(this, R.id.iv_back, R.id.btn_commit);

        // Starts disabled, and the text watcher below enables it once the name has content.
        commitButton.setEnabled(false);

        nameInput.addFilter(new StringCleanInputFilter());
        nameInput.addFilter(new LengthLimitInputFilter(10));
        nameInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Length is measured after trimming, so whitespace only, for example "   " giving
                // length 0, keeps the button disabled. The enabled check avoids redundant
                // setEnabled calls.
                int length = s.toString().trim().length();
                if (length > 0 && !commitButton.isEnabled()) {
                    commitButton.setEnabled(true);
                } else if (length == 0 && commitButton.isEnabled()) {
                    commitButton.setEnabled(false);
                }
            }
        });
    }

    public void createFavorite(String name) {
        // Sends the name with privacyFlag as a string. onNext forwards to onSuccess, which calls
        // super.onNext before handling the response.
        addSubscription(HairballApi.createFavorite(name, privacyFlag + "", new LoadingSubscriber(this, true) {
            public void onSuccess(String o) {
                super.onNext(o);
                // The response is parsed as JSON, and its "id" value becomes the result's "id"
                // extra.
                String favoriteId = JSONObject.parseObject(o).getString("id");
                // Reuses the launching intent, so the extras it arrived with are returned along
                // with the new one.
                Intent intent = getIntent();
                intent.putExtra("id", favoriteId);
                setResult(RESULT_OK, intent);
                onBackPressed();
            }

            @Override
            public void onNext(Object o) {
                onSuccess((String) o);
            }
        }));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // A "entity" extra switches the screen into edit mode and prefills the title, name and
        // privacy state.
        favorite = getIntent().getParcelableExtra("entity");
        if (favorite != null) {
            titleView.setText(getString(R.string.edit_favorites));
            nameInput.setText(favorite.getName());
            // Places the cursor at the end of the name, capped at 10 to match the length filter.
            // For example, "Travel" gives 6, and an empty or null name gives 0.
            nameInput.setSelection(TextUtils.isEmpty(favorite.getName()) ? 0 : favorite.getName().length() > 10 ? 10 : favorite.getName().length());
            if (favorite.isPrivate()) {
                privacyFlag = 1;
                privateSwitch.setChecked(true);
            } else {
                privacyFlag = 0;
                privateSwitch.setChecked(false);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Both branches finish the activity, and only callers coming from main or select get the
        // fade-left animation.
        super.onBackPressed();
        if (fromMainOrSelect) {
            finish();
            animateFadeLeftIn();
        } else {
            finish();
        }
    }

    private void updateFavorite(String flag, String favoriteId, String name) {
        addSubscription(HairballApi.updateFavorite(flag, favoriteId, name
                , new LoadingSubscriber(this, true) {
                    public void onSuccess(String o) {
                        super.onNext(o);
                        Intent intent = getIntent();
                        // The new name is returned as a plain String under "entity", which
                        // FavoriteDetailActivity.onActivityResult reads with getStringExtra.
                        intent.putExtra("entity", name);
                        setResult(RESULT_OK, intent);
                        onBackPressed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Object o) {
                        onSuccess((String) o);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        UiUtils.guardClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.btn_commit:
                // Emptiness is checked on the raw text, but the trimmed text is sent. For example,
                // " a " is sent as "a".
                String s = nameInput.getText().toString();

                // No favorite means create. Otherwise the update sends the current flag and the
                // existing favorite's id.
                if (favorite == null) {
                    if (TextUtils.isEmpty(s)) {
                        ToastUtils.showError(R.string.toast_favorites_create_empty);
                    } else {
                        createFavorite(s.trim());
                    }
                } else {
                    if (TextUtils.isEmpty(s)) {
                        ToastUtils.showError(R.string.toast_favorites_create_empty);
                    } else {
                        updateFavorite(privacyFlag + "", favorite.getId(), s.trim());
                    }
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so focus and the keyboard come back after returning from another
        // screen.
        nameInput.requestFocus();
        KeyboardHelper.showKeyboard(nameInput);
    }
}
