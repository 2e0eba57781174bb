/*
 * Holds one alarm setting: an on/off flag, a time of day, repeat and smart flags, and one flag per
 * weekday. An alarm can be built empty, from a comma-separated settings string, or from an hour
 * and minute. describe renders it as simple HTML text for display.
 */
package com.torrolix.and.gliderun.domain.service.settings;

import android.content.Context;

import com.torrolix.and.gliderun.R;

public final class Alarm {

    public boolean enabled;

    /**
     * Not range-checked in the code shown; describe pads it to two digits, as it does minute.
     */
    public int     hour;

    public int     minute;

    public boolean repeat;

    public boolean monday;

    public boolean tuesday;

    public boolean wednesday;

    public boolean thursday;

    public boolean friday;

    public boolean saturday;

    public boolean sunday;

    /**
     * Optional twelfth field of the settings string; false when that field is absent.
     */
    public boolean smart;

    public Alarm() {
    }

    /**
     * Reads enabled, repeat, Monday through Sunday, hour and minute from fields 0 to 10, and an
     * optional smart flag from field 11; for example,
     * true,false,true,true,true,true,true,false,false,6,30 gives an enabled weekday alarm at 6:30
     * with smart off. A null string leaves every field at its default, so the alarm stays
     * disabled.
     */
    public Alarm(String settings) {
        if (settings == null) {
            return;
        }
        // Fewer than 11 fields throws ArrayIndexOutOfBoundsException; split also drops trailing
        // empty fields.
        String[] params = settings.split(",");
        // parseBoolean does not trim, so only a field equal to true, in any letter case, turns a
        // flag on; a leading space reads as false.
        this.enabled = Boolean.parseBoolean(params[0]);
        this.repeat = Boolean.parseBoolean(params[1]);

        this.monday = Boolean.parseBoolean(params[2]);
        this.tuesday = Boolean.parseBoolean(params[3]);
        this.wednesday = Boolean.parseBoolean(params[4]);
        this.thursday = Boolean.parseBoolean(params[5]);
        this.friday = Boolean.parseBoolean(params[6]);
        this.saturday = Boolean.parseBoolean(params[7]);
        this.sunday = Boolean.parseBoolean(params[8]);
        // Hour and minute are trimmed before parsing; a non-numeric value throws
        // NumberFormatException.
        this.hour = Integer.parseInt(params[9].trim());
        this.minute = Integer.parseInt(params[10].trim());

        // Set explicitly so that an 11-field string leaves smart off.
        this.smart = false;
        if (params.length >= 12) {
            this.smart = Boolean.parseBoolean(params[11]);
        }
    }

    /**
     * Enables the alarm at the given time; repeat, smart and all weekdays stay false.
     */
    public Alarm(int hour, int minute) {
        this.enabled = true;
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Builds HTML: the time as a large bold heading and, when details is set, a break, the repeat
     * and smart labels, another break, and the labels of the selected days, each followed by a
     * space. An enabled 7:05 alarm without details gives only the heading 07:05. A disabled alarm
     * shows the dashes string and ignores details.
     */
    public final String describe(boolean details, Context context) {
        StringBuilder sb = new StringBuilder();

        if (enabled) {
            sb.append("<big><big><b>");
            // %02d pads to two digits, so 7 becomes 07.
            sb.append(String.format("%02d", hour));
            sb.append(":");
            sb.append(String.format("%02d", minute));
            sb.append("</b></big></big>");
            if (details) {
                sb.append("<br/>");
                if (repeat) {
                    sb.append(context.getString(R.string.sensor_alarm_repeat));
                    sb.append(" ");
                }
                if (smart) {
                    sb.append(context.getString(R.string.sensor_alarm_smart));
                    sb.append(" ");
                }
                sb.append("<br/>");
                if (monday) {
                    sb.append(context.getString(R.string.sensor_alarm_monday));
                    sb.append(" ");
                }
                if (tuesday) {
                    sb.append(context.getString(R.string.sensor_alarm_tuesday));
                    sb.append(" ");
                }
                if (wednesday) {
                    sb.append(context.getString(R.string.sensor_alarm_wednesday));
                    sb.append(" ");
                }
                if (thursday) {
                    sb.append(context.getString(R.string.sensor_alarm_thursday));
                    sb.append(" ");
                }
                if (friday) {
                    sb.append(context.getString(R.string.sensor_alarm_friday));
                    sb.append(" ");
                }
                if (saturday) {
                    sb.append(context.getString(R.string.sensor_alarm_saturday));
                    sb.append(" ");
                }
                if (sunday) {
                    sb.append(context.getString(R.string.sensor_alarm_sunday));
                    sb.append(" ");
                }
            }
        } else {
            sb.append("<big><big><b>");
            sb.append(context.getString(R.string.general_dashes));
            sb.append("</b></big></big>");
        }

        return sb.toString();
    }
}
