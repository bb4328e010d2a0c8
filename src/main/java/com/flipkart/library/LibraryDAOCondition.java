/*
 * Builds a SQL WHERE fragment from a column, a value and an operator, which LibraryDAO uses to
 * scope marking and matching. Prefix operators append % before escaping, e.g. key path, value
 * "/music" and EOperatorLikePrefix give path LIKE '/music%'. The key is inserted as written, so it
 * must be a column name.
 */
package com.flipkart.library;

import android.database.DatabaseUtils;

public class LibraryDAOCondition{
	public static enum TOperator{
		EOperatorLikePrefix,
		EOperatorNotLikePrefix,
		EOperatorEquals
	}
	
	public String iKey;
	public String iValue;
	public TOperator iOperator;
	
	public LibraryDAOCondition(String aKey, String aValue, TOperator aOperator){
		iKey = aKey;
		iValue = aValue;
		iOperator = aOperator;
	}
	public String prepareConditionStr(){
		
		String retStr = "";
		
		switch(iOperator){
		case EOperatorLikePrefix:
			retStr = String.format("%s LIKE %s", iKey, DatabaseUtils.sqlEscapeString(iValue + '%'));
			break;
		case EOperatorNotLikePrefix:
			retStr = String.format("%s NOT LIKE %s", iKey, DatabaseUtils.sqlEscapeString(iValue + '%'));
			break;
		case EOperatorEquals:
			retStr = String.format("%s = %s", iKey, DatabaseUtils.sqlEscapeString(iValue));
			break;
		default:
			break;
		}
		
		return retStr;
	}
}
