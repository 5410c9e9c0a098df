/*
 * Two static helpers with no shared state. matchesClass compares a JSON object's keys with the
 * names that a class's instance fields, inherited ones included, would be written under. toUrlSlug
 * reduces text to lower-case ASCII letters and digits joined by hyphens.
 */
package app.prefs;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers of AppPreferences: recognising which class a stored JSON object was written from, and
 * the slug form of a title for friendly urls.
 */
final class Utils {

    private Utils() {
    }

    /**
     * True when the JSON object has members and each of them is a field of the class (by its JSON
     * name), so the object can have been written from that class. An array class never matches an
     * object.
     */
    static boolean matchesClass(JSONObject json, Class<?> clazz) {
        if (clazz.isArray() || json.length() == 0) return false;
        Set<String> names = new HashSet<>();
        // Walks up the superclasses but stops before Object, so inherited fields count; a
        // @SerializedName value replaces the Java field name, and alternate names are not added.
        for (Class<?> type = clazz; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Gson leaves static fields out of JSON by default, so they are not names an
                // object could carry.
                if (Modifier.isStatic(field.getModifiers())) continue;
                SerializedName name = field.getAnnotation(SerializedName.class);
                names.add(name != null ? name.value() : field.getName());
            }
        }
        // Fields of the class that the object lacks are allowed; only a key unknown to the class
        // rejects it, so {"id":1} matches any class with an id field.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            if (!names.contains(keys.next())) return false;
        }
        return true;
    }

    /** Lower case, accents dropped, every run of other characters one '-': "Cien años" gives "cien-anos". */
    static String toUrlSlug(String text) {
        // NFD splits 'ñ' into 'n' plus a combining tilde, and \p{M} then removes the tilde.
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Letters outside a-z that have no plain base, and all punctuation, collapse into '-';
        // trimming both ends means text made only of symbols gives an empty string.
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
