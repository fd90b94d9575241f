package tdsserver;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * Stand-in for Microsoft SQL Server speaking TDS (see TdsServer): a TDS data type (TYPE_INFO), read from an RPC
 * parameter or made from an H2 result column, and the values of that type as they travel.
 */
final class TdsType {

	/** SQL_Latin1_General_CP1_CI_AS */
	static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
	private static final Charset CP1252 = Charset.forName("windows-1252");
	private static final LocalDate DAY1 = LocalDate.of(1, 1, 1), DAY1900 = LocalDate.of(1900, 1, 1);

	final int type;
	final int len;
	final int prec;
	final int scale;

	TdsType(int type, int len, int prec, int scale) {
		this.type = type;
		this.len = len;
		this.prec = prec;
		this.scale = scale;
	}

	/** The type sent for column i of an H2 result to a client of TDS version tds. */
	static TdsType of(ResultSetMetaData md, int i, int tds) throws SQLException {
		return of(md, i, tds, TdsDeclaredTypes.of(md, i));
	}

	/** The same, for a column of the SQL Server type declared (upper case name, null: H2's type). */
	static TdsType of(ResultSetMetaData md, int i, int tds, String declared) throws SQLException {
		int prec = md.getPrecision(i), scale = md.getScale(i);
		boolean tds73 = tds >= 0x73000000;
		if ("JSON".equals(md.getColumnTypeName(i))) {
			// SQL_VARIANT (TSql holds it as JSON)
			return new TdsType(0x62, 8016, 0, 0);
		}
		if (declared != null) {
			switch (declared) {
				case "TINYINT": return new TdsType(0x26, 1, 0, 0);
				case "CHAR": return new TdsType(0xAF, prec, 0, 0);
				case "VARCHAR": return new TdsType(0xA7, prec <= 8000 ? prec : 0xFFFF, 0, 0);
				case "TEXT": return new TdsType(0x23, 0x7FFFFFFF, 0, 0);
				case "MONEY": return new TdsType(0x6E, 8, 0, 0);
				case "SMALLMONEY": return new TdsType(0x6E, 4, 0, 0);
				case "DATETIME": return new TdsType(0x6F, 8, 0, 0);
				case "SMALLDATETIME": return new TdsType(0x6F, 4, 0, 0);
				case "DATETIME2": return tds73 ? new TdsType(0x2A, 0, 0, scale) : chars(27, tds);
				default: break;
			}
		}
		switch (md.getColumnType(i)) {
			case Types.TINYINT: return new TdsType(0x26, 1, 0, 0);
			case Types.SMALLINT: return new TdsType(0x26, 2, 0, 0);
			case Types.INTEGER: return new TdsType(0x26, 4, 0, 0);
			case Types.BIGINT: return new TdsType(0x26, 8, 0, 0);
			case Types.BIT:
			case Types.BOOLEAN: return new TdsType(0x68, 1, 0, 0);
			case Types.REAL: return new TdsType(0x6D, 4, 0, 0);
			case Types.FLOAT:
			case Types.DOUBLE: return new TdsType(0x6D, 8, 0, 0);
			case Types.DECIMAL:
			case Types.NUMERIC:
				prec = Math.max(1, Math.min(prec, 38));
				return new TdsType(md.getColumnType(i) == Types.NUMERIC ? 0x6C : 0x6A, prec <= 9 ? 5 : prec <= 19 ? 9 : prec <= 28 ? 13 : 17, prec, Math.min(scale, prec));
			case Types.CHAR:
			case Types.NCHAR:
				if (prec <= 4000) {
					return new TdsType(0xEF, prec * 2, 0, 0);
				}
				return chars(prec, tds);
			case Types.BINARY:
				if ("UUID".equals(md.getColumnTypeName(i))) {
					return new TdsType(0x24, 16, 0, 0);
				}
				if (prec <= 8000) {
					return new TdsType(0xAD, prec, 0, 0);
				}
				return bytes(prec, tds);
			case Types.VARBINARY:
			case Types.LONGVARBINARY: return bytes(prec, tds);
			// IMAGE and TEXT / NTEXT columns (TSqlFunctions makes those types BLOB and CLOB in H2)
			case Types.BLOB: return new TdsType(0x22, 0x7FFFFFFF, 0, 0);
			case Types.CLOB:
			case Types.NCLOB: return new TdsType(0x63, 0x7FFFFFFF, 0, 0);
			case Types.DATE: return tds73 ? new TdsType(0x28, 3, 0, 0) : chars(10, tds);
			case Types.TIME: return tds73 ? new TdsType(0x29, 0, 0, scale) : chars(16, tds);
			case Types.TIMESTAMP: return scale == 3 ? new TdsType(0x6F, 8, 0, 0) : tds73 ? new TdsType(0x2A, 0, 0, Math.min(scale, 7)) : chars(27, tds);
			case Types.TIMESTAMP_WITH_TIMEZONE: return tds73 ? new TdsType(0x2B, 0, 0, scale) : chars(34, tds);
			default: return chars(prec <= 0 ? 4000 : prec, tds);
		}
	}

	/** NVARCHAR(n), NVARCHAR(MAX) or (before TDS 7.2) NTEXT. */
	static TdsType chars(int n, int tds) {
		if (n <= 4000) {
			return new TdsType(0xE7, n * 2, 0, 0);
		}
		return tds >= 0x72000000 ? new TdsType(0xE7, 0xFFFF, 0, 0) : new TdsType(0x63, 0x7FFFFFFF, 0, 0);
	}

	private static TdsType bytes(int n, int tds) {
		if (n <= 8000) {
			return new TdsType(0xA5, n, 0, 0);
		}
		return tds >= 0x72000000 ? new TdsType(0xA5, 0xFFFF, 0, 0) : new TdsType(0x22, 0x7FFFFFFF, 0, 0);
	}

	/** Reads a TYPE_INFO (of an RPC parameter). */
	static TdsType read(ByteBuffer b) throws SQLException {
		int t = b.get() & 0xFF, len = 0, prec = 0, scale = 0;
		switch (t) {
			case 0x30: len = 1; break;
			case 0x32: len = 1; break;
			case 0x34: len = 2; break;
			case 0x38: case 0x3B: case 0x7A: case 0x3A: len = 4; break;
			case 0x7F: case 0x3E: case 0x3C: case 0x3D: len = 8; break;
			case 0x26: case 0x68: case 0x6D: case 0x6E: case 0x6F: case 0x24: case 0x25: case 0x27: case 0x2D: case 0x2F:
				len = b.get() & 0xFF;
				break;
			case 0x6A: case 0x6C: case 0x37: case 0x3F:
				len = b.get() & 0xFF;
				prec = b.get() & 0xFF;
				scale = b.get() & 0xFF;
				break;
			case 0x28: break;
			case 0x29: case 0x2A: case 0x2B: scale = b.get() & 0xFF; break;
			case 0xA5: case 0xAD: len = b.getShort() & 0xFFFF; break;
			case 0xA7: case 0xAF: case 0xE7: case 0xEF:
				len = b.getShort() & 0xFFFF;
				b.position(b.position() + 5);
				break;
			case 0x22: len = b.getInt(); break;
			case 0x23: case 0x63:
				len = b.getInt();
				b.position(b.position() + 5);
				break;
			case 0xF1:
				if (b.get() != 0) {
					throw new SQLException("XML schema collections are not supported", "HY000", 50000);
				}
				len = 0xFFFF;
				break;
			default:
				throw new SQLException("Unsupported parameter type 0x" + Integer.toHexString(t), "HY000", 50000);
		}
		return new TdsType(t, len, prec, scale);
	}

	/** Writes this TYPE_INFO. */
	void write(Out o) {
		o.b(type);
		switch (type) {
			case 0x26: case 0x68: case 0x6D: case 0x6E: case 0x6F: case 0x24: case 0x25: case 0x27: case 0x2D: case 0x2F:
				o.b(len);
				break;
			case 0x6A: case 0x6C: case 0x37: case 0x3F:
				o.b(len);
				o.b(prec);
				o.b(scale);
				break;
			case 0x29: case 0x2A: case 0x2B: o.b(scale); break;
			case 0xA5: case 0xAD: o.s(len); break;
			case 0xA7: case 0xAF: case 0xE7: case 0xEF:
				o.s(len);
				o.write(COLLATION, 0, 5);
				break;
			case 0x22: o.i(len); break;
			case 0x23: case 0x63:
				o.i(len);
				o.write(COLLATION, 0, 5);
				break;
			case 0xF1: o.b(0); break;
			case 0x62: o.i(len); break;
			default: break;
		}
	}

	private boolean plp() {
		return len == 0xFFFF && (type == 0xA5 || type == 0xA7 || type == 0xE7 || type == 0xAD || type == 0xAF || type == 0xEF)
			|| type == 0xF1;
	}

	private boolean unicode() {
		return type == 0xE7 || type == 0xEF || type == 0x63 || type == 0xF1;
	}

	/** Reads a value of this type (an RPC parameter's); SQL NULL gives null. */
	Object readValue(ByteBuffer b) {
		if (plp()) {
			long total = b.getLong();
			if (total == -1) {
				return null;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int n; (n = b.getInt()) > 0; b.position(b.position() + n)) {
				data.write(b.array(), b.arrayOffset() + b.position(), n);
			}
			return value(data.toByteArray());
		}
		int n;
		switch (type) {
			case 0x30: case 0x32: case 0x34: case 0x38: case 0x7F: case 0x3B: case 0x3E: case 0x3C: case 0x7A: case 0x3D: case 0x3A:
				n = len;
				break;
			case 0xA5: case 0xAD: case 0xA7: case 0xAF: case 0xE7: case 0xEF:
				n = b.getShort() & 0xFFFF;
				if (n == 0xFFFF) {
					return null;
				}
				break;
			case 0x22: case 0x23: case 0x63:
				n = b.getInt();
				if (n == -1) {
					return null;
				}
				break;
			default:
				n = b.get() & 0xFF;
				if (n == 0 && type != 0x27 && type != 0x25) {
					return null;
				}
		}
		byte[] v = new byte[n];
		b.get(v);
		return value(v);
	}

	private Object value(byte[] v) {
		ByteBuffer b = ByteBuffer.wrap(v).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		switch (type) {
			case 0x30: case 0x34: case 0x38: case 0x7F: case 0x26:
				long x = v.length == 1 ? v[0] & 0xFF : v.length == 2 ? b.getShort() : v.length == 4 ? b.getInt() : b.getLong();
				return v.length == 8 ? (Object) x : (Object) (int) x;
			case 0x68:
			case 0x32: return v[0] != 0;
			case 0x3B: case 0x3E: case 0x6D: return v.length == 4 ? (Object) b.getFloat() : (Object) b.getDouble();
			case 0x3C: case 0x7A: case 0x6E:
				long m = v.length == 4 ? b.getInt() : ((long) b.getInt() << 32) | (b.getInt() & 0xFFFFFFFFL);
				return BigDecimal.valueOf(m, 4);
			case 0x6A: case 0x6C: case 0x37: case 0x3F:
				byte[] mag = new byte[v.length - 1];
				for (int i = 1; i < v.length; i++) {
					mag[v.length - 1 - i] = v[i];
				}
				BigInteger u = new BigInteger(1, mag);
				return new BigDecimal(v[0] == 0 ? u.negate() : u, scale);
			case 0x3D: case 0x3A: case 0x6F:
				if (v.length == 4) {
					return DAY1900.plusDays(b.getShort() & 0xFFFF).atStartOfDay().plusMinutes(b.getShort() & 0xFFFF);
				}
				LocalDate day = DAY1900.plusDays(b.getInt());
				return day.atStartOfDay().plusNanos(Math.round((b.getInt() & 0xFFFFFFFFL) * 1e9 / 300));
			case 0x24:
				return new UUID(guidHigh(v), ByteBuffer.wrap(v, 8, 8).getLong());
			case 0x28: return date(b);
			case 0x29: return time(b);
			case 0x2A: {
				LocalTime t = time(b);
				return date(b).atTime(t);
			}
			case 0x2B: {
				LocalTime t = time(b);
				LocalDateTime utc = date(b).atTime(t);
				ZoneOffset z = ZoneOffset.ofTotalSeconds(b.getShort() * 60);
				return utc.atOffset(ZoneOffset.UTC).withOffsetSameInstant(z);
			}
			case 0xA5: case 0xAD: case 0x22: case 0x25: case 0x2D: return v;
			default: return new String(v, unicode() ? StandardCharsets.UTF_16LE : CP1252);
		}
	}

	private static long guidHigh(byte[] v) {
		return (long) (v[3] & 0xFF) << 56 | (long) (v[2] & 0xFF) << 48 | (long) (v[1] & 0xFF) << 40 | (long) (v[0] & 0xFF) << 32
			| (long) (v[5] & 0xFF) << 24 | (long) (v[4] & 0xFF) << 16 | (long) (v[7] & 0xFF) << 8 | (v[6] & 0xFF);
	}

	private static LocalDate date(ByteBuffer b) {
		int d = (b.get() & 0xFF) | (b.get() & 0xFF) << 8 | (b.get() & 0xFF) << 16;
		return DAY1.plusDays(d);
	}

	private LocalTime time(ByteBuffer b) {
		long t = 0;
		for (int i = 0, n = timeLength(); i < n; i++) {
			t |= (long) (b.get() & 0xFF) << (8 * i);
		}
		return LocalTime.ofNanoOfDay(t * (long) Math.pow(10, 9 - scale));
	}

	private int timeLength() {
		return scale <= 2 ? 3 : scale <= 4 ? 4 : 5;
	}

	/** Column i of the current row of an H2 result, as the Java value written for this type. */
	Object fetch(ResultSet rs, int i) throws SQLException {
		switch (type) {
			case 0x28: return rs.getObject(i, LocalDate.class);
			case 0x29: return rs.getObject(i, LocalTime.class);
			case 0x2A: case 0x6F: return rs.getObject(i, LocalDateTime.class);
			case 0x2B: return rs.getObject(i, OffsetDateTime.class);
			case 0xA5: case 0xAD: case 0x22: return rs.getBytes(i);
			case 0xE7: case 0xEF: case 0x63: case 0x23: return rs.getString(i);
			default: return rs.getObject(i);
		}
	}

	/** Writes value v (null: SQL NULL) of this type; text is whether a TEXT, NTEXT or IMAGE value takes a text pointer (rows). */
	void write(Out o, Object v, boolean text) {
		if (type == 0x62) {
			variant(o, v == null ? null : com.google.gson.JsonParser.parseString(new String((byte[]) v, StandardCharsets.UTF_8)));
			return;
		}
		if (v == null) {
			if (plp()) {
				o.l(-1);
			} else if (type == 0xA5 || type == 0xAD || type == 0xA7 || type == 0xAF || type == 0xE7 || type == 0xEF) {
				o.s(0xFFFF);
			} else if (type == 0x22 || type == 0x23 || type == 0x63) {
				if (text) {
					o.b(0);
				} else {
					o.i(-1);
				}
			} else {
				o.b(0);
			}
			return;
		}
		switch (type) {
			case 0x26: case 0x30: case 0x34: case 0x38: case 0x7F: {
				if (type == 0x26) {
					o.b(len);
				}
				long x = num(v).longValue();
				for (int i = 0; i < len; i++) {
					o.b((int) (x >> (8 * i)));
				}
				return;
			}
			case 0x68: case 0x32:
				if (type == 0x68) {
					o.b(1);
				}
				o.b(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : num(v).intValue() != 0 ? 1 : 0);
				return;
			case 0x6D: case 0x3B: case 0x3E:
				if (type == 0x6D) {
					o.b(len);
				}
				if (len == 4) {
					o.i(Float.floatToIntBits(num(v).floatValue()));
				} else {
					o.l(Double.doubleToLongBits(num(v).doubleValue()));
				}
				return;
			case 0x6A: case 0x6C: case 0x37: case 0x3F: {
				BigInteger u = num(v).setScale(scale, RoundingMode.HALF_UP).unscaledValue();
				o.b(len);
				o.b(u.signum() < 0 ? 0 : 1);
				byte[] mag = u.abs().toByteArray();
				for (int i = 0; i < len - 1; i++) {
					o.b(i < mag.length ? mag[mag.length - 1 - i] : 0);
				}
				return;
			}
			case 0x6E: case 0x3C: case 0x7A: {
				long m = num(v).movePointRight(4).setScale(0, RoundingMode.HALF_UP).longValue();
				if (type == 0x6E) {
					o.b(len);
				}
				if (len == 8) {
					o.i((int) (m >> 32));
				}
				o.i((int) m);
				return;
			}
			case 0x6F: case 0x3D: case 0x3A: {
				LocalDateTime t = dateTime(v);
				if (type == 0x6F) {
					o.b(len);
				}
				long days = ChronoUnit.DAYS.between(DAY1900, t.toLocalDate());
				if (len == 4) {
					o.s((int) days);
					o.s(t.toLocalTime().toSecondOfDay() / 60);
				} else {
					o.i((int) days);
					o.i((int) Math.round(t.toLocalTime().toNanoOfDay() * 300 / 1e9));
				}
				return;
			}
			case 0x24: {
				UUID u = v instanceof UUID ? (UUID) v : UUID.fromString(v.toString());
				ByteBuffer g = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
				byte[] a = g.array();
				o.b(16);
				o.write(new byte[] {a[3], a[2], a[1], a[0], a[5], a[4], a[7], a[6]}, 0, 8);
				o.write(a, 8, 8);
				return;
			}
			case 0x28:
				o.b(3);
				date(o, dateTime(v).toLocalDate());
				return;
			case 0x29:
				o.b(timeLength());
				time(o, v instanceof LocalTime ? (LocalTime) v : dateTime(v).toLocalTime());
				return;
			case 0x2A: {
				LocalDateTime t = dateTime(v);
				o.b(timeLength() + 3);
				time(o, t.toLocalTime());
				date(o, t.toLocalDate());
				return;
			}
			case 0x2B: {
				OffsetDateTime t = v instanceof OffsetDateTime ? (OffsetDateTime) v : dateTime(v).atOffset(ZoneOffset.UTC);
				LocalDateTime utc = t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
				o.b(timeLength() + 5);
				time(o, utc.toLocalTime());
				date(o, utc.toLocalDate());
				o.s(t.getOffset().getTotalSeconds() / 60);
				return;
			}
			default:
		}
		byte[] data;
		if (v instanceof byte[]) {
			data = (byte[]) v;
		} else {
			data = v.toString().getBytes(unicode() ? StandardCharsets.UTF_16LE : CP1252);
		}
		if (plp()) {
			// in chunks of at most 8000 bytes, as SQL Server sends a long value
			o.l(data.length);
			for (int at = 0; at < data.length; at += 8000) {
				o.i(Math.min(8000, data.length - at));
				o.write(data, at, Math.min(8000, data.length - at));
			}
			o.i(0);
		} else if (type == 0x22 || type == 0x23 || type == 0x63) {
			if (text) {
				o.b(16);
				o.write(new byte[24], 0, 24);
			}
			o.i(data.length);
			o.write(data, 0, data.length);
		} else if (type == 0x25 || type == 0x27 || type == 0x2D || type == 0x2F) {
			o.b(data.length);
			o.write(data, 0, data.length);
		} else {
			o.s(data.length);
			o.write(data, 0, data.length);
		}
	}

	/**
	 * Writes a sql_variant value, held as JSON: its length, base type, properties and value. As SQL Server keeps the type of
	 * the value stored, a string goes as nvarchar, true or false as bit, a whole number as int (bigint beyond it) and
	 * another number as decimal.
	 */
	private static void variant(Out o, com.google.gson.JsonElement v) {
		if (v == null || v.isJsonNull()) {
			o.i(0);
			return;
		}
		com.google.gson.JsonPrimitive p = v.getAsJsonPrimitive();
		Out value = new Out();
		if (p.isString()) {
			byte[] s = p.getAsString().getBytes(StandardCharsets.UTF_16LE);
			value.b(0xE7);
			value.b(7);
			value.write(COLLATION, 0, 5);
			value.s(8000);
			value.write(s, 0, s.length);
		} else if (p.isBoolean()) {
			value.b(0x32);
			value.b(0);
			value.b(p.getAsBoolean() ? 1 : 0);
		} else {
			BigDecimal d = p.getAsBigDecimal();
			BigInteger whole = d.scale() <= 0 ? d.toBigInteger() : null;
			if (whole != null && whole.bitLength() < 64) {
				TdsType t = whole.bitLength() < 32 ? new TdsType(0x38, 4, 0, 0) : new TdsType(0x7F, 8, 0, 0);
				value.b(t.type);
				value.b(0);
				t.write(value, d, false);
			} else {
				int prec = Math.max(d.precision(), d.scale());
				TdsType t = new TdsType(0x6A, prec <= 9 ? 5 : prec <= 19 ? 9 : prec <= 28 ? 13 : 17, prec, Math.max(d.scale(), 0));
				value.b(0x6A);
				value.b(2);
				value.b(t.prec);
				value.b(t.scale);
				Out decimal = new Out();
				t.write(decimal, d, false);
				// the value without its length byte
				value.write(decimal.toByteArray(), 1, t.len);
			}
		}
		o.i(value.size());
		o.write(value.toByteArray(), 0, value.size());
	}

	private static BigDecimal num(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof Double || v instanceof Float) {
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		return new BigDecimal(v.toString().trim());
	}

	private static LocalDateTime dateTime(Object v) {
		if (v instanceof LocalDateTime) {
			return (LocalDateTime) v;
		}
		if (v instanceof LocalDate) {
			return ((LocalDate) v).atStartOfDay();
		}
		if (v instanceof LocalTime) {
			return DAY1900.atTime((LocalTime) v);
		}
		if (v instanceof OffsetDateTime) {
			return ((OffsetDateTime) v).toLocalDateTime();
		}
		if (v instanceof java.sql.Timestamp) {
			return ((java.sql.Timestamp) v).toLocalDateTime();
		}
		if (v instanceof java.sql.Date) {
			return ((java.sql.Date) v).toLocalDate().atStartOfDay();
		}
		if (v instanceof java.sql.Time) {
			return DAY1900.atTime(((java.sql.Time) v).toLocalTime());
		}
		String s = v.toString().trim().replace(' ', 'T');
		return s.length() == 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s);
	}

	private static void date(Out o, LocalDate d) {
		long n = ChronoUnit.DAYS.between(DAY1, d);
		o.b((int) n);
		o.b((int) (n >> 8));
		o.b((int) (n >> 16));
	}

	private void time(Out o, LocalTime t) {
		long n = t.toNanoOfDay() / (long) Math.pow(10, 9 - scale);
		for (int i = 0, l = timeLength(); i < l; i++) {
			o.b((int) (n >> (8 * i)));
		}
	}

	/** The bytes of a TDS message being built, little-endian. */
	static final class Out extends ByteArrayOutputStream {

		void b(int v) {
			write(v);
		}

		void s(int v) {
			write(v);
			write(v >> 8);
		}

		void i(int v) {
			s(v);
			s(v >> 16);
		}

		void l(long v) {
			i((int) v);
			i((int) (v >> 32));
		}

		/** B_VARCHAR: a one-byte length in characters, then UCS-2. */
		void bv(String v) {
			b(v.length());
			chars(v);
		}

		/** US_VARCHAR: a two-byte length in characters, then UCS-2. */
		void usv(String v) {
			s(v.length());
			chars(v);
		}

		void chars(String v) {
			byte[] a = v.getBytes(StandardCharsets.UTF_16LE);
			write(a, 0, a.length);
		}

		byte[] buffer() {
			return buf;
		}
	}
}
