// Stand-in for PureMVC MultiCore's Proxy (org.puremvc.java.multicore.patterns.proxy.Proxy),
// under the minified names the project uses. The real Model's initializeNotifier reaches the
// project's l0 overrides; the constructors run the C3/D3 hooks.
package f.a.a.a.c.e;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

import f.a.a.a.b.g_2;

public class a_2 extends Proxy implements g_2 {

    /** multitonKey under its minified name. */
    protected String b_4;

    public a_2(String proxyName) {
        super(proxyName);
        C3(proxyName);
    }

    public a_2(String proxyName, Object data) {
        super(proxyName, data);
        D3(proxyName, data);
    }

    /** Initialisation hook, run by the constructor with the name. */
    protected void C3(String proxyName) {
    }

    /** Initialisation hook, run by the constructor with the name and data. */
    protected void D3(String proxyName, Object data) {
    }

    /** Sets the real key first: the project's l0 overrides only write b_4. */
    @Override
    public void initializeNotifier(String key) {
        super.initializeNotifier(key);
        l0(key);
    }

    /** initializeNotifier */
    public void l0(String key) {
        b_4 = key;
    }

    /** getFacade */
    public f.a.a.a.c.b.a_2 y3() {
        return (f.a.a.a.c.b.a_2) getFacade();
    }

    /** sendNotification(name) */
    public void z3(String notificationName) {
        sendNotification(notificationName);
    }

    /** sendNotification(name, body) */
    public void A3(String notificationName, Object body) {
        sendNotification(notificationName, body);
    }

    /** sendNotification(name, body, type) */
    public void B3(String notificationName, Object body, String type) {
        sendNotification(notificationName, body, type);
    }
}
