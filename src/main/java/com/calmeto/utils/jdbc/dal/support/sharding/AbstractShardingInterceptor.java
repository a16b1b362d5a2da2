/*
 * Routes calls made on a proxy JDBC object that has no bound target. The shared DALStatus answers
 * isClosed and close, and it blocks other calls once the proxy is closed. Simple getters are
 * answered from a recorded setter, and every other call goes to one of two hooks a subclass
 * supplies for its JDBC type. Calls that do carry a target skip all of this and proceed directly.
 */
package com.calmeto.utils.jdbc.dal.support.sharding;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.DALStatus;
import com.calmeto.utils.jdbc.dal.support.Interceptor;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.InvocationRecorder;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;

public abstract class AbstractShardingInterceptor<T> implements Interceptor<T> {

  protected InvocationRecorder getInvokeRecorder(DALContext dalContext, Object proxy) {
    DALStatus<?> status = dalContext.getStatus(proxy);
    return status.getInvocationRecorder();
  }

  public abstract Object proxyMethodImpl(DALContext dalContext, Invocation<T> invocation)
      throws Throwable;

  public abstract Object originalMethodImpl(DALContext dalContext, Invocation<T> invocation)
      throws Throwable;

  public Object intercept(DALContext dalContext, Invocation<T> invocation) throws Throwable {

    // Only target-less invocations are dispatched here; an invocation already bound to a target
    // falls through to proceed at the end.
    if (invocation.getTarget() == null) {
      DALStatus<?> status = dalContext.getStatus(invocation.getProxy());
      // isClosed is answered before the closed guard so it still works after close.
      if ("isClosed".equals(invocation.getMethod().getName())) {
        return status.isClosed();
      }

      if (status.isClosed()) {
        throw new DALRunTimeException("resource has been closed!");
      }

      InvocationRecorder invocationRecorder = getInvokeRecorder(dalContext,
          invocation.getProxy());

      invocationRecorder.supportCheck(invocation.getMethod());

      // The proxy is marked closed first, close is then forwarded to every underlying resource,
      // and the recorder is cleared last.
      if ("close".equals(invocation.getMethod().getName())) {
        status.setClosed(true);
        for (Object obj : status.getAllResources()) {
          ReflectionUtils.invokeTarget(invocation, obj);
        }
        invocationRecorder.cleanAllInvocation();
        return null;
      }
      // A getter whose matching setter was recorded returns that setter's first argument without
      // touching any resource, e.g. a recorded setX(5) makes getX return 5; with no recorded
      // setter it goes to one routed resource.
      if (invocationRecorder.isSimpleGetter(invocation.getMethod())) {
        Invocation<T> setterInvocation = invocationRecorder.getSetterValue(invocation.getMethod());
        if (setterInvocation != null) {
          return setterInvocation.getArgs()[0];
        }
        return originalMethodImpl(dalContext, invocation);
      }
      if (invocationRecorder.isOriginalMethod(invocation.getMethod())) {
        return originalMethodImpl(dalContext, invocation);
      }
      return proxyMethodImpl(dalContext, invocation);
    }
    return invocation.proceed();
  }

}
