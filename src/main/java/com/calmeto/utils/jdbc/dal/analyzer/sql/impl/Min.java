/*
 * Returns the smallest non-null argument by natural ordering, or null for an empty or all-null
 * list; for example, null, 3, 7, 5 give 3. The arguments must be mutually comparable.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql.impl;

import com.calmeto.utils.jdbc.dal.analyzer.sql.FunctionHanlder;

import java.util.List;

public class Min implements FunctionHanlder {   
    public Object call(List<Object> paramList){
        Comparable<Object> ret=null;
        for (Object obj:paramList){
            Comparable<Object> cobj=(Comparable<Object>)obj;
            if (ret==null && obj!=null ){
                ret=cobj;
            } else if (ret!=null && cobj!=null && ret.compareTo(cobj)>0){
                ret=cobj;
            }
        }
        return ret;
    }
}
