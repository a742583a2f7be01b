package app.prefs;

import java.util.Set;

/** One value of an XmlPreferences file: its type (the XML element name), its text, or its string set. */
public class PrefEntry {

    public final String type;
    public final String value;
    public final Set<String> stringSet;

    public PrefEntry(String type, String value, Set<String> stringSet) {
        this.type = type;
        this.value = value;
        this.stringSet = stringSet;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Set<String> getStringSet() {
        return stringSet;
    }
}
