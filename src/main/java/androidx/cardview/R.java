package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor = 0x7f04006f;
        public static final int cardCornerRadius = 0x7f040070;
        public static final int cardElevation = 0x7f040071;
        public static final int cardMaxElevation = 0x7f040073;
        public static final int cardPreventCornerOverlap = 0x7f040074;
        public static final int cardUseCompatPadding = 0x7f040075;
        public static final int cardViewStyle = 0x7f040076;
        public static final int contentPadding = 0x7f0400c3;
        public static final int contentPaddingBottom = 0x7f0400c4;
        public static final int contentPaddingLeft = 0x7f0400c5;
        public static final int contentPaddingRight = 0x7f0400c6;
        public static final int contentPaddingTop = 0x7f0400c7;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 0x7f06002f;
        public static final int cardview_light_background = 0x7f060030;
        public static final int cardview_shadow_end_color = 0x7f060031;
        public static final int cardview_shadow_start_color = 0x7f060032;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow;
        public static final int cardview_default_elevation = 0x7f070051;
        public static final int cardview_default_radius = 0x7f070052;

        private dimen() {
        }

        static {
            cardview_compat_inset_shadow = 0x7f070050;
        }
    }

    public static final class style {
        public static final int Base_CardView = 0x7f120017;
        public static final int CardView;
        public static final int CardView_Dark = 0x7f1200e5;
        public static final int CardView_Light = 0x7f1200e6;

        private style() {
        }

        static {
            CardView = 0x7f1200e4;
        }
    }

    public static final class styleable {
        public static final int[] CardView;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }

        static {
            CardView = new int[]{0x0101013f, 0x01010140, 0x7f04006f, 0x7f040070, 0x7f040071, 0x7f040073, 0x7f040074, 0x7f040075, 0x7f0400c3, 0x7f0400c4, 0x7f0400c5, 0x7f0400c6, 0x7f0400c7};
        }
    }
}
