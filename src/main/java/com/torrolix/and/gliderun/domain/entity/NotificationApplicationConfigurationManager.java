/*
 * Keeps the list of per-app notification configurations, stored by Gson under key "s", and finds
 * entries by id or by package name. New entries get an id one above the current maximum from
 * getNextId. Creating a default does not add it to the list, so callers must call add, or repeated
 * calls will hand out the same id.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NotificationApplicationConfigurationManager {
    /**
     * Built from an empty manager, so it has id 1 and category "app".
     */
    public static final NotificationApplicationConfiguration DEFAULT = new NotificationApplicationConfigurationManager().createDefaultNotificationApplicationConfiguration("app");

    @SerializedName("s")
    private List<NotificationApplicationConfiguration> notificationApplicationConfigurations = new ArrayList<>();

    /**
     * A null id returns null; otherwise the Long is unboxed for the comparison and the first match
     * wins.
     */
    public NotificationApplicationConfiguration getNotificationApplicationConfigurationById(Long id) {
        NotificationApplicationConfiguration ret = null;
        if (id != null) {
            for (NotificationApplicationConfiguration c : notificationApplicationConfigurations) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return ret;
    }

    public NotificationApplicationConfiguration getNotificationApplicationConfigurationByPackageName(String packageName) {
        NotificationApplicationConfiguration ret = null;
        if (packageName != null) {
            for (NotificationApplicationConfiguration c : notificationApplicationConfigurations) {
                if (packageName.equals(c.packageName)) {
                    return c;
                }
            }
        }
        return ret;
    }


    /**
     * The given category replaces the one the factory chose; packageName stays null.
     */
    public NotificationApplicationConfiguration createDefaultNotificationApplicationConfiguration(String category) {
        NotificationApplicationConfiguration ret = NotificationApplicationConfiguration.createDefaultNotificationApplicationConfiguration();
        ret.id = getNextId();
        ret.category = category;
        return ret;
    }

    /**
     * Returns the live list, so a caller's changes alter this manager's state.
     */
    public List<NotificationApplicationConfiguration> getNotificationApplicationConfigurations() {
        return notificationApplicationConfigurations;
    }

    /**
     * Example: with ids 1 and 4 it returns 5, and with an empty list it returns 1.
     */
    public synchronized long getNextId() {
        long maxId = 0;
        for (NotificationApplicationConfiguration n : notificationApplicationConfigurations) {
            maxId = Math.max(maxId, n.id);
        }
        return maxId + 1;
    }

    public void add(NotificationApplicationConfiguration notificationApplicationConfiguration) {
        notificationApplicationConfigurations.add(notificationApplicationConfiguration);
    }

    public void remove(NotificationApplicationConfiguration notificationApplicationConfiguration) {
        // The configuration class does not override equals, so this removes only that same
        // instance.
        notificationApplicationConfigurations.remove(notificationApplicationConfiguration);
    }
}
