/*
 * Maps names to members; with ignoreCase set, both put and get lower-case the name first, so
 * "Revenue" and "REVENUE" reach the same entry, while without it they stay separate keys.
 */
package kd.epm.eb.algo.olap.impl;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Members by name, ignoring case when asked.
 */
public class MemberIndex implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean ignoreCase;
    private final HashMap<String, MemberImpl> members = new HashMap<String, MemberImpl>();

    public MemberIndex(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public void put(String name, MemberImpl member) {
        // A second put under an equal key replaces the earlier member.
        members.put(ignoreCase ? name.toLowerCase() : name, member);
    }

    public MemberImpl get(String name) {
        return members.get(ignoreCase ? name.toLowerCase() : name);
    }
}
