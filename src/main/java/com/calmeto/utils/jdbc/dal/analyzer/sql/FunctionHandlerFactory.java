/*
 * Maps upper-cased SQL function names to handler instances, filled once in the static block from a
 * name-to-class-name property map, and hands them to FunctionParameter when a function is
 * evaluated. One handler instance per name is shared by all callers.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql;

import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.analyzer.SqlAnalyzerException;
import com.calmeto.utils.jdbc.dal.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class FunctionHandlerFactory {
    private static Map<String,FunctionHanlder> handlerMap=new HashMap<String,FunctionHanlder>();
    static {
        registFunction();
    }
    private static void registFunction(){
        Map<String,String> registFunction=ResourceUtils.getPropertyMap("ypdal/function/regist-function");
        for (String function:registFunction.keySet()){
            try {
                // Each class named in the map is built with its no-argument constructor; any
                // failure is rethrown from static initialization, so the factory class cannot be
                // used at all.
                handlerMap.put(function.toUpperCase(), (FunctionHanlder)Class.forName(registFunction.get(function).trim()).newInstance());
            }catch (Exception e) {
                throw new DALRunTimeException("regist sql function failed",e);
            }
        }
    }
    public static FunctionHanlder getHandler(String functionName){
        // The lookup is case-sensitive against upper-cased keys, so callers must pass an
        // upper-cased name.
        FunctionHanlder handler=handlerMap.get(functionName);
        if (handler==null) {
            throw new SqlAnalyzerException(String.format("no registed sql function:%s",functionName));
        }
        return handler;
    }
}
