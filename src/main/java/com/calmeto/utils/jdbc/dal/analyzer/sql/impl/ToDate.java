/*
 * Parses the first argument as a yyyy-MM-dd date into a Date, using a new formatter on each call.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql.impl;

import com.calmeto.utils.jdbc.dal.analyzer.SqlAnalyzerException;
import com.calmeto.utils.jdbc.dal.analyzer.sql.FunctionHanlder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class ToDate implements FunctionHanlder {
    private static final String DATE_STR="yyyy-MM-dd";
    public Object call(List<Object> paramList){
        String dateStr=(String)paramList.get(0);
        try {
            // Text from the first colon onward is cut off, and parseObject ignores whatever
            // remains after the date, so a trailing time part does not cause a parse failure.
            return new SimpleDateFormat(DATE_STR).parseObject(dateStr.indexOf(":")==-1?dateStr:dateStr.substring(0,dateStr.indexOf(":")));
        } catch (ParseException e) {
            throw new SqlAnalyzerException("call function to_date failed",e);
        }
    }
}
