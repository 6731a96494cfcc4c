/*
 * Feeds an OrderBook for market A four batches of order events and checks the units it shows at
 * each price per side. New AVAILABLE orders of A are added and those of B ignored, a SPLIT order
 * is replaced by the remainder that arrives with it, and orders that come back TRADED or CANCELLED
 * leave the book.
 */
package fm.taker.mvo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fm.net.Types.Market;
import fm.net.Types.Order;

import java.util.Map;

import org.junit.jupiter.api.Test;

class OrderBookTest {

    /**
     * Market id is 1 for symbol A and 2 for any other symbol, in marketplace 1, so orders of A
     * match the Market the book is built on.
     */
    private static Order order(long id, String symbol, String side, String type, long units, long price, String state) {
        return new Order(id, 1, "A".equals(symbol) ? 1 : 2, symbol, side, type, units, price, state);
    }

    @Test
    void followsAvailableSplitRestingAndCancelledOrdersOfItsSymbol() {
        OrderBook book = new OrderBook(new Market(1, 1, "A"), Integer.MAX_VALUE);
        book.update(new Order[] { order(1, "A", "SELL", "LIMIT", 2, 450, "AVAILABLE"), order(2, "A", "SELL", "LIMIT", 3, 490, "AVAILABLE"),
                order(3, "A", "BUY", "LIMIT", 1, 400, "AVAILABLE"), order(4, "B", "SELL", "LIMIT", 1, 300, "AVAILABLE") });
        assertEquals(Map.of(450L, 2L, 490L, 3L), book.priceLevels("SELL"));
        assertEquals(Map.of(400L, 1L), book.priceLevels("BUY"));
        // a buy of one unit splits the order at 450; the order that arrived is neither added nor removed
        book.update(new Order[] { order(1, "A", "SELL", "LIMIT", 2, 450, "SPLIT"), order(6, "A", "SELL", "LIMIT", 1, 450, "AVAILABLE"),
                order(5, "A", "BUY", "LIMIT", 1, 450, "TRADED") });
        // The level at 450 falls from 2 to 1 unit because split order 1 (two units) is replaced by
        // its remainder, order 6, with one unit.
        assertEquals(Map.of(450L, 1L, 490L, 3L), book.priceLevels("SELL"));
        book.update(new Order[] { order(2, "A", "SELL", "LIMIT", 3, 490, "CANCELLED"), order(7, "A", null, "CANCEL", 0, 0, "CANCELLED"),
                order(8, "B", "SELL", "LIMIT", 1, 300, "TRADED"), order(9, "B", "BUY", "LIMIT", 1, 300, "TRADED") });
        // Order 2 cancelled takes 490 away; the CANCEL order 7 itself adds no level, and the
        // trades of B leave the book of A as it was.
        assertEquals(Map.of(450L, 1L), book.priceLevels("SELL"));
        book.update(new Order[] { order(6, "A", "SELL", "LIMIT", 1, 450, "TRADED"), order(10, "A", "BUY", "LIMIT", 1, 450, "TRADED") });
        // Order 6 traded in full, so no SELL is left, while the BUY at 400 from the first batch
        // still gives the best price on its side.
        assertFalse(book.hasValue("SELL"));
        assertEquals(400, book.bestPrice("BUY"));
    }
}
