/*
 * Holds integer action codes as public static final int constants, with no methods or state, so
 * other code can refer to them by name. Each constant's value is the number in its name, except
 * ACTION_60_ALIAS, which repeats the value of ACTION_60.
 */
package app.ui;

/**
 * The codes are listed out of numeric order, which has no effect on any value. Covered values run
 * 1 to 16, most of 18 to 43, 49 to 74, and 100, with gaps such as 17, 24 and 44 to 48.
 */
public class ActionCodes {
    public static final int ACTION_62 = 62;
    public static final int ACTION_49 = 49;
    public static final int ACTION_60 = 60;
    public static final int ACTION_50 = 50;
    public static final int ACTION_54 = 54;
    public static final int ACTION_51 = 51;
    public static final int ACTION_63 = 63;
    public static final int ACTION_53 = 53;
    public static final int ACTION_61 = 61;
    public static final int ACTION_52 = 52;
    public static final int ACTION_64 = 64;
    public static final int ACTION_55 = 55;
    public static final int ACTION_4 = 4;
    public static final int ACTION_12 = 12;
    public static final int ACTION_6 = 6;
    public static final int ACTION_15 = 15;
    public static final int ACTION_2 = 2;
    public static final int ACTION_3 = 3;
    public static final int ACTION_1 = 1;
    public static final int ACTION_7 = 7;
    public static final int ACTION_13 = 13;
    public static final int ACTION_59 = 59;
    /**
     * Holds 60, the same value as ACTION_60, so both names mean one code. A switch cannot use both
     * as case labels, because Java rejects duplicate case constants.
     */
    public static final int ACTION_60_ALIAS = 60;
    public static final int ACTION_58 = 58;
    public static final int ACTION_57 = 57;
    public static final int ACTION_21 = 21;
    public static final int ACTION_31 = 31;
    public static final int ACTION_29 = 29;
    public static final int ACTION_27 = 27;
    public static final int ACTION_23 = 23;
    public static final int ACTION_33 = 33;
    public static final int ACTION_20 = 20;
    public static final int ACTION_38 = 38;
    public static final int ACTION_34 = 34;
    public static final int ACTION_37 = 37;
    public static final int ACTION_19 = 19;
    public static final int ACTION_22 = 22;
    public static final int ACTION_56 = 56;
    public static final int ACTION_35 = 35;
    public static final int ACTION_18 = 18;
    public static final int ACTION_26 = 26;
    public static final int ACTION_25 = 25;
    /**
     * The largest code stands apart from the rest, since the next largest value is 74.
     */
    public static final int ACTION_100 = 100;
    public static final int ACTION_39 = 39;
    public static final int ACTION_36 = 36;
    public static final int ACTION_8 = 8;
    public static final int ACTION_10 = 10;
    public static final int ACTION_16 = 16;
    public static final int ACTION_40 = 40;
    public static final int ACTION_41 = 41;
    public static final int ACTION_42 = 42;
    public static final int ACTION_43 = 43;
    public static final int ACTION_5 = 5;
    public static final int ACTION_14 = 14;
    public static final int ACTION_73 = 73;
    public static final int ACTION_74 = 74;
    public static final int ACTION_71 = 71;
    public static final int ACTION_72 = 72;
    public static final int ACTION_70 = 70;
    public static final int ACTION_68 = 68;
    public static final int ACTION_69 = 69;
    public static final int ACTION_66 = 66;
    public static final int ACTION_65 = 65;
    public static final int ACTION_67 = 67;
    public static final int ACTION_9 = 9;
    public static final int ACTION_11 = 11;
}
