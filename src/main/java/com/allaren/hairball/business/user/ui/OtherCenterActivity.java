/*
 * Profile screen for another user. A collapsing app bar holds the avatar, nickname, area and
 * signature, and above a three-tab pager of favorites, releases and comments. `isCreateAllowed`
 * takes `userId` or a `User` from the intent, and `initFragments` inside `initView` reads that
 * `userId`, so it has to run first. `initData` then requests the tab counts and the profile. A
 * detail card, toggled from the card button, is animated by one shared `ValueAnimator` whose
 * fraction moves the pager and fades the bar. While the card is open, the next touch down closes
 * it.
 */
package com.allaren.hairball.business.user.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.allaren.base.ui.BaseFragment;
import com.allaren.base.ui.UidProvider;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.base.callback.BoundsProvider;
import com.allaren.hairball.business.user.adapter.HistoryPagerAdapter;
import com.allaren.hairball.component.analytics.AnalyticsEvent;
import com.allaren.hairball.component.analytics.EventReporter;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.preview.ImagePreview;
import com.allaren.hairball.model.entity.ContentBehaviorEntity;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.entity.User;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.ErrorHandlingSubscriber;
import com.allaren.hairball.share.ShareClient;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.CommonUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.MTabLayout;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.HairBallCoordinatorLayout;

import java.util.ArrayList;

public class OtherCenterActivity extends BaseActivity implements View.OnClickListener, UidProvider
{

	private AdoreImageView headerImage;
	private TextView nicknameView;
	private ImageView sexImage;
	private View detailInfoView;
	private TextView areaView;
	private TextView signatureView;
	private HairBallCoordinatorLayout coordinatorLayout;
	private AppBarLayout appBarLayout;
	private CollapsingToolbarLayout collapsingToolbar;
	/**
	 * One animator shared by opening and closing. Starting either direction while it runs cancels
	 * it and resumes from its current value.
	 */
	private ValueAnimator animator;

	private ViewPager viewPager;
	private HistoryPagerAdapter pagerAdapter;
	private ArrayList<BaseFragment> fragments;
	private MTabLayout tabLayout;
	/**
	 * Order must match both the fragment order in `initFragments` and the count order in
	 * `loadBehaviorCount`.
	 */
	private String[] tabTitles = new String[]{"收藏夹", "发布", "评论"};

	/**
	 * Taken from the intent, or from the passed `User`'s id when the extra is absent.
	 */
	public String userId;
	private User user;
	private boolean detailExpanded = false;


	/**
	 * Fraction 0 means the card is closed and 1 means it is open. The pager slides down by its own
	 * height times the fraction, and the card's alpha equals the fraction. The bar and pager fade
	 * twice as fast: at 0.25, f is 0.5 and alpha 0.5; from 0.5 onward, alpha is 0.
	 */
	private ValueAnimator.AnimatorUpdateListener updateListener = animation ->
	{
		float fraction = (float) animation.getAnimatedValue();
		viewPager.setTranslationY(viewPager.getMeasuredHeight() * fraction);
		detailInfoView.setAlpha(fraction);
		float f = fraction * 2.0f;
		float alpha = 1.0f - (f > 1.0f ? 1.0f : f);
		if (alpha >= 0.0f && alpha <= 1.0f)
		{
			appBarLayout.setAlpha(alpha);
			viewPager.setAlpha(alpha);
		}
	};

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Plays the exit animation after the base back handling.
		animateFadeLeftIn();
	}

	/**
	 * Opening shows the panel and turns off coordinator intercepting. Closing keeps intercepting
	 * off, as at start, and the panel stays VISIBLE but is animated to alpha 0. Either way the bar is
	 * re-expanded and the avatar made opaque.
	 */
	private void toggleDetailInfo()
	{
		if (!detailExpanded)
		{
			detailInfoView.setVisibility(View.VISIBLE);
			coordinatorLayout.setIntercept(false);
			animateDetailInfoIn();
		} else
		{
			coordinatorLayout.setIntercept(false);
			animateDetailInfoOut();
		}

		appBarLayout.setExpanded(true);
		headerImage.setAlpha(1.0f);

		detailExpanded = !detailExpanded;
	}

	private void loadBehaviorCount(String userId)
	{
		addSubscription(HairballApi.getContentBehavior(userId, new ErrorHandlingSubscriber<ContentBehaviorEntity>(this,
				false)
		{

			@Override
			public void onNext(ContentBehaviorEntity entity)
			{
				super.onNext(entity);
				if (entity != null)
				{
					// Counts go in tab order: favorites, releases, comments.
					int[] statsCount = new int[]{entity.getFavoriteCount(), entity.getContentCount(), entity
							.getDisCussCount()};
					tabLayout.setStateCount(statsCount);
				}
			}

			@Override
			public void onError(Throwable throwable)
			{
				super.onError(throwable);
			}
		}));
	}

	private void loadUser(String userId)
	{
		addSubscription(HairballApi.getUserProfile(userId, new ErrorHandlingSubscriber<User>(this)
		{
			@Override
			public void onNext(User result)
			{
				super.onNext(result);
				user = result;
				bindUserInfo();
			}
		}));
	}

	private void initFragments()
	{
		fragments = new ArrayList<>();
		// The same `Bundle` instance, holding only `userId`, is set on all three fragments.
		Bundle args = new Bundle();
		args.putString("userId", userId);
		FavoriteListFragment favoriteFragment = new FavoriteListFragment();
		UserReleaseFragment releaseFragment = new UserReleaseFragment();
		DiscussListFragment discussListFragment = new DiscussListFragment();
		fragments.add(favoriteFragment);
		fragments.add(releaseFragment);
		fragments.add(discussListFragment);
		for (Fragment fragment : fragments)
		{
			fragment.setArguments(args);
		}
	}

	private void bindUserInfo()
	{
		nicknameView.setText(user.getNickName());
		// A null province or city becomes an empty string, so a missing city leaves a trailing
		// space after the province.
		areaView.setText(String.format("%s %s", user.getProvinceName() == null ? "" : user.getProvinceName(), user.getCityName() == null ? "" : user.getCityName()));
		headerImage.setOptionsByName(ImageStyle.CIRCLE);
		headerImage.getOptions().setLoadingImage(R.drawable.ic_default_head_big);
		// The thumbnail is requested at the avatar view's layout width.
		headerImage.displayUrl(CommonUtils.getSquareThumbUrl(user.getHeadUrl(), headerImage.getLayoutParams().width));
		collapsingToolbar.setTitle(user.getNickName());
		// Only sex value 2 shows the girl icon; every other value shows the boy icon.
		if (user.getSex() == 2)
		{
			sexImage.setImageResource(R.drawable.ic_sex_girl);
		} else
		{
			sexImage.setImageResource(R.drawable.ic_sex_boy);
		}
		String signature = user.getSignature();
		if (TextUtils.isEmpty(signature))
		{
			signatureView.setText("");
		} else
		{
			signatureView.setText(signature);
		}
	}

	@Override
	protected boolean isSwipeBackEnabled()
	{
		return true;
	}

	@Override
	protected void initView(Bundle savedInstanceState)
	{
		initFragments();
		setClickListeners(this, R.id.btn_back);
		nicknameView = findViewCached(R.id.tv_nike);
		nicknameView.setTypeface(UiUtils.getTypeface(App.appContext), Typeface.BOLD);
		sexImage = findViewCached(R.id.iv_user_sex);
		areaView = findViewCached(R.id.tv_area);
		signatureView = findViewCached(R.id.tv_signature);
		coordinatorLayout = findViewCached(R.id.cl_main);
		// Coordinator intercepting starts off; `toggleDetailInfo` also turns it off on both open
		// and close.
		coordinatorLayout.setIntercept(false);
		appBarLayout = findViewCached(R.id.layout_appbar);
		tabLayout = findViewCached(R.id.tablayout_mian);
		headerImage = findViewCached(R.id.iv_user_header);
		setClickListeners(this, R.id.iv_user_header);
		viewPager = findViewCached(R.id.vp_main);
		collapsingToolbar = findViewCached(R.id.collapsing_toolbar);
		detailInfoView = findViewCached(R.id.layout_detail_info);
		setClickListeners(this, R.id.iv_card);

		pagerAdapter = new HistoryPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageMargin((int) AppUtils.dpToPx(4.0f));
		viewPager.setBackgroundResource(R.color.black_aa);
		tabLayout.setupTabs(viewPager, tabTitles);
		// A limit of 3 keeps all three tab fragments alive while swiping.
		viewPager.setOffscreenPageLimit(3);

		final AppBarLayout slideAppBar = findViewCached(R.id.layout_appbar);
		slideAppBar.addOnOffsetChangedListener((appBar, offset) ->
		{
			// AppBarLayout reports negative offsets while collapsing, so the absolute value is
			// used.
			offset = Math.abs(offset);
			final float range = appBar.getTotalScrollRange();
			// The fraction runs from 0 when fully expanded to 1 when fully collapsed, and scales
			// the alpha of the black background.
			final float fraction = offset / range;
			appBar.setBackgroundColor(UiUtils.applyAlpha(0xaa000000, fraction));

			// While the card animation runs, the avatar's alpha is left alone; `toggleDetailInfo`
			// has already set it to 1.
			if (animator == null || !animator.isRunning())
			{
				headerImage.setAlpha(1 - fraction);
			}
			// Shrink the avatar once the bar is collapsed past half its range
			if (offset > range / 2f)
			{
				// The scale runs from 1 at half collapse down to 0.75 at full collapse. With range
				// 200 and offset 150: ((150 − 100) / 200) / 2 = 0.125, giving a scale of 0.875.
				float scale = 1.0f - ((offset - range / 2f) / range) / 2f;
				headerImage.setScaleX(scale);
				headerImage.setScaleY(scale);
			} else
			{
				headerImage.setScaleX(1.0f);
				headerImage.setScaleY(1.0f);
			}
		});

		if (UiUtils.isKitKatOrLater(this))
		{
			StatusBarUtils.setTransparentStatusBar(this);

			CoordinatorLayout.LayoutParams lp = (CoordinatorLayout
					.LayoutParams) slideAppBar.getLayoutParams();
			// The bar is pushed below the transparent status bar, and the pager gets the same
			// amount as bottom padding.
			lp.topMargin = StatusBarUtils.getStatusBarHeight(App.appContext);
			viewPager.setPadding(0, 0, 0, lp.topMargin);
		}

		// A `User` passed in the intent is shown at once; `loadUser` later rebinds with fetched
		// data.
		if (this.user != null)
		{
			bindUserInfo();
		}
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		loadBehaviorCount(userId);
		loadUser(userId);
		EventReporter.report(this, AnalyticsEvent.ENTER_OTHER_CENTER);
	}

	@Override
	protected boolean isCreateAllowed()
	{
		userId = getIntent().getStringExtra("userId");
		user = getIntent().getParcelableExtra("user");
		if (user != null && userId == null)
		{
			userId = user.getId();
		}

		// Creation is refused only when the intent has neither a user id nor a `User`.
		return userId != null || user != null;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_other_people;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean res;
		// While the detail card is shown, a touch down closes it and is consumed
		if (detailExpanded)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				toggleDetailInfo();
				// The down event is never passed to the views, and since `detailExpanded` is now
				// false, the rest of that gesture goes through normally.
				res = false;
			} else
			{
				res = super.dispatchTouchEvent(ev);
			}
		} else
		{
			res = super.dispatchTouchEvent(ev);
		}
		return res;
	}

	@Override
	public void onClick(View v)
	{
		// `preventRapidClick` is applied to each clicked view before dispatch.
		UiUtils.preventRapidClick(v);
		switch (v.getId())
		{
			case R.id.btn_back:
				onBackPressed();
				break;
			case R.id.iv_user_header:
				if (user != null)
				{
					String headUrl = user.getHeadUrl();
					if (!TextUtils.isEmpty(headUrl))
					{
						String thumbUrl = CommonUtils.getSquareThumbUrl(headUrl, headerImage.getLayoutParams()
								.width);
						ImagePreview.showMediaFromRect(this, MediaBean.createMediaFromUrl(headUrl), thumbUrl, v,
								super.getBounds());
					}
				}
				break;
			case R.id.iv_card:
				toggleDetailInfo();
				break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Forwards results to the share client's QQ handler.
		ShareClient.getInstance(this).onQqActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Lets the share client read a Weibo response delivered through a new intent.
		ShareClient.getInstance(this).onWeiboResponse(intent);
	}

	/**
	 * Closing from a running animation continues from its current value over a proportional time:
	 * from 0.6, it takes 300 ms to reach 0. Otherwise it runs the full 500 ms from 1. No
	 * interpolator is set, so `ValueAnimator`'s default applies.
	 */
	public void animateDetailInfoOut()
	{
		float fraction;
		long duration;
		if (animator != null && animator.isRunning())
		{
			fraction = (float) animator.getAnimatedValue();
			animator.cancel();
			duration = (long) (500 * fraction);
		} else
		{
			fraction = 1.0f;
			duration = 500;
		}
		animator = ValueAnimator.ofFloat(fraction, 0.0f);
		animator.setDuration(duration);
		animator.addUpdateListener(updateListener);
		animator.start();
	}

	public void animateDetailInfoIn()
	{
		float fraction;
		long duration;
		if (animator != null && animator.isRunning())
		{
			fraction = (float) animator.getAnimatedValue();
			animator.cancel();
			// Only the remaining distance is timed: from 0.6, the rest of the way to 1 takes 200
			// ms.
			duration = (long) (500 * (1 - fraction));
		} else
		{
			fraction = 0.0f;
			duration = 500;
		}
		animator = ValueAnimator.ofFloat(fraction, 1.0f);
		animator.setInterpolator(UiUtils.decelerateInterpolator);
		animator.setDuration(duration);
		animator.addUpdateListener(updateListener);
		animator.start();

		// An analytics event is reported on every opening.
		EventReporter.report(this, AnalyticsEvent.CLICK_USER_INFO);
	}

	@Override
	@NonNull
	public RectF getBounds()
	{
		// Starts from the full screen and, if the current tab is a `BoundsProvider` with non-null
		// bounds, keeps only the overlap. `RectF.intersect` leaves the rect unchanged when there
		// is no overlap.
		RectF bounds = new RectF(0, 0, UiUtils.getScreenWidth(), UiUtils.getScreenHeight());
		Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
		if (fragment instanceof BoundsProvider)
		{
			RectF viewBounds = ((BoundsProvider) fragment).getBounds();
			if (viewBounds != null)
			{
				bounds.intersect(viewBounds);
			}
		}

		return bounds;
	}

	@Override
	public String getUid()
	{
		// Exposes the profile owner's id, not the signed-in user's.
		return userId;
	}
}
