package brirerio.com.peekeasy;

/**
 * App-wide switches.
 */
public class Globals {
    // True selects the test Parse credentials in Application.onCreate.
    public static boolean TestMode = false;
}
