package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int coordinatorLayoutStyle = 0x7f040177;
        public static final int keylines = 0x7f04028e;
        public static final int layout_anchor = 0x7f040299;
        public static final int layout_anchorGravity = 0x7f04029a;
        public static final int layout_behavior = 0x7f04029b;
        public static final int layout_dodgeInsetEdges = 0x7f0402c8;
        public static final int layout_insetEdge = 0x7f0402d1;
        public static final int layout_keyline = 0x7f0402d2;
        public static final int statusBarBackground = 0x7f040425;

        private attr() {}
    }

    public static final class id {

        public static final int bottom = 0x7f0a00b1;
        public static final int end = 0x7f0a0122;
        public static final int left = 0x7f0a01d1;
        public static final int none = 0x7f0a023b;
        public static final int right = 0x7f0a0267;
        public static final int start = 0x7f0a02c1;
        public static final int top = 0x7f0a02fb;

        private id() {}
    }

    public static final class style {

        public static final int Widget_Support_CoordinatorLayout = 0x7f1404c0;

        private style() {}
    }

    public static final class styleable {

        public static final int[] CoordinatorLayout = {
            0x7f04028e, 0x7f040425
        };
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = {
            0x010100b3, 0x7f040299, 0x7f04029a, 0x7f04029b, 
            0x7f0402c8, 0x7f0402d1, 0x7f0402d2
        };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {}
    }
}
