package com.vk.push.core;

public final class R {

    private R() {
    }

    public static final class raw {

        private raw() {
        }

        public static int push_ministry_of_digital_root = 2131558401;
        public static int push_ministry_of_digital_sub_2024 = 2131558402;
        public static int vkcm_cacerts_pins = 2131558405;
    }
}
