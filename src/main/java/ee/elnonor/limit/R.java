package ee.elnonor.limit;

/** Generated package identifiers normally created by Android resource compilation. */
public final class R {
    public static final class drawable { public static final int icon = 0x7f020000; }
    public static final class id { public static final int tile = 0x7f050000; }
    public static final class layout { public static final int tile = 0x7f030000; }
    public static final class xml { public static final int widget = 0x7f040000; }
    public static final class attr {}
}
