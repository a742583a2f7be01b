/*
 * Holds one filter group: a name, key, value and tag fixed at construction, plus a map of options
 * whose insertion order the LinkedHashMap keeps.
 */
package ZalteVik;

import java.util.LinkedHashMap;

public class FilterGroup {
    public final String groupName;
    public final String groupKey;
    public final String groupValue;
    public final String groupTag;
    /**
     * Raw-typed, and it holds the very map passed to the constructor, so later changes made
     * through that map show up in getOptions.
     */
    public final LinkedHashMap options;

    public FilterGroup(String groupName, String groupKey, String groupValue, LinkedHashMap<String, String> options, String groupTag) {
        this.groupName = groupName;
        this.groupKey = groupKey;
        this.groupValue = groupValue;
        this.options = options;
        this.groupTag = groupTag;
    }

    public String getGroupTag() {
        return groupTag;
    }

    public String getGroupValue() {
        return groupValue;
    }

    public LinkedHashMap getOptions() {
        return options;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getGroupName() {
        return groupName;
    }
}
