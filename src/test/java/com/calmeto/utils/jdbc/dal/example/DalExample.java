package com.calmeto.utils.jdbc.dal.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

import com.calmeto.utils.jdbc.dal.DALDataSource;
import com.calmeto.utils.jdbc.dal.DALRunTimeException;

/**
 * A program that uses {@link DALDataSource} as its {@code javax.sql.DataSource}, in three parts:
 * <ol>
 * <li>sharding (app {@code example-shard}, routing in runtimecfg/example-shard-routing-config.xml):
 * {@code t_order} is split by id over data sources s0 (table t_order_0, ids 1-100) and s1
 * (t_order_1, ids 101-200); rows are inserted, read back across shards, counted and summed, and
 * updated across shards;</li>
 * <li>read/write separation (app {@code example-sep}): a read goes to the data source {@code read},
 * and once the transaction has written, reads go to the default data source {@code main};</li>
 * <li>monitoring and audit (app {@code example-slow}): with a slow threshold of 0 every statement is
 * logged as slow, and {@code drop table} is refused.</li>
 * </ol>
 * The settings are in runtimecfg/dal-config.properties. H2 in-memory databases in DB2 mode stand in
 * for DB2. What happens is printed on stdout; the library's own log lines go to stderr.
 * <p>
 * Run it from the project directory with:
 *
 * <pre>
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.calmeto.utils.jdbc.dal.example.DalExample
 * </pre>
 */
public class DalExample {

    public static void main(String[] args) throws SQLException {
        sharding();
        separation();
        monitorAndAudit();
    }

    static void sharding() throws SQLException {
        System.out.println("== sharding (example-shard) ==");
        DataSource s0 = h2("example_s0");
        DataSource s1 = h2("example_s1");
        // Each shard table has a column whose default is its own name, to show where a row lives.
        plain(s0, "create table t_order_0 (id int primary key, customer varchar(20), amount int,"
                + " shard varchar(20) default 't_order_0')");
        plain(s1, "create table t_order_1 (id int primary key, customer varchar(20), amount int,"
                + " shard varchar(20) default 't_order_1')");
        DALDataSource dal = dal("example-shard", "s0", Map.of("s0", s0, "s1", s1));
        dal.setSharding(true);

        try (Connection con = dal.getConnection();
                Statement st = con.createStatement();
                PreparedStatement insert = con.prepareStatement(
                        "insert into t_order (id, customer, amount) values (?, ?, ?)")) {
            st.executeUpdate("insert into t_order (id, customer, amount) values (7, 'alice', 30)");
            System.out.println("inserted id 7 with a Statement");
            Object[][] rows = { { 150, "bob", 50 }, { 42, "carol", 20 }, { 180, "dave", 40 } };
            for (Object[] row : rows) {
                insert.setInt(1, (Integer) row[0]);
                insert.setString(2, (String) row[1]);
                insert.setInt(3, (Integer) row[2]);
                insert.executeUpdate();
                System.out.println("inserted id " + row[0] + " with a PreparedStatement");
            }

            System.out.println("select id, customer, amount, shard from t_order order by id:");
            try (ResultSet rs = st.executeQuery("select id, customer, amount, shard from t_order order by id")) {
                while (rs.next()) {
                    System.out.printf("  id=%d customer=%s amount=%d  <- from %s%n", rs.getInt(1),
                            rs.getString(2), rs.getInt(3), rs.getString(4));
                }
            }
            try (ResultSet rs = st.executeQuery("select count(*), sum(amount) from t_order")) {
                rs.next();
                System.out.println("select count(*), sum(amount) from t_order (folded over both shards): count="
                        + rs.getLong(1) + " sum=" + rs.getLong(2));
            }
            int updated = st.executeUpdate("update t_order set amount = amount + 1");
            System.out.println("update t_order set amount = amount + 1 (both shards): " + updated + " rows");
        }
    }

    static void separation() throws SQLException {
        System.out.println();
        System.out.println("== read/write separation (example-sep) ==");
        DataSource main = h2("example_main");
        DataSource read = h2("example_read");
        // The same table in both, with different rows, to see which database served a read.
        plain(main, "create table t_note (id int primary key, text varchar(40))",
                "insert into t_note values (1, 'a row in main')");
        plain(read, "create table t_note (id int primary key, text varchar(40))",
                "insert into t_note values (1, 'a row in read')");
        DALDataSource dal = dal("example-sep", "main", Map.of("main", main, "read", read));

        try (Connection con = dal.getConnection(); Statement st = con.createStatement()) {
            System.out.println("read before any write: " + notes(st));
            con.setAutoCommit(false);
            st.executeUpdate("insert into t_note values (2, 'written in the transaction')");
            System.out.println("in a transaction, wrote id 2 (to main)");
            System.out.println("read after the write:  " + notes(st));
            con.commit();
            System.out.println("committed");
        }
    }

    static void monitorAndAudit() throws SQLException {
        System.out.println();
        System.out.println("== monitor and audit (example-slow) ==");
        DataSource main = h2("example_slow");
        plain(main, "create table t_slow (id int primary key)", "insert into t_slow values (1)");
        DALDataSource dal = dal("example-slow", "main", Map.of("main", main));

        try (Connection con = dal.getConnection(); Statement st = con.createStatement()) {
            try (ResultSet rs = st.executeQuery("select count(*) from t_slow")) {
                rs.next();
                System.out.println("select count(*) from t_slow: " + rs.getInt(1)
                        + " (slow threshold 0 ms, so the monitor logs a WARN)");
            }
            try {
                st.execute("drop table t_slow");
                System.out.println("drop table t_slow ran (not expected)");
            } catch (DALRunTimeException e) {
                System.out.println("drop table t_slow refused: " + e.getMessage());
            }
        }
    }

    /** An H2 in-memory database in DB2 mode, kept until the JVM ends. */
    static DataSource h2(String name) {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:" + name + ";MODE=DB2;DB_CLOSE_DELAY=-1");
        return ds;
    }

    static DALDataSource dal(String appId, String defaultDs, Map<String, DataSource> dataSources) {
        DALDataSource dal = new DALDataSource();
        dal.setAppId(appId);
        dal.setDefaultDs(defaultDs);
        dal.setDataSources(new LinkedHashMap<>(dataSources));
        return dal;
    }

    /** Runs SQL with plain JDBC straight on a database, not through the library. */
    static void plain(DataSource ds, String... sqls) throws SQLException {
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    static String notes(Statement st) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = st.executeQuery("select id, text from t_note order by id")) {
            while (rs.next()) {
                sb.append(sb.length() > 0 ? ", " : "").append(rs.getInt(1)).append(" '").append(rs.getString(2)).append("'");
            }
        }
        return sb.toString();
    }
}
