/*
 * Exercises a DALDataSource with one non-sharded H2 database, checking that statements, prepared
 * statements, batches, result sets, update counts and transactions used through its logical
 * connection act as plain JDBC. Each test then reads the table straight from the database to
 * confirm what was committed, and a missing-table query shows driver errors arrive as they are.
 */
package com.calmeto.utils.jdbc.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 1: plain JDBC through a logical connection, with separation closed (no settings for the app).
 */
class PlainJdbcTest {

    @Test
    void statementsAndTransactionsReachTheDatabase() throws SQLException {
        DALDataSource dal = H2.dal("plain", false, "main");
        try (Connection con = dal.getConnection()) {
            Statement st = con.createStatement();
            st.execute("create table t_plain (id int primary key, name varchar(20))");
            assertEquals(1, st.executeUpdate("insert into t_plain values (1, 'a')"));
            PreparedStatement ps = con.prepareStatement("insert into t_plain values (?, ?)");
            ps.setInt(1, 2);
            ps.setString(2, "b");
            assertEquals(1, ps.executeUpdate());
            // Rebinding parameter 1 and executing again reuses the same statement; the second
            // insert must carry 3 and c, not the earlier values.
            ps.setInt(1, 3);
            ps.setString(2, "c");
            assertEquals(1, ps.executeUpdate());

            PreparedStatement query = con.prepareStatement("select id, name from t_plain where id >= ? order by id");
            query.setInt(1, 2);
            assertEquals(List.of("2,b", "3,c"), H2.rows(query.executeQuery()));
            // An update makes execute return false and leaves its count, two rows (ids 2 and 3),
            // readable once; getMoreResults moves past it, so the count then drops to -1.
            assertFalse(st.execute("update t_plain set name = 'z' where id > 1"));
            assertEquals(2, st.getUpdateCount());
            assertNull(st.getResultSet());
            assertFalse(st.getMoreResults());
            assertEquals(-1, st.getUpdateCount());
            // A query makes execute return true, and the update count stays -1 as JDBC requires.
            assertTrue(st.execute("select name from t_plain where id = 1"));
            assertEquals(-1, st.getUpdateCount());
            assertEquals(List.of("a"), H2.rows(st.getResultSet()));
            assertEquals(1, st.executeUpdate("delete from t_plain where id = 3"));

            // Row 4 is committed and row 5 rolled back, so with row 3 deleted above, rows 1, 2 and
            // 4 remain and the count below is 3.
            con.setAutoCommit(false);
            st.executeUpdate("insert into t_plain values (4, 'd')");
            con.commit();
            st.executeUpdate("insert into t_plain values (5, 'e')");
            con.rollback();
            con.setAutoCommit(true);

            ResultSet rs = st.executeQuery("select count(*) from t_plain");
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertFalse(rs.next());
        }
        // Read around the library so the check does not depend on the proxy: row 2 carries the z
        // update, row 3 is gone, row 5 was rolled back.
        assertEquals(List.of("1,a", "2,z", "4,d"), H2.rows(dal, "main", "select * from t_plain order by id"));
    }

    @Test
    void batchAfterAReadRunsOnOneStatement() throws SQLException {
        DALDataSource dal = H2.dal("plain", false, "main");
        H2.exec(dal, "main", "create table t_batch (id int)");
        try (Connection con = dal.getConnection()) {
            // The read comes first, so the batch that follows runs on a connection that has
            // already served a statement.
            assertEquals(List.of(), H2.rows(con.createStatement().executeQuery("select id from t_batch")));
            PreparedStatement ps = con.prepareStatement("insert into t_batch values (?)");
            ps.setInt(1, 9);
            ps.addBatch();
            // clearBatch drops the row with 9, so only 1 and 2 reach the table and executeBatch
            // returns two counts.
            ps.clearBatch();
            ps.setInt(1, 1);
            ps.addBatch();
            ps.setInt(1, 2);
            ps.addBatch();
            assertEquals(2, ps.executeBatch().length);
        }
        assertEquals(List.of("1", "2"), H2.rows(dal, "main", "select id from t_batch order by id"));
    }

    @Test
    void databaseErrorsReachTheCallerUnwrapped() throws SQLException {
        DALDataSource dal = H2.dal("plain", false, "main");
        try (Connection con = dal.getConnection()) {
            // 42S02 is the SQLState for a missing table; matching it shows the driver's
            // SQLException arrives as itself rather than wrapped.
            SQLException e = assertThrows(SQLException.class,
                    () -> con.createStatement().executeQuery("select * from t_missing"));
            assertEquals("42S02", e.getSQLState());
        }
    }
}
