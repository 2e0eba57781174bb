/*
 * Pairs each session kind with its label, icon and colour resources and four flags. getParentType
 * folds an indoor kind into its outdoor kind, for example running_indoor gives running, and each
 * indoor kind's flags differ from its parent's only in indoor.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.torrolix.and.gliderun.R;

/**
 * Kind of a session. The constant name is what is stored (database column, preferences), so
 * names must not change. An indoor type has its outdoor type as parent; every other type is its
 * own parent.
 */
public enum SessionType {
    /**
     * Arguments follow the constructor order: label, icon, colour, parent, indoor, onFoot, onRun,
     * onBicycle. running is both onFoot and onRun, while walking is onFoot only.
     */
    running(R.string.session_type_running, R.drawable.ic_session_type_running, R.color.app_session_type_running, null, false, true, true, false),
    walking(R.string.session_type_walking, R.drawable.ic_session_type_walking, R.color.app_session_type_walking, null, false, true, false, false),
    cycling(R.string.session_type_cycling, R.drawable.ic_session_type_cycling, R.color.app_session_type_cycling, null, false, false, false, true),
    other(R.string.session_type_other, R.drawable.ic_session_type_other, R.color.app_session_type_other, null, false, false, false, false),
    /**
     * Indoor kinds reuse the outdoor drawable but have their own label and colour. Each parent is
     * declared above, as it must be for an enum constant to pass it here by simple name.
     */
    running_indoor(R.string.session_type_running_indoor, R.drawable.ic_session_type_running, R.color.app_session_type_running_indoor, running, true, true, true, false),
    walking_indoor(R.string.session_type_walking_indoor, R.drawable.ic_session_type_walking, R.color.app_session_type_walking_indoor, walking, true, true, false, false),
    cycling_indoor(R.string.session_type_cycling_indoor, R.drawable.ic_session_type_cycling, R.color.app_session_type_cycling_indoor, cycling, true, false, false, true),
    other_indoor(R.string.session_type_other_indoor, R.drawable.ic_session_type_other, R.color.app_session_type_other_indoor, other, true, false, false, false),
    /**
     * global has no parent and no flag set, so getParentType returns global itself.
     */
    global(R.string.session_type_global, R.drawable.ic_session_type_global, R.color.app_session_type_global, null, false, false, false, false);

    public final int stringResourceId;
    public final int drawableResourceId;
    public final int colorResourceId;
    /**
     * Null for every kind that is not indoor; read only through getParentType.
     */
    private final SessionType parentType;
    public final boolean indoor;
    public final boolean onFoot;
    public final boolean onRun;
    public final boolean onBicycle;

    SessionType(int stringResourceId, int drawableResourceId, int colorResourceId, SessionType parentType,
                boolean indoor, boolean onFoot, boolean onRun, boolean onBicycle) {
        this.stringResourceId = stringResourceId;
        this.drawableResourceId = drawableResourceId;
        this.colorResourceId = colorResourceId;
        this.parentType = parentType;
        this.indoor = indoor;
        this.onFoot = onFoot;
        this.onRun = onRun;
        this.onBicycle = onBicycle;
    }

    /**
     * Never returns null, so callers can group by the result directly.
     */
    public SessionType getParentType() {
        return parentType != null ? parentType : this;
    }
}
