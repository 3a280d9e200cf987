// Stand-in for PureMVC MultiCore's Mediator (org.puremvc.java.multicore.patterns.mediator.Mediator),
// under the minified names the project uses. The real View's calls (initializeNotifier,
// listNotificationInterests, onRegister, handleNotification, onRemove) reach the project's
// l0/b0/h/s1/q3 overrides; the constructor runs the C3 hook.
package f.a.a.a.c.c;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

import f.a.a.a.b.c_2;
import f.a.a.a.b.d_2;

public class a_2 extends Mediator implements c_2 {

    /** multitonKey under its minified name. */
    protected String b_4;

    /** Unnamed mediator without a view component; the C3 hook is not run. */
    public a_2() {
        super(null, null);
    }

    public a_2(String mediatorName, Object viewComponent) {
        super(mediatorName, viewComponent);
        C3(mediatorName, viewComponent);
    }

    /** Initialisation hook, run by the constructor with its arguments. */
    public void C3(String mediatorName, Object viewComponent) {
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

    @Override
    public String[] listNotificationInterests() {
        return b0();
    }

    /** listNotificationInterests */
    public String[] b0() {
        return super.listNotificationInterests();
    }

    @Override
    public void handleNotification(INotification notification) {
        s1(d_2.of(notification));
    }

    /** handleNotification */
    public void s1(d_2 notification) {
    }

    @Override
    public void onRegister() {
        h();
    }

    /** onRegister */
    @Override
    public void h() {
    }

    @Override
    public void onRemove() {
        q3();
    }

    /** onRemove */
    public void q3() {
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
