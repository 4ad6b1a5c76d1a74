package cn.valvonex.httpserver;

public final class R {

    public static final class attr {
    }

    public static final class bool {
    }

    public static final class color {
    }

    public static final class dimen {
    }

    public static final class drawable {
    }

    public static final class id {
    }

    public static final class integer {
    }

    public static final class layout {
    }

    public static final class string {
        public static final int appStringId;

        static {
            appStringId = 2131886132;
        }
    }

    public static final class style {
    }

    public static final class styleable {
        public static final int[] attrSetEighth = {16843173, 16844052};
        public static final int[] attrSetFifth = {2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130968878};
        public static final int[] attrSetFirst = {2130969057, 2130969088};
        public static final int[] attrSetFourth = {16842931, 2130968955, 2130968956, 2130968957, 2130968960, 2130968961, 2130968962};
        public static final int[] attrSetSecond = {16843173, 16843551, 16844359, 2130968618, 2130968948};
        public static final int[] attrSetSeventh = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] attrSetSixth = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968870, 2130968879, 2130968880, 2130968881, 2130969251};
        public static final int[] attrSetThird = {2130968947, 2130969130};
    }
}
