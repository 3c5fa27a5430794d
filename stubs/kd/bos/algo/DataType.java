// Stand-in of the host platform's DataType, written from this project's calls.
package kd.bos.algo;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public final class DataType {

    public static final DataType StringType = new DataType("VARCHAR");
    public static final DataType LongType = new DataType("BIGINT");
    public static final DataType IntegerType = new DataType("INT");
    public static final DataType BigDecimalType = new DataType("DECIMAL(38,10)");
    public static final DataType DateType = new DataType("TIMESTAMP");
    static final DataType BooleanType = new DataType("BOOLEAN");

    private final String sqlType;

    private DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    String sqlType() {
        return sqlType;
    }

    Object toSql(Object value) {
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    static DataType fromSqlType(int type) {
        switch (type) {
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return BigDecimalType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DateType;
            case Types.BOOLEAN:
                return BooleanType;
            default:
                return StringType;
        }
    }
}
