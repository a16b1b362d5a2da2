/*
 * Checks how RoutingAnalyzer maps SQL for app rt-main to shards. Each helper first parses the sql
 * with the shared SQL analyzer, then passes that result and the bound values to
 * RoutingAnalyzer.decision, and either reads the data source of each returned shard or expects a
 * RoutingException. The cases cover single-shard lookups, joins, inserts, selects over several
 * shards where order by or group by fixes the shard order, a condition set through DALCondition,
 * the range, equality, list and modulo routing types, a table routed by two columns, and broken
 * routing configs that are refused when they are loaded.
 */
package com.calmeto.utils.jdbc.dal.routing;

import static org.junit.jupiter.api.Assertions.*;

import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.analyzer.SQLAnalyzerFactory;
import com.calmeto.utils.jdbc.dal.analyzer.sql.OperatorTypeEnum;
import com.calmeto.utils.jdbc.dal.routing.config.Shard;
import com.calmeto.utils.jdbc.dal.routing.config.utils.RoutingInfoUtils;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Routing with runtimecfg/rt-main-routing-config.xml. Results are cached per sql, so every case
 * uses its own sql.
 */
class RoutingTest {

    /**
     * Every decision in this class is taken against this app id, so the expected shards below
     * follow its routing rules.
     */
    private static final String APP = "rt-main";

    /**
     * The params go to both steps, so a placeholder such as id = ? bound to 150 can choose the
     * shard.
     */
    private static RoutingResult decide(String sql, Object... params) {
        AnalyzerResult result = SQLAnalyzerFactory.getSQLAnalyzer().analyzeSQL(sql, params);
        return RoutingAnalyzer.decision(APP, result, params);
    }

    /** Data sources of the shards, in the order returned. */
    private static String route(String sql, Object... params) {
        // Shards are joined in the order getShards returns them, so these assertions also check
        // the merge order of selects over several shards.
        return decide(sql, params).getShards().stream().map(Shard::getDataSource).collect(Collectors.joining(","));
    }

    /** Data sources of the shards, sorted. */
    private static String routeSorted(String sql, Object... params) {
        // Sorting is for cases where only the set of shards matters, not their order.
        return decide(sql, params).getShards().stream().map(Shard::getDataSource).sorted().collect(Collectors.joining(","));
    }

    private static void assertNoRoute(String sql, Object... params) {
        // The sql doubles as the failure message, so a failing case names its own statement.
        assertThrows(RoutingException.class, () -> decide(sql, params), sql);
    }

    @Test
    void decision() {
        // Id 150 falls in the t_order range held by s1, and that shard carries table suffix 1.
        RoutingResult one = decide("select * from t_order where id = ?", 150);
        assertEquals(List.of("t_order"), one.getShardTables());
        assertEquals(1, one.getShards().size());
        assertEquals("s1", one.getShards().get(0).getDataSource());
        assertEquals("1", one.getShards().get(0).getTableSuffix());
        // same sql, other bound value
        assertEquals("s0", route("select * from t_order where id = ?", 5));
        // The sharding column is the second placeholder, so 250, not 'x', is the value routed, and
        // it lands on s2.
        assertEquals("s2", route("update t_order set name = ? where id = ?", "x", 250));

        // A table with no routing rule gives an empty result, not an exception.
        RoutingResult plain = decide("select * from t_plain where id = 1");
        assertTrue(plain.getShardTables().isEmpty());
        assertTrue(plain.getShards().isEmpty());

        // Only i.id = 5 on t_item gives a value; both tables are listed as shard tables in
        // from-clause order, and they meet on the single shard s0.
        RoutingResult join = decide("select * from t_order o join t_item i on o.id = i.id where i.id = 5");
        assertEquals(List.of("t_order", "t_item"), join.getShardTables());
        assertEquals("s0", join.getShards().get(0).getDataSource());
        assertEquals(1, join.getShards().size());
        // t_eq is routed by code under its own rule, so joining it to t_order on id = code cannot
        // be routed, even when the link runs through a plain table.
        assertNoRoute("select * from t_order o join t_eq e on o.id = e.code");
        assertNoRoute("select * from t_plain p join t_order o on p.id = o.id join t_eq e on p.id = e.code");

        // 999 lies outside every t_order range, so no shard is found.
        assertNoRoute("select * from t_order where id = 999");
        assertEquals("s0", route("insert into t_order (id, name) values (?, 'a')", 7));
        // An insert without the sharding column has nothing to route on and is refused.
        assertNoRoute("insert into t_order (name) values ('a')");
    }

    @Test
    void selectOverSeveralShards() {
        // With no condition all three shards are hit; ordering by the sharding column lists them
        // in range order, and desc reverses that order.
        assertEquals("s0,s1,s2", route("select id, name from t_order order by id"));
        assertEquals("s2,s1,s0", route("select id, name from t_order order by id desc"));
        // Grouping by id gives s1,s2,s0, the same order the unconditioned select gets in the
        // DALCondition case.
        assertEquals("s1,s2,s0", route("select id, count(*) from t_order group by id"));
        // Over several shards, ordering or grouping by a column that is not the sharding column,
        // or grouping by more than that column, is refused.
        assertNoRoute("select id, name from t_order order by name");
        assertNoRoute("select name, count(*) from t_order group by name");
        assertNoRoute("select id, name from t_order group by id, name");
        // one shard needs no merging, so any order by is fine
        assertEquals("s0", route("select id, name from t_order where id = 3 order by name"));
    }

    @Test
    void dalConditionNarrowsStatementWithoutShardingValue() {
        try {
            // The EQUALS 150 condition stands in for the missing id and narrows the route to s1;
            // the finally block clears it so it cannot reach later routing.
            DALCondition.setCondition(OperatorTypeEnum.EQUALS, 150L);
            assertEquals("s1", route("select * from t_order where name = 'c'"));
        } finally {
            DALCondition.cleanAllCondition();
        }
        assertEquals("s1,s2,s0", route("select * from t_order where name = 'c'"));
    }

    /**
     * The boundaries show that s0 ends at 100 and s1 starts at 101; because id >= 200 still
     * includes s1, 200 is s1's top, and anything above 200 goes only to s2.
     */
    @Test
    void betweenRouting() {
        assertEquals("s0", routeSorted("select * from t_order where id = 100"));
        assertEquals("s1", routeSorted("select * from t_order where id = 101"));
        assertEquals("s1,s2", routeSorted("select * from t_order where id > 100"));
        assertEquals("s2", routeSorted("select * from t_order where id > 200"));
        assertEquals("s1,s2", routeSorted("select * from t_order where id >= 200"));
        assertEquals("s0", routeSorted("select * from t_order where id < 101"));
        assertEquals("s0,s1", routeSorted("select * from t_order where id <= 101"));
        // Bound values 1 and 300 pick s0 and s2 and skip s1.
        assertEquals("s0,s2", routeSorted("select * from t_order where id in (?, ?)", 1, 300));
        assertEquals("s0,s1", routeSorted("select * from t_order where id between 50 and 150"));
        // Two bounds are intersected: 101 to 200 lies wholly in s1.
        assertEquals("s1", routeSorted("select * from t_order where id > 100 and id < 201"));
    }

    @Test
    void equalsRouting() {
        // For t_eq, code = 2 is s1; <> 2 and the list 1, 3, 9 land only on s0 and s2.
        assertEquals("s1", routeSorted("select * from t_eq where code = 2"));
        assertEquals("s0,s2", routeSorted("select * from t_eq where code <> 2"));
        assertEquals("s0,s2", routeSorted("select * from t_eq where code in (1, 3, 9)"));
        // Comparisons keep the shards whose values lie on that side of 2, counting s1 when the
        // bound is inclusive.
        assertEquals("s2", routeSorted("select * from t_eq where code > 2"));
        assertEquals("s1,s2", routeSorted("select * from t_eq where code >= 2"));
        assertEquals("s0", routeSorted("select * from t_eq where code < 2"));
        assertEquals("s0,s1", routeSorted("select * from t_eq where code <= 2"));
        assertEquals("s1,s2", routeSorted("select * from t_eq where code between 2 and 5"));
    }

    @Test
    void inRouting() {
        // For t_in, 5 is on s0's list and 6 on s1's; 7 is on no list, so it is refused.
        assertEquals("s0", routeSorted("select * from t_in where code = 5"));
        assertEquals("s0,s1", routeSorted("select * from t_in where code in (3, 6)"));
        assertEquals("s1", routeSorted("select * from t_in where code > 5"));
        assertNoRoute("select * from t_in where code = 7");
    }

    @Test
    void modRouting() {
        // uid 7 goes to s1 and a bound uid of 5 goes to s2; <> spreads over all shards, while
        // ranges and lists on uid are refused.
        assertEquals("s1", route("select * from t_mod where uid = 7"));
        assertEquals("s2", route("insert into t_mod (uid) values (?)", 5));
        assertEquals("s0,s1,s2", routeSorted("select * from t_mod where uid <> 4"));
        assertNoRoute("select * from t_mod where uid > 1");
        assertNoRoute("select * from t_mod where uid in (1, 2)");
    }

    @Test
    void extraColumnNarrowsByItsOwnRoutingType() {
        // code = 1 alone narrows t_two to s0,s1 through code's own routing type; adding id = 150
        // intersects this to s1, and t_two's id rule maps 120 to 130 onto s1,s2.
        assertEquals("s0,s1", routeSorted("select * from t_two where code = 1"));
        assertEquals("s1", route("select * from t_two where code = 1 and id = 150"));
        assertEquals("s1,s2", routeSorted("select * from t_two where id between 120 and 130"));
    }

    /**
     * Each app id has one broken routing config, and loading it must fail with exactly this
     * message; R and X are the rule and routing ids used in those configs.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "rt-no-rule       | no routing rule config!",
            "rt-dup-id        | routing rule id duplicate,ruleId:R",
            "rt-no-col-name   | routing rule must set columnName,ruleId:R",
            "rt-no-col-type   | routing rule must set column Type,ruleId:R",
            "rt-no-type       | routing rule must set routing Type,ruleId:R",
            "rt-no-shard      | routing rule must set shardList,ruleId:R",
            "rt-between-3     | BETWEEN type value range length should be 2",
            "rt-text-range    | routing rule value range convert failed,ruleId:R",
            "rt-unknown-rule  | routing rule can't find,routingId X" })
    void badRoutingConfigIsRefused(String appId, String message) {
        // Loading and checking the routing info is enough to raise the error, so no SQL is run.
        RoutingException e = assertThrows(RoutingException.class, () -> RoutingInfoUtils.getRoutingInfo(appId));
        assertEquals(message, e.getMessage());
    }
}
