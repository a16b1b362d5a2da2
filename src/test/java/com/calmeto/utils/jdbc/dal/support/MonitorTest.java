/*
 * Checks the statement, connection and transaction monitors through log lines caught by
 * H2.LogCapture. Under app mon every event passes its 0 ms threshold and logs a WARNING naming the
 * app, the thread and the caller's stack, and prepared statements show their bound values. Under
 * app quiet the same events log at INFO against a 3000 ms threshold. A failing statement still
 * throws the driver's SQLException and also logs SEVERE with a connection tag.
 */
package com.calmeto.utils.jdbc.dal.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmeto.utils.jdbc.dal.DALDataSource;
import com.calmeto.utils.jdbc.dal.H2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

/**
 * Jobs 2 and 3: the statement, connection and transaction monitors. App "mon" has every threshold
 * at 0 and traces bound values; app "quiet" has no settings, so the defaults apply.
 */
class MonitorTest {

    @Test
    void slowStatementsWarnWithDebugInfoAndTracedValues() throws SQLException {
        DALDataSource dal = H2.dal("mon", false, "main");
        H2.exec(dal, "main", "create table if not exists t_mon (id int, name varchar(20))");
        try (H2.LogCapture log = new H2.LogCapture(); Connection con = dal.getConnection()) {
            con.createStatement().executeQuery("select id from t_mon");
            String warn = log.find(Level.WARNING, "executeQuery:select id from t_mon too long used:").get(0);
            assertTrue(warn.contains("threshold:0ms"), warn);
            assertTrue(warn.contains("appId:mon,thread:" + Thread.currentThread().getName()), warn);
            // The stack in the warning starts at the test method and leaves out the library's
            // ProxyFactory frames.
            assertTrue(warn.contains("at " + MonitorTest.class.getName() + ".slowStatementsWarnWithDebugInfoAndTracedValues"), warn);
            assertTrue(!warn.contains("at com.calmeto.utils.jdbc.dal.ProxyFactory"), warn);

            PreparedStatement ps = con.prepareStatement("insert into t_mon values (?, ?)");
            ps.setInt(1, 7);
            // A null parameter is traced as NULL in the params list.
            ps.setNull(2, java.sql.Types.VARCHAR);
            ps.executeUpdate();
            assertTrue(!log.find(Level.WARNING, "executeUpdate:insert into t_mon values (?, ?), params:[7,NULL] too long").isEmpty());

            ps.setInt(1, 8);
            ps.setString(2, "b");
            ps.addBatch();
            ps.setInt(1, 9);
            // Row 9 reuses 'b' because the second parameter is not set again, as the final rows
            // 9,b show.
            ps.addBatch();
            ps.executeBatch();
            // A batch is logged once as sql mapped to its row count, 2 here, not once per row.
            assertTrue(!log.find(Level.WARNING, "executeBatch:{insert into t_mon values (?, ?)=2} too long").isEmpty());
        }
        assertEquals(List.of("7,null", "8,b", "9,b"), H2.rows(dal, "main", "select * from t_mon order by id"));
    }

    @Test
    void fastStatementsLogAtInfoAndFailuresCarryTheTransaction() throws SQLException {
        DALDataSource dal = H2.dal("quiet", false, "main");
        try (H2.LogCapture log = new H2.LogCapture(); Connection con = dal.getConnection()) {
            Statement st = con.createStatement();
            st.execute("create table if not exists t_quiet (id int)");
            // quiet's threshold is not reached, so the line is INFO and no too long warning
            // appears.
            assertTrue(!log.find(Level.INFO, "execute:create table if not exists t_quiet (id int) used:").isEmpty());
            assertTrue(log.find(Level.WARNING, "too long").isEmpty());

            con.setAutoCommit(false);
            SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("insert into t_nowhere values (1)"));
            // 42S02 is the SQLSTATE for a missing table; the driver's exception comes through
            // unchanged.
            assertEquals("42S02", e.getSQLState());
            List<String> errors = log.find(Level.SEVERE, "failed executeUpdate:insert into t_nowhere values (1).");
            // The last error line ends with a bracketed Connection@ tag and a number.
            assertTrue(errors.get(errors.size() - 1).matches("(?s).*\\[Connection@\\w+,\\d+\\]$"), errors.toString());
            con.rollback();
        }
    }

    @Test
    void connectionLifetimeAndTransactionsAreTimed() throws SQLException {
        DALDataSource quiet = H2.dal("quiet", false, "main");
        try (H2.LogCapture log = new H2.LogCapture()) {
            Connection con = quiet.getConnection();
            con.setAutoCommit(false);
            con.createStatement().execute("create table if not exists t_quiet (id int)");
            con.commit();
            con.rollback();
            con.close();
            List<String> transactions = log.find(Level.INFO, "transaction used:");
            // Four transaction lines are logged over this sequence; the last two belong to the
            // commit and the rollback.
            assertEquals(4, transactions.size(), transactions.toString());
            String committed = transactions.get(transactions.size() - 2);
            String rolledBack = transactions.get(transactions.size() - 1);
            assertTrue(committed.matches(".*threshold:3000ms.transId:\\d+"), committed);
            // The commit and the rollback carry different transIds, which shows that a commit
            // opens a new transaction.
            assertTrue(!committed.substring(committed.indexOf("transId")).equals(rolledBack.substring(rolledBack.indexOf("transId"))),
                    "commit starts the next transaction");
            // The second connection line carries quiet's 3000 ms threshold.
            assertTrue(log.find(Level.INFO, "connection used:").get(1).contains("threshold:3000ms."));
        }

        DALDataSource mon = H2.dal("mon", false, "main");
        try (H2.LogCapture log = new H2.LogCapture()) {
            Connection con = mon.getConnection();
            con.setAutoCommit(false);
            con.createStatement().execute("create table if not exists t_mon (id int, name varchar(20))");
            con.commit();
            con.close();
            // Under mon the same calls cross the 0 ms threshold and log WARNINGs tagged with the
            // app id.
            assertTrue(log.find(Level.WARNING, "too long transaction used:").get(1).contains("appId:mon"));
            assertTrue(log.find(Level.WARNING, "too long connection used:").get(1).contains("appId:mon"));
        }
    }
}
