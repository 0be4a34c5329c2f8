/*
 * Lists the bottom navigation tabs, each with a position id, an action id, an icon selector and a
 * label string. Lookup by action id and per-Type tab lists let the tab layout build its tabs in
 * order and map tab ids back to entries.
 */
package tw.wellatix.supersell.model;

import java.util.ArrayList;
import java.util.List;

import tw.wellatix.supersell.R;

public enum BottomTab {
    HOME(0, 8000, R.drawable.selector_tab_home, R.string.txt_tab_home),
    STORE(1, 8001, R.drawable.selector_tab_store, R.string.txt_tab_store),
    PRODUCT(2, 8002, R.drawable.selector_tab_product, R.string.txt_tab_product),
    ORDER(3, 8003, R.drawable.selector_tab_order, R.string.txt_tab_order),
    FINANCE(4, 8004, R.drawable.selector_tab_finance, R.string.txt_tab_finance),
    TYPE_NORMAL(5, 8005, R.drawable.selector_tab_type, R.string.txt_tab_type_normal),
    TYPE_ADVANCED(6, 8006, R.drawable.selector_tab_type, R.string.txt_tab_type_advanced);

    public final int id;
    public final int resId;
    public final int descId;
    public final int actionId;

    /**
     * The parameter order (id, actionId, icon, label) differs from the field order, and the
     * constants above follow this parameter order.
     */
    BottomTab(int id, int actionId, int resId, int descId) {
        this.id = id;
        this.actionId = actionId;
        this.resId = resId;
        this.descId = descId;
    }

    /**
     * Scans the constants linearly. An action id outside 8000..8006 returns null, so callers must
     * check the result.
     */
    public static BottomTab getBottomTabByActionId(int actionId) {
        for (BottomTab item : values()) {
            if (item.actionId == actionId) {
                return item;
            }
        }
        return null;
    }

    /**
     * NORMAL gets six tabs ending with TYPE_NORMAL; any other value, null included, gets five tabs
     * without STORE, ending with TYPE_ADVANCED. The switch tab is last in both lists. In the
     * five-tab list the id fields no longer match list positions, e.g. PRODUCT has id 2 but sits
     * at index 1.
     */
    public static List<BottomTab> initTabs(Type type) {
        List<BottomTab> tabs = new ArrayList<>();
        if (type == Type.NORMAL) {
            tabs.add(HOME);
            tabs.add(STORE);
            tabs.add(PRODUCT);
            tabs.add(ORDER);
            tabs.add(FINANCE);
            tabs.add(TYPE_NORMAL);
        }
        else {
            tabs.add(HOME);
            tabs.add(PRODUCT);
            tabs.add(ORDER);
            tabs.add(FINANCE);
            tabs.add(TYPE_ADVANCED);
        }
        return tabs;
    }
}
