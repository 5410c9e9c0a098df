/*
 * Maps a format type string to a physical format by whole words. The type is upper-cased and split
 * at every run of characters that are not letters or digits, and each part is compared with a
 * constant's words. fromType tries the constants in declaration order, so the first match wins,
 * and OTHER also catches any type with a FISICO or PHYSICAL part.
 */
package format;

import es.velvitro.odiloapp.R;

import velvitro.reader.base.view.App;

/**
 * The physical (lendable object) formats of the catalogue, told apart by the words of a format
 * type such as "TIPO_FISICO_DVD": their label and icon.
 */
public enum FormatDescriptor {
    BOOK(R.string.FORMAT_PHYSICAL_BOOK, R.drawable.i_format_physical_book_24, "LIBRO", "BOOK"),
    VIDEO_DISC(R.string.FORMAT_DVD, R.drawable.i_format_disc_video_24, "DVD", "BLURAY"),
    AUDIO_DISC(R.string.FORMAT_CD, R.drawable.i_format_disc_audio_24, "CD", "VINILO", "VINYL"),
    OTHER(R.string.FORMAT_PHYSICAL, R.drawable.i_format_physical_24, "FISICO", "PHYSICAL");

    private final int nameResId;
    private final int iconResId;
    private final String[] words;

    FormatDescriptor(int nameResId, int iconResId, String... words) {
        this.nameResId = nameResId;
        this.iconResId = iconResId;
        this.words = words;
    }

    private boolean matches(String type) {
        // "TIPO_FISICO_DVD" splits into TIPO, FISICO and DVD; DVD matches VIDEO_DISC, whereas a
        // part such as DVDS would not.
        for (String part : type.toUpperCase().split("[^A-Z0-9]+")) {
            for (String word : words) {
                if (word.equals(part)) return true;
            }
        }
        return false;
    }

    /** True when the type names one of the physical objects (a book, a disc) by its word. */
    public static boolean isPhysicalFormat(String type) {
        // OTHER's words are not checked, so a type that is only "FISICO" gives false.
        return type != null && (BOOK.matches(type) || VIDEO_DISC.matches(type) || AUDIO_DISC.matches(type));
    }

    /** The format the type names; a physical type that names no known object is OTHER. */
    public static FormatDescriptor fromType(String type) {
        for (FormatDescriptor descriptor : values()) {
            if (type != null && descriptor.matches(type)) return descriptor;
        }
        // A null type, or one with no known word, also ends here.
        return OTHER;
    }

    public int getNameResId() {
        return nameResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    /** The label in the app's language. */
    @Override
    public String toString() {
        return App.getStringResource(nameResId);
    }
}
