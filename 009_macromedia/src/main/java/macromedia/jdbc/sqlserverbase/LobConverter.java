package macromedia.jdbc.sqlserverbase;

import java.io.Reader;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

public class LobConverter {

	public static String footprint = "$Revision: #1 $";

	/**
	 * Retrieves Java's NClob value for the given data value.
	 * 
	 * @return Returns an NClob adapter for this data.
	 */
	public static NClob toNClob(BaseData m_baseData, BaseConnection con,
			BaseExceptions exceptions) throws SQLException {
		if (m_baseData.isNull()) {
			if (con != null && con.nullBehavior == 0) {
				return null;
			}
			if (m_baseData.isClob())
				return null;
			else {
				m_baseData.getString(0, exceptions);
				return null;
			}
		}

		try {
			NClob nclobStream = null;

			if (m_baseData.isClob()) {
				Object data = m_baseData.getObject();

				if (data != null) {
					// Check if we have a LobLocator & wrap it if we do...
					if (data instanceof LobLocator)
						data = new NClobValue((LobLocator) data, con, exceptions);

					nclobStream = (NClob) data;
				}
			} else {
				// The baseData is a reader
				// Disable wrapping the stream while it is obtained
				m_baseData.setWrapEnabled(false);
				Reader asReader = m_baseData.getCharacterStreamReader(-1, con,
						exceptions);
				m_baseData.setWrapEnabled(true);

				CharacterStreamWrapper clobAdapter = new CharacterStreamWrapper(
						exceptions, asReader);
				nclobStream = new NClobValue(clobAdapter, con, exceptions);
			}

			return nclobStream;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Retrieves Java's SQLXML value for the given data value.
	 * 
	 * @return Returns an SQLXML adapter for this data.
	 */
	public static SQLXML toSQLXML(BaseData m_baseData, BaseConnection con,
			BaseExceptions exceptions) throws SQLException {
		if (m_baseData.isNull()) {
			if (con != null && con.nullBehavior == 0) {
				return null;
			} else {
				m_baseData.getString(0, exceptions);
				return null;
			}
		}

		try {
			SQLXMLImpl sqlXML = new SQLXMLImpl(exceptions);

			Object data = null;

			if (m_baseData.isClob()) {
				data = m_baseData.getClob(con, exceptions);
			} else if (m_baseData.isBlob()) {
				data = m_baseData.getBlob(con, exceptions);
			} else if (m_baseData.isStreamed()) {
				data = m_baseData.getStreamData();
			} else {
				data = m_baseData.getString((-1), exceptions);
			}

			sqlXML.setValue(data);
			return sqlXML;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}
}
