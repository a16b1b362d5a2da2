/*
 * Runs SQL against logical tables through a DALDataSource and checks that each row reaches the
 * physical table and database the routing config picks. @BeforeEach recreates empty shard tables
 * on s0 and s1, and insertOrders then seeds four orders through the DAL connection itself, so the
 * seeding is routed too. Results are checked in two ways: through the connection, using logical
 * names, and directly on one database through H2.rows(dal, db, sql), using physical names. The
 * tests cover inserts, selects with merge, ordering and paging, scrolling, aggregates, updates and
 * batches, one-statement conditions, refused statements and a replacement routing config.
 */
package com.calmeto.utils.jdbc.dal.support.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmeto.utils.jdbc.dal.DALDataSource;
import com.calmeto.utils.jdbc.dal.H2;
import com.calmeto.utils.jdbc.dal.analyzer.sql.OperatorTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.impl.Count;
import com.calmeto.utils.jdbc.dal.routing.DALCondition;
import com.calmeto.utils.jdbc.dal.routing.RoutingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sharding through a DALDataSource over the H2 databases s0 (the default) and s1, routed by
 * runtimecfg/shard-routing-config.xml: t_order by id (1-100 in t_order_0 on s0, 101-200 in t_order_1
 * on s1), t_user by user_id mod 2. Each shard table's "shard" column tells where a row lives.
 */
class ShardingTest {

    /**
     * Rebuilt before each test by setUp.
     */
    private DALDataSource dal;

    @BeforeEach
    void setUp() throws SQLException {
        dal = H2.dal("shard", true, "s0", "s1");
        for (int i = 0; i < 2; i++) {
            // The shard column defaults to the database name, so rows inserted without it record
            // where they physically live.
            H2.exec(dal, "s" + i, "drop table if exists t_order_" + i, "drop table if exists t_user_" + i,
                    "create table t_order_" + i + " (id int primary key, amount int, shard varchar(5) default 's" + i + "')",
                    "create table t_user_" + i + " (user_id int, name varchar(20))");
        }
        // t_free exists only on s0, the default database, which unsharded statements are expected
        // to use.
        H2.exec(dal, "s0", "drop table if exists t_free", "create table t_free (id int)");
    }

    /** Orders 5 and 6 (amounts 10, 30) on s0, 150 and 151 (20, 40) on s1. */
    private void insertOrders(Connection con) throws SQLException {
        // Uses both a plain statement and a prepared statement, so both paths route.
        con.createStatement().executeUpdate("insert into t_order (id, amount) values (5, 10)");
        PreparedStatement ps = con.prepareStatement("insert into t_order (id, amount) values (?, ?)");
        // The rows alternate between shards (150 to s1, 6 to s0, 151 to s1), so each execution of
        // the same prepared statement has to be routed again.
        int[][] rows = { { 150, 20 }, { 6, 30 }, { 151, 40 } };
        for (int[] row : rows) {
            ps.setInt(1, row[0]);
            ps.setInt(2, row[1]);
            assertEquals(1, ps.executeUpdate());
        }
    }

    private static List<String> query(Connection con, String sql) throws SQLException {
        return H2.rows(con.createStatement().executeQuery(sql));
    }

    @Test
    void insertsLandInTheShardTheirValuePicks() throws SQLException {
        try (Connection con = dal.getConnection()) {
            insertOrders(con);
            // user_id mod 2 picks the table: 3 goes to t_user_1 on s1 and 4 goes to t_user_0 on
            // s0.
            PreparedStatement ps = con.prepareStatement("insert into t_user (user_id, name) values (?, ?)");
            for (int id = 3; id <= 4; id++) {
                ps.setInt(1, id);
                ps.setString(2, "u" + id);
                ps.executeUpdate();
            }
            // After clearParameters only user_id is set again, so with name unbound the update
            // must throw.
            ps.clearParameters();
            ps.setInt(1, 6);
            assertThrows(SQLException.class, ps::executeUpdate);
        }
        assertEquals(List.of("5", "6"), H2.rows(dal, "s0", "select id from t_order_0 order by id"));
        assertEquals(List.of("150", "151"), H2.rows(dal, "s1", "select id from t_order_1 order by id"));
        assertEquals(List.of("4,u4"), H2.rows(dal, "s0", "select * from t_user_0"));
        assertEquals(List.of("3,u3"), H2.rows(dal, "s1", "select * from t_user_1"));
    }

    @Test
    void selectsReadTheMatchingShardsAndMergeTheirRows() throws SQLException {
        try (H2.LogCapture log = new H2.LogCapture(); Connection con = dal.getConnection()) {
            insertOrders(con);
            // id = 150 routes only to t_order_1. The log shows the rewritten SQL with the physical
            // table name, and no query against t_order_0.
            assertEquals(List.of("150,s1"), query(con, "select id, shard from t_order where id = 150"));
            assertEquals(1, log.find(Level.INFO, "executeQuery:SELECT id, shard FROM t_order_1 WHERE id = 150 used").size());
            assertTrue(log.find(Level.INFO, "FROM t_order_0 WHERE id = 150").isEmpty());

            // Rows from both shards are merged into one global order by id.
            assertEquals(List.of("5,s0", "6,s0", "150,s1", "151,s1"), query(con, "select id, shard from t_order order by id"));
            assertEquals(List.of("151", "150", "6", "5"), query(con, "select id from t_order order by id desc"));
            // The range 6 to 150 spans both shards: 6 comes from s0 and 150 from s1.
            assertEquals(List.of("6", "150"), query(con, "select id from t_order where id between 6 and 150 order by id"));
            // Ordering or grouping by amount across shards is expected to be refused with
            // RoutingException.
            assertThrows(RoutingException.class, () -> query(con, "select amount from t_order order by amount"));
            assertThrows(RoutingException.class, () -> query(con, "select amount, count(*) from t_order group by amount"));
            // id > 100 routes only to s1, so grouping there gives the single row s1 with a count
            // of 2.
            assertEquals(List.of("s1,2"), query(con, "select shard, count(*) from t_order where id > 100 group by shard"));
        }
    }

    @Test
    void fetchFirstLimitsTheMergedRowsOfAllShards() throws SQLException {
        try (Connection con = dal.getConnection()) {
            insertOrders(con);
            // The limit applies after merging: 5 and 6 from s0, then 150 from s1, giving 3 rows in
            // total rather than up to 3 from each shard.
            assertEquals(List.of("5", "6", "150"), query(con, "select id from t_order order by id fetch first 3 rows only with ur"));
        }
    }

    @Test
    void scrollingMovesOverTheShardsAsOneResultSet() throws SQLException {
        try (Connection con = dal.getConnection()) {
            insertOrders(con);
            // The merged result acts as one scrollable set of rows 1-4, with 5 and 6 from s0
            // followed by 150 and 151 from s1.
            Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = st.executeQuery("select id from t_order");
            assertTrue(rs.isBeforeFirst());
            assertTrue(rs.last());
            assertEquals(4, rs.getRow());
            assertTrue(rs.isLast());
            assertEquals(151, rs.getInt("id"));
            rs.afterLast();
            assertTrue(rs.isAfterLast());
            // Stepping back from after the last row crosses from s1 into s0: 151, then 150, then
            // 6.
            assertTrue(rs.previous());
            assertEquals(151, rs.getInt(1));
            assertTrue(rs.previous());
            assertTrue(rs.previous());
            assertEquals(6, rs.getInt(1));
            // Row 3 is the first row that comes from s1.
            assertTrue(rs.absolute(3));
            assertEquals(150, rs.getInt(1));
            assertEquals(3, rs.getRow());
            assertTrue(rs.first());
            assertTrue(rs.isFirst());
            assertEquals(5, rs.getInt(1));
            // Stepping back from the first row returns false.
            assertFalse(rs.previous());
            rs.beforeFirst();
            // After beforeFirst, a plain forward read again yields all four rows in order.
            assertEquals(List.of("5", "6", "150", "151"), H2.rows(rs));
            // Position 9 is past the 4 rows, so absolute returns false. last must still work
            // afterwards.
            assertFalse(rs.absolute(9));
            assertTrue(rs.last());
            assertTrue(rs.previous());
            assertTrue(rs.previous());
            assertEquals(6, rs.getInt(1));
            // From row 4, two steps back reach row 2, id 6.
            assertTrue(rs.absolute(4));
            assertTrue(rs.previous());
            assertTrue(rs.previous());
            assertEquals(6, rs.getInt(1));
            assertEquals(2, rs.getRow());
            rs.beforeFirst();
            // Moves partway forward and then jumps to after the end; stepping back from there must
            // still count all 4 rows.
            for (int i = 0; i < 3; i++) {
                rs.next();
            }
            rs.afterLast();
            int back = 0;
            while (rs.previous()) {
                back++;
            }
            assertEquals(4, back);
        }
    }

    @Test
    void aggregatesFoldIntoOneRow() throws SQLException {
        try (Connection con = dal.getConnection()) {
            insertOrders(con);
            // Each aggregate is folded over both shards: count 2+2=4, sum 10+30+20+40=100, max 40,
            // min 10, avg 100/4=25.0.
            ResultSet rs = con.createStatement()
                    .executeQuery("select count(*) as cnt, sum(amount), max(amount), min(amount), avg(amount) from t_order");
            assertTrue(rs.next());
            assertEquals(4, rs.getLong("cnt"));
            assertEquals(100, rs.getLong(2));
            assertEquals(40, rs.getInt(3));
            assertEquals(10, rs.getInt(4));
            assertEquals(25.0, rs.getDouble(5), 0.001);
            assertFalse(rs.next());
            // Count.call adds partial counts and skips the null: 2+3=5.
            assertEquals(5L, new Count().call(Arrays.asList(2L, null, 3L)));
        }
    }

    @Test
    void updatesDeletesAndBatchesRouteEachRow() throws SQLException {
        try (Connection con = dal.getConnection()) {
            insertOrders(con);
            Statement st = con.createStatement();
            // execute on an update returns false, with update count 1 and no result set. After
            // getMoreResults the update count becomes -1.
            assertFalse(st.execute("update t_order set amount = amount where id = 5"));
            assertEquals(1, st.getUpdateCount());
            assertNull(st.getResultSet());
            assertFalse(st.getMoreResults());
            assertEquals(-1, st.getUpdateCount());
            // An update with no id reaches both shards and counts all 4 rows.
            assertEquals(4, st.executeUpdate("update t_order set amount = amount + 1"));
            // id > 100 deletes only the two s1 rows. The following unfiltered delete then removes
            // the two left on s0.
            assertEquals(2, st.executeUpdate("delete from t_order where id > 100"));
            assertEquals(2, st.executeUpdate("delete from t_order"));

            // A plain batch mixes shards: 7 and 8 go to s0, 152 goes to s1.
            st.addBatch("insert into t_order (id, amount) values (7, 1)");
            st.addBatch("insert into t_order (id, amount) values (152, 1)");
            st.addBatch("insert into t_order (id, amount) values (8, 1)");
            assertEquals(3, st.executeBatch().length);
            PreparedStatement ps = con.prepareStatement("insert into t_order (id, amount) values (?, 2)");
            ps.setInt(1, 11);
            ps.addBatch();
            // clearBatch drops id 11, so it appears in neither shard in the final checks.
            ps.clearBatch();
            for (int id : new int[] { 9, 153, 10 }) {
                ps.setInt(1, id);
                ps.addBatch();
            }
            assertEquals(3, ps.executeBatch().length);
        }
        // Both batches landed by id: 7, 8, 9 and 10 on s0, 152 and 153 on s1.
        assertEquals(List.of("7,1", "8,1", "9,2", "10,2"), H2.rows(dal, "s0", "select id, amount from t_order_0 order by id"));
        assertEquals(List.of("152,1", "153,2"), H2.rows(dal, "s1", "select id, amount from t_order_1 order by id"));
    }

    @Test
    void aConditionNarrowsOneStatementWithoutAShardingValue() throws SQLException {
        try (Connection con = dal.getConnection()) {
            insertOrders(con);
            // The condition EQUALS 150 steers the next statement to the shard holding 150, so only
            // 150 and 151 come back even though the SQL has no id.
            DALCondition.setCondition(OperatorTypeEnum.EQUALS, 150L);
            assertEquals(List.of("150", "151"), query(con, "select id from t_order order by id"));
            // The condition applies to just one statement: the next select reads both shards
            // again.
            assertEquals(List.of("5", "6", "150", "151"), query(con, "select id from t_order order by id"));
        }
    }

    @Test
    void unroutableStatementsAreRefusedAndUnshardedOnesUseTheDefault() throws SQLException {
        try (Connection con = dal.getConnection()) {
            Statement st = con.createStatement();
            // id 500 lies outside 1-200, so no shard matches.
            RoutingException none = assertThrows(RoutingException.class,
                    () -> st.executeUpdate("insert into t_order (id, amount) values (500, 1)"));
            assertEquals("cant' find correct shard to execute !", none.getMessage());
            // Without an id every shard matches, and an insert must go to exactly one.
            RoutingException many = assertThrows(RoutingException.class,
                    () -> st.executeUpdate("insert into t_order (amount) values (1)"));
            assertEquals("insert sql should in one shard !", many.getMessage());
            // A select whose id matches no shard is refused as well.
            assertThrows(RoutingException.class, () -> query(con, "select id from t_order where id = 999"));

            // t_free is unsharded, so the insert and the select both use s0.
            assertEquals(1, st.executeUpdate("insert into t_free values (1)"));
            assertEquals(List.of("1"), query(con, "select id from t_free for update"));
        }
        assertEquals(List.of("1"), H2.rows(dal, "s0", "select id from t_free"));
    }

    @Test
    void aStatementAskedBeforeItsFirstQueryStillRoutes() throws SQLException {
        // Seeds through a separate connection, so the next statement starts with nothing routed
        // yet.
        try (Connection con = dal.getConnection()) {
            insertOrders(con);
        }
        try (Connection con = dal.getConnection()) {
            Statement st = con.createStatement();
            // Asking for the fetch size before any query returns 100 and must not stop later
            // queries from routing.
            assertEquals(100, st.getFetchSize());
            // Each query on the same statement routes on its own: 150 from s1, then 5 from s0.
            assertEquals(List.of("150"), H2.rows(st.executeQuery("select id from t_order where id = 150")));
            assertEquals(List.of("5"), H2.rows(st.executeQuery("select id from t_order where id = 5")));
        }
    }

    @Test
    void theRoutingConfigSettingReplacesTheRoutingFile() throws SQLException {
        // The app "shardcfg" takes its routing from the config setting: t_cfg maps to t_cfg_a on
        // s0 and t_cfg_b on s1.
        DALDataSource cfg = H2.dal("shardcfg", true, "s0", "s1");
        H2.exec(cfg, "s0", "drop table if exists t_cfg_a", "create table t_cfg_a (id int)");
        H2.exec(cfg, "s1", "drop table if exists t_cfg_b", "create table t_cfg_b (id int)");
        try (Connection con = cfg.getConnection()) {
            con.createStatement().executeUpdate("insert into t_cfg (id) values (1)");
            con.createStatement().executeUpdate("insert into t_cfg (id) values (2)");
        }
        // Id 1 landed in t_cfg_a on s0 and id 2 in t_cfg_b on s1.
        assertEquals(List.of("1"), H2.rows(cfg, "s0", "select id from t_cfg_a"));
        assertEquals(List.of("2"), H2.rows(cfg, "s1", "select id from t_cfg_b"));
    }
}
