/*
 * Returns the leaf descendants of a single evaluated member, applying the same "datasetid" filter
 * to members of dimension "A". A leaf member yields a one-element list holding itself only when
 * the self flag is set. Any other case yields the shared empty list. The dataset id comes from the
 * member's property first and from the optional string calc only when that property is null.
 */
package kd.epm.eb.algo.olap.mdx.calc.impl.func;

import java.util.Iterator;

import kd.bos.util.StringUtils;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberListCalc;

public class LeafDescendantsCalc extends AbstractMemberListCalc {

	MemberCalc memberCalc;
	private boolean self;
	StringCalc datasetCalc;

	/**
	 * This form leaves datasetCalc null, so dataset filtering can only use the member's own
	 * property.
	 */
	public LeafDescendantsCalc(Exp exp, MemberCalc memberCalc,
			boolean self) {
		super(exp, new Calc[] {memberCalc});
		this.memberCalc = memberCalc;
		this.self = self;
	}
	
	public LeafDescendantsCalc(Exp exp, MemberCalc memberCalc,
			boolean self, StringCalc datasetCalc) {
		super(exp, new Calc[] {memberCalc});
		this.memberCalc = memberCalc;
		this.self = self;
		this.datasetCalc = datasetCalc;
	}

	@Override
	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
		Member member = memberCalc.evaluateMember(evaluator);
		
		if(!member.isNull() && !member.isLeaf()) {
			IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
			// The full leaf set is fetched first, and the filter below copies the matching leaves
			// into a new list instead of removing from this one.
			evaluator.getSchemaReader().getLeafDescendants(member, result);
			String dimension = member.getDimension().getName();
			if("A".equals(dimension)) {
				Object memberDatasetId = member.getProperty("datasetid");
				if(memberDatasetId == null 
						&& this.datasetCalc != null) {
					String dataset = datasetCalc.evaluateString(evaluator);
					if(StringUtils.isNotEmpty(dataset)) {
						try {
							memberDatasetId = Long.valueOf(dataset);
						} catch(NumberFormatException ignore) {}
					}
				}
				// A non-Long id, a failed parse or an id of 0 all fall through to return the
				// unfiltered leaves.
				if(memberDatasetId instanceof Long) {
					Long filterDatasetId = (Long)memberDatasetId;
					// 获取所有叶子成员，并按数据集过滤
					if (!filterDatasetId.equals(0L)) {
						IMemberList filtered = ListFactoryFactory.getListFactory().createMemberList();
						Iterator it = result.iterator();
						while (it.hasNext()) {
							Member leaf = (Member) it.next();
							Object leafDatasetId = leaf.getProperty("datasetid");
							// Leaves without a dataset id, or with a non-Long one, never equal the
							// Long filter and are dropped.
							if (filterDatasetId.equals(leafDatasetId)) {
								filtered.add(leaf);
							}
						}
						return filtered;
					}
				}
			}
			return result;
		} else if (member.isLeaf() && self) {
			IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
			result.add(member);
			return result;
		}
		return IMemberList.EMPTY;
	}

}
