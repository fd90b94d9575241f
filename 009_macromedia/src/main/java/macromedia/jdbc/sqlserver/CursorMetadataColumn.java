/*
 * Reshapes the rows of metadata result sets so that each column comes back in the form the
 * requested metadata type needs. fetchAtPosition reads a row and, for metadata types 2, 6 and 24,
 * captures that row's sqlType and precision and derives displaySize from them. getData then uses
 * these three fields, chosen by statement.owner.metadataType and the column ordinal, to build,
 * remap or re-read a column value, and otherwise returns the column's own value holder. The fields
 * describe the current row only, so fetchAtPosition must run for a row before getData reads that
 * row. The private helpers report lengths and type names for precision-0 types when the TDS
 * version is 3 or higher.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseData;

/**
 * A forward-only result set whose getData rewrites selected metadata columns on the fly.
 */
public class CursorMetadataColumn extends ForwardOnlyResultSet {

    private static String footprint = "$Revision$";

    /**
     * Type code of the current row, read from the type column by fetchAtPosition; it is reset to 0
     * on each fetch, so it stays 0 for metadata types that do not read it.
     */
    private short sqlType;

    /**
     * Precision of the current row, reset to -1 on each fetch; the value 0 combined with certain
     * sqlType values selects the "max" handling in the helpers below.
     */
    private int precision;

    // 32767 marks a display size that has not been worked out yet.
    private short displaySize = 32767;

    /**
     * Sets the inherited type code to 1, just as the sibling classes ForwardOnlyCursorData and
     * ScrollableCursorData set 3 and 2.
     */
    CursorMetadataColumn() {
        type = 1;
    }

    // In addition to fetching the row, sets the precision and sqlType members
    // and works out the display size from them for some metadata result sets.
    public boolean fetchAtPosition(int position) throws SQLException {
        // Reset before the closed check, so a closed or exhausted result set never leaves the
        // previous row's values behind.
        sqlType = 0;
        precision = -1;
        if (closed)
            return false;
        if (reader.readRow(warnings)) {

            // Reads every column of the row up front, so later random access by index into
            // reader.columns finds values already loaded.
            reader.readColumnsUpTo(reader.columns.length, -1);
            int checkEnabled = 0;
            int typeColumn = 0;
            int precisionColumn = 0;

            // Columns holding the sqlType and the precision for the
            // metadata types that need a display size.
            switch (statement.owner.metadataType) {
                case 2: {
                    checkEnabled = 1;
                    typeColumn = 5;
                    precisionColumn = 7;
                    break;
                }
                case 6:
                case 24: {
                    checkEnabled = 1;
                    typeColumn = 6;
                    precisionColumn = 8;
                    break;
                }
                default:
                    break;
            }

            // Only metadata types 2, 6 and 24 set checkEnabled; for all other types sqlType,
            // precision and displaySize keep their reset or previous values.
            if (checkEnabled != 0) {
                sqlType =
                        reader.readColumnsUpTo(typeColumn, 3)
                                .valueHolder
                                .getShort(
                                        exceptions);
                precision =
                        reader.readColumnsUpTo(precisionColumn, 4)
                                .valueHolder
                                .getInteger(
                                        exceptions);
                // Restores the sentinel for each row, so the DataTypeUtil fallback below runs
                // whenever none of the version-specific cases matches.
                displaySize = 32767;

                // Newer TDS versions map the max types to fixed display sizes.
                if (((SQLServerImplConnection) statement.implConnection)
                        .tdsConnection.getTdsVersion() >= 3) {
                    // The special display sizes -1, -16 and -4 are stored as they are, and getData
                    // later returns them unchanged as the display size column.
                    if (sqlType == -152) {
                        displaySize =
                                ((SQLServerImplConnection) statement
                                        .implConnection)
                                        .variantMaxLength;
                    } else if (sqlType == 12 && precision == 0) {
                        displaySize = -1;
                    } else if (sqlType == -9 && precision == 0) {
                        if (statement.owner.connection
                                .supportsMaxTypes())
                            displaySize = -1;
                        else
                            displaySize = -16;
                    } else if (sqlType == -3 && precision == 0) {
                        displaySize = (-4);
                    }
                }

                // reader.columns is zero-based, so columns[typeColumn] is the column right after
                // the type column, for example ordinal 6 when metadata type 2 uses type column 5;
                // its text serves as the type name.
                if (displaySize == 32767) {
                    String strTypeName =
                            reader.columns[typeColumn].valueHolder.getString(-1,
                                    exceptions);
                    displaySize =
                            DataTypeUtil.getDisplaySize(sqlType, strTypeName,
                                    (SQLServerImplConnection) statement.implConnection);
                }

            }
            return true;
        } else {
            // No more rows, so the result is released before the method reports the end of data.
            releaseResult();
            return false;
        }
    }

    public macromedia.jdbc.sqlserverbase.BaseData getData(int ordinal,
            int dataType) throws SQLException {
        Object columnValue = null;
        ResultColumn resultColumn = null;
        // resultColumn stays null when ordinal lies past the reader's columns, as it can for the
        // columns that metadata types 1 and 2 build themselves.
        if (ordinal <= reader.columns.length)
            resultColumn = reader.columns[ordinal - 1];
        // The label allows two ways out of the switch: "break adjust" skips the shared handling of
        // ordinals 3 and 9 after the switch, while a plain break (cases 5 and 23) falls into it.
        adjust: {
            switch (statement.owner.metadataType) {
                case 1: {
                    // Columns after the fifth are returned as null.
                    if (ordinal > 5) {
                        BaseData data = statement.owner.connection.newStringValue();
                        data.setNull();
                        return data;
                    }
                    break adjust;
                }

                case 2: {
                    // Both ordinals report the displaySize computed by fetchAtPosition, not a
                    // stored column value.
                    if (ordinal == 5 || ordinal == 14) {
                        BaseData data = statement.owner.connection.newShortValue();
                        data.setShort(displaySize);
                        return data;
                    }

                    if (ordinal == 6) {
                        return getMaxTypeString(resultColumn, sqlType,
                                precision);
                    }
                    if (ordinal == 7) {
                        // Column 9 is read with the caller's dataType and its value goes to
                        // getCappedLengthData, which uses it only in the sqlType -154 and
                        // displaySize 93 case.
                        return getCappedLengthData(resultColumn,
                                reader
                                        .readColumnsUpTo(9, dataType)
                                        .valueHolder);
                    }
                    if (ordinal == 8 || ordinal == 16) {
                        return getVariableLengthData(resultColumn);
                    }

                    if (ordinal > 18 && ordinal <= 23) {
                        BaseData data = statement.owner.connection.newStringValue();
                        if (ordinal == 23) {
                            // YES when the type name contains "identity"
                            String idString =
                                    reader.columns[5].valueHolder.getString(-1,
                                            exceptions);
                            // The type name in columns[5] (ordinal 6) is searched
                            // case-sensitively, so a name such as "int identity" yields YES.
                            int startIdentity = idString.indexOf("identity");
                            if (startIdentity == -1)
                                data.setString("NO");
                            else
                                data.setString("YES");
                        } else {
                            data.setNull();
                        }
                        return data;
                    }
                    // Maps ordinals above 23 onto reader columns five places earlier, so ordinal
                    // 24 reads column 19.
                    if (ordinal > 23) {
                        // advances the reader for column IDs > 23
                        resultColumn =
                                reader.readColumnsUpTo(ordinal - 5, dataType);
                    }
                    break adjust;
                }

                case 5:
                    break;

                case 24: {
                    if (ordinal == 5) {
                        // Remap the values 3 and 5 of this column.
                        BaseData data = resultColumn.valueHolder;
                        // The change is written into the row's own value holder, mapping 3 to 5
                        // and 5 to 4 and leaving every other value as it is.
                        switch (data.getInteger(exceptions)) {
                            case 3:
                                data.setIntValue(5);
                                break;
                            case 5:
                                data.setIntValue(4);
                                break;
                            default:
                                break;
                        }
                        return data;
                    }
                    // Ordinals above 13 are moved three places on, so ordinal 14 reads reader
                    // column 17; the shifted ordinal then goes through case 6 below.
                    if (ordinal > 13) {
                        ordinal += 3;
                        resultColumn = reader.columns[ordinal - 1];
                    }
                }
                // fall through

                case 6: {
                    if (ordinal == 3) {
                        String strRawString =
                                resultColumn.valueHolder.getString(-1, exceptions);

                        // The value may carry a numeric suffix after a ';'.
                        int remarksDelimPosition = strRawString.indexOf(';');

                        // Integer.parseInt throws NumberFormatException when the text after ';' is
                        // not a whole number; its result is not kept. With JDBC behavior 0,
                        // "proc;1" becomes "proc", and in other cases the full text is returned.
                        if (remarksDelimPosition != -1) {
                            Integer.parseInt(
                                    strRawString.substring(remarksDelimPosition + 1));
                            if (statement.owner.connection
                                    .getJDBCBehavior() == 0)
                                strRawString =
                                        strRawString.substring(0,
                                                remarksDelimPosition);

                            BaseData bData =
                                    statement.owner.connection.newStringValue();
                            bData.setString(strRawString);
                            return bData;
                        }
                        break adjust;
                    }
                    if (ordinal == 6) {
                        BaseData data = statement.owner.connection.newShortValue();
                        data.setShort(displaySize);
                        return data;
                    }
                    if (ordinal == 7) {
                        return getMaxTypeString(resultColumn, sqlType,
                                precision);
                    }
                    if (ordinal == 8) {
                        return getCappedLengthData(resultColumn,
                                reader
                                        .readColumnsUpTo(10, dataType)
                                        .valueHolder);
                    }
                    if (ordinal == 9) {
                        return getVariableLengthData(resultColumn);
                    }
                    // Ordinal 20 returns column 3 again, read with the caller's dataType.
                    if (ordinal == 20) {
                        return reader.readColumnsUpTo(3, dataType).valueHolder;
                    }
                    break adjust;
                }

                case 7:
                case 18: {
                    if (ordinal == 3) {
                        // The display size is derived from the short in this column (ordinal 3)
                        // and the type name in column 4.
                        short size =
                                DataTypeUtil.getDisplaySize(
                                        resultColumn.valueHolder.getShort(exceptions),
                                        reader.readColumnsUpTo(4, dataType)
                                                .valueHolder
                                                .getString(-1, exceptions),
                                        (SQLServerImplConnection) statement.implConnection);
                        BaseData data = statement.owner.connection.newShortValue();
                        data.setShort(size);
                        return data;
                    }
                    break adjust;
                }

                case 13: {
                    if (ordinal == 4) {
                        // A null in column 4 is reported as false rather than as SQL NULL; a
                        // non-null value passes through unchanged.
                        if (resultColumn.valueHolder.isNull()) {
                            BaseData data = statement.owner.connection.newBooleanValue();
                            data.setBoolean(false);
                            return data;
                        }
                        break adjust;
                    }
                    // A null in column 8 is reported as the integer 0.
                    if (ordinal == 8 && resultColumn.valueHolder.isNull()) {
                        BaseData data = statement.owner.connection.newIntValue();
                        data.setIntValue(0);
                        return data;
                    }
                    break adjust;
                }

                case 15: {
                    if (ordinal == 2) {
                        String whatPrivilege = null;
                        if (statement.owner.metadataValues != null) {
                            whatPrivilege =
                                    (String) statement.owner.metadataValues.getValue(2);
                        }

                        // A non-empty metadata value 2 is used in place of column 2, so that value
                        // is returned without reading the stream.
                        if (whatPrivilege != null && !whatPrivilege.isEmpty()) {
                            BaseData data = statement.owner.connection.newStringValue();
                            data.setString(whatPrivilege);
                            return data;
                        }
                    }

                    int iColumnId = ordinal;

                    // Before server major version 9 the first two columns
                    // come in the other order.
                    if (iColumnId <= 2 && ((SQLServerImplConnection) statement.implConnection)
                            .tdsConnection.getServerMajorVersion() < 9)
                        iColumnId = 3 - iColumnId;

                    resultColumn = reader.readColumnsUpTo(iColumnId, dataType);

                    break adjust;
                }

                case 23: {
                    if (ordinal > 3) {
                        // On database major versions above 7, ordinal 5 reads column 8, and
                        // because ordinal is still 5 the shared handling after the switch returns
                        // that column unchanged; older versions get a fixed 0.
                        if (ordinal == 5) {
                            if (statement.owner.connection.getMetaData()
                                    .getDatabaseMajorVersion() > 7) {
                                resultColumn = reader.readColumnsUpTo(8, dataType);
                                break;
                            }
                            BaseData data = statement.owner.connection.newIntValue();
                            data.setIntValue(0);
                            return data;
                        }
                        // Ordinals above 5 are moved three places on, for example 6 becomes 9 and
                        // is then answered by the shared ordinal 9 branch with column 3. Only the
                        // shifted ordinal 7, which comes from ordinal 4, re-points resultColumn.
                        ordinal += 3;
                        if (ordinal == 7)
                            resultColumn = reader.columns[ordinal - 1];
                    }
                    break;
                }

                default: {
                    // No adjustments by default.
                    break adjust;
                }
            } // switch result set type

            // Unlike case 6, the split here uses the last ';', so "a;b;1" keeps "a;b" when JDBC
            // behavior is 0.
            if (ordinal == 3) {
                String strRawString =
                        resultColumn.valueHolder.getString(-1, exceptions);

                // The value may carry a numeric suffix after the last ';'.
                int remarksDelimPosition = strRawString.lastIndexOf(';');

                if (remarksDelimPosition != -1) {
                    Integer.parseInt(
                            strRawString.substring(remarksDelimPosition + 1));
                    if (statement.owner.connection
                            .getJDBCBehavior() == 0)
                        strRawString =
                                strRawString.substring(0, remarksDelimPosition);

                    BaseData bData = statement.owner.connection.newStringValue();
                    bData.setString(strRawString);
                    return bData;
                }
            } else if (ordinal == 9) {
                return reader.readColumnsUpTo(3, dataType).valueHolder;
            }
        }

        // Reached when no branch built or re-read a value; it returns the current column's own
        // holder.
        return resultColumn.valueHolder;
    }

    private macromedia.jdbc.sqlserverbase.BaseData getVariableLengthData(
            ResultColumn res) throws SQLException {
        // Below TDS version 3 the column value is always returned unchanged.
        if (((SQLServerImplConnection) statement.implConnection)
                .tdsConnection.getTdsVersion() >= 3) {
            int displaySize;

            BaseData data;

            // A precision of 0 for any of these four types is reported as Integer.MAX_VALUE in a
            // new int value; other precisions pass the column through.
            if (sqlType == 12
                    || sqlType == -3
                    || sqlType == -9
                    || sqlType == -152)
                if (precision == 0) {
                    // max sizes
                    displaySize = Integer.MAX_VALUE;

                    data = statement.owner.connection.newIntValue();
                    data.setIntValue(displaySize);
                } else
                    data = res.valueHolder;
            else
                data = res.valueHolder;
            return data;
        } else {
            return res.valueHolder;
        }
    }

    private macromedia.jdbc.sqlserverbase.BaseData getCappedLengthData(
            ResultColumn res,
            macromedia.jdbc.sqlserverbase.BaseData vData)
            throws SQLException {
        // 19 characters plus the length of vData and one separator when
        // that length is positive.
        if (sqlType == -154
                && displaySize == 93) {
            // valueSize is the value of column 9 or 10 passed in by getData; a value of 7 gives 19
            // + 8 = 27, and 0 or a negative value gives 19.
            int valueSize = vData.getIntValue();
            BaseData intData = statement.owner.connection.newIntValue();
            intData.setIntValue(19
                    + (valueSize > 0 ? valueSize + 1 : 0));
            return intData;
        }

        BaseData data;
        // Precision-0 types 12 and -3 report Integer.MAX_VALUE, while -9 and -152 report half of
        // it; every other case returns the column's own value.
        if (((SQLServerImplConnection) statement.implConnection)
                .tdsConnection.getTdsVersion() >= 3) {
            int displaySize;
            if ((sqlType == 12 || sqlType == -3) && precision == 0) {
                // max sizes
                displaySize = Integer.MAX_VALUE;
            } else if ((sqlType == -9 || sqlType == -152) && precision == 0) {
                displaySize = 1073741823; // Integer.MAX_VALUE / 2
            } else {
                return res.valueHolder;
            }
            data = statement.owner.connection.newIntValue();
            data.setIntValue(displaySize);
            return data;
        } else {
            return res.valueHolder;
        }
    }

    /**
     * The parameters shadow the fields of the same names; getData passes the fields in.
     */
    private macromedia.jdbc.sqlserverbase.BaseData getMaxTypeString(
            ResultColumn res, short sqlType, int precision)
            throws SQLException {
        BaseData data;
        if (((SQLServerImplConnection) statement.implConnection)
                .tdsConnection.getTdsVersion() >= 3) {
            String strTypeName;
            // Precision 0 replaces the column's type name with the matching "(max)" name. Any
            // other type's name is read as a string and placed in a new string value, so the
            // column holder itself is not returned.
            if (sqlType == 12 && precision == 0)
                strTypeName = "varchar(max)";
            else if (sqlType == -9 && precision == 0)
                strTypeName = "nvarchar(max)";
            else if (sqlType == -3 && precision == 0)
                strTypeName = "varbinary(max)";
            else
                strTypeName =
                res.valueHolder.getString(-1,
                        exceptions);
            data =
                    statement.owner.connection
                            .newStringValue();
            data.setString(strTypeName);
        } else {
            // Below TDS version 3 the raw type name column is returned unchanged.
            data = res.valueHolder;
        }
        return data;
    }
}
