/*
 * Sums values of one type, choosing the arithmetic from the simple class name of the elements and
 * returning a total of that same type.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql.impl;

import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.analyzer.sql.FunctionHanlder;

import java.math.BigDecimal;
import java.util.List;

public class Sum implements FunctionHanlder {   
    public Object call(List<Object> paramList){
        if (paramList.isEmpty()){
            return null;
        }
        String className=null;
        // This loop visits every element. Any null makes the whole result null, and the class name
        // ends up taken from the last element.
        for (Object obj:paramList){
            if (obj==null) {
                return null;
            }
            className =obj.getClass().getSimpleName();
        }
        
        // Each element is cast to the chosen type, so mixed classes throw ClassCastException. Long
        // 1 and 2 give Long 3, and long and int totals wrap on overflow.
        if ("Long".equals(className)){
            long ret=0l;
            for (Object obj:paramList){
                ret+=(Long)obj;
            }
            return ret;
        }
        
        if ("Integer".equals(className)){
            int ret=0;
            for (Object obj:paramList){
                ret+=(Integer)obj;
            }
            return ret;
        }
        if ("Double".equals(className)){
            Double ret=0d;
            for (Object obj:paramList){
                ret+=(Double)obj;
            }
            return ret;
        }
        if ("Float".equals(className)){
            Float ret=0f;
            for (Object obj:paramList){
                ret+=(Float)obj;
            }
            return ret;
        }
        if ("BigDecimal".equals(className)){
            BigDecimal ret=BigDecimal.valueOf(0);
            for (Object obj:paramList){
                ret=ret.add((BigDecimal)obj);
            }
            return ret;
        }
        // Strings are parsed as BigDecimal and the total is returned as its string: "1.5" and "2"
        // give "3.5". A non-numeric string throws NumberFormatException.
        if ("String".equals(className)){
            BigDecimal ret=BigDecimal.valueOf(0);
            for (Object obj:paramList){
                ret=ret.add(new BigDecimal(obj.toString()));
            }
            return String.valueOf(ret);
        }
        
        throw new DALRunTimeException("sum function not support param:"+className);
    }
}
