/*
 * Runs one trading session: connects the marketplace client, loads the marketplace and its
 * markets, parses the per-symbol spreads, builds the payoff model and a Processor, and subscribes
 * that Processor to marketplace events. The calling thread then waits on a latch that Processor
 * releases when the session closes, and the client is closed on the way out.
 */
package fm.taker.mvo;

import fm.net.Flexemarkets;
import fm.net.PrintUtilities;
import fm.net.Types.Market;
import fm.net.Types.Marketplace;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public class Taker {

    static void take(Application application, String credentialFile, String endpointFile, long period, String payoffFile, double riskAversion, List<String> spreads)
            throws InterruptedException, ExecutionException, TimeoutException, IOException {

        String clientDescription = Utilities.clientDescription(application);
        final CountDownLatch completionSignal = new CountDownLatch(1);
        try (Flexemarkets flexemarkets = Flexemarkets.connect(credentialFile, endpointFile, clientDescription)) {
            // initialize
            Marketplace marketplace = flexemarkets.endpointMarketplace().block();
            List<Market> markets = flexemarkets.markets(marketplace.getId()).block();
            // Keyed by market id; the printout below lists only markets present in it.
            Map<Long,Long> halfSpreadCents = Utilities.halfSpreads(markets, spreads);
            PrintUtilities.printStart(flexemarkets, marketplace, clientDescription);
            Utilities.printRiskAndSpreads(riskAversion, markets.stream().filter(m -> halfSpreadCents.containsKey(m.getId()))
                    .collect(Collectors.toMap(Market::getSymbol, m -> halfSpreadCents.get(m.getId()))));
            // Reads the payoff file, failing with IllegalArgumentException before any subscription
            // starts.
            Mvo mvo = new Mvo(payoffFile, riskAversion, markets);
            // subscribe to take data and respond
            Processor processor = new Processor(completionSignal, new Listener(flexemarkets), period, markets, halfSpreadCents, mvo);
            // The Processor's scheduler is already running once it is constructed, so takes may
            // begin as soon as holdings arrive.
            flexemarkets.listen(marketplace, processor);
            // wait for completion
            completionSignal.await();
        }
    }
}
