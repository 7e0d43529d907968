/*
 * Describes a table by code, name and path, and sorts tables by the reference index that follows
 * ~FK~ in the path, highest first.
 */
package com.drarenor.dcc.core.entity.datasource;

import com.drarenor.dcc.core.constant.Constants;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TableDesc implements Comparable<TableDesc>{
	private String code;
	private String name;
	private String unique;
	private int used=0;
	private String path="";
	/**
	 * 通过path提取~FK~中的引用位置序号
	 */
	@Override
	public int compareTo(TableDesc another){
		// Only the second segment is read, so "a~FK~3" gives 3. A path with no ~FK~ gives 0, and a
		// non-numeric segment throws NumberFormatException.
		String[] uniques= (null==this.path? new String[]{} :this.path.split(Constants.TABLE_UNIQUE_SIGN));
		int i=0;
		if(uniques.length>1)i=Integer.parseInt(uniques[1]);
		int j=0;
		String[] uniquesAnother=(null==another.getPath()? new String[]{} :another.getPath().split(Constants.TABLE_UNIQUE_SIGN));
		if(uniquesAnother.length>1)j=Integer.parseInt(uniquesAnother[1]);

		// Comparing j before i reverses the order, so index 3 sorts ahead of index 1.
		return Integer.compare(j,i);
	}
}
