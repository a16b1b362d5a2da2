/*
 * A single condition: its group id, its comparison operator, the kind of content on its left side,
 * and an ordered list of operand parameters. Callers fill it through setters and addParamter;
 * nothing here evaluates it.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类名: SimpleExpression <br/>
 * 详述: 单个的条件表达式如id=mid
 * 左边为含别名的完整路径，格式为别名.key 右边为jdbc参数或function<br/>
 */
public class SimpleExpression implements Serializable {

    private static final long serialVersionUID = 6572702961111605247L;
    private String groupId;
    protected OperatorTypeEnum operatorType;
    protected ExpressContentTypeEnum contentType;
    protected List<Parameter> paramterList;
    
    public String getGroupId() {
        return groupId;
    }
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    public OperatorTypeEnum getOperatorType() {
        return operatorType;
    }
    public void setOperatorType(OperatorTypeEnum operatorType) {
        this.operatorType = operatorType;
    }
    public ExpressContentTypeEnum getContentType() {
        return contentType;
    }
    public void setContentType(ExpressContentTypeEnum contentType) {
        this.contentType = contentType;
    }
    /**
     * Keeps the given list itself, so later changes to that list show up here and addParamter
     * appends into it.
     */
    public void setParamterList(List<Parameter> paramterList) {
        this.paramterList = paramterList;
    }
	public List<Parameter> getParamterList() {
		return paramterList;
	}
	public void addParamter(Parameter paramter){
		// The list is null until the first add or set, so getParamterList can return null.
		if (paramterList==null){
			paramterList=new ArrayList<Parameter>();
		}
		paramterList.add(paramter);
	}
    
}
