/*
 * Combines count values into one total of the same type, for Long, Integer or numeric String
 * inputs.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql.impl;

import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.analyzer.sql.FunctionHanlder;

import java.util.List;

public class Count implements FunctionHanlder {   
    /**
     * Adds up partial counts rather than counting elements, skipping null ones. The first non-null
     * element decides the type, and an all-null list leaves no type and throws.
     */
    public Object call(List<Object> paramList){
        // An empty list gives null rather than zero.
        if (paramList.isEmpty()){
            return null;
        }
        String className=null;
        for (Object obj:paramList){
            if (obj==null) {
                continue;
            }
            className =obj.getClass().getSimpleName();
            break;
        }
        
        if ("Long".equals(className)){
            long ret=0l;
            for (Object obj:paramList){
                // Later non-null elements must share the class of the first non-null one, or the
                // cast fails.
                ret+=obj==null?0:(Long)obj;
            }
            return ret;
        }
        
        if ("Integer".equals(className)){
            int ret=0;
            for (Object obj:paramList){
                ret+=obj==null?0:(Integer)obj;
            }
            return ret;
        }
        // Each non-null String is parsed as a number and added, and the total comes back as a
        // String: "3", null and "4" give "7". A non-numeric string throws NumberFormatException.
        if ("String".equals(className)){
            int ret=0;
            for (Object obj:paramList){
                ret+=obj==null?0:Long.valueOf(obj.toString());
            }
            return String.valueOf(ret);
        }
        
        throw new DALRunTimeException("count function not support param:"+className);
    }
}
