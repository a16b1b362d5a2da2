/*
 * Implements Connection behaviour over several physical connections. Original methods run on the
 * single connection chosen by RoutingHelper.applyConnection. Apart from commit, which goes through
 * commitProcess, and getAutoCommit, which is computed from the transaction flag, remaining methods
 * are recorded and replayed on every connection the proxy already holds. createStatement and
 * prepareStatement proceed on the invocation itself.
 */
package com.calmeto.utils.jdbc.dal.support.sharding;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.ex.DALConnectionStatus;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;
import com.calmeto.utils.jdbc.dal.support.sharding.impl.RoutingHelper;

import java.sql.Connection;

public class ConnectionShardingInterceptor extends AbstractShardingInterceptor<Connection> {

  @Override
  public Object originalMethodImpl(DALContext dalContext, Invocation<Connection> invocation)
      throws Throwable {
    Connection con = RoutingHelper.applyConnection(dalContext, invocation.getProxy(), null);
    return ReflectionUtils.invokeTarget(invocation, con);
  }

  @Override
  public Object proxyMethodImpl(DALContext dalContext, Invocation<Connection> invocation)
      throws Throwable {
    // Statement creation skips the broadcast below and reaches proceed at the end of the method.
    if (!"createStatement".equals(invocation.getMethod().getName())
        && !"prepareStatement".equals(invocation.getMethod().getName())) {
      if ("getAutoCommit".equals(invocation.getMethod().getName())) {
        DALConnectionStatus connectionStatus = dalContext
            .getStatus(invocation.getProxy());
        // Auto-commit is reported as true exactly when the status is not in a transaction; no
        // physical connection is asked.
        return !connectionStatus.isInTransaction();
      }
      if ("commit".equals(invocation.getMethod().getName())) {
        return commitProcess(dalContext, invocation);
      } else {
        DALConnectionStatus connectionStatus = dalContext
            .getStatus(invocation.getProxy());
        // Recording the call before broadcasting lets the base class answer the matching getter
        // from the recorder later.
        connectionStatus.getInvocationRecorder().addInvocation(invocation);
        for (Connection con : connectionStatus.getAllResources()) {
          ReflectionUtils.invokeTarget(invocation, con);
        }
        // Results of the broadcast calls are discarded; the proxy always returns null here.
        return null;
      }
    }
    return invocation.proceed();
  }

  /**
   * Drops the temporary connection, warns when more than one connection is held, then commits each
   * held connection in turn.
   */
  protected Object commitProcess(DALContext dalContext, Invocation<Connection> invocation)
      throws Throwable {
    DALConnectionStatus connectionStatus = dalContext.getStatus(invocation
        .getProxy());
    // destory temp connection
    if (connectionStatus.getTempResoure() != null) {
      // The temporary connection is rolled back and closed rather than committed;
      // removeTempResource comes after the log line because the log still reads it.
      connectionStatus.getTempResoure().rollback();
      connectionStatus.getTempResoure().close();
      dalContext.getDalDataSource().getDalLog()
          .debug("{} destory unused connection:{} on ds:{}",
              invocation.getProxy(), connectionStatus.getTempResoure(),
              connectionStatus.getTempResourceDs());
      connectionStatus.removeTempResource();
    }

    // With two or more connections each commit is separate, so some connections can commit while
    // others fail.
    if (connectionStatus.getAllResources().size() > 1) {
      dalContext
          .getDalDataSource()
          .getDalLog()
          .warn(
              "In transaction open multi database,it will be dangerous when some connection commit failed!",
              invocation.getProxy(), connectionStatus.getTempResoure(),
              connectionStatus.getTempResourceDs());
    }

    // If one commit throws, the loop stops and the connections after it are not committed.
    for (Connection con : connectionStatus.getAllResources()) {
      ReflectionUtils.invokeTarget(invocation, con);
    }
    return null;
  }

}
