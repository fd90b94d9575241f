package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseData;

/**
 * Result set data whose columns are read in order from the TDS stream.
 */
public class ForwardOnlyCursorData extends ForwardOnlyResultSet {

    ForwardOnlyCursorData() {
        type = 3;
    }

    public int getColumnAccess() {
        // columns have to be accessed in order
        return 1;
    }

    public macromedia.jdbc.sqlserverbase.BaseData getData(int ordinal,
            int dataType) throws SQLException {
        Object columnValue = null;

        ResultColumn res;

        BaseData data = null;

        // Skip the values of the columns before the requested one; null
        // columns have no value in the stream.
        while (ordinal > reader.currentColumn + 1) {
            int index = reader.currentColumn;
            res = reader.columns[index];

            int bitmapIndex = index >> 3;
            if ((reader.nullBitmap[bitmapIndex] == 0)
                    || ((reader.nullBitmap[bitmapIndex] & (1 << (index & 7))) == 0)) {

                res.handler.encodeValue(
                        reader);
            }
            reader.currentColumn++;
        }

        // Read the column value at the specified ordinal.
        int index = reader.currentColumn;

        res = reader.columns[index];
        data = res.valueHolder;
        int bitmapIndex = index >> 3;
        if ((reader.nullBitmap[bitmapIndex] != 0)
                && ((reader.nullBitmap[bitmapIndex] & (1 << (index & 7))) != 0)) {
            data.setNull();
        } else {
            if (res.writer != null) {
                data = res.writer.convertIntValue(reader, dataType);
            } else {
                if (res.handler instanceof LongBinaryData) {
                    ((LongBinaryData) res.handler)
                            .setUseLargeBuffer(res.hasMetaData());
                }

                res.handler.encode(
                                        reader);
            }
        }
        reader.currentColumn++;
        /*
         * For a column with metadata, write the value to the column and
         * return the value of its source column.
         */
        if (res.hasMetaData()) {
            reader.writeColumn(res, data, dataType);
            data = (res.getMetaData().getBaseColumn()).valueHolder;
        }

        return data;
    }

}
