/*
 * An ArrayList of members; its inherited add, size, get, isEmpty and iterator satisfy IMemberList.
 */
package kd.epm.eb.algo.olap.collection;

import java.util.ArrayList;

import kd.epm.eb.algo.olap.Member;

public class MemberList extends ArrayList<Member> implements IMemberList {
    private static final long serialVersionUID = 1L;
}
