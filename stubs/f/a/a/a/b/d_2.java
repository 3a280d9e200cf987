// Stand-in for PureMVC MultiCore's INotification (org.puremvc.java.multicore.interfaces.INotification),
// under the minified name the project uses.
package f.a.a.a.b;

import org.puremvc.java.multicore.interfaces.INotification;

public interface d_2 extends INotification {

    /** getType() under its minified name. */
    String a();

    /**
     * The real framework delivers plain Notification objects; this presents one as a d_2 that
     * reads and writes the same notification.
     */
    static d_2 of(final INotification note) {
        if (note == null || note instanceof d_2) {
            return (d_2) note;
        }
        return new d_2() {
            @Override
            public String a() {
                return note.getType();
            }

            @Override
            public String getName() {
                return note.getName();
            }

            @Override
            public void setBody(Object body) {
                note.setBody(body);
            }

            @Override
            public Object getBody() {
                return note.getBody();
            }

            @Override
            public void setType(String type) {
                note.setType(type);
            }

            @Override
            public String getType() {
                return note.getType();
            }

            @Override
            public String toString() {
                return note.toString();
            }
        };
    }
}
