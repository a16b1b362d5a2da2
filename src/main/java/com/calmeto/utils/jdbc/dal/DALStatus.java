package com.calmeto.utils.jdbc.dal;

import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.InvocationRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State kept for one proxy: its recorded calls, the call that made it, and the real resources
 * opened for it, keyed by data source name in opening order. One resource may be marked temp.
 *
 * @param <T> Connection, Statement or ResultSet
 */
public abstract class DALStatus<T> {

	private final InvocationRecorder invocationRecorder = new InvocationRecorder();
	private volatile boolean closed;
	private Invocation<?> creatorInvocation;
	private final Map<String, Object> extraInfo = new HashMap<String, Object>();
	private final List<String> resourceDs = new ArrayList<String>();
	/** Read by subclasses without a copy; changed only through the methods below. */
	protected final List<T> resources = new ArrayList<T>();
	private T tempResource;
	private String tempResourceDs;

	public InvocationRecorder getInvocationRecorder() {
		return invocationRecorder;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public Invocation<?> getCreatorInvocation() {
		return creatorInvocation;
	}

	public void setCreatorInvocation(Invocation<?> creatorInvocation) {
		this.creatorInvocation = creatorInvocation;
	}

	public Object getExtraInfo(String key) {
		return extraInfo.get(key);
	}

	public void setExtraInfo(String key, Object value) {
		extraInfo.put(key, value);
	}

	public void addResource(String ds, T res) {
		addResource(ds, res, false);
	}

	public void addResource(String ds, T res, boolean temp) {
		resourceDs.add(ds);
		resources.add(res);
		if (temp) {
			tempResource = res;
			tempResourceDs = ds;
		}
	}

	/**
	 * All resources in opening order, the temp one included.
	 */
	public List<T> getAllResources() {
		return new ArrayList<T>(resources);
	}

	public List<T> getResources(String ds) {
		List<T> ret = new ArrayList<T>();
		for (int i = 0; i < resources.size(); i++) {
			if (resourceDs.get(i).equals(ds)) {
				ret.add(resources.get(i));
			}
		}
		return ret;
	}

	public T getFirstRes(String ds) {
		int i = ds == null ? -1 : resourceDs.indexOf(ds);
		return i < 0 ? null : resources.get(i);
	}

	public T getFirstResource() {
		return resources.isEmpty() ? null : resources.get(0);
	}

	public String getFirstResourceDs() {
		return resourceDs.isEmpty() ? null : resourceDs.get(0);
	}

	public boolean hasResources() {
		return !resources.isEmpty();
	}

	public T getTempResoure() {
		return tempResource;
	}

	public String getTempResourceDs() {
		return tempResourceDs;
	}

	/**
	 * The temp resource becomes an ordinary one.
	 */
	public void tempRes2Using() {
		tempResource = null;
		tempResourceDs = null;
	}

	/**
	 * Drops the temp resource from the resources without closing it.
	 */
	public void removeTempResource() {
		for (int i = 0; i < resources.size(); i++) {
			if (resources.get(i) == tempResource) {
				resources.remove(i);
				resourceDs.remove(i);
				break;
			}
		}
		tempRes2Using();
	}
}
