/*
 * Hands out logical connections, each with a fresh DALContext. It chooses one of two static
 * interceptor tables by the sharding flag and opens real connections on the named data sources
 * when asked. The flag is read on every getInterceptors call, and the proxy handler asks on each
 * call, so changing it later changes the chain that later calls of existing connections get.
 * appId, defaultDs, dataSources and sharding are plain bean properties with no checks, so they
 * must be set before getConnectionByDs or getDefaultDsConnection is used.
 */
package com.calmeto.utils.jdbc.dal;

import com.calmeto.utils.jdbc.dal.support.Interceptor;
import com.calmeto.utils.jdbc.dal.support.monitor.ConnectionMonitorInterceptor;
import com.calmeto.utils.jdbc.dal.support.monitor.PreparedStatementMonitorInterceptor;
import com.calmeto.utils.jdbc.dal.support.monitor.StatementMonitorInterceptor;
import com.calmeto.utils.jdbc.dal.support.separate.ConnectionSeparateInterceptor;
import com.calmeto.utils.jdbc.dal.support.separate.PreparedStatementSeparateInterceptor;
import com.calmeto.utils.jdbc.dal.support.separate.ResultSetSeparateInterceptor;
import com.calmeto.utils.jdbc.dal.support.separate.StatementSeparateInterceptor;
import com.calmeto.utils.jdbc.dal.support.sharding.ConnectionShardingInterceptor;
import com.calmeto.utils.jdbc.dal.support.sharding.PreparedStatementShardingInterceptor;
import com.calmeto.utils.jdbc.dal.support.sharding.ResultSetShardingInterceptor;
import com.calmeto.utils.jdbc.dal.support.sharding.StatementShardingInterceptor;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The data source a program uses: every connection it gives is a logical connection whose calls
 * run through the monitor interceptors and then either the read/write separation interceptors or,
 * with sharding set, the sharding ones, over the named data sources.
 */
public class DALDataSource implements DataSource {

	/**
	 * Both tables are built once per class and shared by every instance, so each interceptor
	 * object here serves all data sources and connections at the same time.
	 */
	private static final Map<Class<?>, List<Interceptor<?>>> SEPARATE_CHAINS = chains(
			new ConnectionMonitorInterceptor(), new ConnectionSeparateInterceptor(), new StatementMonitorInterceptor(),
			new StatementSeparateInterceptor(), new PreparedStatementMonitorInterceptor(),
			new PreparedStatementSeparateInterceptor(), new ResultSetSeparateInterceptor());

	/**
	 * Same shape as the separation table; only the non-monitor interceptors differ, and the
	 * monitor ones are separate instances of the same classes.
	 */
	private static final Map<Class<?>, List<Interceptor<?>>> SHARDING_CHAINS = chains(
			new ConnectionMonitorInterceptor(), new ConnectionShardingInterceptor(), new StatementMonitorInterceptor(),
			new StatementShardingInterceptor(), new PreparedStatementMonitorInterceptor(),
			new PreparedStatementShardingInterceptor(), new ResultSetShardingInterceptor());

	private String appId;
	private String defaultDs;
	/**
	 * Maps a name to its real data source for getConnectionByDs; setDataSources replaces the whole
	 * map with the one given.
	 */
	private Map<String, DataSource> dataSources = new HashMap<String, DataSource>();
	/**
	 * false selects SEPARATE_CHAINS and true selects SHARDING_CHAINS, read per call in
	 * getInterceptors.
	 */
	private boolean sharding;
	private final DALLog dalLog = new DALLog(DALDataSource.class.getName());
	private PrintWriter logWriter;
	private int loginTimeout;

	/**
	 * Maps each JDBC interface to its chain in list order. Connection, Statement and
	 * PreparedStatement get a monitor and then the mode interceptor; ResultSet gets only the mode
	 * interceptor. The lists come from Arrays.asList, so they are fixed-size.
	 */
	private static Map<Class<?>, List<Interceptor<?>>> chains(Interceptor<?> connectionMonitor,
			Interceptor<?> connection, Interceptor<?> statementMonitor, Interceptor<?> statement,
			Interceptor<?> preparedMonitor, Interceptor<?> prepared, Interceptor<?> resultSet) {
		Map<Class<?>, List<Interceptor<?>>> chains = new HashMap<Class<?>, List<Interceptor<?>>>();
		chains.put(Connection.class, Arrays.<Interceptor<?>> asList(connectionMonitor, connection));
		chains.put(Statement.class, Arrays.<Interceptor<?>> asList(statementMonitor, statement));
		chains.put(PreparedStatement.class, Arrays.<Interceptor<?>> asList(preparedMonitor, prepared));
		chains.put(ResultSet.class, Arrays.<Interceptor<?>> asList(resultSet));
		return chains;
	}

	/**
	 * The interceptor chain for a JDBC type (Connection, Statement, PreparedStatement or ResultSet)
	 * in the mode this data source is set to.
	 */
	public List<Interceptor<?>> getInterceptors(Class<?> jdbcType) {
		// A type with no key, such as CallableStatement, gives null; the proxy handler maps
		// CallableStatement to PreparedStatement before asking.
		return (sharding ? SHARDING_CHAINS : SEPARATE_CHAINS).get(jdbcType);
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Opens no real connection: the proxy has no target, and the new DALContext gives this
		// connection its own map of proxy statuses.
		return ProxyFactory.getConnectionProxy(null, new DALContext(this));
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// Credentials are ignored; each named data source connects with its own settings.
		return getConnection();
	}

	/**
	 * Opens a real connection on the named data source.
	 */
	public Connection getConnectionByDs(String name) throws SQLException {
		// A null name, as with an unset defaultDs, finds nothing unless a null key was put into
		// the map.
		DataSource dataSource = dataSources.get(name);
		if (dataSource == null) {
			// An unknown name fails with the unchecked DALRunTimeException instead of an
			// SQLException.
			throw new DALRunTimeException("no data source named " + name + " in app " + appId);
		}
		return dataSource.getConnection();
	}

	public Connection getDefaultDsConnection() throws SQLException {
		// Fails the same way as getConnectionByDs when defaultDs is unset or not in the map.
		return getConnectionByDs(defaultDs);
	}

	public DALLog getDalLog() {
		return dalLog;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDefaultDs() {
		return defaultDs;
	}

	public void setDefaultDs(String defaultDs) {
		this.defaultDs = defaultDs;
	}

	public Map<String, DataSource> getDataSources() {
		return dataSources;
	}

	public void setDataSources(Map<String, DataSource> dataSources) {
		this.dataSources = dataSources;
	}

	public boolean isSharding() {
		return sharding;
	}

	public void setSharding(boolean sharding) {
		this.sharding = sharding;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return logWriter;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.logWriter = out;
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.loginTimeout = seconds;
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only to this object itself, because it wraps no other data source.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
