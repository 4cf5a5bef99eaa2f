/*
 * Splits the query part of a URL into name/value pairs held in a map, and each Parse discards the
 * previous pairs.
 */
package com.mg.p2pmaster;

import java.util.HashMap;
import java.util.Map;

public class UrlTool
{

	public UrlTool()
	{
	}

	private Map<String,String> paramMap = new HashMap<String, String>();

	public void Parse(String url)
	{
		paramMap.clear();
		
		if("".equals(url)) return;
		
		// Without a '?', indexOf gives -1, so the whole string is treated as the query. For
		// example, "a?id=1&name=x" stores id as "1" and name as "x".
		String strParams = url.substring(url.indexOf('?') + 1); // id=1&name=name
		String[] paramaters = strParams.split("&");
		for (String s : paramaters)
		{ // 循环出字符串数组中的id=1和name=name;
			String[] values = s.split("=");
			// A repeated name keeps its last value, because put overwrites the earlier entry.
			paramMap.put(values[0], values[1]);
		}
		return;
	}

	public String getParam(String name)
	{
		return paramMap.get(name);
	}
}
