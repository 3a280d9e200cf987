/*
 * Keeps one facade under the key OpenPageKey, built on the first getInstance call; release clears
 * it so the next call constructs a new one, and B3 pairs INITIALIZE_APP with an
 * InitializeAppCommand.
 */
package com.tordenex.main.mediator;

import com.tordenex.main.command.InitializeAppCommand;

public class OpenPageFacade extends f.a.a.a.c.b.a_2 {

    private static OpenPageFacade instance;

    private OpenPageFacade(String key) {
        super(key);

    }

    public static OpenPageFacade getInstance() {
        if (instance == null) {
            b.remove("OpenPageKey");
            instance = new OpenPageFacade("OpenPageKey");
        } else {
            // Later calls reuse the instance and print the size of b to standard output.
            System.out.print("OLD Facade instance.." + b.size());
        }
        return instance;
    }

    @Override
    protected void B3() {
        super.B3();
        G3("INITIALIZE_APP", new InitializeAppCommand());
    }

    public void release() {
        K3("OpenPageKey");
        instance = null;
    }

}
