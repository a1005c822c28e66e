/*
 * Plain record counting how many times one tracking type was reported for an api id and ad type on
 * a given day.
 */
package com.weltaria.api.utils;

class AdStatRecord {

	public int	_id		= 0;

	/**
	 * api_id
	 */
	public int	api_id	= 0;

	/**
	 * 广告类型
	 */
	public String ad_type = "";

	public String track_type = "";		// 记录的统计类型，例如 ： show,click,b_reqOffers,b_reqImp...
	
	/**
	 * 上报次数
	 */
	public int count = 0;

	/**
	 * 当天，精确到天
	 */
	public String day ="";
}
