/*
 * Holds an ordered list of NavItem members, links each member back to this group, and tracks one
 * selected member, which starts as the first.
 */
package com.torrolix.and.gliderun.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NavGroup {
    private static final String TAG = "com.torrolix.and.gliderun.domain.g";
    public final List<NavItem> items = new ArrayList<>();
    public NavItem selectedItem;

    /**
     * Needs at least one item, because with none get(0) throws IndexOutOfBoundsException.
     */
    public NavGroup(NavItem... items) {
        Collections.addAll(this.items, items);
        for (NavItem item : this.items) {
            item.group = this;
        }
        // By default, select first item
        this.selectedItem = this.items.get(0);
    }

    public final void setSelectedItem(NavItem item) {
        // NavItem does not override equals, so membership is checked by identity.
        if (items.contains(item)) {
            selectedItem = item;
        } else {
            throw new RuntimeException("Invalid default " + item + " not in " + items);
        }
    }


}
