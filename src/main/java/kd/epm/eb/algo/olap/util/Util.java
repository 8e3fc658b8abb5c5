package kd.epm.eb.algo.olap.util;

import kd.epm.eb.algo.olap.Member;

public class Util {

    /**
     * The caption of a member of a time dimension: its name.
     */
    public static String fixTimeMemberCaption(Member member) {
        return member.getName();
    }
}
