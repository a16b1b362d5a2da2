/*
 * Checks the logical proxies that DALDataSource hands out over H2. Settings made on a statement
 * before any query are applied to the physical statements it opens later. Auto-commit and rollback
 * follow the logical transaction, and a closed result set, statement or connection throws
 * DALRunTimeException. Savepoints and unknown data source names are refused. ConfigurationUtils
 * turns setting text into the type of the default it is given.
 */
package com.calmeto.utils.jdbc.dal.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmeto.utils.jdbc.dal.DALDataSource;
import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.H2;
import com.calmeto.utils.jdbc.dal.config.ConfigurationUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: calls recorded on a logical proxy reach the resources opened later,
 * the transaction bookkeeping, closed proxies, refused calls and the settings.
 */
class ProxyRulesTest {

    @Test
    void recordedCallsAreReplayedOnResourcesOpenedLater() throws SQLException {
        DALDataSource dal = H2.dal("rules", false, "main");
        H2.exec(dal, "main", "create table t_rules (id int)", "insert into t_rules values (1), (2), (3)");
        try (Connection con = dal.getConnection()) {
            con.setAutoCommit(false);
            Statement st = con.createStatement();
            // The max-rows value is kept on the proxy, so the first query returns 2 rows and the
            // change to 1 applies to the next query.
            st.setMaxRows(2);
            assertEquals(2, st.getMaxRows());
            assertEquals(List.of("1", "2"), H2.rows(st.executeQuery("select id from t_rules order by id")));
            st.setMaxRows(1);
            assertEquals(List.of("1"), H2.rows(st.executeQuery("select id from t_rules order by id")));
            st.executeUpdate("delete from t_rules");
            // The rollback undoes the delete, so all three rows are still there when read outside
            // the connection.
            con.rollback();
        }
        assertEquals(List.of("1", "2", "3"), H2.rows(dal, "main", "select id from t_rules order by id"));
    }

    @Test
    void autoCommitFollowsTheTransaction() throws SQLException {
        DALDataSource dal = H2.dal("rules", false, "main");
        try (Connection con = dal.getConnection()) {
            assertTrue(con.getAutoCommit());
            con.setAutoCommit(false);
            con.commit();
            // Auto-commit stays off after a commit and is only turned back on by
            // setAutoCommit(true).
            assertFalse(con.getAutoCommit());
            con.setAutoCommit(true);
            assertTrue(con.getAutoCommit());
        }
    }

    @Test
    void closedProxiesRefuseCalls() throws SQLException {
        DALDataSource dal = H2.dal("rules", false, "main");
        Connection con = dal.getConnection();
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("select 1 from dual");
        Connection physical = rs.getStatement().getConnection();
        // The result's statement gives back the logical connection itself, not the H2 one beneath
        // it.
        assertTrue(physical == con, "a logical statement gives back its logical connection");
        rs.close();
        assertTrue(rs.isClosed());
        // After close, calls fail with DALRunTimeException rather than SQLException.
        assertThrows(DALRunTimeException.class, rs::next);
        st.close();
        assertThrows(DALRunTimeException.class, () -> st.executeQuery("select 1 from dual"));
        con.close();
        assertTrue(con.isClosed());
        DALRunTimeException e = assertThrows(DALRunTimeException.class, con::createStatement);
        assertEquals("resource has been closed!", e.getMessage());
    }

    @Test
    void savepointsAndUnknownDataSourcesAreRefused() throws SQLException {
        DALDataSource dal = H2.dal("rules", false, "main");
        try (Connection con = dal.getConnection()) {
            con.setAutoCommit(false);
            // setSavepoint and rollback to a savepoint are both refused, even with null.
            assertThrows(DALRunTimeException.class, con::setSavepoint);
            assertThrows(DALRunTimeException.class, () -> con.rollback(null));
        }
        // A name that is not among the configured data sources is refused.
        assertThrows(DALRunTimeException.class, () -> dal.getConnectionByDs("nowhere"));
    }

    @Test
    void settingsConvertToTheDefaultsType() {
        // The same key reads as Long or Integer to match the default, and the text true becomes a
        // Boolean.
        assertEquals(0L, ConfigurationUtils.getWithDefaultVal("mon", "DAL_EXECUTESQL_TIMEOUT_THRESHOLD", 1000L));
        assertEquals(0, ConfigurationUtils.getWithDefaultVal("mon", "DAL_EXECUTESQL_TIMEOUT_THRESHOLD", 5));
        assertEquals(true, ConfigurationUtils.getWithDefaultVal("mon", "DAL_TRACE_PREPAREDSTATEMENT_ARGS", false));
        // An unknown app, or text that is not a number, falls back to the default.
        assertEquals(7L, ConfigurationUtils.getWithDefaultVal("nobody", "DAL_EXECUTESQL_TIMEOUT_THRESHOLD", 7L));
        assertEquals(7L, ConfigurationUtils.getWithDefaultVal("shardcfg", "DAL_routingConfig", 7L), "text that is no number");
        @SuppressWarnings("unchecked")
        Map<String, String> separate = (Map<String, String>) ConfigurationUtils.getAppConfigParam("DAL_SEPARATE_perf").getValue();
        assertEquals(Map.of("open", "true", "weightMeta", "read:1", "performanceMode", "true"), separate);
        assertNull(ConfigurationUtils.getAppConfigParam("DAL_SEPARATE_nobody").getValue());
    }
}
