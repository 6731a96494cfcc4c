/*
 * Keeps the resting price levels of one market, as total units per price on each side, built from
 * batches of order events, and renders them as text. Bids are sorted highest first and asks lowest
 * first, so the first key of either map is its best price. Processor feeds every order batch to
 * update, and reads hasValue and bestPrice to find the tops of book it may trade against.
 */
package fm.taker.mvo;

import fm.net.Types.Market;
import fm.net.Types.Order;
import fm.net.TypesUtilities;

import it.unimi.dsi.fastutil.longs.Long2LongRBTreeMap;
import it.unimi.dsi.fastutil.longs.LongBidirectionalIterator;
import it.unimi.dsi.fastutil.longs.LongComparators;

import javax.validation.constraints.NotNull;

public class OrderBook {

    @NotNull
    private final Market market;

    /**
     * Number of sell levels toString walks; Integer.MAX_VALUE shows all of them.
     */
    private final int depth;

    @NotNull
    private final Long2LongRBTreeMap buys;

    @NotNull
    private final Long2LongRBTreeMap sells;

    /**
     * Stays false until the first update call returns; during that first batch only available
     * orders are added and no units are removed.
     */
    private boolean initialized = false;

    OrderBook(Market market, int depth) {
        this.market = market;
        this.depth = depth;
        this.buys = new Long2LongRBTreeMap(LongComparators.OPPOSITE_COMPARATOR);
        this.sells = new Long2LongRBTreeMap(LongComparators.NATURAL_COMPARATOR);
    }

    Market market() {
        return market;
    }

    String symbol() {
        return market.getSymbol();
    }

    long marketId() {
        return market.getId();
    }

    public void update(Order[] ordersUpdate) {
        for (Order order : ordersUpdate) {
            // Each book receives the whole batch, so orders for other symbols are skipped here.
            if (!TypesUtilities.isSymbol(symbol(), order)) continue;
            if (TypesUtilities.isCANCEL(order)) continue;
            String side = order.getSide();
            long price = order.getPrice();
            long units = order.getUnits();
            if (TypesUtilities.isAvailable(order)) {
                add(side, price, units);
            } else if (initialized) {
                if (TypesUtilities.isSplit(order)) {
                    update(side, price, -units);
                } else if (TypesUtilities.isResting(ordersUpdate, order)) {
                    update(side, price, -units);
                }
            }
        }
        if (! initialized) initialized = true;
    }

    boolean hasValue(String side) {
        return ! priceLevels(side).isEmpty();
    }

    long bestPrice(String side) {
        // Throws on an empty side, so callers check hasValue first.
        return priceLevels(side).firstLongKey();
    }

    long bestBuyPrice() {
        // Returns -1 for an empty side instead of throwing.
        if (buys.isEmpty()) return -1;
        return buys.firstLongKey();
    }

    long bestSellPrice() {
        if (sells.isEmpty()) return -1;
        return sells.firstLongKey();
    }

    int depth() {
        return depth;
    }

    boolean add(String side, long price, long units) {
        Long2LongRBTreeMap priceLevels = priceLevels(side);
        priceLevels.addTo(price, units);
        // True when the added price is now the best on its side.
        return price == priceLevels.firstLongKey();
    }

    boolean update(String side, long price, long units) {
        Long2LongRBTreeMap priceLevels = priceLevels(side);
        // get yields 0 for an absent price, so reducing an unknown level gives a negative result.
        long updatedUnits = priceLevels.get(price) + units;
        if (0 > updatedUnits) priceLevels.addTo(price, units);
        // Read before the level is removed, so it reports whether the changed price was the best.
        boolean isBestPrice = price == priceLevels.firstLongKey();
        // A level left with fewer than 1 unit is dropped rather than stored at zero or below.
        if (1 > updatedUnits) {
            priceLevels.remove(price);
        } else {
            priceLevels.put(price, updatedUnits);
        }
        return isBestPrice;
    }

    Long2LongRBTreeMap priceLevels(String side) {
        return TypesUtilities.isBUY(side) ? buys : sells;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Long2LongRBTreeMap sellPriceLevels = priceLevels("SELL");
        Long2LongRBTreeMap buyPriceLevels = priceLevels("BUY");
        long bestSell = bestSellPrice();
        long bestBuy = bestBuyPrice();
        long spread = bestSell - bestBuy;
        LongBidirectionalIterator sellIterator = sellPriceLevels.keySet().iterator();
        // Moves the cursor past up to depth ask levels, so the backward walk below prints them
        // worst first and the best ask ends next to the spread line.
        sellIterator.skip(depth); // skip interior levels if desired
        builder.append("-----BOOK-----\n");
        if (sellPriceLevels.isEmpty()) {
            builder.append("      --      \n");
        }
        while (sellIterator.hasPrevious()) {
            long price = sellIterator.previousLong();
            long units = sellPriceLevels.get(price);
            toString(builder, "SELL", price, units);
        }
        builder.append("--------------\n");
        if (!sellPriceLevels.isEmpty() && !buyPriceLevels.isEmpty()) {
            // Prices are divided by 100 for display; the spread is only shown when both sides have
            // levels.
            builder.append(String.format("spread  $%5.2f\n", spread / 100.0d));
        } else {
            builder.append("spread        \n");
        }
        builder.append("--------------\n");
        if (buyPriceLevels.isEmpty()) {
            builder.append("      --      \n");
        }
        priceLevels("BUY").forEach((k,v) -> toString(builder, "BUY", k, v));
        builder.append("--------------\n");
        return builder.toString();
    }

    private void toString(StringBuilder builder, String side, Long price, Long units) {
        builder.append(side.charAt(0)).append(String.format("%3d", units.longValue())).append("\t").append(String.format("$%5.2f", price.longValue() / 100.0d)).append(System.lineSeparator());
    }

}
