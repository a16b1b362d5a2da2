package com.calmeto.utils.jdbc.dal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Test helper: H2 in DB2 mode stands in for DB2, one in-memory database per named data source.
 */
public final class H2 {

    private H2() {
    }

    public static DataSource db(String name) {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:" + name + ";MODE=DB2;DB_CLOSE_DELAY=-1");
        return ds;
    }

    /** A DALDataSource over databases named appId_name for each name; the first is the default. */
    public static DALDataSource dal(String appId, boolean sharding, String... names) {
        Map<String, DataSource> dataSources = new LinkedHashMap<>();
        for (String name : names) {
            dataSources.put(name, db(appId + "_" + name));
        }
        DALDataSource dal = new DALDataSource();
        dal.setAppId(appId);
        dal.setDefaultDs(names[0]);
        dal.setDataSources(dataSources);
        dal.setSharding(sharding);
        return dal;
    }

    /** Runs SQL straight on a database, around the library. */
    public static void exec(DALDataSource dal, String ds, String... sqls) throws SQLException {
        try (Connection con = dal.getConnectionByDs(ds); Statement st = con.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** The rows of a query run straight on a database, each row's columns joined by ','. */
    public static List<String> rows(DALDataSource dal, String ds, String sql) throws SQLException {
        try (Connection con = dal.getConnectionByDs(ds); Statement st = con.createStatement()) {
            return rows(st.executeQuery(sql));
        }
    }

    public static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<>();
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= columns; i++) {
                row.append(i > 1 ? "," : "").append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** Captures what the library logs, debug included, until closed. */
    public static class LogCapture extends Handler implements AutoCloseable {
        private final Logger logger = Logger.getLogger(DALDataSource.class.getName());
        private final Level level = logger.getLevel();
        public final List<LogRecord> records = new ArrayList<>();

        public LogCapture() {
            logger.setLevel(Level.ALL);
            logger.addHandler(this);
        }

        @Override
        public synchronized void publish(LogRecord record) {
            records.add(record);
        }

        /** The messages at a level that contain the text. */
        public synchronized List<String> find(Level at, String text) {
            List<String> found = new ArrayList<>();
            for (LogRecord record : records) {
                if (record.getLevel().equals(at) && record.getMessage().contains(text)) {
                    found.add(record.getMessage());
                }
            }
            return found;
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            logger.removeHandler(this);
            logger.setLevel(level);
        }
    }
}
