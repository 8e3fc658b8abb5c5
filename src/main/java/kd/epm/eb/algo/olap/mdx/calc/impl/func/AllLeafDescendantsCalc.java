/*
 * Expands each member of the evaluated list into its leaf descendants, while leaf members are kept
 * as they are. For members of dimension "A", the leaves can be narrowed to those whose "datasetid"
 * property equals a dataset id. That id comes from the member's own property or, when the property
 * is null, from the optional string calc parsed as a Long. Leaves from every input member go into
 * one result list in input order.
 */
package kd.epm.eb.algo.olap.mdx.calc.impl.func;

import java.util.Iterator;

import kd.bos.util.StringUtils;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc;

public class AllLeafDescendantsCalc extends AbstractListCalc {

	ListCalc listCalc;
	StringCalc datasetCalc;
	
	public AllLeafDescendantsCalc(Exp exp, ListCalc listCalc, StringCalc datasetCalc) {
		super(exp, new Calc[] {listCalc});
		this.listCalc = listCalc;
		this.datasetCalc = datasetCalc;
	}

	@Override
	public IList evaluateList(Evaluator evaluator) throws OlapException {
		IList memberList = listCalc.evaluateList(evaluator);
		// An empty input returns the shared EMPTY list without building a new one.
		if (memberList.isEmpty()) {
			return IMemberList.EMPTY;
		}
		
		IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
		Iterator it = memberList.iterator();
		while (it.hasNext()) {
			Member obj = (Member) it.next();
			if (obj.isLeaf()) {
				result.add(obj);
			} else {
				String dimension = obj.getDimension().getName();
				if ("A".equals(dimension)) {
					Object objDatasetId = obj.getProperty("datasetid");
					// The member's own dataset id wins, so the dataset calc is evaluated only for
					// non-leaf "A" members that carry no such property.
					if (objDatasetId == null 
							&& this.datasetCalc != null) {
						String dataset = datasetCalc.evaluateString(evaluator);
						if (StringUtils.isNotEmpty(dataset)) {
							try {
								// Text that is not a number, such as "abc", leaves the id null, so
								// the branch at 74 adds every leaf unfiltered.
								objDatasetId = Long.valueOf(dataset);
							} catch (NumberFormatException ignore) {
							}
						}
					}
					if(objDatasetId instanceof Long) {
						Long filterDatasetId = (Long) objDatasetId;
						// An id of 0 means no filtering, so all leaves go straight into the
						// result.
						if (filterDatasetId.equals(0L)) {
							evaluator.getSchemaReader().getLeafDescendants(obj, result);
						} else {
							// Leaves are gathered into a scratch list so that only the matching
							// ones reach the result. Long.equals needs the leaf property to be a
							// Long of the same value, so a leaf storing Integer 5 does not match
							// 5L.
							IMemberList temp = ListFactoryFactory.getListFactory().createMemberList();
							evaluator.getSchemaReader().getLeafDescendants(obj, temp);
							Iterator leafIt = temp.iterator();
							while(leafIt.hasNext()) {
								Member leaf = (Member)leafIt.next();
								Object leafDatasetId = leaf.getProperty("datasetid");
								if(filterDatasetId.equals(leafDatasetId)) {
									result.add(leaf);
								}
							}
						}
					} else {
						// A non-Long property, such as a String, skips the dataset filter.
						evaluator.getSchemaReader().getLeafDescendants(obj, result);
					}
				} else {
					evaluator.getSchemaReader().getLeafDescendants(obj, result);
				}
				
			}
		}
		return result;
	}

}
