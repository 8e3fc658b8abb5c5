/*
 * Returns the children of a member's parent, or the hierarchy's root members when the member has
 * no parent, with the member itself kept or dropped according to the self flag. When the member
 * belongs to dimension "A" and carries a "datasetid" property, only siblings whose property equals
 * that value are kept. Unlike the leaf calcs, there is no dataset expression here, so the filter
 * depends only on the member's own property.
 */
package kd.epm.eb.algo.olap.mdx.calc.impl.func;

import java.util.Iterator;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.SchemaReader;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberListCalc;

public class SiblingsCalc extends AbstractMemberListCalc {

	MemberCalc memberCalc;
	private boolean self;

	public SiblingsCalc(Exp exp, MemberCalc memberCalc,
			boolean self) {
		super(exp, new Calc[]{memberCalc});
		this.memberCalc = memberCalc;
		this.self = self;
	}

	@Override
	public IMemberList evaluateMemberList(Evaluator evaluator)
			throws OlapException {
		Member member = memberCalc.evaluateMember(evaluator);
		Member parent = member.getParentMember();
		
		SchemaReader schemaReader = evaluator.getSchemaReader();
		// A null parent means the member is a root, so its siblings are the hierarchy's roots.
		final IMemberList children =
                parent == null ?
                        schemaReader.getHierarchyRootMembers(
                                member.getHierarchy()) :
                        schemaReader.getMemberChildren(parent);
        
        Object memberDatasetId = member.getProperty("datasetid");
        // Filtering needs both a non-null dataset id and dimension "A", so members of other
        // dimensions never filter.
        boolean filterByDataset = memberDatasetId != null && "A".equals(member.getDimension().getName());
        
        if (self) {
        	if (filterByDataset) {
        		// 包含自己的兄弟成员，有数据集过滤
        		IMemberList filtered = ListFactoryFactory.getListFactory().createMemberList();
        		Iterator it = children.iterator();
        		while (it.hasNext()) {
        			Member next = (Member) it.next();
        			Object nextDatasetId = next.getProperty("datasetid");
        			// The member itself matches its own id, so it stays in the filtered list.
        			if (memberDatasetId.equals(nextDatasetId)) {
        				filtered.add(next);
        			}
        		}
        		return filtered;
        	}
        	
        	// Without filtering, the list from the schema reader is returned as is, with no copy
        	// made here.
        	return children;
        }
        
        // 不包含自己
        IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
        Iterator it = children.iterator();
        while (it.hasNext()) {
        	Member next = (Member) it.next();
        	// The member is dropped by equals, so every other child is still kept.
        	if (next.equals(member)) {
        		continue;
        	}
			if (filterByDataset) {
				Object nextDatasetId = next.getProperty("datasetid");
				if (!memberDatasetId.equals(nextDatasetId)) {
					continue;
				}
			}
			result.add(next);
		}
        return result;
	}

}
