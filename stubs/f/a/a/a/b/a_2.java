// Stand-in for PureMVC MultiCore's ICommand (org.puremvc.java.multicore.interfaces.ICommand),
// under the minified name the project uses.
package f.a.a.a.b;

import org.puremvc.java.multicore.interfaces.ICommand;

public interface a_2 extends ICommand {
}
