package com.meldelia.levelup.views.gallery;

public final class R {

    public static final class color {
        public static final int ex_selected_bgColor = 2130968576;
    }

    public static final class layout {
        public static final int main = 2130903054;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }
}
