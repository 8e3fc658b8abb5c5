/*
 * A list that takes members; EMPTY is a single shared MemberList.
 */
package kd.epm.eb.algo.olap.collection;

import kd.epm.eb.algo.olap.Member;

public interface IMemberList extends IList {
    IMemberList EMPTY = new MemberList();

    boolean add(Member member);
}
