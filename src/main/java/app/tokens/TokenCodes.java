package app.tokens;

/**
 * Fixed token codes plus a block of mutable state values. Each CODE name spells the number it
 * was given; the EVENT codes are the local events that NetManager runs.
 */
public class TokenCodes 
{
    /**
     * These are compile-time constants, so Java copies them into every class that uses them. After
     * a value changes, callers must be recompiled. The CODE and EVENT values are all distinct.
     */
    public static final int CODE_151 = 151;
    public static final int EVENT_PLAYERS_READ = 155;
    public static final int EVENT_MAP_STORED = 153;
    public static final int EVENT_EXIT_ANSWERED = 157;
    public static final int EVENT_ROLE_READ = 150;
    public static final int EVENT_MONSTERS_STORED = 156;
    public static final int EVENT_ENTER_MAP = 152;
    public static final int EVENT_MAP_BUILT = 154;
    public static final int EVENT_TASKS_STORED = 158;
    /**
     * Some CODE values equal the initial STATE values, such as 4, so a bare number does not say
     * which group it came from.
     */
    public static final int CODE_21 = 21;
    public static final int CODE_13 = 13;
    public static final int CODE_23 = 23;
    public static final int CODE_3 = 3;
    public static final int CODE_36 = 36;
    public static final int CODE_47 = 47;
    public static final int CODE_48 = 48;
    public static final int CODE_49 = 49;
    public static final int CODE_53 = 53;
    public static final int CODE_50 = 50;
    public static final int CODE_52 = 52;
    public static final int CODE_51 = 51;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_14 = 14;
    public static final int CODE_56 = 56;
    public static final int CODE_7 = 7;
    public static final int CODE_65 = 65;
    public static final int CODE_64 = 64;
    public static final int CODE_61 = 61;
    public static final int CODE_62 = 62;
    public static final int CODE_42 = 42;
    public static final int CODE_41 = 41;
    public static final int CODE_40 = 40;
    public static final int CODE_43 = 43;
    public static final int CODE_63 = 63;
    public static final int CODE_44 = 44;
    public static final int CODE_67 = 67;
    public static final int CODE_66 = 66;
    public static final int CODE_28 = 28;
    public static final int CODE_54 = 54;
    public static final int CODE_15 = 15;
    public static final int CODE_253 = 253;
    public static final int CODE_254 = 254;
    public static final int CODE_16 = 16;
    public static final int CODE_88 = 88;
    public static final int CODE_71 = 71;
    public static final int CODE_73 = 73;
    public static final int CODE_74 = 74;
    public static final int CODE_72 = 72;
    public static final int CODE_70 = 70;
    public static final int CODE_69 = 69;
    public static final int CODE_22 = 22;
    public static final int CODE_59 = 59;
    public static final int CODE_60 = 60;
    public static final int CODE_10 = 10;
    public static final int CODE_20 = 20;
    public static final int CODE_9 = 9;
    public static final int CODE_17 = 17;
    public static final int CODE_18 = 18;
    public static final int CODE_19 = 19;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_35 = 35;
    public static final int CODE_1 = 1;
    public static final int CODE_24 = 24;
    public static final int CODE_85 = 85;
    public static final int CODE_87 = 87;
    public static final int CODE_83 = 83;
    public static final int CODE_81 = 81;
    public static final int CODE_84 = 84;
    public static final int CODE_86 = 86;
    public static final int CODE_29 = 29;
    public static final int CODE_30 = 30;
    public static final int CODE_31 = 31;
    public static final int CODE_32 = 32;
    public static final int CODE_27 = 27;

    /**
     * Reply status values (the byte after the command echo). 0 is success; the failures are
     * distinct, except that an unknown account and a wrong account/password pair give the same
     * message and share one value. The readers give no numbers for these names, so the values
     * are the ones the stand-in server in stubs/ answers with; they do not spell their numbers.
     */
    public static final int RESULT_OK = 0;
    public static final int SUCCESS = RESULT_OK;
    public static final int REGISTER_OK = RESULT_OK;
    public static final int REPLY_OK = RESULT_OK;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_REFUSED = 2;
    public static final int ACCOUNT_IN_USE = 3;
    public static final int WRONG_PASSWORD = 4;
    public static final int INVALID_ACCOUNT = 5;
    public static final int WRONG_CREDENTIALS = INVALID_ACCOUNT;
    public static final int ACCOUNT_EXISTS = 6;
    public static final int NAME_EXISTS = 7;
    public static final int PHONE_MISMATCH = 8;
    public static final int ENTER_FAILED = 9;
    public static final int SESSION_ERROR = 10;
    public static final int NO_SUCH_PLAYER = 11;
    public static final int PLAYER_OFFLINE = 12;

    // Mutable values, named after their initial values
    public static int STATE_4 = 4;
    /**
     * These fields are public, static and not final, so any code can reassign them. The names stay
     * fixed while the values move, so STATE_7 need not hold 7 at run time. At load the ten fields
     * hold 0 through 9, each once.
     */
    public static int STATE_7 = 7;
    public static int STATE_5 = 5;
    public static int STATE_8 = 8;
    public static int STATE_9 = 9;
    public static int STATE_2 = 2;
    public static int STATE_1 = 1;
    public static int STATE_6 = 6;
    public static int STATE_0 = 0;
    public static int STATE_3 = 3;

}
