package framework.mvc.core.base.patterns.proxy;

import framework.mvc.core.base.interfaces.UserIdAware;

/**
 * Base of the proxies that work for the signed-in user: holds the user id and gives subclasses
 * the initialize(String) hook, run once when the proxy is built.
 */
public class BaseBridge extends f.a.a.a.c.e.a_2 implements UserIdAware {

    protected String userId;

    public BaseBridge() {
        this(null);
    }

    public BaseBridge(String name) {
        super(name);
    }

    @Override
    protected void C3(String name) {
        super.C3(name);
        initialize(name);
    }

    protected void initialize(String name) {
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
