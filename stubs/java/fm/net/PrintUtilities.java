// Stand-in for the marketplace client library (fm.net) and its server, which can't be had here.
package fm.net;

import fm.net.Types.Marketplace;
import fm.net.Types.Session;

/**
 * Prints to standard output.
 */
public class PrintUtilities {

    public static void printf(String format, Object... args) {
        System.out.printf(format, args);
    }

    public static void printSession(Session session) {
        printf("Session.........: %s\n", session.getState());
    }

    public static void printStart(Flexemarkets flexemarkets, Marketplace marketplace, String clientDescription) {
        printf("Account.........: %s\n", flexemarkets.getAccount());
        printf("Marketplace.....: %s (%d)\n", marketplace.getName(), marketplace.getId());
        printf("Client..........: %s\n", clientDescription);
    }
}
