package com.uinv.base.business;

import com.security.annotation.CiPermit;
import com.uinv.base.pool.IPoolService;
import com.uinv.utils.json.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.DynamicRelationshipType;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.ReturnableEvaluator;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.TraversalPosition;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the platform library's CI store (com.uinv.base.business, not served by any
 * registry): CIs are nodes of an embedded Neo4j store with a Lucene node index over the CI keys
 * and the raw fields; relations are typed relationships.
 */
public class DBService implements IDBService {

	@Autowired
	IPoolService poolservice;

	private final GraphDatabaseService db;
	private final Index<Node> index;

	public DBService(String storeDir) {
		db = new GraphDatabaseFactory().newEmbeddedDatabase(storeDir);
		Transaction tx = db.beginTx();
		try {
			index = db.index().forNodes("ci");
			tx.success();
		} finally {
			tx.finish();
		}
	}

	private interface Work {
		void run() throws Exception;
	}

	/** Runs work in one transaction, committed when it returns. */
	private void inTransaction(Work work) throws Exception {
		Transaction tx = db.beginTx();
		try {
			work.run();
			tx.success();
		} finally {
			tx.finish();
		}
	}

	public void shutdown() {
		db.shutdown();
	}

	@Override
	public void saveCI(Map raw) throws Exception {
		inTransaction(() -> write(db.createNode(), raw));
	}

	@Override
	public void updateCoverCi(String id, Map raw) throws Exception {
		inTransaction(() -> write(node(id), raw));
	}

	/** Replaces the node's CI keys, raw fields and DATA from a raw map. */
	private void write(Node node, Map raw) throws Exception {
		Object type = raw.get(poolservice.getCLSID());
		Map<String, String> fields = (Map<String, String>) poolservice.getClassPool().get(type);
		if (fields == null)
			throw new Exception("Pool中没有[" + type + "]配置信息");
		index.remove(node);
		for (String key : toList(node.getPropertyKeys())) {
			node.removeProperty(key);
		}
		for (Object key : raw.keySet()) {
			add(node, key.toString(), text(raw.get(key)));
		}
		Map<String, String> ci = new HashMap<String, String>();
		ci.put("_TYPE_", type.toString());
		for (Map.Entry<String, String> field : fields.entrySet()) {
			ci.put(field.getKey(), text(raw.get(field.getValue())));
		}
		for (Map.Entry<String, String> entry : ci.entrySet()) {
			node.setProperty(entry.getKey(), entry.getValue());
			add(node, entry.getKey(), entry.getValue());
		}
		node.setProperty("DATA", JSON.encodeByJackSon(raw));
	}

	private static String text(Object value) {
		if (value == null)
			return "";
		if (value instanceof Map || value instanceof List)
			return JSON.encodeByJackSon(value);
		return value.toString();
	}

	private void add(Node node, String key, String value) {
		if (!value.equals(""))
			index.add(node, key, value);
	}

	private static <T> List<T> toList(Iterable<T> items) {
		List<T> list = new ArrayList<T>();
		for (T item : items) {
			list.add(item);
		}
		return list;
	}

	@Override
	public void deleCi(String id) throws Exception {
		inTransaction(() -> {
			Node node = find(id);
			if (node != null) {
				for (Relationship r : node.getRelationships()) {
					r.delete();
				}
				index.remove(node);
				node.delete();
			}
		});
	}

	@Override
	public void deleCi(List<String> ids) throws Exception {
		for (String id : ids) {
			deleCi(id);
		}
	}

	private Node find(String id) {
		IndexHits<Node> hits = index.get("_ID_", id);
		try {
			return hits.hasNext() ? hits.next() : null;
		} finally {
			hits.close();
		}
	}

	private Node node(String id) throws Exception {
		Node node = find(id);
		if (node == null)
			throw new Exception("[" + id + "]不存在");
		return node;
	}

	private static HashMap row(Node node) {
		HashMap row = new HashMap();
		for (String key : node.getPropertyKeys()) {
			row.put(key, node.getProperty(key));
		}
		row.put("DATA", new HashMap(JSON.decodeByJackSon((String) node.getProperty("DATA"), Map.class)));
		return row;
	}

	@Override
	@CiPermit(level = CiPermit.Level.L_2)
	public Map getCi(String id) throws Exception {
		Node node = find(id);
		return node == null ? null : row(node);
	}

	@Override
	public List<Map> queryCi(String query) throws Exception {
		List<Map> list = new ArrayList<Map>();
		for (Node node : index.query(query)) {
			list.add(row(node));
		}
		return list;
	}

	@Override
	@CiPermit(level = CiPermit.Level.L_2)
	public List<Map> queryCi(String type, String term) throws Exception {
		String query = "_TYPE_:" + type;
		if (term != null && !term.equals(""))
			query += " AND (" + term + ")";
		return queryCi(query);
	}

	private static Direction direction(String direction) {
		if ("in".equals(direction))
			return Direction.INCOMING;
		if ("out".equals(direction))
			return Direction.OUTGOING;
		return Direction.BOTH;
	}

	@Override
	public void saveCIR(String from, String to, String type, Map props) throws Exception {
		inTransaction(() -> {
			Relationship r = node(from).createRelationshipTo(node(to), DynamicRelationshipType.withName(type));
			if (props != null) {
				for (Object key : props.keySet()) {
					r.setProperty(key.toString(), text(props.get(key)));
				}
			}
		});
	}

	/** The node's relations of a type in a direction; none when there is no such node. */
	private List<Relationship> relations(Node node, String type, String direction) {
		if (node == null)
			return new ArrayList<Relationship>();
		return toList(node.getRelationships(DynamicRelationshipType.withName(type), direction(direction)));
	}

	@Override
	@CiPermit(level = CiPermit.Level.L_2)
	public List<Map> getRelationCi(String id, String type, String direction) throws Exception {
		Node node = find(id);
		List<Map> list = new ArrayList<Map>();
		for (Relationship r : relations(node, type, direction)) {
			list.add(row(r.getOtherNode(node)));
		}
		return list;
	}

	@Override
	public List<Map> getRelation(String id, String type, String direction) throws Exception {
		List<Map> list = new ArrayList<Map>();
		for (Relationship r : relations(find(id), type, direction)) {
			HashMap row = new HashMap();
			for (String key : r.getPropertyKeys()) {
				row.put(key, r.getProperty(key));
			}
			row.put("[id]", r.getId());
			list.add(row);
		}
		return list;
	}

	@Override
	public void deleRelation(String id, String otherId, String type, String direction) throws Exception {
		inTransaction(() -> {
			Node node = find(id);
			Node other = find(otherId);
			for (Relationship r : relations(node, type, direction)) {
				if (r.getOtherNode(node).equals(other)) {
					r.delete();
				}
			}
		});
	}

	@Override
	public void deleRelation(long relationId) throws Exception {
		inTransaction(() -> db.getRelationshipById(relationId).delete());
	}

	@Override
	@CiPermit(level = CiPermit.Level.L_2)
	public List<Map> Traverse(String id, TraverseAssist.Order_First order, TraverseAssist.End_Of endOf, final TraverseAssist assist,
			String[] typesAndDirections) throws Exception {
		Object[] pairs = new Object[typesAndDirections.length];
		for (int i = 0; i + 1 < typesAndDirections.length; i += 2) {
			pairs[i] = DynamicRelationshipType.withName(typesAndDirections[i]);
			pairs[i + 1] = direction(typesAndDirections[i + 1]);
		}
		List<Map> list = new ArrayList<Map>();
		for (Node node : node(id).traverse(order.order, endOf.evaluator, new ReturnableEvaluator() {
			public boolean isReturnableNode(TraversalPosition position) {
				return assist.isReturnableNode(position);
			}
		}, pairs)) {
			list.add(row(node));
		}
		return list;
	}
}
