/*
 * User record with a numeric uid and a VIP grade. Both fields are final and set only by the
 * constructors, so an instance never changes after creation.
 */
package com.obbedex.services.external.hex;

/** A user as the server describes it. */
public class UserInfo2 {

    /** The user's VIP grade. */
    public static class VipInfo {
        private final int level;

        public VipInfo(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    private final int uid;
    private final VipInfo vipInfo;

    public UserInfo2(int uid, VipInfo vipInfo) {
        this.uid = uid;
        this.vipInfo = vipInfo;
    }

    public int getUid() {
        return uid;
    }

    public VipInfo getVipInfo() {
        return vipInfo;
    }
}
