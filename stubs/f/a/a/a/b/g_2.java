// Stand-in for PureMVC MultiCore's IProxy (org.puremvc.java.multicore.interfaces.IProxy),
// under the minified name the project uses.
package f.a.a.a.b;

import org.puremvc.java.multicore.interfaces.IProxy;

public interface g_2 extends IProxy {
}
