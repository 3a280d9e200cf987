package com.google.firebase.heartbeat;

import java.util.concurrent.Callable;

/**
 * Stand-in (own code, not Firebase) for the minified task that g_2.j() queues on its executor: it
 * records a heartbeat through g_2.h().
 */
public class e_2 implements Callable<Void> {

    private final g_2 controller;

    public e_2(g_2 controller) {
        this.controller = controller;
    }

    @Override
    public Void call() {
        return controller.h();
    }
}
