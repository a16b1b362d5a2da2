/*
 * One operand of an expression or function: a constant, the index of a JDBC placeholder, or a
 * function call. getRealValue turns it into the value used at run time.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql;

import java.io.Serializable;

/**
 * 
 * 类名: Parameter <br/>
 * 详述: sql中函数及表达式的参数<br/>
 */
public class Parameter implements Serializable {

    private static final long serialVersionUID = -1179244513054045028L;
    protected ParameterTypeEnum type;
    protected Object value;
    
    public Parameter(ParameterTypeEnum type,Object value){
        this.type=type;
        this.value=value;
    }
       
    public ParameterTypeEnum getType() {
        return type;
    }
    public void setType(ParameterTypeEnum type) {
        this.type = type;
    }
    public Object getValue() {
        return value;
    }
    
    public Object getRealValue(Object[] jdbcParams){
        if (ParameterTypeEnum.JDBC_PARAM.equals(type)){
            // Here value must be an Integer index into the JDBC arguments; for example, value 1
            // selects jdbcParams[1]. An index past the end of the array throws.
            return jdbcParams[(Integer)value];
        }
        
        return value;
    }
    
    /**
     * 方法功能简述:如果是jdbcParam，value取parameter序号，否则取实际值
     */
    public void setValue(Object value) {
        this.value = value;
    }   
}
