// Stand-in of the host platform's JoinType, written from this project's calls.
package kd.bos.algo;

public enum JoinType {
    INNER("JOIN"),
    LEFT("LEFT JOIN");

    final String sql;

    JoinType(String sql) {
        this.sql = sql;
    }
}
