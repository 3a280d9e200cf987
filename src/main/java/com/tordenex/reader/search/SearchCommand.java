/*
 * Handles a notification whose body is a SearchBody. If facade.y3("SearchViewMediator") is true,
 * it takes facade.N3's result as a SearchMediator, binds it to the body and calls h(). Otherwise
 * it builds a SearchViewMediator from the body and passes it to facade.H3. Either way the mediator
 * is returned through the body's onResult.
 */
package com.tordenex.reader.search;

import android.app.Activity;

import com.tordenex.reader.search.mediator.SearchMediator;
import com.tordenex.reader.search.mediator.SearchViewMediator;

public class SearchCommand extends f.a.a.a.c.a.a_2 implements f.a.a.a.b.a_2 {
 
	@Override
	public void l0(String notificationName) {
		this.b_4 = notificationName;
	}
	
	@Override
	public void w3(f.a.a.a.b.d_2 notification) {

		SearchMediator searchMediator;
		f.a.a.a.c.b.a_2 facade = y3();
		SearchBody body = (SearchBody)notification.getBody();	

		if (facade.y3("SearchViewMediator")) {
			searchMediator = (SearchMediator) facade.N3("SearchViewMediator");
			searchMediator.bindActivity(body);
			searchMediator.h();
		} else {
			// In this branch the body must also be an Activity, or the cast throws.
			SearchViewMediator viewMediator = new SearchViewMediator((Activity)notification.getBody());
			facade.H3(viewMediator);
			searchMediator = viewMediator;
		}

		body.onResult(searchMediator);

	}
}
