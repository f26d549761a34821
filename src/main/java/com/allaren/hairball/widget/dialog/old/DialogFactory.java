/*
 * Maps a DIALOG_TYPE constant to a dialog built by a lazily created singleton; createDialog does
 * not show the dialog. createDialog supplies a default config and, if needed, the current
 * activity, then dispatches to one private builder. Each builder checks for the config or listener
 * subclass it needs and returns null on a mismatch, so callers must handle null. The ClickListener
 * callbacks onFirstClick and onSecondClick carry results back. ListSelectListener adds onPicked
 * for the pickers.
 */
package com.allaren.hairball.widget.dialog.old;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseActivity;
import com.allaren.hairball.R;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.response.VersionUpdateResponse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DialogFactory
{

    /**
     * Values 3 and 6 have no constant. An int outside the DIALOG_TYPE set matches no case and
     * yields null.
     */
    public static final int DIALOG_VERSION_UPDATE = 0;

    public static final int DIALOG_SHARE_GOPURE_LOGGED = 1;

    public static final int DIALOG_SHARE_GOPURE_NO_LOGIN = 2;

    /** 保存 清空 */
    public static final int DIALOG_SAVE_OR_CLEAR = 4;

    public static final int DIALOG_LIST = 5;

    public static final int DIALOG_PREVIEW = 7;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile DialogFactory instance;

    private DialogFactory()
    {
    }

    @Nullable
    public static Dialog createDialog(@DIALOG_TYPE final int type, DialogConfig config, final ClickListener listener)
    {
        // The factory holds no state; the instance only gives access to the private builders.
        DialogFactory factory = getInstance();

        if (config == null)
        {
            // A default base config only suits the login prompt types; the other builders check
            // for a config subclass and return null.
            config = new DialogConfig();
        }

        if (config.activity == null)
        {
            // Falls back to whatever activity AppTaskManager reports as current, which may differ
            // from the caller's.
            config.activity = AppTaskManager.getInstance().getCurrentActivity();
        }

        Dialog dialog = null;

        switch (type)
        {
            case DIALOG_VERSION_UPDATE:

                dialog = factory.createVersionUpdate(config, listener);

                break;

            case DIALOG_SHARE_GOPURE_LOGGED:
            case DIALOG_SHARE_GOPURE_NO_LOGIN:
                // The flag passed on is true only for DIALOG_SHARE_GOPURE_NO_LOGIN.
                // LoginPromptDialog uses it to pick the resource-based prompt texts over the fixed
                // literal ones.
                dialog = factory.createLoginPromptDialog(config, type == DIALOG_SHARE_GOPURE_NO_LOGIN, listener);

                break;

            case DIALOG_SAVE_OR_CLEAR:
                dialog = factory.createSaveOrClearDialog(config, listener);

                break;

            case DIALOG_LIST:
                dialog = factory.createListDialog(config, listener);

                break;

            case DIALOG_PREVIEW:
                dialog = factory.createPreviewDialog(config);

                break;
        }

        // Null when the type matched no case or the builder rejected the config.
        return dialog;
    }

    private static DialogFactory getInstance()
    {
        if (instance == null)
        {
            synchronized (DialogFactory.class)
            {
                if (instance == null)
                {
                    instance = new DialogFactory();
                }
            }
        }

        return instance;
    }

    private Dialog createPreviewDialog(DialogConfig config)
    {
        PreviewBottomDialog dialog = null;

        // Only a MediaDialogConfig builds a preview. Its fields are copied onto the dialog after
        // construction.
        if (config instanceof MediaDialogConfig)
        {
            MediaDialogConfig cfg = (MediaDialogConfig) config;

            dialog = new PreviewBottomDialog(cfg.activity, R.style.transparent_dialog);

            dialog.activity = cfg.baseActivity;
            dialog.mediaBean = cfg.mediaBean;
        }

        return dialog;
    }

    private Dialog createVersionUpdate(DialogConfig config, ClickListener listener)
    {
        Dialog dialog = null;

        // Both a VersionUpdateConfig and a non-null response are needed; otherwise no dialog is
        // made.
        if (config instanceof VersionUpdateConfig && ((VersionUpdateConfig) config).response != null)
        {
            dialog = new UpdateDialog(((VersionUpdateConfig) config).activity, ((VersionUpdateConfig) config).response);
        }

        return dialog;
    }

    /**
     * @param config 配置
     * @param listener 结果监听
     */
    private Dialog createLoginPromptDialog(DialogConfig config, final boolean logged, final ClickListener listener)
    {
        Dialog dialog = null;

        // The confirm action maps to onFirstClick. A null listener is allowed, and the negative
        // button is handled inside LoginPromptDialog.
        dialog = new LoginPromptDialog(config.activity, logged, new LoginPromptDialog.LoginActionListener()
        {
            @Override
            public void onConfirm()
            {
                if (listener != null)
                {
                    listener.onFirstClick();
                }
            }
        });

        return dialog;
    }

    private Dialog createSaveOrClearDialog(DialogConfig config, ClickListener listener)
    {
        Dialog dialog = null;

        if (config instanceof TypeDialogConfig)
        {
            // Only type 1 builds a list. Type 0, allowed by TypeDialogConfig's range, leaves the
            // result null.
            switch (((TypeDialogConfig) config).type)
            {
                case 1:
                    List<String> items = new ArrayList<String>();

                    items.add("保存草稿");
                    items.add("清空");

                    LinearListDialog.Builder builder = new LinearListDialog.Builder(
                            items, config.getActivity())
                            .setShowDivider(false)
                            .setItemTextColor(R.color.favorite_select, 0)
                            .setItemTextColor(R.color.white, 1)
                            .setGravityMode(LinearListDialog.Builder.LOCATION_WINDOW_BOTTOM);

                    builder.setOnItemClickListener(new LinearListDialog.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(int index, String item, View view)
                        {
                            // Index 0 (the first item) calls onFirstClick and every other index
                            // calls onSecondClick. With a TwoActionListener, tapping the first
                            // item therefore runs onSecondaryAction.
                            if (listener == null)
                            {
                                return;
                            }
                            if (index == 0)
                            {
                                listener.onFirstClick();
                            }
                            else
                            {
                                listener.onSecondClick();
                            }
                        }
                    });

                    dialog = builder.build();

                    break;
            }
        }

        return dialog;
    }

    private Dialog createListDialog(DialogConfig config, ClickListener listener)
    {
        Dialog dialog = null;
        // Both the config and the listener must be the list subtypes, or null is returned.
        if (config instanceof ListDialogConfig && listener instanceof ListSelectListener)
        {
            if (((ListDialogConfig) config).mode == ListDialogConfig.MODE_PROVINCE_CITY)
            {
                dialog =
                        new GenderAreaPickerDialog(((ListDialogConfig) config).getActivity(), ((ListDialogConfig) config).provinces,
                                ((ListDialogConfig) config).areaMap,
                                ((ListDialogConfig) config).selected);

                ((GenderAreaPickerDialog) dialog).setListener(MediaListCallback.create((ListSelectListener) listener));
            }
            else if (((ListDialogConfig) config).mode == ListDialogConfig.MODE_AGE)
            {
                // Age mode passes the first previous choice, or an empty string when nothing was
                // chosen.
                dialog = new GenderAreaPickerDialog(((ListDialogConfig) config).getActivity(),
                        ((ListDialogConfig) config).selected.size() > 0 ? ((ListDialogConfig) config).selected.get(0) : "");
                ((GenderAreaPickerDialog) dialog).setListener(TextListCallback.create((ListSelectListener) listener));
            }
        }
        return dialog;
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DIALOG_VERSION_UPDATE, DIALOG_SHARE_GOPURE_LOGGED, DIALOG_SHARE_GOPURE_NO_LOGIN, DIALOG_SAVE_OR_CLEAR, DIALOG_LIST,
            DIALOG_PREVIEW})
    public @interface DIALOG_TYPE
    {

    }

    /**
     * Both callbacks default to no-ops, so callers override only the ones their dialog type fires.
     */
    public static abstract class ClickListener
    {
        public void onFirstClick()
        {

        }

        public void onSecondClick()
        {

        }
    }

    public static abstract class ListSelectListener extends ClickListener
    {
        public abstract void onPicked(@NonNull ArrayList<String> texts, @NonNull ArrayList<Integer> indexes);
    }

    public static class DialogConfig
    {
        protected Activity activity;

        public Activity getActivity()
        {
            return activity;
        }
    }

    public static class VersionUpdateConfig extends DialogConfig
    {
        public VersionUpdateResponse response;
    }

    public static class MediaDialogConfig extends DialogConfig
    {
        private boolean checked = false;
        private BaseActivity baseActivity;
        private MediaBean mediaBean;

        public MediaDialogConfig(BaseActivity baseActivity, MediaBean mediaBean)
        {
            this.baseActivity = baseActivity;
            this.activity = baseActivity;
            this.mediaBean = mediaBean;
        }
    }

    /**
     * Swaps the mapping: onFirstClick runs onSecondaryAction and onSecondClick runs
     * onPrimaryAction. Both overrides are final, so subclasses see only the named actions.
     */
    public static  abstract class TwoActionListener extends ClickListener
    {
        public abstract void onPrimaryAction();

        public abstract void onSecondaryAction();

        @Override
        public final void onFirstClick()
        {
            onSecondaryAction();
        }

        @Override
        public final void onSecondClick()
        {
            onPrimaryAction();
        }
    }

    public static class TypeDialogConfig extends DialogConfig
    {
        public int type;

        /**
         * The constructor sets activity directly, so createDialog keeps it instead of looking up
         * the current activity.
         */
        public TypeDialogConfig(@IntRange(from = 0, to = 1) int type, Activity activity)
        {
            this.activity = activity;
            this.type = type;
        }
    }

    public static class ListDialogConfig extends DialogConfig
    {
        public static final int MODE_PROVINCE_CITY = 1;

        public static final int MODE_AGE = 0;

        private Map<String, List<String>> areaMap;

        private List<String> provinces;

        private List<String> selected;

        /**
         * Starts at -1, but both constructors overwrite it with one of the two modes.
         */
        private int mode = -1;

        /**
         * An empty or null chosenAge leaves selected empty, which makes createListDialog pass an
         * empty string.
         */
        public ListDialogConfig(Activity activity, String chosenAge)
        {
            this.selected = new ArrayList<String>();
            this.activity = activity;
            this.mode = MODE_AGE;
            if (!TextUtils.isEmpty(chosenAge))
            {
                this.selected.add(chosenAge);
            }
        }

        /**
         * 省市选择项
         *
         * @param activity context
         * @param provinces 省份列表
         * @param areaMap 省份对应市级列表，映射关系
         * @param selected 已选结果
         */
        public ListDialogConfig(Activity activity, List<String> provinces, Map<String, List<String>> areaMap, List<String> selected)
        {
            // The list is stored as passed; province/city mode hands it straight to the picker.
            this.selected = selected;
            this.provinces = provinces;
            this.areaMap = areaMap;
            this.activity = activity;
            this.mode = MODE_PROVINCE_CITY;
        }
    }
}
