/*
 * String constants naming every action; each value is the prefix "com.telvedex.myasics." followed
 * by the constant's own name, so all eighteen values differ.
 */
package com.telvedex.myasics.helper;

/**
 * Class containing all the actions from the service.
 * Add you service action here
 */
public class AsicsActions {
	
	/**
	 * Course and product actions; a new action should keep the prefix-plus-name pattern so its
	 * value cannot clash with these.
	 */
	public static final String ACTION_GET_COURSES = "com.telvedex.myasics.ACTION_GET_COURSES";
	public static final String ACTION_GET_PRODUCTS = "com.telvedex.myasics.ACTION_GET_PRODUCTS";
	public static final String ACTION_SEARCH_PRODUCTS = "com.telvedex.myasics.ACTION_SEARCH_PRODUCTS";
	
	/**
	 * Plan actions: the two preview values are separate from the update and create posts, so a
	 * preview and a save stay distinguishable.
	 */
	public static final String ACTION_GET_PLAN = "com.telvedex.myasics.ACTION_GET_PLAN";
	public static final String ACTION_GET_PREVIEW_EDIT_PLAN = "com.telvedex.myasics.ACTION_GET_PREVIEW_EDIT_PLAN";
	public static final String ACTION_GET_PREVIEW_NEW_PLAN = "com.telvedex.myasics.ACTION_GET_PREVIEW_NEW_PLAN";
	public static final String ACTION_CANCEL_PLAN = "com.telvedex.myasics.ACTION_CANCEL_PLAN";
	public static final String ACTION_POST_UPDATE_PLAN = "com.telvedex.myasics.ACTION_POST_UPDATE_PLAN";
	public static final String ACTION_POST_CREATE_PLAN = "com.telvedex.myasics.ACTION_POST_CREATE_PLAN";
	/**
	 * Activity and gear actions; adding and deleting gear carry different values.
	 */
	public static final String ACTION_GET_ACTIVITY = "com.telvedex.myasics.ACTION_GET_ACTIVITY";
	public static final String ACTION_GET_MY_GEAR = "com.telvedex.myasics.ACTION_GET_MY_GEAR";
	public static final String ACTION_ADD_USER_GEAR = "com.telvedex.myasics.ACTION_ADD_USER_GEAR";
	public static final String ACTION_DELETE_GEAR = "com.telvedex.myasics.ACTION_DELETE_GEAR";
	/**
	 * Account actions; a duplicated value here would make two actions indistinguishable.
	 */
	public static final String ACTION_POST_REGISTER_NEW_USER = "com.telvedex.myasics.ACTION_POST_REGISTER_NEW_USER";
	public static final String ACTION_POST_RESET_PASSWORD = "com.telvedex.myasics.ACTION_POST_RESET_PASSWORD";
	public static final String ACTION_GET_ACCESS_TOKEN = "com.telvedex.myasics.ACTION_GET_ACCESS_TOKEN";
	public static final String ACTION_GET_BASE = "com.telvedex.myasics.ACTION_GET_BASE";
	public static final String ACTION_GET_USER = "com.telvedex.myasics.ACTION_GET_USER";

}
