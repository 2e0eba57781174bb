/*
 * Describes one navigation entry with resource ids for its title, subtitle, menu, icon and colors,
 * an optional Fragment class, and the flags pinned, visible and action. The group link and the
 * fragment class together decide whether an entry is a group header, a group member, or neither.
 */
package com.torrolix.and.gliderun.domain;

import android.support.v4.app.Fragment;

public final class NavItem {

    public final String name;
    public final int titleRes;
    public final int subtitleRes;
    public final int menuRes;
    public final int iconRes;
    public int backgroundColorRes;
    public final int colorRes;
    public Class<? extends Fragment> fragmentClass;
    public NavGroup group;
    public boolean pinned = false;
    public boolean visible = true;
    public boolean action = false;

    public NavItem(String name, int titleRes, int subtitleRes, int menuRes, int iconRes, int colorRes, Class<? extends Fragment> fragmentClass) {
        this.name = name;
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
        this.menuRes = menuRes;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.fragmentClass = fragmentClass;
    }

    public NavItem(String name, int titleRes, int menuRes, int iconRes, int colorRes) {
        // Reuses titleRes as the subtitle and leaves fragmentClass null, so the entry shows no
        // fragment of its own until a group makes it a header.
        this(name, titleRes, titleRes, menuRes, iconRes, colorRes, null);
    }

    private boolean hasFragment() {
        return fragmentClass != null;
    }

    /**
     * An entry with neither a group nor a fragment, or a fragment but no group, answers false here
     * and in isGroupHeader.
     */
    public final boolean isInGroupWithFragment() {
        return group != null && hasFragment();
    }

    public final boolean isGroupHeader() {
        return group != null && !hasFragment();
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "[" + name + ", visible=" + visible + "]";
    }

}
