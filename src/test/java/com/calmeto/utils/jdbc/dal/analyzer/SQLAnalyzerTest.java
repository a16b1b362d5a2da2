/*
 * Checks the SQL analyzer taken from its factory: statement type and main table, WHERE conditions
 * per column, numbering of JDBC placeholders, INSERT column values, select, group-by and order-by
 * columns, joined tables, and table renaming in regenerated SQL. Helpers turn each condition into
 * text such as "IN[1, ?1, 3]", so an expected result reads as one string. Because of the cache,
 * identical text yields the very same result object, which the first test relies on.
 */
package com.calmeto.utils.jdbc.dal.analyzer;

import static org.junit.jupiter.api.Assertions.*;

import com.calmeto.utils.jdbc.dal.analyzer.sql.FunctionParameter;
import com.calmeto.utils.jdbc.dal.analyzer.sql.JoinInfo;
import com.calmeto.utils.jdbc.dal.analyzer.sql.Parameter;
import com.calmeto.utils.jdbc.dal.analyzer.sql.ParameterTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.QueryInfo;
import com.calmeto.utils.jdbc.dal.analyzer.sql.SelectColumn;
import com.calmeto.utils.jdbc.dal.analyzer.sql.SimpleExpression;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The analyzer caches results by sql text, so every case uses its own sql.
 */
class SQLAnalyzerTest {

    /**
     * Passes no parameter values, so only the SQL text is analysed.
     */
    private static AnalyzerResult analyze(String sql) {
        return SQLAnalyzerFactory.getSQLAnalyzer().analyzeSQL(sql, null);
    }

    /** Operator and parameters of a condition, e.g. "IN[1, ?1, 3]" (?n is a jdbc parameter). */
    private static String describe(SimpleExpression e) {
        List<String> params = new ArrayList<String>();
        for (Parameter p : e.getParamterList()) {
            // A placeholder's value is its zero-based position in the statement, so the second ?
            // prints as ?1.
            params.add(p.getType() == ParameterTypeEnum.JDBC_PARAM ? "?" + p.getValue() : String.valueOf(p.getValue()));
        }
        return e.getOperatorType() + params.toString();
    }

    /**
     * Returns an empty list rather than null when the column has no recorded condition, so results
     * compare directly with List.of.
     */
    private static List<String> where(AnalyzerResult r, String column) {
        List<String> list = new ArrayList<String>();
        if (r.getWhereCondition(column) != null) {
            for (SimpleExpression e : r.getWhereCondition(column)) {
                list.add(describe(e));
            }
        }
        return list;
    }

    /**
     * Expects the column's first condition to have a placeholder as its first parameter, and
     * returns that placeholder's position.
     */
    private static Object jdbcIndex(AnalyzerResult r, String column) {
        Parameter p = r.getWhereCondition(column).get(0).getParamterList().get(0);
        assertEquals(ParameterTypeEnum.JDBC_PARAM, p.getType());
        return p.getValue();
    }

    @Test
    void statementTypeAndTable() {
        AnalyzerResult select = analyze("select * from t_order o where o.id = 1");
        assertTrue(select.isAnalyzerSuccess());
        assertEquals(SqlTypeEnum.SELECT, select.getSqlType());
        assertEquals("t_order", select.getTable().getName());
        assertEquals("o", select.getTable().getAlias());
        // assertSame shows that analysing identical text again returns the cached result.
        assertSame(select, analyze("select * from t_order o where o.id = 1"));

        assertEquals(SqlTypeEnum.INSERT, analyze("insert into t_a (id) values (1)").getSqlType());
        AnalyzerResult update = analyze("update t_b set name = 'x' where id = 1");
        assertEquals(SqlTypeEnum.UPDATE, update.getSqlType());
        assertEquals("t_b", update.getTable().getName());
        AnalyzerResult delete = analyze("delete from t_c where id = 1");
        assertEquals(SqlTypeEnum.DELETE, delete.getSqlType());
        assertEquals("t_c", delete.getTable().getName());

        AnalyzerResult other = analyze("create table x (id int)");
        assertTrue(other.isAnalyzerSuccess());
        assertEquals(SqlTypeEnum.OTHERS, other.getSqlType());
        // A trailing FOR UPDATE makes the analysis report failure rather than throw.
        assertFalse(analyze("select * from t where id = 5 for update").isAnalyzerSuccess());
    }

    @Test
    void whereConditionsPerColumn() {
        AnalyzerResult r = analyze("select * from t_order o where o.id = 1 and name <> 'a' and (age > 2.5 and age >= ?)"
                + " and x < 3 and x <= 4 and name like 'ab%' and id in (1, ?, 3) and id between 5 and ?");
        // One column's conditions keep their text order; placeholders are counted from 0 across
        // the whole statement, so ?0 is in age >= ?, ?1 inside the IN list and ?2 the BETWEEN
        // bound.
        assertEquals(List.of("EQUALS[1]", "IN[1, ?1, 3]", "BETWEEN[5, ?2]"), where(r, "id"));
        // Looking up NAME finds conditions written as name, and id finds o.id, so lookup ignores
        // case and the table prefix.
        assertEquals(List.of("NOT_EQUALS[a]", "LIKE[ab%]"), where(r, "NAME"));
        assertEquals(List.of("GREATER_THAN[2.5]", "GREATER_THAN_EQUALS[?0]"), where(r, "age"));
        assertEquals(List.of("MINOR_THAN[3]", "MINOR_THAN_EQUALS[4]"), where(r, "x"));
        // Integer literals come back as Long and decimal literals as Double.
        assertEquals(Long.class, r.getWhereCondition("id").get(0).getParamterList().get(0).getValue().getClass());
        assertEquals(Double.class, r.getWhereCondition("age").get(0).getParamterList().get(0).getValue().getClass());

        // OR, NOT, NOT IN, NOT BETWEEN, a sub-select and comparisons that are not column-to-value record nothing
        AnalyzerResult none = analyze("select * from t_n where (id = 1 or id = 2) and not a = 1 and b not in (1, 2)"
                + " and c not between 1 and 2 and d in (select d from u) and e = f and 1 = g and abs(h) = 1 and k = 7");
        for (String column : new String[] { "id", "a", "b", "c", "d", "e", "f", "g", "h" }) {
            assertNull(none.getWhereCondition(column), column);
        }
        // Only k = 7 is a plain column-equals-literal in the AND chain, so it alone is recorded.
        assertEquals(List.of("EQUALS[7]"), where(none, "k"));

        // A to_date call is kept as a function parameter holding its two arguments; getRealValue
        // with no parameter values evaluates it to a Date.
        SimpleExpression date = analyze("delete from t_d where d = to_date('2015-01-02', 'yyyy-mm-dd')").getWhereCondition("d").get(0);
        FunctionParameter fn = (FunctionParameter) date.getParamterList().get(0);
        assertEquals("TO_DATE", fn.getFunctionName());
        assertEquals(ParameterTypeEnum.FUNCTION, fn.getType());
        @SuppressWarnings("unchecked")
        List<Parameter> args = (List<Parameter>) fn.getValue();
        assertEquals(2, args.size());
        assertEquals("2015-01-02", args.get(0).getValue());
        assertInstanceOf(Date.class, fn.getRealValue(null));
    }

    @Test
    void jdbcParamsAreNumberedInTextOrder() {
        // Placeholders in the SET list count too, making the id placeholder the third, position 2.
        assertEquals(2, jdbcIndex(analyze("update t set a = ?, b = ? where id = ?"), "id"));
        // The two placeholders inside the OR are counted though their conditions are not recorded,
        // so k gets position 2.
        assertEquals(2, jdbcIndex(analyze("select * from t where (id = ? or id = ?) and k = ?"), "k"));
        // Question marks inside string literals are not placeholders, so k = ? is position 0.
        assertEquals(0, jdbcIndex(analyze("select * from t where (name = 'a?' or name = '?') and k = ?"), "k"));
        // A placeholder in the select list counts before the one in WHERE.
        assertEquals(1, jdbcIndex(analyze("select coalesce(name, ?) from t where id = ?"), "id"));
        // A placeholder in a join's ON clause is counted as well.
        assertEquals(1, jdbcIndex(analyze("select * from t a join u b on a.x = b.x and b.y = ? where a.id = ?"), "id"));
    }

    @Test
    void insertValues() {
        // Values for the four placeholders in order; getRealValue picks one by the placeholder's
        // position, so ?0 gives 7L.
        Object[] params = { 7L, "2015-03-08", 1, 9 };
        AnalyzerResult r = SQLAnalyzerFactory.getSQLAnalyzer()
                .analyzeSQL("insert into t_i (id, name, d, z, uid) values (?, 'n', to_date(?, 'yyyy-mm-dd'), ? + 1, ?)", params);
        // An INSERT has no WHERE, so its column values are read through getValueCondition.
        assertNull(r.getWhereCondition("id"));
        SimpleExpression id = r.getValueCondition("ID");
        assertEquals("EQUALS[?0]", describe(id));
        assertEquals(7L, id.getParamterList().get(0).getRealValue(params));
        assertEquals("EQUALS[n]", describe(r.getValueCondition("name")));
        assertInstanceOf(Date.class, r.getValueCondition("d").getParamterList().get(0).getRealValue(params));
        // An expression such as ? + 1 records no value for z, yet its placeholder still takes
        // position 2, which makes uid's placeholder ?3.
        assertNull(r.getValueCondition("z"));
        assertEquals("EQUALS[?3]", describe(r.getValueCondition("uid")));
        // With no column list the values cannot be matched to columns, so none are recorded though
        // analysis succeeds.
        AnalyzerResult noColumns = analyze("insert into t_i values (8, 'n')");
        assertTrue(noColumns.isAnalyzerSuccess());
        assertNull(noColumns.getValueCondition("id"));
    }

    @Test
    void selectColumnsGroupOrderAndJoins() {
        AnalyzerResult r = analyze("select o.id, count(*) as cnt, sum(amount), upper(name) from t_order o"
                + " join t_user u on o.uid = u.id where u.id = 3 and t_user.name = 'z' and o.id = 4 group by o.id, name order by o.id desc, name");
        QueryInfo q = r.getQueryInfo();
        List<SelectColumn> columns = q.getSelectColumns();
        // The prefix is kept apart from the name: o.id gives name id and prefix o.
        assertEquals("id", columns.get(0).getColumnName());
        assertEquals("o", columns.get(0).getColumnPrefix());
        assertEquals("count", columns.get(1).getFunction());
        assertEquals("cnt", columns.get(1).getAlias());
        // With no AS, an aggregate's alias is its own text.
        assertEquals("sum(amount)", columns.get(2).getAlias());
        assertTrue(q.isHasAggregateFunction());
        // upper is not an aggregate, so a select holding only it reports none.
        assertFalse(analyze("select upper(name) from t_order").getQueryInfo().isHasAggregateFunction());
        assertTrue(analyze("select count(distinct id) from t_order").getQueryInfo().getSelectColumns().get(0).isDistinct());

        assertTrue(q.isHasGroupBy());
        assertEquals("id", q.getGroupByColumns().get(0).getColumnName());
        assertEquals("name", q.getGroupByColumns().get(1).getColumnName());
        assertEquals("id", q.getOrderByColumns().get(0).getColumnName());
        // desc gives isAsc false; a column with no direction counts as ascending.
        assertFalse(q.getOrderByColumns().get(0).isAsc());
        assertTrue(q.getOrderByColumns().get(1).isAsc());

        // The join is found by its alias; conditions on u.id and on the full name t_user.name
        // belong to the join, so the main table keeps only o.id = 4 and no name condition.
        JoinInfo user = r.getJoinInfo("u");
        assertEquals("t_user", user.getTable().getName());
        assertEquals("EQUALS[3]", describe(user.getWhereCondition("id").get(0)));
        assertEquals("EQUALS[z]", describe(user.getWhereCondition("name").get(0)));
        assertEquals(List.of("EQUALS[4]"), where(r, "id"));
        assertNull(r.getWhereCondition("name"));
    }

    @Test
    void replaceTable() {
        // INSERT, SELECT and DELETE are regenerated with uppercase keywords, while this UPDATE
        // keeps lowercase with spaces around = dropped in the SET list; the expected strings
        // depend on each form exactly.
        assertEquals("INSERT INTO t_order_1 (id, ts) VALUES (?, current timestamp)",
                replace("insert into t_order (id, ts) values (?, current timestamp)", Map.of("t_order", "t_order_1")));
        assertEquals("update t_order_1 set ts=current timestamp,n=? where id = ?",
                replace("update t_order set ts = current timestamp, n = ? where id = ?", Map.of("t_order", "t_order_1")));
        // The column concurrent, whose text contains current, comes through unchanged.
        assertEquals("SELECT id, concurrent FROM t_order_1 WHERE id = 9",
                replace("select id, concurrent from t_order where id = 9", Map.of("t_order", "t_order_1")));
        assertEquals("DELETE FROM t_order_2 WHERE id = 7", replace("delete from t_order where id = 7", Map.of("t_order", "t_order_2")));

        // A FETCH FIRST ... WITH UR tail is carried into the rewritten SQL, with WITH UR kept
        // last.
        String sql = replace("select * from t_order where id = 1 fetch first 10 rows only with ur", Map.of("t_order", "t_order_1"));
        assertTrue(sql.contains("t_order_1") && sql.contains(" fetch first 10 rows only"), sql);
        assertTrue(sql.endsWith(" with ur"), sql);
        // The tail does not carry over into a statement that has none.
        assertFalse(replace("select * from t_order where id = 2", Map.of("t_order", "t_order_1")).contains("fetch"));
        SQLAnalyzer reused = SQLAnalyzerFactory.getSQLAnalyzer();
        // The same analyzer, having just handled a statement with such a tail, then rewrites a
        // plain one without it.
        reused.analyzeSQL("select * from t_order where id = 3 fetch first 5 rows only with ur", null);
        assertEquals("SELECT * FROM t_order_1 WHERE id = 6",
                reused.replaceTable(reused.analyzeSQL("select * from t_order where id = 6", null), Map.of("t_order", "t_order_1")));

        // the parse tree is shared through the cache: each replacement starts from the original names
        SQLAnalyzer analyzer = SQLAnalyzerFactory.getSQLAnalyzer();
        AnalyzerResult join = analyzer.analyzeSQL("select o.id from t_order o join t_user u on o.uid = u.id where u.id = 4", null);
        // Aliases come back with AS, and both tables are renamed when both appear in the map.
        assertEquals("SELECT o.id FROM t_order_0 AS o JOIN t_user_0 AS u ON o.uid = u.id WHERE u.id = 4",
                analyzer.replaceTable(join, Map.of("t_order", "t_order_0", "t_user", "t_user_0")));
        // Renaming only t_user leaves t_order under its own name, showing the earlier rewrite did
        // not alter the cached result.
        assertEquals("SELECT o.id FROM t_order AS o JOIN t_user_1 AS u ON o.uid = u.id WHERE u.id = 4",
                analyzer.replaceTable(join, Map.of("t_user", "t_user_1")));

        // A CREATE statement, typed OTHERS, cannot be rewritten and throws SqlAnalyzerException.
        assertThrows(SqlAnalyzerException.class, () -> replace("create table y (id int)", Map.of("y", "y_1")));
    }

    /**
     * Analyses and rewrites with one analyzer from the factory; identical SQL reuses the cached
     * result.
     */
    private static String replace(String sql, Map<String, String> tables) {
        SQLAnalyzer analyzer = SQLAnalyzerFactory.getSQLAnalyzer();
        return analyzer.replaceTable(analyzer.analyzeSQL(sql, null), tables);
    }
}
