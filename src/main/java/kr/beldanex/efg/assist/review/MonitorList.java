/*
 * Parses the monitors array and the selected index from a welcome message, returning null for the
 * whole list when any part is malformed, so callers get a fully checked list or nothing. Entries
 * keep message order, and slot maps a monitor's own index back to its array position.
 */
package kr.beldanex.efg.assist.review;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validated monitor list parsed from a host message. */
final class MonitorList {
    static final class Item {
        final int index, width, height;
        final boolean primary;

        Item(int index, int width, int height, boolean primary) {
            this.index = index;
            this.width = width;
            this.height = height;
            this.primary = primary;
        }

        String label() {
            return "모니터 " + (index + 1) + (primary ? " · 주 화면" : "") +
                    "   " + width + " × " + height;
        }
    }

    private final Item[] items;
    final int selected;

    private MonitorList(Item[] items, int selected) {
        this.items = items;
        this.selected = selected;
    }

    int size() { return items.length; }
    Item item(int slot) { return items[slot]; }

    /**
     * Returns -1 when no entry has that index.
     */
    int slot(int index) {
        for (int i = 0; i < items.length; i++) if (items[i].index == index) return i;
        return -1;
    }

    static int number(JSONObject json, String field) {
        Object value = json.opt(field);
        if (!(value instanceof Integer || value instanceof Long)) return -1;
        long result = ((Number) value).longValue();
        // Only integral JSON numbers from 0 to 16,384 pass; anything else, including a numeric
        // string, gives -1.
        return result < 0 || result > 16_384 ? -1 : (int) result;
    }

    static MonitorList parse(JSONObject welcome) {
        JSONArray array = welcome.optJSONArray("monitors");
        if (array == null || array.length() == 0 || array.length() > 16) return null;
        Item[] result = new Item[array.length()];
        int mask = 0, selected = number(welcome, "selected");
        for (int i = 0; i < result.length; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) return null;
            int index = number(item, "index"), width = number(item, "width"), height = number(item, "height");
            // mask holds one bit per index already used, so duplicates fail: indexes 0 and 2 give
            // mask 0b101, and a selected value of 1 is then rejected below.
            if (index < 0 || index >= 16 || (mask & (1 << index)) != 0 || width < 1 || height < 1) {
                return null;
            }
            mask |= 1 << index;
            // primary is set only by a JSON true, not by a string such as "true".
            result[i] = new Item(index, width, height, Boolean.TRUE.equals(item.opt("primary")));
        }
        if (selected < 0 || selected >= 16 || (mask & (1 << selected)) == 0) return null;
        return new MonitorList(result, selected);
    }
}
