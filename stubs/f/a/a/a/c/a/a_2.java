// Stand-in for PureMVC MultiCore's SimpleCommand (org.puremvc.java.multicore.patterns.command.SimpleCommand),
// under the minified names the project uses. The real Controller's initializeNotifier/execute
// reach the project's l0/w3 overrides.
package f.a.a.a.c.a;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

import f.a.a.a.b.d_2;

public class a_2 extends SimpleCommand implements f.a.a.a.b.a_2 {

    /** multitonKey under its minified name. */
    protected String b_4;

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
    public void execute(INotification notification) {
        w3(d_2.of(notification));
    }

    /** execute */
    public void w3(d_2 notification) {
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
