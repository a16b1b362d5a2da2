package com.calmeto.utils.jdbc.dal.analyzer.sql;

import java.util.List;

/**
 * 
 * 类名: FunctionHanlder <br/>
 * 详述: sql函数处理接口<br/>
 */
public interface FunctionHanlder {
    /**
     * Receives arguments that are already evaluated, in call order. One shared instance serves
     * every call, so implementations keep no per-call state.
     */
    Object call(List<Object> paramList);
}
