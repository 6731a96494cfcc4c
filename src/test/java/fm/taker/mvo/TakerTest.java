/*
 * Runs Taker.take end to end against the stub marketplace for a session of 1500 ms, with zero
 * penalty and a spread of 0.5 for A and for B. It checks that take returns only once the session
 * has closed, that only the resting orders beyond the model price by more than half the spread
 * were traded, and that cash and units moved by exactly those trades.
 */
package fm.taker.mvo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fm.net.Flexemarkets;
import fm.net.Types.Holding;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class TakerTest {

    @Test
    @Timeout(20)
    void takesWhatBeatsTheModelPriceUntilTheSessionCloses(@TempDir Path dir) throws Exception {
        // with no risk penalty the model prices are the expected payoffs: A 5.00, B 6.00
        String endpoint = Files.writeString(dir.resolve("endpoint"), "marketplace.id=1\nmarketplace.name=test\nmarkets=1 A, 2 B\n"
                + "session.millis=1500\ncash=100000\nunits.A=10\nunits.B=10\norders=SELL A 2 450, SELL A 1 490, BUY B 1 650, BUY B 1 610\n").toString();
        Application application = new Application();
        // The arguments field gets the same penalty and symbol-spread pairs that take receives, so
        // both hold the same settings.
        ReflectionTestUtils.setField(application, "arguments", new String[] { "0", "A", "0.5", "B", "0.5" });
        long start = System.currentTimeMillis();
        Taker.take(application, "stubs/credential", endpoint, 20, "stubs/payoffs", 0, List.of("A", "0.5", "B", "0.5"));
        // take blocks until the session's 1500 ms have passed and the session has closed.
        assertTrue(System.currentTimeMillis() - start >= 1500);
        // A second connection to the same endpoint file reaches the same in-process marketplace,
        // so its orders and holding are those Taker left.
        try (Flexemarkets marketplace = Flexemarkets.connect("stubs/credential", endpoint, "test")) {
            // Half of 0.5 is 25 cents, so A sells below 475 and B bids above 625 are taken: the
            // 450 and 650 orders go, while 490 and 610 fall inside and stay.
            assertEquals(List.of("SELL A 1 490", "BUY B 1 610"), Arrays.stream(marketplace.orders())
                    .map(o -> o.getSide() + " " + o.getSymbol() + " " + o.getUnits() + " " + o.getPrice()).collect(Collectors.toList()));
            Holding holding = marketplace.holding();
            // Cash and units, not the available figures, are compared; none of this account's
            // orders rest, since only the two others' are listed.
            assertEquals(100000 - 2 * 450 + 650, holding.getCash());
            assertEquals(12, holding.getAsset(1).getUnits());
            assertEquals(9, holding.getAsset(2).getUnits());
        }
    }
}
