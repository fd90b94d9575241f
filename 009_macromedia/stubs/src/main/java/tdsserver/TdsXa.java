package tdsserver;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the XA procedures of Microsoft SQL Server (master..xp_jdbc_open2 ... xp_jdbc_recover2) and the
 * distributed transactions they run (see TdsServer), one per server. A branch (an Xid) gets an H2 connection of its
 * own at xp_jdbc_start2, whose cookie a session hands back in a transaction manager request (propagate, type 1):
 * the session's statements then run on the branch's connection until it propagates an empty cookie. The branch's
 * work stays apart until commit, is dropped on rollback, and a prepared branch is listed by recover.
 */
final class TdsXa {

	// XA flags and return codes (X/Open XA)
	private static final int TMJOIN = 0x200000, TMRESUME = 0x8000000, TMFAIL = 0x20000000, TMONEPHASE = 0x40000000,
		TMSTARTRSCAN = 0x1000000;
	private static final int XA_RBROLLBACK = 100, XAER_RMERR = -3, XAER_NOTA = -4, XAER_PROTO = -6, XAER_DUPID = -8;
	private static final int ACTIVE = 0, IDLE = 1, PREPARED = 2;

	private static final Map<TdsServer, TdsXa> ALL = new WeakHashMap<>();

	/** A transaction branch: its Xid (as the driver sends it), H2 connection, state, and whether it must roll back. */
	private static final class Branch {
		final byte[] xid;
		final long id;
		final Connection db;
		int state = ACTIVE;
		boolean rollbackOnly;

		Branch(byte[] xid, long id, Connection db) {
			this.xid = xid;
			this.id = id;
			this.db = db;
		}
	}

	private final String url;
	private final Map<String, Branch> branches = new LinkedHashMap<>();
	private final Map<Long, Branch> cookies = new HashMap<>();
	private final Map<Object, Connection> own = new HashMap<>();
	private long ids;

	private TdsXa(String url) {
		this.url = url;
	}

	static synchronized TdsXa of(TdsServer server) {
		return ALL.computeIfAbsent(server, s -> new TdsXa(s.url));
	}

	/**
	 * Runs xp_jdbc_NAME2 with the parameter values v (output values are put back in v); gives its return code.
	 */
	synchronized int call(String name, Object[] v) throws SQLException {
		switch (name) {
			case "xp_jdbc_open2":
			case "xp_jdbc_close2":
				return 0;
			case "xp_jdbc_start2": {
				byte[] xid = (byte[]) v[0];
				int flags = ((Number) v[1]).intValue();
				Branch b = branches.get(key(xid));
				if ((flags & (TMJOIN | TMRESUME)) != 0) {
					if (b == null) {
						return XAER_NOTA;
					}
					if (b.state == PREPARED) {
						return XAER_PROTO;
					}
				} else {
					if (b != null) {
						return XAER_DUPID;
					}
					Connection db = DriverManager.getConnection(url);
					db.setAutoCommit(false);
					b = new Branch(xid.clone(), ++ids, db);
					branches.put(key(xid), b);
					cookies.put(b.id, b);
				}
				b.state = ACTIVE;
				v[2] = ByteBuffer.allocate(8).putLong(b.id).array();
				return 0;
			}
			case "xp_jdbc_end2": {
				Branch b = branches.get(key((byte[]) v[0]));
				if (b == null) {
					return XAER_NOTA;
				}
				b.state = IDLE;
				b.rollbackOnly |= (((Number) v[1]).intValue() & TMFAIL) != 0;
				return 0;
			}
			case "xp_jdbc_prepare2": {
				Branch b = branches.get(key((byte[]) v[0]));
				if (b == null) {
					return XAER_NOTA;
				}
				if (b.state != IDLE) {
					return XAER_PROTO;
				}
				if (b.rollbackOnly) {
					end(b, false);
					throw rolledBack(name);
				}
				b.state = PREPARED;
				return 0;
			}
			case "xp_jdbc_commit2": {
				Branch b = branches.get(key((byte[]) v[0]));
				if (b == null) {
					return XAER_NOTA;
				}
				boolean onePhase = (((Number) v[1]).intValue() & TMONEPHASE) != 0;
				if (onePhase ? b.state != IDLE : b.state != PREPARED) {
					return XAER_PROTO;
				}
				if (b.rollbackOnly) {
					end(b, false);
					throw rolledBack(name);
				}
				return end(b, true) ? 0 : XAER_RMERR;
			}
			case "xp_jdbc_rollback2": {
				Branch b = branches.get(key((byte[]) v[0]));
				if (b == null) {
					return XAER_NOTA;
				}
				return end(b, false) ? 0 : XAER_RMERR;
			}
			case "xp_jdbc_forget2":
				return XAER_NOTA; // no branch is ever completed heuristically here
			case "xp_jdbc_recover2": {
				List<Branch> prepared = new ArrayList<>();
				if ((((Number) v[0]).intValue() & TMSTARTRSCAN) != 0) {
					for (Branch b : branches.values()) {
						if (b.state == PREPARED) {
							prepared.add(b);
						}
					}
				}
				ByteBuffer out = ByteBuffer.allocate(prepared.stream().mapToInt(b -> b.xid.length).sum());
				prepared.forEach(b -> out.put(b.xid));
				v[1] = out.array();
				return prepared.size();
			}
			default:
				throw new SQLException("Could not find stored procedure '" + name + "'.", "42000", 2812);
		}
	}

	/**
	 * A transaction manager propagate request from a session (on its H2 connection db): with a cookie of
	 * xp_jdbc_start2 the session joins that branch (gives the branch's connection), with none it leaves it.
	 */
	synchronized Connection propagate(Object session, byte[] cookie, Connection db) throws SQLException {
		if (cookie.length == 0) {
			Connection before = own.remove(session);
			return before != null ? before : db;
		}
		Branch b = cookie.length == 8 ? cookies.get(ByteBuffer.wrap(cookie).getLong()) : null;
		if (b == null || b.state != ACTIVE) {
			throw new SQLException("The transaction cookie names no active distributed transaction.", "25000", 8509);
		}
		own.putIfAbsent(session, db);
		return b.db;
	}

	private boolean end(Branch b, boolean commit) {
		branches.remove(key(b.xid));
		cookies.remove(b.id);
		try (Connection db = b.db) {
			if (commit) {
				db.commit();
			} else {
				db.rollback();
			}
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	private static SQLException rolledBack(String name) {
		// the driver takes the XA code from the number after "returns"
		return new SQLException("The branch was marked to fail and was rolled back: " + name + " returns " + XA_RBROLLBACK,
			"40000", 50000);
	}

	private static String key(byte[] xid) {
		StringBuilder s = new StringBuilder();
		for (byte x : xid) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}
}
