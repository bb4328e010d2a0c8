package com.flipkart.utils;

import java.util.List;

public class FkPaginator {

	private List<String> list;
	private int pageSize;

	private int currentPage;
	private int totalCount;

	/**
	 * Pages are numbered from 1. A null list counts as zero items.
	 */
	public FkPaginator(List<String> tList,int tPageSize)
	{
		this.list = tList;
		this.pageSize = tPageSize;
		currentPage=1;
		totalCount=tList==null?0:tList.size();
	}

	public boolean areMorePagesLeft()
	{
		// With 25 items and a page size of 10, the limit before page 4 is 30, which is at least
		// 25, so no pages remain.
		int rightLimit = pageSize * (currentPage-1);//number of items ferched according to requested pageSize and currentPage
		return !(totalCount <= rightLimit);
	}
	

	/**
	 * 
	 * @return List<String>, a paged list  or null is no more pages left.
	 *
	 */
	public List<String> getNextPage()
	{
		
		List<String> pageOfList = null; 
		if(areMorePagesLeft())
		{
			//if more pages left then 
			int leftLimit = pageSize*(currentPage-1);
			int rightLimit = pageSize*currentPage>totalCount?totalCount:pageSize*currentPage;
			// subList returns a view backed by the original list.
			pageOfList = list.subList(leftLimit, rightLimit);
			currentPage++;
		}
		return pageOfList;
		
	}


}
