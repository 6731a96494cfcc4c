/*
 * Checks that halfSpreads keys each spread by market id, accepting a symbol in either case or a
 * market id, and halves it into cents: 0.25 gives 12.5, returned as 13, and 0.1 gives 5.
 */
package fm.taker.mvo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fm.net.Types.Market;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void halfSpreadsInCentsBySymbolInAnyCaseOrMarketId() {
        List<Market> markets = List.of(new Market(1, 1, "A"), new Market(2, 1, "B"));
        assertEquals(Map.of(1L, 13L, 2L, 5L), Utilities.halfSpreads(markets, List.of("a", "0.25", "2", "0.1")));
    }
}
