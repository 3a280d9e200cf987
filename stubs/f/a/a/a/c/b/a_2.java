// Stand-in for PureMVC MultiCore's Facade (org.puremvc.java.multicore.patterns.facade.Facade),
// under the minified names the project uses. It extends the real Facade and hands each minified
// member on to the real one, so calls by either name reach the same core.
package f.a.a.a.c.b;

import java.util.Map;

import org.puremvc.java.multicore.patterns.facade.Facade;

import f.a.a.a.b.c_2;
import f.a.a.a.b.g_2;

public class a_2 extends Facade {

    /** instanceMap: the same map object as the real Facade's. */
    protected static Map<String, Facade> b = instanceMap;

    protected a_2(String key) {
        super(key);
    }

    /** The real framework's initializeController() runs the minified hook. */
    @Override
    protected void initializeController() {
        B3();
    }

    /** initializeController() */
    protected void B3() {
        super.initializeController();
    }

    /** hasCommand */
    public boolean v3(String notificationName) {
        return hasCommand(notificationName);
    }

    /** hasMediator */
    public boolean y3(String mediatorName) {
        return hasMediator(mediatorName);
    }

    /** hasProxy */
    public boolean z3(String proxyName) {
        return hasProxy(proxyName);
    }

    /** registerCommand */
    public void G3(String notificationName, f.a.a.a.b.a_2 command) {
        registerCommand(notificationName, command);
    }

    /** registerMediator */
    public void H3(c_2 mediator) {
        registerMediator(mediator);
    }

    /** registerProxy */
    public void I3(g_2 proxy) {
        registerProxy(proxy);
    }

    /** removeCommand */
    public void J3(String notificationName) {
        removeCommand(notificationName);
    }

    /** removeCore */
    public static void K3(String key) {
        removeCore(key);
    }

    /** removeMediator */
    public c_2 L3(String mediatorName) {
        return (c_2) removeMediator(mediatorName);
    }

    /** removeProxy */
    public g_2 M3(String proxyName) {
        return (g_2) removeProxy(proxyName);
    }

    /** retrieveMediator */
    public c_2 N3(String mediatorName) {
        return (c_2) retrieveMediator(mediatorName);
    }

    /** retrieveProxy */
    public g_2 O3(String proxyName) {
        return (g_2) retrieveProxy(proxyName);
    }

    /** sendNotification(name) */
    public void P3(String notificationName) {
        sendNotification(notificationName);
    }

    /** sendNotification(name, body) */
    public void Q3(String notificationName, Object body) {
        sendNotification(notificationName, body);
    }

    /** sendNotification(name, body, type) */
    public void R3(String notificationName, Object body, String type) {
        sendNotification(notificationName, body, type);
    }
}
