package com.uinv.base.business;

import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.StopEvaluator;
import org.neo4j.graphdb.TraversalPosition;
import org.neo4j.graphdb.Traverser;

/**
 * Stand-in for the platform library's CI store interface (com.uinv.base.business, not served by
 * any registry). A CI is a map of _ID_, _TYPE_, one _X_ per field of its pool class and DATA, the
 * map it was saved from.
 */
public interface IDBService {

	public void saveCI(Map raw) throws Exception;

	public void updateCoverCi(String id, Map raw) throws Exception;

	public void deleCi(String id) throws Exception;

	public void deleCi(List<String> ids) throws Exception;

	public Map getCi(String id) throws Exception;

	/** A Lucene query over the CI keys and the raw fields. */
	public List<Map> queryCi(String query) throws Exception;

	/** _TYPE_:type, and term when it is not empty. */
	public List<Map> queryCi(String type, String term) throws Exception;

	public void saveCIR(String from, String to, String type, Map props) throws Exception;

	/** The CIs at the other end of id's relations; direction "in", "out", or null for both. */
	public List<Map> getRelationCi(String id, String type, String direction) throws Exception;

	/** id's relations, each a row holding its "[id]". */
	public List<Map> getRelation(String id, String type, String direction) throws Exception;

	public void deleRelation(String id, String otherId, String type, String direction) throws Exception;

	public void deleRelation(long relationId) throws Exception;

	/** typesAndDirections: relation type, direction, type, direction... */
	public List<Map> Traverse(String id, TraverseAssist.Order_First order, TraverseAssist.End_Of endOf, TraverseAssist assist,
			String[] typesAndDirections) throws Exception;

	public interface TraverseAssist {

		public boolean isReturnableNode(TraversalPosition position);

		enum Order_First {
			BREADTH(Traverser.Order.BREADTH_FIRST);

			public final Traverser.Order order;

			private Order_First(Traverser.Order order) {
				this.order = order;
			}
		}

		enum End_Of {
			GRAPH(StopEvaluator.END_OF_GRAPH);

			public final StopEvaluator evaluator;

			private End_Of(StopEvaluator evaluator) {
				this.evaluator = evaluator;
			}
		}
	}
}
