/*
 * Stand-in for the toolkit's hidden string pool. The real pool is not part of this
 * source tree; this stand-in decodes nothing and gives each id a token made from the
 * id alone (its decimal text), the same on every call, so that keys, separators and
 * type names built with the same id match everywhere.
 */
public final class StringTable {

    private StringTable() {
    }

    /**
     * Equal ids always give equal strings, and distinct ids distinct ones.
     */
    public static String get(int id) {
        return String.valueOf(id);
    }
}
