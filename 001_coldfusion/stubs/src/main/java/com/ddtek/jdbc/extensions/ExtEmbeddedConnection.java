package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

/**
 * Stand-in for DataDirect's embedded-connection extension (com.ddtek.jdbc.extensions), which no registry serves:
 * a connection that stays locked until unlocked with the key it was licensed for.
 */
public interface ExtEmbeddedConnection {

	public void unlock(String key) throws SQLException;
}
