package macromedia.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.TimeZone;

import macromedia.jdbc.sqlserver.tds.TdsDateTimeCodec;

import org.junit.jupiter.api.Test;

/**
 * The SQL Server driver's value rules: conversions between Java types, date-time text and day numbers,
 * and positioned access to Clobs and Blobs.
 */
class ValuesAndLobsRulesTest {

	static BaseConnection connection() {
		BaseConnection c = new BaseConnection();
		c.exceptions = new BaseExceptions("en");
		return c;
	}

	@Test
	void valuesConvertThroughTheirTextAndFailOnOverflowOrUnsupportedTargets() throws SQLException {
		BaseConnection c = connection();
		BaseExceptions ex = c.exceptions;
		StringData s = new StringData();
		s.setData(10, " 42 ");
		assertEquals(42, s.getInteger(ex));
		s.setData(10, "42.9");
		assertEquals(42L, s.getLong(ex));
		assertEquals(new BigDecimal("42.90"), s.getScaledBigDecimal(2, ex));
		s.setData(10, "300");
		assertThrows(SQLException.class, () -> s.getByte(ex));

		ModifiableIntData i = new ModifiableIntData(c);
		i.setIntValue(-7);
		assertEquals("-7", i.getString(-1, ex));
		assertEquals(Long.valueOf(-7), i.getObject(5, -1, -9999, c, ex));
		assertEquals(new BigDecimal("-7"), i.getBigDecimal(ex));
		assertThrows(SQLException.class, () -> i.getBlob(c, ex));
		DataWriter w = new DataWriter();
		i.write(w);
		ModifiableIntData back = new ModifiableIntData(c);
		back.read(new DataReader(w));
		assertEquals(-7, back.getIntValue());
	}

	@Test
	void dateTimesParseFormatAndCountDaysLikeTheServer() {
		TimestampValue ts = TimestampValue.parse("2024-02-29 13:45:07.1234");
		assertEquals("2024-02-29 13:45:07.1234", ts.toString());
		assertEquals("2024-02-29 13:45:07.1234000", ts.toString(7));
		assertEquals("13:45:07.1234", ts.toDisplayString());
		assertEquals("1900-01-01 10:11:12.0", TimestampValue.parse("10:11:12").toString());
		assertThrows(IllegalArgumentException.class, () -> TimestampValue.parse("2024-13-01 00:00:00"));
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		assertEquals(86400000L, new TimestampValue(1970, 0, 2, 0, 0, 0, 0, utc).getMillis());

		// DATETIME: days since 1900-01-01 and 1/300 s ticks; DATE: days since 0001-01-01
		int[] dt = TdsDateTimeCodec.toDaysAndTicks(TimestampValue.parse("2000-03-01 00:00:01"));
		assertEquals(36584, dt[0]);
		assertEquals(300, dt[1]);
		assertEquals(-53690, TdsDateTimeCodec.toDaysAndTicks(TimestampValue.parse("1753-01-01 00:00:00"))[0]);
		byte[] days = new byte[3];
		TdsDateTimeCodec.writeDays(TimestampValue.parse("2000-01-01"), false, days);
		assertEquals(730119, (days[0] & 255) | (days[1] & 255) << 8 | (days[2] & 255) << 16);
	}

	@Test
	void clobsAndBlobsReadAndWriteAtOneBasedPositions() throws Exception {
		BaseConnection c = connection();
		BaseExceptions ex = c.exceptions;
		ClobAdapter clob = new ClobAdapter(new CharacterStreamWrapper(ex, new StringReader("hello world")), c, ex);
		assertEquals("world", clob.getSubString(7, 5));
		assertEquals(7L, clob.position("wor", 1));
		clob.setString(1, "J");
		clob.truncate(5);
		assertEquals("Jello", clob.getSubString(1, 100));
		assertThrows(SQLException.class, () -> clob.getSubString(0, 1));

		BaseBlob blob = new BaseBlob(new BinaryStreamWrapper(ex, new ByteArrayInputStream(new byte[] {1, 2, 3, 4})), null, false, ex);
		assertArrayEquals(new byte[] {2, 3}, blob.getBytes(2, 2));
		blob.setBytes(4, new byte[] {9, 9});
		assertArrayEquals(new byte[] {1, 2, 3, 9, 9}, blob.getBytes(1, 10));

		// a stream that ends before its declared length is an error, not a short value
		InputStream shortStream = new BinaryStreamValue2(new ByteArrayInputStream(new byte[5]), 7L, null, ex);
		assertThrows(IOException.class, () -> shortStream.readAllBytes());

		// a Blob handed out keeps its bytes when the value reads the next row
		macromedia.jdbc.sqlserver.LongBinaryData rowValue = new macromedia.jdbc.sqlserver.LongBinaryData(c, 19);
		DataWriter rows = new DataWriter();
		rows.writeBoolean(false);
		rows.writeBinaryStream(new ByteArrayInputStream(new byte[] {1, 2, 3}), false);
		rows.writeBoolean(false);
		rows.writeBinaryStream(new ByteArrayInputStream(new byte[] {7, 7}), false);
		DataReader rowReader = new DataReader(rows);
		rowValue.read(rowReader);
		java.sql.Blob first = rowValue.getBlob(null, ex);
		rowValue.read(rowReader);
		assertArrayEquals(new byte[] {1, 2, 3}, first.getBytes(1, 10));
	}
}
