/*
 * Describes one routing target: a data source name, a table suffix, and the value ranges for the
 * primary and extra sharding columns that routing strategies match against. Its natural ordering
 * compares the first element of valueRange, which sortShards uses to order shards for ORDER BY
 * queries.
 */
package com.calmeto.utils.jdbc.dal.routing.config;

/*
 * 支持两种模式：
 * 第一、根据datasource进行分库
 * 第二、根据datasource+后缀进行分表
 */
public class Shard  implements Comparable<Shard>{
	
	private String dataSource;   //数据库配置名称
	private String tableSuffix;  //表后缀
	private Comparable<?>[] valueRange;
	private Comparable<?>[] extraValueRange;
	
	public String getDataSource() {
		return dataSource;
	}
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	public String getTableSuffix() {
		return tableSuffix;
	}
	public void setTableSuffix(String tableSuffix) {
		this.tableSuffix = tableSuffix;
	}
	public Comparable<?>[] getValueRange() {
		return valueRange;
	}
	public void setValueRange(Comparable<?>[] valueRange) {
		this.valueRange = valueRange;
	}
	public Comparable<?>[] getExtraValueRange() {
		return extraValueRange;
	}
	public void setExtraValueRange(Comparable<?>[] extraValueRange) {
		this.extraValueRange = extraValueRange;
	}
	@Override
	public int compareTo(Shard o) {   //按valueRange的第一个值比较
		// The cast lets two first range values be compared directly, so both shards need a
		// non-empty valueRange whose first values are mutually comparable.
		@SuppressWarnings("unchecked")
		Comparable<Object> this_value0 = (Comparable<Object>) this.valueRange[0];
		Object target_value0 = o.getValueRange()[0];
		return this_value0.compareTo(target_value0);
	}
	
}
