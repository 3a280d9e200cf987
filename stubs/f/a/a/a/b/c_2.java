// Stand-in for PureMVC MultiCore's IMediator (org.puremvc.java.multicore.interfaces.IMediator),
// under the minified name the project uses.
package f.a.a.a.b;

import org.puremvc.java.multicore.interfaces.IMediator;

public interface c_2 extends IMediator {

    /** onRegister() under its minified name; callers also run it again on a reused mediator. */
    void h();
}
