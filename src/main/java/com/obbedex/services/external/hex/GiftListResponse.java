package com.obbedex.services.external.hex;

import java.util.ArrayList;

/** The server's answer to the gift list request. */
public class GiftListResponse {

    /** One gift; times are epoch seconds. */
    public static class Gift {
        public String name;
        public long beginUseTime;
        public long expiredTime;
        public String content;
        public String sn;
        public String instructions;
        public boolean expired;
        /** Display state of the instructions, client only: 0 not measured, 1 fits, 2 collapsed, 3 expanded. */
        private byte more;

        public String getName() {
            return name;
        }

        public long getBeginUseTime() {
            return beginUseTime;
        }

        public long getExpiredTime() {
            return expiredTime;
        }

        public String getContent() {
            return content;
        }

        public String getSn() {
            return sn;
        }

        public String getInstructions() {
            return instructions;
        }

        public boolean isExpired() {
            return expired;
        }

        public byte getMore() {
            return more;
        }

        public void setMore(byte more) {
            this.more = more;
        }
    }

    public ArrayList<Gift> giftList = new ArrayList<>();

    public ArrayList<Gift> getGiftList() {
        return giftList;
    }
}
