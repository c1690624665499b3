package com.melneza.litemall.common.base;

/**
 * Base of the list models whose rows are reported by RecyclerExposureTracker.
 */
public class BaseModel {
    /**
     * When the row last attached to the window, in ms.
     */
    public long exposureTime;
    /**
     * Set once the row has been reported, so it is reported only once.
     */
    public boolean exposed;
    /**
     * Sent as act_itemindex with the exposure.
     */
    public int trackType;
}
