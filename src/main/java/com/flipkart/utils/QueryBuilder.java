package com.flipkart.utils;

import java.util.List;

/**
 * Builds SQL selections whose values are bound as arguments.
 */
public class QueryBuilder {

	/**
	 * @return "column IN (?,?,...)" with one placeholder per value
	 */
	public static String buildInClause(String column, List<String> values) {
		StringBuilder clause = new StringBuilder(column).append(" IN (");
		for (int i = 0; i < values.size(); i++)
			clause.append(i == 0 ? "?" : ",?");
		return clause.append(")").toString();
	}
}
