/*
 * Mutable settings holder with on/off flags, a size and two or four x/y number pairs. serialize
 * writes them as one comma-separated string, and the String constructor reads that string back.
 * Other constructors build defaults: empty, with only lapEnabled, with a size and lapEnabled on,
 * or a fixed default configuration.
 */
package com.torrolix.and.gliderun.domain.service.settings;

public final class Options {

    public boolean lapEnabled;

    public boolean soundOn;

    public boolean vibrateOn;

    public boolean gpsOn;

    public boolean autoPause;

    public boolean metric;

    public boolean compassOn;

    public boolean lightOn;

    public int     size;

    public int     x1;

    public int     y1;

    public int     x2;

    public int     y2;

    public boolean extraOn;

    public int     x3;

    public int     y3;

    public int     x4;

    public int     y4;

    public Options() {
    }

    public Options(boolean lapEnabled) {
        this.lapEnabled = lapEnabled;
    }

    /**
     * Fields 0 to 12 are required, and fields 13 to 17 are read only when more than 13 fields are
     * present, so a string with 14 to 17 fields throws ArrayIndexOutOfBoundsException. A null
     * string leaves all defaults.
     */
    public Options(String settings) {
        if (settings == null) return;
        // Flags are parsed untrimmed while numbers are trimmed; a non-numeric number field throws
        // NumberFormatException.
        String[] params = settings.split(",");

        this.lapEnabled = Boolean.parseBoolean(params[0]);
        this.soundOn = Boolean.parseBoolean(params[1]);
        this.vibrateOn = Boolean.parseBoolean(params[2]);
        this.gpsOn = Boolean.parseBoolean(params[3]);
        this.autoPause = Boolean.parseBoolean(params[4]);
        this.metric = Boolean.parseBoolean(params[5]);
        this.compassOn = Boolean.parseBoolean(params[6]);
        this.lightOn = Boolean.parseBoolean(params[7]);

        this.size = Integer.parseInt(params[8].trim());

        this.x1 = Integer.parseInt(params[9].trim());
        this.y1 = Integer.parseInt(params[10].trim());
        this.x2 = Integer.parseInt(params[11].trim());
        this.y2 = Integer.parseInt(params[12].trim());
        if (params.length > 13) {
            this.extraOn = Boolean.parseBoolean(params[13]);
            this.x3 = Integer.parseInt(params[14].trim());
            this.y3 = Integer.parseInt(params[15].trim());
            this.x4 = Integer.parseInt(params[16].trim());
            this.y4 = Integer.parseInt(params[17].trim());
        }
    }

    /**
     * Chains through Options(true), so lapEnabled is on as well.
     */
    public Options(int size) {
        this(true);
        this.size = size;
    }

    // Default configuration; the argument only selects this constructor
    public Options(byte defaults) {
        // Result: lapEnabled true, size 45, x1 9, x2 22, and every other field false or 0.
        this(45);
        this.x1 = 9;
        this.y1 = 0;
        this.x2 = 22;
        this.y2 = 0;
    }

    /**
     * Always writes all 18 fields, extras included, so its output always takes the extended branch
     * of the String constructor; new Options((byte) 0) gives true, seven false, 45, 9, 0, 22, 0,
     * false, 0, 0, 0, 0.
     */
    public final String serialize() {
        return lapEnabled + "," + soundOn + "," + vibrateOn + "," + gpsOn + "," + autoPause + "," + metric + "," + compassOn + "," + lightOn + "," + size
                + "," + x1 + "," + y1 + "," + x2 + "," + y2 + "," + extraOn + "," + x3 + "," + y3 + "," + x4 + "," + y4;
    }
}
