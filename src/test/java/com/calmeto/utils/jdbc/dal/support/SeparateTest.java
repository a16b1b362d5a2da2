/*
 * Checks that a DALDataSource sends reads to the "read" database and writes to "main". Both
 * databases are seeded with rows named after themselves, so each returned value shows which
 * database answered. Each test builds its own data source through setUp, and the app id chooses
 * the mode: "sep" separates, "perf" uses performance mode and "off" is closed. The read helper
 * turns a whole result into one string for a single assertion. The last test samples WeightMeta
 * directly rather than going through a connection.
 */
package com.calmeto.utils.jdbc.dal.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmeto.utils.jdbc.dal.DALDataSource;
import com.calmeto.utils.jdbc.dal.H2;
import com.calmeto.utils.jdbc.dal.support.separate.WeightMeta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

/**
 * Job 5: read/write separation. The default database "main" and the read database "read" hold
 * different rows, so each read shows where it went. App "sep" is open with skipTable t_skip and
 * dirtyReadMode, "perf" is open in performanceMode, "off" is closed.
 */
class SeparateTest {

    /**
     * Drops and recreates both tables in each database so every run starts from the same rows.
     * "main" gets (1,'main') and (2,'main2'), "read" gets (1,'read') and (2,'read2'), and t_skip
     * holds one row named after its database.
     */
    private static DALDataSource setUp(String appId) throws SQLException {
        DALDataSource dal = H2.dal(appId, false, "main", "read");
        for (String ds : new String[] { "main", "read" }) {
            H2.exec(dal, ds, "drop table if exists t_item", "drop table if exists t_skip",
                    "create table t_item (id int, name varchar(20))", "insert into t_item values (1, '" + ds + "')",
                    "insert into t_item values (2, '" + ds + "2')", "create table t_skip (name varchar(20))",
                    "insert into t_skip values ('" + ds + "')");
        }
        return dal;
    }

    /**
     * Joins the rows of the result with ";", so the two rows main and main2 come back as
     * "main;main2".
     */
    private static String read(Connection con, String sql) throws SQLException {
        return String.join(";", H2.rows(con.createStatement().executeQuery(sql)));
    }

    @Test
    void readsGoToTheReadDataSourceUntilAWriteInATransaction() throws SQLException {
        DALDataSource dal = setUp("sep");
        // The log capture is opened before the connection, so it spans every statement the
        // connection runs.
        try (H2.LogCapture log = new H2.LogCapture(); Connection con = dal.getConnection()) {
            assertEquals("read", read(con, "select name from t_item where id = 1"));
            // The routed query must also show up as an INFO log entry with the extra text that
            // separation adds.
            assertTrue(!log.find(Level.INFO, "executeQuery:select name from t_item where id = 1 with ur used:").isEmpty());

            // Starting a transaction alone does not move reads: the next select still returns
            // "read".
            con.setAutoCommit(false);
            assertEquals("read", read(con, "select name from t_item where id = 1"));
            // After a write inside the transaction, reads go to "main", which now also holds the
            // new row, giving "main;main2;new".
            con.createStatement().executeUpdate("insert into t_item values (3, 'new')");
            assertEquals("main;main2;new", read(con, "select name from t_item order by id"));
            con.commit();
            // outside performance mode, a connection that wrote keeps reading its writes
            con.setAutoCommit(true);
            assertEquals("main;main2;new", read(con, "select name from t_item order by id"));
        }
        // The read database never saw the insert, so it still holds only its two seeded rows.
        assertEquals(List.of("read", "read2"), H2.rows(dal, "read", "select name from t_item order by id"));
        // t_skip is the skipTable, so even a fresh connection that has never written reads it from
        // "main".
        try (Connection con = dal.getConnection()) {
            assertEquals("main", read(con, "select name from t_skip"));
        }
    }

    @Test
    void performanceModeReadsFromTheReadDataSourceOutsideATransaction() throws SQLException {
        DALDataSource dal = setUp("perf");
        try (Connection con = dal.getConnection()) {
            // In performance mode an autocommit write goes to "main", but the next read outside a
            // transaction still returns "read".
            con.createStatement().executeUpdate("update t_item set name = 'changed' where id = 1");
            assertEquals("read", read(con, "select name from t_item where id = 1"));
            // Inside a transaction the read follows the write and sees 'again' from "main".
            con.setAutoCommit(false);
            con.createStatement().executeUpdate("update t_item set name = 'again' where id = 1");
            assertEquals("again", read(con, "select name from t_item where id = 1"));
            con.commit();
        }
    }

    @Test
    void closedSeparationUsesTheDefaultDataSource() throws SQLException {
        DALDataSource dal = setUp("off");
        try (Connection con = dal.getConnection()) {
            // With separation closed, even a first read on a fresh connection answers "main".
            assertEquals("main", read(con, "select name from t_item where id = 1"));
        }
    }

    @Test
    void aPreparedStatementRunsAgainWithItsNewValues() throws SQLException {
        DALDataSource dal = setUp("sep");
        try (Connection con = dal.getConnection()) {
            // One prepared statement is run twice with new values, and both runs return rows from
            // "read".
            PreparedStatement ps = con.prepareStatement("select name from t_item where id = ?");
            ps.setInt(1, 1);
            assertEquals(List.of("read"), H2.rows(ps.executeQuery()));
            ps.setInt(1, 2);
            assertEquals(List.of("read2"), H2.rows(ps.executeQuery()));
            // Once the parameter is cleared and a write has moved the connection to "main",
            // running the statement must fail with SQLException rather than reuse the old value.
            ps.clearParameters();
            con.setAutoCommit(false);
            con.createStatement().executeUpdate("insert into t_item values (3, 'new')");
            assertThrows(SQLException.class, ps::executeQuery);
        }
    }

    @Test
    void readDataSourcesArePickedByWeight() {
        // Weights of 3:1:0 mean "a" should be picked about three times as often as "b", and
        // "never" not at all.
        WeightMeta<String> meta = WeightMeta.getInstance(Map.of("a", 3, "b", 1, "never", 0));
        Map<String, Integer> picks = new HashMap<>();
        // Over 4000 draws the expected counts are about 3000 for "a" and 1000 for "b".
        for (int i = 0; i < 4000; i++) {
            picks.merge(meta.random(), 1, Integer::sum);
        }
        // merge only adds keys that were drawn, so a zero-weight key that is never picked has no
        // entry at all.
        assertNull(picks.get("never"));
        // The a/b ratio must lie within 3.0 ± 0.4. The map is printed when the assertion fails.
        assertEquals(3.0, picks.get("a") / (double) picks.get("b"), 0.4, picks.toString());
    }
}
