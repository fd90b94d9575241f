package com.merant;

import java.sql.SQLException;

/**
 * Stand-in for DataDirect SequeLink's connection extension, which no registry serves.
 */
public interface SlExtensionInterface {

	public void setOemId(String id) throws SQLException;
}
