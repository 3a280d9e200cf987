package com.tordenex.reader.page;

import f.a.a.a.b.c_2;

/**
 * @description : Receives the page number entered in the page dialog or
 * 		picked on the page slider
 */
public interface PageNumberListener extends c_2 {
	/**
	 * The dialog sends plain text with false. The slider sends a JSON string with true.
	 */
	public void submitPageNumber(String pageNumber,Boolean dragging);
}
