/*
 * Represents a function call inside a SQL expression. Its argument parameters sit in the inherited
 * value list. Evaluation resolves every argument against the JDBC arguments, then calls the
 * handler registered under the function name.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql;

import java.util.ArrayList;
import java.util.List;

public class FunctionParameter extends Parameter {

    private static final long serialVersionUID = 1451845526841918770L;
    protected String functionName;
    
    public FunctionParameter(String functionName){
        super(ParameterTypeEnum.FUNCTION,new ArrayList<Parameter>());
        this.functionName=functionName.toUpperCase();
    }
    
    public String getFunctionName() {
        return functionName;
    }
    /**
     * Unlike the constructor, this stores the name without upper-casing it, while handler keys are
     * upper-cased.
     */
    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }
    
    public void addFunctionParam(Parameter paramter){
        ((List<Parameter>)value).add(paramter);
    }
    
    @Override
    public Object getRealValue(Object[] jdbcParams){
        List<Object> realValueList=new ArrayList<Object>();
        // Arguments are resolved in order and may themselves be function parameters, so nested
        // calls are evaluated innermost first.
        for (Parameter param:(List<Parameter>)value){
            realValueList.add(param.getRealValue(jdbcParams));
        }
        return FunctionHandlerFactory.getHandler(functionName).call(realValueList);
    }
}
