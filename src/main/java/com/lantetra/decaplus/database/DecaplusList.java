package com.lantetra.decaplus.database;

import java.util.ArrayList;

/**
 * Extends class for ArrayList.
 * Decaplus frame work using this class instead of ArrayList to views paging information.<br>
 * Class parameter "totalcount" to storage all the record count when execute SQL query，<br>
 * that all the data is page view data which get by limits.<br>
 * ArrayList的扩展类。Decaplus体系中，使用该类来代替ArrayList来实现画面分页表示<br>
 * 给类增加了参数totalcount来记录SQL执行查询的总记录件数(不含limit信息)<br>
 * 即查询结果是通过limit信息取得的当前页对应的数据
 * 
 */
public class DecaplusList<E> extends ArrayList<E> {

	private static final long serialVersionUID = -3609858928106504665L;

	/**
	 * Total record count when execute SQL query
	 * SQL执行查询的总记录件数(不含limit信息)
	 */
	private int totalCount;

	/**
	 * Class construction.<br>
	 * Initialize totalCount = 0.
	 * 类构造
	 */
	public DecaplusList() {
		totalCount = 0 ;
	}

	/**
	 * Get total record count when execute SQL query.
	 * @return total record count when execute SQL query.
	 */
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * @param totalcount total record count when execute SQL query.
	 */
	public void setTotalCount(int totalcount) {
		this.totalCount = totalcount;
	}
	
	
}
