/*
 * Screen where the user types or pastes a link and returns it to the caller. submitLink extracts a
 * URL from the field and, if one is found, sets RESULT_OK with it under "data" before closing. On
 * each resume it reads the clipboard and shows a banner for any URL that is neither already in the
 * field nor the last one taken from the banner. The banner's copy button fills the field and
 * submits at once.
 */
package com.allaren.hairball.business.listtop.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.EditTextUtils;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.utils.helper.KeyboardVisibilityWatcher;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;
import com.allaren.hairball.widget.filter.StringCleanInputFilter;

public class AddLinkActivity extends com.allaren.hairball.base.BaseActivity
		implements KeyboardVisibilityWatcher.KeyboardListener
{
	
	private View clipboardLayout, submitButton;

	private EditText etLink;

	/**
	 * Static, so it outlives this activity and keeps a link taken once from being offered again.
	 */
	private static String lastCopiedLink;

	/**
	 * Opens the screen for a result, with the initial link under "KEY_LINK". The fade runs only
	 * for callers built on the base BaseActivity.
	 */
	public static void start(Activity activity, int requestCode, String link)
	{
		Intent intent = new Intent(activity.getApplicationContext(), AddLinkActivity.class);
		intent.putExtra("KEY_LINK", link);
		activity.startActivityForResult(intent, requestCode);
		if (activity instanceof com.allaren.base.ui.BaseActivity)
		{
			((com.allaren.base.ui.BaseActivity)activity).animateFadeRightIn();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// The fade follows the back handling, so every close, including one after submit, uses it.
		animateFadeLeftIn();
	}

	private void submitLink() {
		KeyboardHelper.hideKeyboard(etLink);

		String link = CommonUtils.extractUrl(etLink.getText().toString());
		// When no URL is found, no result is set and the screen still closes, so the caller
		// receives RESULT_CANCELED.
		if (!TextUtils.isEmpty(link)) {
			Intent intent = new Intent();
			intent.putExtra("data", link);
			setResult(RESULT_OK, intent);
		}
		onBackPressed();
	}

	private TextView tvLink;

	@Override
	protected void initData(Bundle savedInstanceState)
	{
	}

	@Override
	protected void initView(Bundle savedInstanceState)
	{

		etLink = findViewById(R.id.et_add_music);
		tvLink = findViewById(R.id.tv_display_music);

		clipboardLayout = findViewById(R.id.layout_display_clipboard);

		etLink.addFilter(new StringCleanInputFilter());

		EditTextUtils.bindClearButton(etLink);

		etLink.setOnClickListener(v -> clipboardLayout.setVisibility(View.INVISIBLE));

		findViewById(R.id.btn_link_copy).setOnClickListener(v -> {
			clipboardLayout.setVisibility(View.INVISIBLE);

			// The banner text carries the label added in onResume, so the URL is extracted again
			// before use.
			String text = tvLink.getText().toString();
			String link = CommonUtils.extractUrl(text);

			if (link != null && InputValidator.checkUrl(link)) {
				// Remembered so onResume does not offer this link again.
				lastCopiedLink = link;
				etLink.setText(link);

				submitLink();
			}
		});

		submitButton = findViewCached(R.id.btn_submit);
		submitButton.setOnClickListener(v -> {
			String link = etLink.getText().toString();
			// The raw field text must pass checkUrl, and submitLink then extracts the URL from it.
			if (InputValidator.checkUrl(link)) {
				submitLink();
			}
		});

		// Added before the initial setText, so a prefilled link already marks the submit button as
		// selected.
		etLink.addTextChangedListener(new SimpleTextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				super.onTextChanged(s, start, before, count);
				submitButton.setSelected(s.length() > 0);
			}
		});

		String link = getIntent().getStringExtra("KEY_LINK");
		etLink.setText(link);

		// Done runs the same check as the button. The listener returns true for every action, so
		// the keyboard's own handling is skipped.
		etLink.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				submitButton.performClick();
			}
			return true;
		});
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.layout_post_music_link;
	}

	@Override
	protected void notifyFirstVisible()
	{
		super.notifyFirstVisible();
	}

	@Override
	public void onKeyboardShown(int keyboardHeight)
	{

	}

	@Override
	public void onKeyboardHidden()
	{

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		String clip = CommonUtils.getClipboardText(this);
		String link = CommonUtils.extractUrl(clip);

		// No banner appears when the clipboard holds no URL, when the URL matches the field, or
		// when it was already taken from the banner.
		if (link == null || etLink.getText().toString().equals(link) || link.equals(lastCopiedLink))
		{
			clipboardLayout.setVisibility(View.INVISIBLE);
			return;
		}

		tvLink.setText(String.format("发现新链接: %s", link));
		clipboardLayout.setVisibility(View.VISIBLE);
	}

}
