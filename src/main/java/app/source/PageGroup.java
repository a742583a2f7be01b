/*
 * A filter group that also holds its own list of page strings, copied at construction and exposed
 * both as a field and through getItems.
 */
package app.source;

import ZalteVik.FilterGroup;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class PageGroup extends FilterGroup {
    public final LinkedList<String> items = new LinkedList<>();

    public PageGroup(String title, String authorId, String categoryId, LinkedHashMap<String, String> scanRules, String authorName,
                     LinkedList<String> pageList) {
        super(title, authorId, categoryId, scanRules, authorName);
        // Copies the entries into a fresh list; a null pageList throws NullPointerException.
        items.addAll(pageList);
    }

    public LinkedList<String> getItems() {
        return items;
    }
}
