/*
 * Builds the registry of navigation entries once in a static initializer and offers lookups by
 * name, a default entry and the visible subset. Top-level entries are added first, and hidden
 * group members plus one hidden standalone entry are appended after them. As a result getDefault
 * and getVisibleItems see only top-level entries, while findByName reaches all 25. Each header
 * gets a NavGroup of hidden members backed by fragments, and NavGroup's constructor links each
 * member back to that group.
 */
package com.torrolix.and.gliderun.domain;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.view.fragment.AboutFragment;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsAllStatsFragment;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsDayListFragment;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMonthListFragment;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsWeekListFragment;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsYearListFragment;
import com.torrolix.and.gliderun.view.fragment.AudioMediaControlFragment;
import com.torrolix.and.gliderun.view.fragment.AudioMediaListFragment;
import com.torrolix.and.gliderun.view.fragment.BodyMetricsListFragment;
import com.torrolix.and.gliderun.view.fragment.DashboardContainerFragment;
import com.torrolix.and.gliderun.view.fragment.EquipmentsListFragment;
import com.torrolix.and.gliderun.view.fragment.SensorsSetupListFragment;
import com.torrolix.and.gliderun.view.fragment.SessionsAnalyticsListFragment;
import com.torrolix.and.gliderun.view.fragment.SessionsFragment;
import com.torrolix.and.gliderun.view.fragment.SessionsPeriodFragment;
import com.torrolix.and.gliderun.view.fragment.UserProfileFragment;
import com.torrolix.and.gliderun.view.fragment.UserProfileTargetsListFragment;

import java.util.ArrayList;
import java.util.List;

public class NavItems {
    public static final String tag = "f";
    /**
     * Declared above the static block because static initializers run in textual order, so the
     * list must exist before the block fills it. Only this class changes it.
     */
    private static final List<NavItem> items = new ArrayList<>();

    /**
     * Linear scan in list order that returns the first entry with a matching name. An unknown or
     * null name matches nothing and gives null.
     */
    public static NavItem findByName(String name) {
        for (NavItem item : items) {
            if (item.name.equals(name)) return item;
        }
        return null;
    }

    /**
     * Gives the entry holding DashboardContainerFragment, because it is added first and every
     * hidden member is appended only after the top-level entries.
     */
    public static NavItem getDefault() {
        return items.get(0);
    }


    static {
        // Built with the full constructor and given no group, so it shows its own fragment and is
        // neither a header nor a member.
        NavItem session = new NavItem("NAV_ITEM_PREFIX_TRACKING", R.string.session_current_title, R.string.session_dashboard, R.menu.menu_session_current, R.drawable.ic_ti_speed, R.color.app_speed, DashboardContainerFragment.class);
        items.add(session);
        // Only this entry sets a background color; every other entry keeps the int default of 0.
        session.backgroundColorRes = R.color.background_darker;
        session.pinned = true;

        // The short constructor leaves no fragment, and once its group is assigned below,
        // isGroupHeader returns true for it.
        NavItem stats = new NavItem("NAV_ITEM_PREFIX_ACTIVITY_STATS", R.string.general_stats, R.menu.menu_stats, R.drawable.ic_ti_area_chart, R.color.orange_600);

        // Members share the header's title and color but carry their own subtitle and fragment;
        // visible=false keeps them out of getVisibleItems.
        NavItem stats_day = new NavItem("NAV_ITEM_PREFIX_ACTIVITY_STATS_DAY", R.string.general_stats, R.string.general_period_day, R.menu.menu_stats, -1, R.color.orange_600, ActivityStatsDayListFragment.class);
        stats_day.visible = false;

        NavItem stats_week = new NavItem("NAV_ITEM_PREFIX_ACTIVITY_STATS_WEEK", R.string.general_stats, R.string.general_period_week, R.menu.menu_stats, -1, R.color.orange_600, ActivityStatsWeekListFragment.class);
        stats_week.visible = false;

        NavItem stats_month = new NavItem("NAV_ITEM_PREFIX_ACTIVITY_STATS_MONTH", R.string.general_stats, R.string.general_period_month, R.menu.menu_stats, -1, R.color.orange_600, ActivityStatsMonthListFragment.class);
        stats_month.visible = false;

        NavItem stats_year = new NavItem("NAV_ITEM_PREFIX_ACTIVITY_STATS_YEAR", R.string.general_stats, R.string.general_period_year, R.menu.menu_stats, -1, R.color.orange_600, ActivityStatsYearListFragment.class);
        stats_year.visible = false;

        NavItem stats_all_stats = new NavItem("NAV_ITEM_PREFIX_ACTIVITY_STATS_ALL_STATS", R.string.general_stats, R.string.stats_all, R.menu.menu_stats_period_all_stats, -1, R.color.orange_600, ActivityStatsAllStatsFragment.class);
        stats_all_stats.visible = false;

        // Creating the group sets each member's group field and selects stats_day by default. The
        // header is not a member, so setSelectedItem on this group throws for it.
        stats.group = new NavGroup(stats_day, stats_week, stats_month, stats_year, stats_all_stats);
        items.add(stats);

        NavItem sessions = new NavItem("NAV_ITEM_PREFIX_SESSIONS", R.string.general_sessions, R.menu.menu_global, R.drawable.ic_ti_exercise, R.color.orange_600);

        NavItem sessions_one = new NavItem("NAV_ITEM_PREFIX_SESSIONS_ALL", R.string.general_sessions, R.string.general_all, R.menu.menu_sessions, -1, R.color.orange_600, SessionsFragment.class);
        sessions_one.visible = false;

        NavItem sessions_period = new NavItem("NAV_ITEM_PREFIX_SESSIONS_PERIOD", R.string.general_sessions, R.string.sessions_period_title, R.menu.menu_sessions_period, -1, R.color.orange_600, SessionsPeriodFragment.class);
        sessions_period.visible = false;

        NavItem sessions_analytics = new NavItem("NAV_ITEM_PREFIX_SESSIONS_ANALYTICS", R.string.general_sessions, R.string.sessions_analytics_title, R.menu.menu_sessions_analytics_list, -1, R.color.orange_600, SessionsAnalyticsListFragment.class);
        sessions_analytics.visible = false;

        // The default selection here is sessions_one, the first argument.
        sessions.group = new NavGroup(sessions_one, sessions_period, sessions_analytics);

        items.add(sessions);

        // Setting pinned after add still takes effect, because the list holds this same object.
        sessions.pinned = true;


        // An action entry with no fragment and no group, so it is neither a header nor a member.
        NavItem synchronize = new NavItem("NAV_ITEM_PREFIX_SYNCRONIZE", R.string.general_syncronize, R.menu.menu_synchronize_googlefit, R.drawable.ic_action_cloud, R.color.app_wheel_cadence);
        synchronize.action = true;
        synchronize.pinned = true;
        items.add(synchronize);

        NavItem media = new NavItem("NAV_ITEM_PREFIX_AUDIO_MEDIA", R.string.audio_media_title, R.menu.menu_audio_media_control, R.drawable.ic_action_headphones, R.color.float_action_button_resume_background);

        NavItem mediaControl = new NavItem("NAV_ITEM_PREFIX_AUDIO_MEDIA_CONTROL", R.string.audio_media_title, R.string.audio_media_control_title, R.menu.menu_audio_media_control, -1, R.color.float_action_button_resume_background, AudioMediaControlFragment.class);
        mediaControl.visible = false;

        NavItem mediaList = new NavItem("NAV_ITEM_PREFIX_AUDIO_MEDIAS", R.string.audio_media_title, R.string.audio_media_library, R.menu.menu_audio_media_list, -1, R.color.float_action_button_resume_background, AudioMediaListFragment.class);
        mediaList.visible = false;

        // The default selection is mediaControl.
        media.group = new NavGroup(mediaControl, mediaList);

        media.pinned = true;

        items.add(media);

        NavItem profile = new NavItem("NAV_ITEM_PREFIX_PERSONAL_PROFILE", R.string.personal_title, R.menu.menu_empty, R.drawable.ic_action_person, R.color.app_heart_rate);

        NavItem profileItem = new NavItem("NAV_ITEM_PREFIX_PERSONAL_PROFILE_MAIN", R.string.personal_title, R.string.personal_profile_title, R.menu.menu_personal_profile, -1, R.color.app_heart_rate, UserProfileFragment.class);
        profileItem.visible = false;

        NavItem profileEquipments = new NavItem("NAV_ITEM_PREFIX_PERSONAL_PROFILE_EQUIPMENTS", R.string.personal_title, R.string.equipments, R.menu.menu_empty, -1, R.color.app_heart_rate, EquipmentsListFragment.class);
        profileEquipments.visible = false;

        NavItem profileTargets = new NavItem("NAV_ITEM_PREFIX_PERSONAL_PROFILE_TARGETS", R.string.personal_title, R.string.personal_profile_targets, R.menu.menu_empty, -1, R.color.app_heart_rate, UserProfileTargetsListFragment.class);
        profileTargets.visible = false;

        NavItem measurements = new NavItem("NAV_ITEM_PREFIX_PERSONAL_MEASUREMENTS", R.string.personal_profile_measurement, R.string.personal_profile_measurement, R.menu.menu_empty, R.drawable.ic_ti_length, R.color.app_heart_rate, BodyMetricsListFragment.class);
        measurements.visible = false;

        // The group order here (targets before measurements) differs from the append order below;
        // NavGroup.items follows this order, and profileItem is selected by default.
        profile.group = new NavGroup(profileItem, profileTargets, measurements, profileEquipments);

        items.add(profile);

        // Has a fragment but no group, so it is shown directly and is neither a header nor a
        // member.
        NavItem nav_item_session_sensors = new NavItem("NAV_ITEM_PREFIX_SENSORS", R.string.general_sensors, R.string.general_sensors, R.menu.menu_sensors_manage, R.drawable.ic_action_storage, R.color.app_crank_cadence, SensorsSetupListFragment.class);
        nav_item_session_sensors.pinned = true;
        items.add(nav_item_session_sensors);

        NavItem settings = new NavItem("NAV_ITEM_PREFIX_PREFERENCES", R.string.preferences_title, R.menu.menu_global, R.drawable.ic_action_settings, R.color.DarkGray);
        settings.action = true;
        items.add(settings);

        items.add(new NavItem("NAV_ITEM_PREFIX_ABOUT", R.string.general_about, R.string.general_about, R.menu.menu_empty, R.drawable.ic_action_about, R.color.DarkGray, AboutFragment.class));
        // Like synchronize and settings, an action entry without a fragment or group.
        NavItem shutdown = new NavItem("NAV_ITEM_PREFIX_FINISH", R.string.general_shutdown, R.menu.menu_empty, R.drawable.ic_fa_sign_out, R.color.DarkGray);
        shutdown.action = true;
        items.add(shutdown);

        // Add the hidden group members so they can be found by name
        items.add(sessions_one);
        // Being appended after every top-level entry keeps getDefault's index 0 unchanged, and
        // their hidden flag keeps them out of getVisibleItems.
        items.add(sessions_period);
        items.add(sessions_analytics);
        items.add(stats_day);
        items.add(stats_week);
        items.add(stats_month);
        items.add(stats_year);
        items.add(stats_all_stats);
        items.add(mediaControl);
        items.add(mediaList);
        items.add(profileItem);
        items.add(measurements);
        items.add(profileTargets);
        items.add(profileEquipments);

        // Hidden, ungrouped and without a fragment, so it can be reached only through findByName.
        NavItem sessionAnnouncements = new NavItem("NAV_ITEM_PREFIX_SESSION_ANNOUNCEMENTS", R.string.general_empty, R.menu.menu_empty, R.drawable.empty, R.color.DarkGray);
        sessionAnnouncements.visible = false;

        items.add(sessionAnnouncements);
    }

    /**
     * Returns a new list on each call, so changing it leaves the registry untouched, although the
     * NavItem objects themselves are shared. With the flags set above, it holds the ten top-level
     * entries in insertion order, from the DashboardContainerFragment entry through the shutdown
     * entry.
     */
    public static List<NavItem> getVisibleItems() {
        List<NavItem> visibleItems = new ArrayList<>();
        for (NavItem item : items) {
            if (item.visible) {
                visibleItems.add(item);
            }
        }
        return visibleItems;
    }

}
