/*
 * Returns a new Date holding the current time on each call, ignoring every argument.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql.impl;

import com.calmeto.utils.jdbc.dal.analyzer.sql.FunctionHanlder;

import java.util.Date;
import java.util.List;

public class CurrentTimestamp implements FunctionHanlder {   
    public Object call(List<Object> paramList){
        return new Date();//当前系统时间
    }
}
