package e.a.a.c;

/**
 * Stand-in (own code, not the original library) for the zip reader's checked exception
 * (zip4j 1.x layout: exception.ZipException).
 */
public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }

    public a_2(Throwable cause) {
        super(cause);
    }
}
