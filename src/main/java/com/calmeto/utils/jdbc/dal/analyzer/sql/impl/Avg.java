/*
 * Averages values of one numeric type, choosing the arithmetic from the simple class name of the
 * first element.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql.impl;

import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.analyzer.sql.FunctionHanlder;

import java.math.BigDecimal;
import java.util.List;

public class Avg implements FunctionHanlder {    
    public Object call(List<Object> paramList){
        // An empty list, or a null first element, yields null. Only the first element is checked
        // before the type is chosen.
        if (paramList.isEmpty()){
            return null;
        }
        String className=null;
        for (Object obj:paramList){
            if (obj==null) {
                return null;
            }
            className =obj.getClass().getSimpleName();
            break;
        }
        
        // Long and Integer use integer division, so Integer values 1 and 2 sum to 3 and average to
        // 3/2 = 1. Later elements are cast to the first one's type, so a different class throws
        // ClassCastException and a null throws NullPointerException on unboxing.
        if ("Long".equals(className)){
            long ret=0l;
            for (Object obj:paramList){
                ret+=(Long)obj;
            }
            return ret/paramList.size();
        }
        
        if ("Integer".equals(className)){
            int ret=0;
            for (Object obj:paramList){
                ret+=(Integer)obj;
            }
            return ret/paramList.size();
        }
        if ("Double".equals(className)){
            Double ret=0d;
            for (Object obj:paramList){
                ret+=(Double)obj;
            }
            return ret/paramList.size();
        }
        if ("Float".equals(className)){
            Float ret=0f;
            for (Object obj:paramList){
                ret+=(Float)obj;
            }
            return ret/paramList.size();
        }
        if ("BigDecimal".equals(className)){
            BigDecimal ret=BigDecimal.valueOf(0);
            for (Object obj:paramList){
                ret=ret.add((BigDecimal)obj);
            }
            // The result is rounded half-up to four decimal places: 1 and 2 give 1.5000.
            return ret.divide(BigDecimal.valueOf(paramList.size()),4,BigDecimal.ROUND_HALF_UP);
        }
        
        throw new DALRunTimeException("sum function not support param:"+className);
    }
}
