/*
 * Lays out its children left to right in rows, starting a new row when the next child would pass
 * the available width, and builds the tag text views it holds. Edit labels come from
 * populateLabels, setLabels or addLabel, which store each LabelBean as the view tag so that
 * toggleLabelSelection, toggleLabelsSelection and getLabelList can find it later. addLabels
 * instead builds detail tags that open a detail screen on click and carry no view tag. onMeasure
 * first measures each child at its natural size and adds up the row heights. onLayout then repeats
 * the same wrapping walk over those measured sizes to place each child.
 */
package com.allaren.hairball.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.ui.BaseActivity;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.business.tag.ui.TagDetailListActivity;
import com.allaren.hairball.model.request.LabelBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.skin.widget.SkinCompatTextView;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动换行的ViewGroup
 *
 */
public class AutoLineFeedLayout extends ViewGroup
{

    /**
     * Base step in dp for the default spacings and tag paddings below: UNIT + 1 gives 3 dp, and
     * UNIT alone gives 2 dp, used only for the top padding.
     */
    private static final int UNIT = 2;

    /**
     * Pixel defaults computed when the field is set; the constructor replaces each one with its
     * XML attribute when that attribute is present. The four padding fields go onto each generated
     * tag view through setPadding, not onto this layout.
     */
    private int horizontalSpacing = (int) AppUtils.dpToPx(UNIT + 1);
    private int verticalSpacing = (int) AppUtils.dpToPx(UNIT + 1);
    private int paddingTop = (int) AppUtils.dpToPx(UNIT);
    private int paddingLeft = (int) AppUtils.dpToPx(UNIT + 1);
    private int paddingBottom = (int) AppUtils.dpToPx(UNIT + 1);
    private int paddingRight = (int) AppUtils.dpToPx(UNIT + 1);

    /**
     * 0 means edit-mode tags get no background resource.
     */
    private int tagBackgroundRes = 0;

    /**
     * 0 makes createTagView use the built-in delete drawable.
     */
    private int deleteIconRes = 0;

    /**
     * Size in pixels, applied with COMPLEX_UNIT_PX.
     */
    private int tagTextSize = 0;

    /**
     * Invoked by the create button with this layout as the clicked view; while it is null the
     * button does nothing.
     */
    private OnClickListener createListener;

    /**
     * Set during onMeasure to the first child's measured height.
     */
    private int firstChildHeight;

    /**
     * While this is null, tapping an edit-mode tag removes that tag from this layout; once set,
     * the tap is forwarded instead.
     */
    private TagClickListener tagClickListener;

    public AutoLineFeedLayout(Context context)
    {
        this(context, null);
    }

    public AutoLineFeedLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AutoLineFeedLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // The 13 dp default is computed before the attributes are read, so it becomes the fallback
        // for alf_tagTextSize.
        tagTextSize = (int) AppUtils.dpToPx(context, 13);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoLineFeedLayout);

        if (ta != null)
        {
            this.paddingLeft = ta.getDimensionPixelSize(R.styleable.AutoLineFeedLayout_alf_tagPaddingLeft, paddingLeft);
            this.paddingTop = ta.getDimensionPixelSize(R.styleable.AutoLineFeedLayout_alf_tagPaddingTop, paddingTop);
            // Bottom and right fall back to the top and left values just read, not to their own
            // defaults: if only alf_tagPaddingTop is set to 8 px, the bottom padding also becomes
            // 8 px.
            this.paddingBottom = ta.getDimensionPixelSize(R.styleable.AutoLineFeedLayout_alf_tagPaddingBottom, paddingTop);
            this.paddingRight = ta.getDimensionPixelSize(R.styleable.AutoLineFeedLayout_alf_tagPaddingRight, paddingLeft);
            this.horizontalSpacing = ta.getDimensionPixelSize(R.styleable.AutoLineFeedLayout_alf_horizontalSpacing, horizontalSpacing);
            this.verticalSpacing = ta.getDimensionPixelSize(R.styleable.AutoLineFeedLayout_alf_verticalSpacing, verticalSpacing);

            tagBackgroundRes = ta.getResourceId(R.styleable.AutoLineFeedLayout_alf_tagBackground, 0);

            deleteIconRes = ta.getResourceId(R.styleable.AutoLineFeedLayout_alf_deleteIcon, 0);

            tagTextSize = ta.getDimensionPixelSize(R.styleable.AutoLineFeedLayout_alf_tagTextSize, tagTextSize);

            // Must come after the last read, because the TypedArray cannot be used once recycled.
            ta.recycle();
        }

        init();
    }

    private void init()
    {
    }

    /**
     * Builds one label tag styled from the attribute-derived fields; showDelete adds an end
     * drawable (deleteIconRes, or the built-in icon) with 6 dp of padding. Callers set the text
     * and the view tag afterwards. The click handler captures bean, so the listener receives the
     * same object that callers store with setTag.
     */
    private TextView createTagView(LabelBean bean, boolean showDelete)
    {
        TextView tag = new SkinCompatTextView(getContext());
        tag.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, tagTextSize);
        tag.setTextColor(SkinManager.getInstance().getColor(R.color.white));
        if (tagBackgroundRes != 0)
        {
            tag.setBackgroundResource(tagBackgroundRes);
        }
        tag.setGravity(Gravity.CENTER_VERTICAL);
        tag.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        if (showDelete)
        {
            tag.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                    deleteIconRes == 0 ? R.drawable.ic_post_label_delete : deleteIconRes, 0);
            tag.setCompoundDrawablePadding((int) AppUtils.dpToPx(6));
        } else
        {
            tag.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            tag.setCompoundDrawablePadding(0);
        }

        // tagClickListener is read at click time, so setting it after the tags exist still takes
        // effect.
        tag.setOnClickListener(v ->
        {
            if (tagClickListener == null)
            {
                removeView(v);
            } else
            {
                tagClickListener.onTagClick(v, bean);
            }
        });

        return tag;
    }

    /**
     * Builds the add button. Unlike label tags it ignores the tag text-size attribute and the
     * right and bottom paddings, reusing the left and top values on both sides.
     */
    private TextView createCreateButton()
    {
        TextView tag = new SkinCompatTextView(getContext());
        tag.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        float tagSize = getContext().getResources().getDimension(R.dimen.text_size_12);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, tagSize);
        tag.setTextColor(SkinManager.getInstance().getColor(R.color.white));
        tag.setBackgroundResource(R.drawable.shape_post_label_create);
        tag.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
        tag.setGravity(Gravity.CENTER);
        tag.setOnClickListener(v ->
        {
            if (createListener != null)
            {
                // Passes this layout, not the button, to the listener.
                createListener.onClick(this);
            }
        });

        tag.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_post_label_add, 0, 0, 0);
        tag.setCompoundDrawablePadding((int) AppUtils.dpToPx(3));
        tag.setText("添加标签");
        return tag;
    }

    /**
     * Adds one detail tag, or nothing for a null bean. These tags get no setTag, so getLabelList
     * and the selection toggles skip them.
     */
    private void addDetailTag(LabelBean bean)
    {
        if (bean != null)
        {
            TextView tag = createPlainTag();

            // A recommend bean shows a fixed caption with an icon in place of its name.
            if (bean.isRecommend())
            {
                tag.setText("编辑推荐");
                tag.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.ic_label_editor_recommend, 0, 0, 0);
                tag.setCompoundDrawablePadding((int) AppUtils.dpToPx(2));
            } else
            {
                tag.setText(String.format("#%s", bean.getName()));
            }

            // Opens the detail screen only while this layout is enabled; the cast requires the
            // context to be a BaseActivity, otherwise the click throws ClassCastException.
            tag.setOnClickListener(v ->
            {
                if (isEnabled())
                {
                    TagDetailListActivity.start((BaseActivity) this.getContext(), bean);
                }
            });
            // Runs on every added tag, so a hidden layout becomes visible as soon as a tag
            // arrives.
            setVisibility(VISIBLE);
            this.addView(tag);
        }
    }

    /**
     * Shared base for detail tags: text size from the text_size_13 dimension, a gray background,
     * and symmetric padding taken from the left and top values.
     */
    private TextView createPlainTag()
    {
        TextView tag = new SkinCompatTextView(getContext());
        tag.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        float tagSize = getContext().getResources().getDimension(R.dimen.text_size_13);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, tagSize);
        tag.setTextColor(SkinManager.getInstance().getColor(R.color.white));
        tag.setBackgroundResource(R.drawable.shape_detail_tag_bg_gray);
        tag.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
        return tag;
    }

    /**
     * Adds one label and returns its view, or returns null for a null bean. The view shows and
     * stores the object returned by newInstance(). addToHead puts it at index 0, ahead of the
     * create button when that button is present.
     */
    public TextView addLabel(LabelBean labelBean, boolean addToHead, boolean isEditMode)
    {
        if (labelBean == null)
        {
            return null;
        }

        labelBean = labelBean.newInstance();

        TextView textView = createTagView(labelBean, isEditMode);
        // Edit tags show "# name" with a space, while detail tags show "#name".
        textView.setText("# " + labelBean.getName());
        // This view tag is what getLabelList and the selection toggles read.
        textView.setTag(labelBean);

        if (addToHead)
        {
            addView(textView, 0);
        } else
        {
            addView(textView);
        }

        return textView;
    }

    /**
     * Brings the first child whose LabelBean has the same name into labelBean's selection state.
     * It acts only when the two states differ: it flips the stored flag and dims a selected tag to
     * half alpha. Example: a child with select false and an argument with select true ends
     * selected at alpha 0.5, and a second call with the same argument changes nothing. labelBean
     * must be non-null, and each stored name must be non-null because equals is called on it.
     */
    public void toggleLabelSelection(LabelBean labelBean)
    {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View v = getChildAt(i);
            Object objTag = v.getTag();
            if (objTag != null && objTag instanceof LabelBean)
            {
                LabelBean tagLabelBean = (LabelBean) objTag;
                String name = tagLabelBean.getName();
                if (name.equals(labelBean.getName())
                        && tagLabelBean.isSelect() != labelBean.isSelect())
                {
                    if (tagLabelBean.isSelect())
                    {
                        v.setAlpha(1f);
                        tagLabelBean.setSelect(false);

                    } else
                    {
                        v.setAlpha(0.5f);
                        tagLabelBean.setSelect(true);
                    }
                    // Stops at the first match, so a second tag with the same name stays
                    // untouched.
                    return;
                }
            }
        }
    }

    /**
     * Applies the toggleLabelSelection rule to each bean in labelBeans, which must be non-null.
     * The break ends only the inner loop over children, so every bean in the list is still
     * checked.
     */
    public void toggleLabelsSelection(ArrayList<LabelBean> labelBeans)
    {
        int childCount = getChildCount();
        LabelBean labelBean;
        for (int i = 0; i < labelBeans.size(); i++)
        {
            labelBean = labelBeans.get(i);
            for (int j = 0; j < childCount; j++)
            {
                View v = getChildAt(j);
                Object objTag = v.getTag();
                if (objTag != null && objTag instanceof LabelBean)
                {
                    LabelBean tagLabelBean = (LabelBean) objTag;
                    String name = tagLabelBean.getName();
                    if (name.equals(labelBean.getName())
                            && tagLabelBean.isSelect() != labelBean.isSelect())
                    {
                        if (tagLabelBean.isSelect())
                        {
                            v.setAlpha(1f);
                            tagLabelBean.setSelect(false);
                        } else
                        {
                            v.setAlpha(0.5f);
                            tagLabelBean.setSelect(true);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Appends one detail tag per bean after any existing children; a null list adds nothing. The
     * list is copied first so that prepending the recommend entry (id -1) when iseditor is true
     * leaves the caller's list unchanged.
     */
    public void addLabels(ArrayList<LabelBean> labels, boolean iseditor)
    {
        if (labels == null)
        {
            return;
        }

        ArrayList<LabelBean> labelBeans = new ArrayList<LabelBean>(labels);
        if (iseditor)
        {
            LabelBean recomandBean = new LabelBean();
            recomandBean.setRecommend(true);
            recomandBean.setId(-1);
            recomandBean.setName("编辑推荐");
            labelBeans.add(0, recomandBean);
        }
        if (labelBeans.size() > 0)
        {
            for (LabelBean bean : labelBeans)
            {
                addDetailTag(bean);
            }
        }
    }

    /**
     * Same as populateLabels with all three flags true: it ensures the create button exists, keeps
     * labels before it, and shows delete icons.
     */
    public void setLabels(List<LabelBean> labelBeans)
    {
        populateLabels(labelBeans, true, true, true);
    }

    /**
     * isInit adds the create button only when the layout has no children, so repeated calls do not
     * add a second one. Null beans are skipped.
     */
    public void populateLabels(List<LabelBean> labelBeans, boolean afterCreate, boolean isInit,
                               boolean isEditMode)
    {
        if (getChildCount() == 0 && isInit)
        {
            addView(createCreateButton());
        }

        if (labelBeans != null && labelBeans.size() > 0)
        {
            for (int i = 0; i < labelBeans.size(); i++)
            {
                LabelBean labelBean = labelBeans.get(i);

                if (labelBean != null)
                {
                    labelBean = labelBean.newInstance();

                    TextView textView = createTagView(labelBean, isEditMode);
                    textView.setText("# " + labelBean.getName());
                    textView.setTag(labelBean);

                    if (afterCreate)
                    {
                        // Each label goes just before the current last child, which keeps labels
                        // ahead of the create button and in list order. Starting from [button], A
                        // goes to index 0 giving [A, button], then B goes to index 1 giving [A, B,
                        // button]. An empty layout uses index 0.
                        int index = getChildCount() > 0 ? getChildCount() - 1 : 0;
                        addView(textView, index);
                    } else
                    {
                        addView(textView);
                    }
                }
            }
        }
    }

    /**
     * Returns the LabelBeans stored as view tags, in child order; the create button and detail
     * tags have none and are left out. The list holds the same objects the views hold, so changes
     * to them affect what the toggles compare later.
     */
    public List<LabelBean> getLabelList()
    {
        List<LabelBean> labelBeans = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++)
        {
            View v = getChildAt(i);
            Object obj = v.getTag();
            if (obj instanceof LabelBean)
            {
                LabelBean bean = (LabelBean) obj;
                labelBeans.add(bean);
            }
        }
        return labelBeans;
    }

    /**
     * Places each child at its measured size, repeating onMeasure's wrap test against the width
     * this view was given.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int childCount = getChildCount();

        int width = r - l;

        int currentWidthShow = 0;
        int line = 1;

        for (int index = 0; index < childCount; index++)
        {

            View v = getChildAt(index);

            int childWidth = v.getMeasuredWidth();
            int childHeight = v.getMeasuredHeight();

            // currentWidthShow already includes the spacing after the previous child, so a child
            // wraps when the previous end plus the spacing plus its own width passes the width.
            currentWidthShow = currentWidthShow + childWidth;
            if (currentWidthShow > width)
            {
                // A wrapped child starts its row at x 0, and its trailing spacing is added right
                // away.
                currentWidthShow = horizontalSpacing + childWidth;
                line++;
            } else
            {
                currentWidthShow = currentWidthShow + horizontalSpacing;
            }
            // layout函数用于确定子视图的位置，参数分别是左、上、右、下
            int childBottom = line * childHeight + (line > 1 ? (line - 1) * verticalSpacing : 0);
            // childBottom and childTop are both derived from this child's height.
            // With height 30 and vertical gap 6, row 2 spans 36–66. Rows line up only when all
            // children share one height.
            int childTop = childBottom - childHeight;
            // Left and right are read back from the running end minus that trailing spacing. With
            // widths 50 and 60, spacing 6 and enough room, the second child gives currentWidthShow
            // 122, left 56 and right 116.
            int childLeft = currentWidthShow - childWidth - (currentWidthShow == childWidth
                    ? 0 : horizontalSpacing);
            int childRight = currentWidthShow - (currentWidthShow == childWidth ? 0 : horizontalSpacing);
            v.layout(childLeft, childTop, childRight, childBottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int availableWidth;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // UNSPECIFIED and EXACTLY both take the spec size as the width.
        switch (widthMode)
        {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.EXACTLY:
                availableWidth = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                // 收缩到子视图的总宽度，放不下时占满可用宽度
                availableWidth = 0;
                // Example: size 300, no padding, children 80 and 90, spacing 6. sizeAdjusted goes
                // to 220, then 124, and the last child sets availableWidth to 300 − 124 = 176,
                // which is 80 + 6 + 90. With no children the loop never runs and the width stays
                // 0.
                int sizeAdjusted = widthSize - (getPaddingStart() + getPaddingEnd());
                for (int i = 0, len = getChildCount(); i < len; ++i)
                {
                    View child = getChildAt(i);
                    // A height spec of 0 is UNSPECIFIED with size 0, so the child picks its own
                    // height.
                    child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), 0);

                    int childMeasuredWidth = child.getMeasuredWidth();
                    sizeAdjusted -= childMeasuredWidth + (i == 0 ? 0 : horizontalSpacing);
                    if (sizeAdjusted < 0)
                    {
                        availableWidth = widthSize;
                        break;
                    }
                    if (i == len - 1)
                    {
                        availableWidth = widthSize - sizeAdjusted;
                    }
                }
                break;
            default:
                availableWidth = 0;
                break;
        }
        // The width reported to the parent is taken before the padding adjustment below.
        int measuredWidth = availableWidth;
        availableWidth -= getPaddingEnd() - getPaddingStart();

        //测量自己
        int currentWidthShow = 0;
        //用于记录最大tag高度
        int maxChildHeigh = 0;

        //总高度
        int sumHeight = 0;

        int childCount = getChildCount();

        //所占行数
        int line = 1;

        for (int index = 0; index < childCount; index++)
        {
            View v = getChildAt(index);
            //注意，此处如果不调用此方法，下面获取到的都是0
            v.measure(0, 0);
            int childMeasuredWidth = v.getMeasuredWidth();
            int childMeasuredHeight = v.getMeasuredHeight();

            currentWidthShow += (index == 0 ? 0 : horizontalSpacing);
            currentWidthShow = currentWidthShow + childMeasuredWidth;

            // This is the same wrap test as in onLayout, so both split rows at the same children
            // when availableWidth equals the laid-out width.
            if (currentWidthShow > availableWidth)
            {
                currentWidthShow = childMeasuredWidth;
                // On a wrap the previous row's tallest height is added. The first child's height
                // was already added at index 0, and the last row adds nothing. The sum is
                // therefore the first child's height plus the tallest height of every row except
                // the last, which equals rows × height when all children are the same height.
                sumHeight = sumHeight + maxChildHeigh;
                maxChildHeigh = Math.max(0, childMeasuredHeight);
                line++;
            } else
            {
                maxChildHeigh = Math.max(maxChildHeigh, childMeasuredHeight);
                if (index == 0)
                {
                    sumHeight = sumHeight + maxChildHeigh;
                }
            }

            if (index == 0)
            {
                firstChildHeight = childMeasuredHeight;
            }
        }

        // Adds one vertical gap between each pair of rows: two rows of 30 with a gap of 6 give 66,
        // which is where onLayout ends row 2.
        setMeasuredDimension(measuredWidth,
                sumHeight + ((line > 1 ? (line - 1) * verticalSpacing : 0)));
    }

    /**
     * Read when the create button is clicked, so it can be set before or after setLabels.
     */
    public void setCreateListener(OnClickListener createListener)
    {
        this.createListener = createListener;
    }

    public void setTagClickListener(TagClickListener tagClickListener)
    {
        this.tagClickListener = tagClickListener;
    }

    /**
     * Receives the tapped edit-mode tag and the LabelBean captured when that tag was built.
     */
    public interface TagClickListener
    {

        void onTagClick(View view, LabelBean labelBean);

    }

}
