/*
 * Routes calls made on a proxy that has no target object; calls on a proxy with a target simply
 * proceed. For a targetless proxy, the code first checks the closed flag in the proxy's DALStatus
 * and then lets the status's InvocationRecorder vet the method. Next, close is fanned out to every
 * resource the status holds. Simple getters are answered from a recorded setter's argument. Every
 * other call goes to one of two abstract hooks: originalMethodImpl for methods the recorder marks
 * as original, proxyMethodImpl for the rest.
 */
package com.calmeto.utils.jdbc.dal.support.separate;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.DALStatus;
import com.calmeto.utils.jdbc.dal.support.Interceptor;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.InvocationRecorder;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;

public abstract class AbstractSeparateInterceptor<T> implements Interceptor<T> {

	/** 
	 * 代理方法实现
	 */
	public abstract Object proxyMethodImpl(DALContext dalContext,Invocation<T> invocation)throws Throwable;
	
	/** 
	 * 原方法实现
	 */
	public abstract Object originalMethodImpl(DALContext dalContext,Invocation<T> invocation)throws Throwable;
	
	
	/** 
	 * 获取记录器
	 */
	protected InvocationRecorder getInvokeRecorder(DALContext dalContext,Object proxy) {
		DALStatus<?> status= dalContext.getStatus(proxy);
		return status.getInvocationRecorder();
	}
	
	
	
	public  Object intercept(DALContext dalContext,Invocation<T> invocation)throws Throwable {
		if(invocation.getTarget()==null){
			DALStatus<?> status= dalContext.getStatus(invocation.getProxy());
			// isClosed is answered before the closed check, so it still works after close instead
			// of throwing.
			if("isClosed".equals(invocation.getMethod().getName()))
				return status.isClosed();
			if(status.isClosed())
				throw new DALRunTimeException("resource has been closed!");
			InvocationRecorder invocationRecorder = getInvokeRecorder(dalContext,invocation.getProxy());
			// The recorder's check runs before close and before any dispatch, so even close must
			// pass it.
			invocationRecorder.supportCheck(invocation.getMethod());
			if("close".equals(invocation.getMethod().getName())){
				// The flag is set before the resources are closed, so later calls on this proxy
				// throw even if closing a resource fails partway.
				status.setClosed(true);
				for (Object obj : status.getAllResources()) {
					ReflectionUtils.invokeTarget(invocation, obj);
				}
				invocationRecorder.cleanAllInvocation();
				return null;
			}
			if(invocationRecorder.isSimpleGetter(invocation.getMethod())){
				// A getter paired with a recorded setter returns that setter's first argument
				// without touching any real resource; with no recorded setter it falls back to
				// originalMethodImpl.
				Invocation<T> setterInvocation = invocationRecorder.getSetterValue(invocation.getMethod());
				if(setterInvocation!=null)
					return setterInvocation.getArgs()[0];
				return originalMethodImpl(dalContext, invocation);
			}
				
			if(invocationRecorder.isOriginalMethod(invocation.getMethod()))
				return originalMethodImpl(dalContext, invocation);
			return proxyMethodImpl(dalContext, invocation);
		}
		else
			return invocation.proceed();
	}

}
