/*
 * Checks the SQL audit of app audit on an H2 table: a level-1 delete pattern throws
 * DALRunTimeException whenever a matching statement is prepared, executed or added to a batch, and
 * the table shows it never reached the database, while a level-2 update runs and only logs a
 * WARNING.
 */
package com.calmeto.utils.jdbc.dal.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmeto.utils.jdbc.dal.DALDataSource;
import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.H2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

/**
 * Job 4: the SQL audit of app "audit", a delete pattern at level 1 and an update text at level 2.
 */
class AuditTest {

    @Test
    void levelOneIsRefusedBeforeTheDatabaseAndOtherLevelsWarn() throws SQLException {
        DALDataSource dal = H2.dal("audit", false, "main");
        H2.exec(dal, "main", "create table t_audit (id int, name varchar(20))", "insert into t_audit values (1, 'a')");
        try (H2.LogCapture log = new H2.LogCapture(); Connection con = dal.getConnection()) {
            // The refusal already happens at prepareStatement, so no prepared statement is ever
            // created.
            assertThrows(DALRunTimeException.class, () -> con.prepareStatement("delete from t_audit where id = 1"));
            Statement st = con.createStatement();
            // Upper case and a doubled space still match the pattern, and the message names level
            // 1.
            DALRunTimeException e = assertThrows(DALRunTimeException.class, () -> st.executeUpdate("DELETE  FROM t_audit"));
            assertTrue(e.getMessage().contains("level:1"), e.getMessage());
            assertThrows(DALRunTimeException.class, () -> st.addBatch("delete from t_audit"));
            // The refused addBatch queued nothing, so the batch returns an empty array.
            assertEquals(0, st.executeBatch().length);
            assertEquals(List.of("1,a"), H2.rows(dal, "main", "select * from t_audit"));

            // The level-2 statement updates its one row, and the only sign of the audit is the
            // block sql warning.
            assertEquals(1, st.executeUpdate("update t_audit set name = 'x'"));
            assertTrue(!log.find(Level.WARNING, "block sql:update t_audit set name = 'x',pattern:").isEmpty());
        }
        assertEquals(List.of("1,x"), H2.rows(dal, "main", "select * from t_audit"));
    }
}
