/*
 * Groups named int constants into five nested holder classes (Ids, Layouts, Styleables, Animations
 * and Drawables) with no methods. Every plain int field has a constant initializer, so javac
 * copies its value into each class that reads it, and a changed value takes effect only in code
 * recompiled against it. The int[] fields in Styleables are ordinary static fields instead and are
 * read at run time. Values are plain int, so nothing in the types stops a Layouts value being
 * passed where an Ids value is expected.
 */
package com.allaren.base;

/**
 * Final, and its constants are reached statically, e.g. ResourceIds.Ids.retry_view, with no
 * instance needed.
 */
public final class ResourceIds {

    /**
     * Field order carries no meaning because lookups are by name, so new entries can go anywhere
     * as long as the name is unique within this class.
     */
    public static final class Ids {
        public static final int retry_view = 2131623974;
        public static final int toast_status_bar = 2131623998;
        public static final int translucent_view = 2131624008;
        public static final int tv_state_loading_title = 2131624454;
        public static final int anim = 2131623941;
        public static final int bottom_round = 2131624116;
        public static final int close_head = 2131624130;
        public static final int title_bar = 2131623997;
        public static final int tv_refresh = 2131624839;
        public static final int all_round = 2131624115;
        public static final int state_loading = 2131624453;
        public static final int object = 2131623964;
        public static final int loading_view = 2131624452;
        public static final int content_view = 2131623948;
        public static final int btn_back = 2131623943;
        public static final int url = 2131624013;
        public static final int thumb = 2131623995;
        public static final int top_round = 2131624118;
        public static final int circle = 2131624117;
        public static final int ic_refresh = 2131624840;
        public static final int adore_head = 2131624129;
        public static final int light_status_bar = 2131623960;
        public static final int common_head = 2131624131;
        public static final int statusbar_view = 2131623984;
        public static final int layout_refresh = 2131624838;
        public static final int tv_state_subtitle = 2131624457;
        public static final int iv_state_drawable = 2131624455;
        public static final int tv_title = 2131624010;
        public static final int tv_state_title = 2131624456;
    }

    public static final class Layouts {
        public static final int view_refresh_close_header = 2130903339;
        public static final int common_loading_state_view = 2130903125;
        public static final int view_loading = 2130903336;
        public static final int common_state_view = 2130903134;
        public static final int view_refresh_wrap = 2130903341;
        public static final int view_refresh_header = 2130903340;
    }

    /**
     * Each Name_attr index lies inside the int[] array of the same prefix, e.g.
     * CommonStatusView_alwaysShowContent = 5 is the last slot of the six-element CommonStatusView
     * array.
     */
    public static final class Styleables {
        public static final int ExpandableLayout_canExpand = 0;
        public static final int RectangleFrameLayout_rf_proportion = 0;
        /**
         * Single-element arrays such as this one pair with one index constant equal to 0.
         */
        public static final int[] RectangleRelativeLayout = new int[]{2130772361};
        public static final int RoundAngleFrameLayout_topLeftRadius = 1;
        public static final int ShapedImageView_border_width = 2;
        public static final int RoundAngleFrameLayout_topRightRadius = 2;
        /**
         * Six entries, matched by the indices loadingView 0, errorView 1, emptyView 2,
         * noNetworkView 3, contentView 4 and alwaysShowContent 5; inserting an element means
         * shifting these indices too.
         */
        public static final int[] CommonStatusView = new int[]{2130772237, 2130772238, 2130772239, 2130772240, 2130772241, 2130772242};
        public static final int ShapedImageView_round_radius = 1;
        public static final int CommonStatusView_loadingView = 0;
        public static final int RoundAngleFrameLayout_radius = 0;
        public static final int CommonStatusView_alwaysShowContent = 5;
        public static final int[] RoundLayout = new int[]{2130772378};
        public static final int RoundAngleFrameLayout_bottomRightRadius = 4;
        public static final int CommonStatusView_errorView = 1;
        public static final int RectangleLinearLayout_rl_proportion = 0;
        public static final int CommonStatusView_emptyView = 2;
        public static final int SwipeRefreshLayout_head_style = 0;
        /**
         * Two entries: canExpand at 0 and startExpanded at 1.
         */
        public static final int[] ExpandableLayout = new int[]{2130772269, 2130772270};
        public static final int CommonStatusView_noNetworkView = 3;
        public static final int RectangleRelativeLayout_rr_proportion = 0;
        public static final int ShapedImageView_border_color = 3;
        public static final int RoundAngleFrameLayout_bottomLeftRadius = 3;
        public static final int CommonStatusView_contentView = 4;
        public static final int[] SwipeRefreshLayout = new int[]{2130772458};
        public static final int[] RectangleLinearLayout = new int[]{2130772360};
        public static final int ShapedImageView_shape_mode = 0;
        public static final int[] RectangleFrameLayout = new int[]{2130772359};
        public static final int RoundLayout_roundLayoutRadius = 0;
        /**
         * Four entries for the indices shape_mode 0, round_radius 1, border_width 2 and
         * border_color 3.
         */
        public static final int[] ShapedImageView = new int[]{2130772404, 2130772405, 2130772406, 2130772407};
        /**
         * Five entries; radius takes index 0 and the four corner radii take 1 to 4, in the order
         * topLeft, topRight, bottomLeft, bottomRight.
         */
        public static final int[] RoundAngleFrameLayout = new int[]{2130772373, 2130772374, 2130772375, 2130772376, 2130772377};
        public static final int ExpandableLayout_startExpanded = 1;
    }

    public static final class Animations {
        public static final int push_static = 2130968616;
        public static final int fade_left_out_swipe = 2130968605;
        public static final int fade_down_in = 2130968600;
        public static final int fade_left_in = 2130968602;
        public static final int fade_down_out = 2130968601;
        public static final int fade_alpha_out = 2130968599;
        public static final int fade_right_out = 2130968607;
        public static final int fade_zoom_in = 2130968608;
        public static final int fade_right_in = 2130968606;
        public static final int fade_left_out = 2130968604;
        public static final int fade_alpha_in = 2130968598;
        public static final int fade_zoom_out = 2130968609;
        public static final int fade_left_in_swipe = 2130968603;
    }

    public static final class Drawables {
        public static final int ic_loading_gray_small = 2130837761;
        public static final int ic_loading_theme = 2130837762;
        public static final int progress_dialog_loading = 2130837971;
        public static final int progress_common_loading = 2130837970;
    }

}
