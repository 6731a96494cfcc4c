/*
 * Runs a Processor against the in-process stub marketplace, built from an endpoint file with
 * markets A and B, 100000 cents of cash, ten units of each and the resting orders a test asks for.
 * The helper opens the session and hands over the marketplace's holding; the test then passes
 * orders and polls until the Processor acts. Before asserting, stop closes the session and waits
 * for the scheduler to end. One test sells into a bid above the model price, the other expects a
 * take that comes back resting to be cancelled.
 */
package fm.taker.mvo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fm.net.Flexemarkets;
import fm.net.Types.Market;
import fm.net.Types.Order;
import fm.net.Types.Session;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test hands the Processor its events, so that no holding of the marketplace replaces its own.
 */
@Timeout(20)
class ProcessorTest {

    /**
     * A new directory for each test gives each endpoint file its own path, and the stub keeps one
     * marketplace per path, so no test sees another's orders or holding.
     */
    @TempDir
    Path dir;

    /**
     * Set by processor(), which must run before a test reads it.
     */
    private Flexemarkets marketplace;

    private Processor processor(String orders) throws Exception {
        String endpoint = Files.writeString(dir.resolve("endpoint"), "marketplace.id=1\nmarketplace.name=test\nmarkets=1 A, 2 B\n"
                + "session.millis=60000\ncash=100000\nunits.A=10\nunits.B=10\norders=" + orders + "\n").toString();
        marketplace = Flexemarkets.connect("stubs/credential", endpoint, "test");
        List<Market> markets = marketplace.markets(1).block();
        // with no risk penalty the model price of A is 5.00
        Processor processor = new Processor(new CountDownLatch(1), new Listener(marketplace), 20, markets, Map.of(1L, 25L, 2L, 25L),
                new Mvo("stubs/payoffs", 0, markets));
        processor.update(new Session("OPEN"));
        processor.update(marketplace.holding());
        return processor;
    }

    /**
     * Closing the session before shutting the scheduler down, then waiting up to five seconds,
     * lets the assertions run after its tasks have finished or the wait has run out.
     */
    private static void stop(Processor processor) throws InterruptedException {
        processor.update(new Session("CLOSED"));
        processor.getScheduler().shutdown();
        processor.getScheduler().awaitTermination(5, TimeUnit.SECONDS);
    }

    @Test
    void sellingToABidGivesItsPriceInCashForOneUnit() throws Exception {
        // The only resting order is another trader's bid of one A at 540, above the 525 the
        // helper's numbers give.
        Processor processor = processor("BUY A 1 540");
        processor.update(marketplace.orders());
        while (100000 == processor.getHolding().getAvailableCash()) Thread.sleep(5);
        stop(processor);
        assertEquals(100000 + 540, processor.getHolding().getAvailableCash());
        assertEquals(10 - 1, processor.getHolding().getAsset(1).getAvailableUnits());
    }

    @Test
    void cancelsATakeThatComesBackResting() throws Exception {
        Processor processor = processor("");
        // a bid that the marketplace doesn't have
        processor.update(new Order[] { new Order(1, 1, 1, "A", "BUY", "LIMIT", 1, 540, "AVAILABLE") });
        while (0 == processor.getListener().mostRecentId()) Thread.sleep(5);
        stop(processor);
        // No order rests and all ten units of A are available again, which shows the resting sell
        // was cancelled.
        assertEquals(0, marketplace.orders().length);
        assertEquals(10, marketplace.holding().getAsset(1).getAvailableUnits());
    }
}
