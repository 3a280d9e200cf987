/*
 * Turns an error response into mediator calls. w3 reloads the mediator from y3, then
 * handleErrorCode matches the response body's text against fixed code lists and calls Q3, P3, R3
 * or B3 with an event name. Codes in none of the lists are ignored.
 */
package app.bridge.errors;

import com.tordenex.main.application.ApplicationMediator;

import f.a.a.a.b.d_2;

public class ResponseErrorHandler extends f.a.a.a.c.a.a_2 implements f.a.a.a.b.a_2
{
    /**
     * Reassigned from y3 on each w3 call, before handleErrorCode reads it, so it holds nothing
     * until the first response arrives.
     */
    f.a.a.a.c.b.a_2 mediator;
    
    @Override
    public void w3(d_2 response) {
        mediator=y3();
        handleErrorCode(response.getBody().toString(),response.a());
    }

 	/**
 	 * Matching uses exact strings, so "002" reaches the HANDLE_ERROR_CODES group while "2" reaches
 	 * LOGIN_SERVICE_ERROR. The message is passed on only for 119, 120 and 999.
 	 */
 	private void handleErrorCode(String errorCode, String message) 
	{
        switch(errorCode)
        {
            case "0":
            case "1":
            case "2":
            case "23":
            case "29":
            case "30":
            case "31":
            case "35":
            case "36":
            case "51":
            case "52":
                {
                    mediator.Q3("LOGIN_SERVICE_ERROR", errorCode);
                    break;
                }
            case "6":
            case "7":
            case "9":
            case "28":
            case "53":
            case "55":
            case "56":
            case "57":
            case "58":
            case "59":
            case "60":
            case "61":
            case "62":
            case "138":
                {
                    mediator.Q3("HANDLE_ERROR_CODES", errorCode);
                    break;
                }
            case "3":
                {
                    mediator.P3("CLEAR_LIBRARY_CONTENT");
                    break;
                }
            // Two steps, in this order: P3 gets the logout event, then the object N3 returns for
            // "ApplicationMediator" is cast and told to show -1. Any other type there fails the
            // cast.
            case "-1":
                {
                    mediator.P3("USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED");
                    ApplicationMediator appMediator = (ApplicationMediator)mediator.N3("ApplicationMediator");			            
		            ((ApplicationMediator)appMediator).showErrorCode("-1");
			        break;
                }
            case "19":
            case "20":
            case "21":
            case "32":
            case "33":
            case "34":
            case "39":
            case "40":
            case "002":
            case "1002":
                {
                    mediator.Q3("HANDLE_ERROR_CODES", errorCode);
                    break;
                }  
            case "119":
            case "120":
                {
                    mediator.R3("PUBLISH_BOOK_ERROR", errorCode, message);
                    break;
                }  
            case "999":
                {
                    B3("APPLICATION_VERSION_NOT_SUPPORTED",message,"999");
                    break;
                }  
            default: break;
        }
	}

    /**
     * The token goes into the inherited field b_4 and is not read in this class.
     */
    @Override
    public void l0(String accessToken) {
        this.b_4 = accessToken;
    }
}
