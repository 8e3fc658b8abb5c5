package kd.epm.eb.algo.olap.mdx.type;

import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Level;
import kd.epm.eb.algo.olap.Member;

/**
 * The type of an expression that yields a member of a hierarchy, at a level, or one member.
 */
public class MemberType implements Type {
    private final Hierarchy hierarchy;
    private final Level level;
    private final Member member;

    public MemberType(Hierarchy hierarchy, Level level, Member member) {
        this.hierarchy = hierarchy;
        this.level = level;
        this.member = member;
    }
}
