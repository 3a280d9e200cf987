/*
 * Builds service endpoint strings by concatenating the static baseUrl, the static userId and the
 * ids passed in, so every user-scoped URL reflects whatever setUserId and setBaseUrl last stored.
 * Callers must set the user id first: with the default empty userId, getBookshelfUrl yields base +
 * "/user//bookshelf/". Ids are inserted as given, without encoding, and only
 * getSubmitTestAttemptsUrl starts from quizUrl instead of the base URL.
 */
package com.tordenex.main.api;

public class ApiUrls {

	/**
	 * Starts empty and is read on each call by every user-scoped builder, so URLs built before and
	 * after setUserId differ.
	 */
	public static String userId = "";
	/**
	 * Default value returned by getBaseUrl; it is replaced only through setBaseUrl with a
	 * non-empty value.
	 */
	public static String baseUrl = "https://api-service.example/ops";
	public static String quizUrl = "http://quiz-service.example/qc/op_storefront/api/service/quiz";

	public static void setUserId(String clientId) {
		userId = clientId;
	}

	public static String getLatestPspUrl(String testId){
		// testId goes into the path and the testType query value is fixed; with userId "u1" and
		// testId "t9" the result is base + "/user/u1/latestPSP/test/t9?testType=OP_AL".
		return getBaseUrl() + "/user/" + userId + "/latestPSP/test/"+testId + "?testType=OP_AL";
	}

	public static String getAssessmentLaunchUrl(String bookId,String assessmentId){
		// Same path as getAssessmentLaunchUrlAlt; the two differ only in the config query value,
		// m0 here and m1 there.
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/assessment/" + assessmentId + "/launch?config=m0";
	}

	public static String getPersonalAssessmentUrl(String bookId){
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/generatePersonalAssessment";
	}


	public static String getAssessmentLaunchUrlAlt(String bookId,String assessmentId){
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/assessment/" + assessmentId + "/launch?config=m1";
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static String getBookDetailsUrl(String bookId) {
		return  getBaseUrl() + "/user/" + userId + "/book/"+bookId + "/details/";
	}

	public static String getBookshelfUrl() {
		return  getBaseUrl() + "/user/" + userId + "/bookshelf/";
	}
	public static String getLogoutUrl() {
		return  getBaseUrl() + "/user/" + userId + "/logout";
	}
	
	public static String getPlanUrl() {
		return  getBaseUrl() + "/user/" + userId + "/plan/";
	}
	
	public static String getBookAccessUrl() {
		return  getBaseUrl() + "/user/" + userId + "/book/access";
	}
	
	public static String getReturnToLibraryUrl() {
		// Has no user segment, so it does not depend on setUserId.
		return  getBaseUrl()+"/subscription/book/return_to_library/";
	}

	public static String getSubmitTestAttemptsUrl(String bookId) {
		// Starts from quizUrl rather than getBaseUrl, so setBaseUrl has no effect on this URL.
		return  quizUrl+"/user/"+ userId +"/book/" + bookId + "/submitTestAttempts/";
	}

	public static String getSyncUrl(String bookId){
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/sync/";
	}

	public static String getGroupsUrl(String bookId){
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/groups/";
	}

	public static String getFetchPspUrl(String bookId){
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/fetchpsp/";
	}

	public static String getVersionChangesUrl(String bookId,String version){
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/version/"+version+ "/changes";
	}

	public static String getUploadUrl(String bookId) {
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/upload/";
	}

	public static void setBaseUrl(String urlToSet) {
		// Null or empty input is ignored and the previous base URL stays, so this call cannot
		// blank out the prefix.
		if(null != urlToSet && !urlToSet.equals("")) {
			baseUrl = urlToSet;
		}

	}

	public static String getBookGroupUrl(String bookId) {
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/group/";
	}

	public static String getGroupUrl(String groupId) {
		return getBaseUrl() + "/user/" + userId + "/group/" + groupId;
	}

	public static String getInviteAcceptUrl(String bookId, String groupId) {
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/group/" + groupId + "/invite/accept";
	}

	public static String getJoinGroupUrl(String bookId, String groupId) {
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/group/" + groupId + "/join";
	}

	public static String getExitGroupUrl(String bookId, String groupId) {
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/group/" + groupId + "/exit";
	}

	public static String getLastReadUrl(String bookId) {
		return getBaseUrl() + "/user/" +userId+"/book/"+bookId + "/lastread/";
	}

	public static String getGroupInviteUrl(String bookId, String groupId) {
		return getBaseUrl() + "/user/" + userId + "/book/" + bookId + "/group/" + groupId + "/invite";
	}

	public static String getUserInviteUrl(String inviteId) {
		return getBaseUrl() + "/user/" + userId + "/invite/" + inviteId;
	}

}
