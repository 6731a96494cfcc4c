/*
 * Reacts to session, holding and order events from the marketplace client while a single-threaded
 * scheduler periodically tries to trade one unit against the best bid and ask of each market.
 * Holding changes refresh the stored units and re-price every asset through Mvo; order batches
 * update one OrderBook per market. Each scheduled run compares each top of book, widened by that
 * market's half-spread, with the model price and sends a contra order through Listener, then
 * adjusts the local holding when it fills. A closed session stops the schedule and releases the
 * latch Taker waits on.
 */
package fm.taker.mvo;

import fm.net.EventListener;
import fm.net.PrintUtilities;
import fm.net.Types.Asset;
import fm.net.Types.Holding;
import fm.net.Types.Market;
import fm.net.Types.Order;
import fm.net.Types.Session;
import fm.net.TypesUtilities;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

class Processor implements EventListener {

    @NotNull
    private final CountDownLatch completionSignal;

    @NotNull
    private final Listener listener;

    private final long period;

    @NotNull
    private final Mvo mvo;

    @NotNull
    private final Map<Long,Market> markets;

    @NotNull
    private final Map<Long,Long> halfSpreads;

    @NotNull
    private final Map<Long,OrderBook> orderBooks = new ConcurrentHashMap<>();

    /**
     * Model price per market id, written only by _updateHoldings; a market without an entry is
     * never traded.
     */
    @NotNull
    private final Map<Long,Long> assetPrice = new ConcurrentHashMap<>();

    @NotNull
    private final Map<Long,Long> assetUnits = new ConcurrentHashMap<>();

    @NotNull
    private final ScheduledThreadPoolExecutor scheduler;

    /**
     * Kept so a closed session can stop the repeating task.
     */
    private volatile Future<?> periodicTask = null;

    private final String[] sides = { "BUY", "SELL" };

    private Session session;

    private volatile Holding holding;

    Processor(CountDownLatch completionSignal, Listener listener, long period, List<Market> marketList, Map<Long,Long> halfSpreads, Mvo mvo) {
        this.completionSignal = completionSignal;
        this.listener = listener;
        // Periods below 10 ms are raised to 10.
        this.period = 10 > period ? 10 : period;
        this.markets = marketList.stream().collect(Collectors.toMap(Market::getId, Function.identity()));
        this.halfSpreads = halfSpreads;
        this.mvo = mvo;
        for (Market market : marketList) {
            orderBooks.put(market.getId(), new OrderBook(market, Integer.MAX_VALUE));
        }
        scheduler = new ScheduledThreadPoolExecutor(1);
        // Scheduling starts here, before any event arrives; runs do nothing until a holding update
        // fills assetPrice. The first run waits one full period.
        periodicTask = scheduler.scheduleAtFixedRate(this::_attemptTakes, this.period, this.period, TimeUnit.MILLISECONDS);
    }

    public void update(Session sessionUpdate) {
        if (TypesUtilities.sessionChange(session,sessionUpdate)) {
            PrintUtilities.printSession(sessionUpdate);
            if (TypesUtilities.isCLOSED(sessionUpdate)) {
                // false lets a run already in progress finish; countDown then releases Taker.take,
                // which closes the client.
                periodicTask.cancel(false);
                completionSignal.countDown();
            }
        }
        // Stored after the comparison, so the next update is compared with this one.
        session = sessionUpdate;
    }

    public void update(Holding holdingUpdate) {
        // Unchanged holdings skip the Mvo recalculation.
        if (TypesUtilities.holdingChange(holding,holdingUpdate)) {
            _updateHoldings(holdingUpdate);
        }
        holding = holdingUpdate;
    }

    public void update(Order[] ordersUpdate) {
        _updateOrderBooks(ordersUpdate);
    }

    private void _updateHoldings(Holding holdingUpdate) {
        // All units are stored before any price is computed, because dPdA for one asset reads the
        // units of every market; one combined loop would price early assets with stale units of
        // later ones.
        for (Asset asset: holdingUpdate.getAssets()) {
            assetUnits.put(asset.getMarketId(), asset.getUnits());
        }
        for (Asset asset: holdingUpdate.getAssets()) {
            assetPrice.put(asset.getMarketId(), mvo.dPdA(asset.getMarketId(), assetUnits));
        }
    }

    private void _updateOrderBooks(Order[] ordersUpdate) {
        // Every book sees the whole batch and filters by its own symbol.
        orderBooks.values().forEach(b -> b.update(ordersUpdate));
    }

    /**
     * An exception escaping a fixed-rate task would stop all later runs, so everything is caught
     * and printed.
     */
    private void _attemptTakes() {
        try {
            // for each market
            for (OrderBook book : orderBooks.values()) {
                Market market = book.market();
                long marketplaceId = market.getMarketplaceId();
                long marketId = market.getId();
                // consider an attempt on each top of book
                for (String side : sides) {
                    // if there's an order on this side
                    if (book.hasValue(side)) {
                        long bestPrice = book.bestPrice(side);
                        // and we can meaningfully take
                        if (_correctPrice(marketId, side, bestPrice)) {
                            _consume(marketplaceId, marketId, side, book.symbol(), bestPrice);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void _consume(long marketplaceId, long marketId, String side, String symbol, long price) {
        // Takes the contra side of the resting order, one unit at its price: a resting bid is
        // answered with a sell.
        Order attempt =
            TypesUtilities.newOrder(marketplaceId, marketId, symbol, TypesUtilities.contra(side), 1, price);
        // the order attempt is within our holdings
        if (TypesUtilities.holdingsAvailable(holding,attempt)) {
            // Sent only when holdingsAvailable approves the attempt against the last known
            // holding.
            Order take = listener.take(attempt);
            if (TypesUtilities.isAvailable(take)) {
                // The take did not succeed, so cancel it from the resting order book.
                listener.cancel(take);
            } else {
                // Update the taker's holdings locally to reflect the transaction.
                switch(attempt.getSide()) {
                    case "BUY" : {
                        // Adjusted locally so later attempts before the next holding update see
                        // the new cash and units; price is charged for the one unit traded.
                        holding.setAvailableCash(holding.getAvailableCash() - price);
                        holding.getAsset(marketId).setAvailableUnits(_availableUnits(marketId) + 1);
                        break;
                    }
                    case "SELL" : {
                        holding.setAvailableCash(holding.getAvailableCash() + price);
                        holding.getAsset(marketId).setAvailableUnits(_availableUnits(marketId) - 1);
                        break;
                    }
                }
            }
            _printAttempts(holding);
        }
    }

    private long _availableUnits(long marketId) {
        return holding.getAsset(marketId).getAvailableUnits();
    }

    private boolean _correctPrice(long marketId, String side, long orderPrice) {
        // e.g., bid is at least the model price plus half-spread
        boolean match = false;
        Long mvoPrice = assetPrice.get(marketId);
        Long halfSpread = halfSpreads.get(marketId);
        if (null != mvoPrice) {
            switch (side) {
            // Example: model price 140 and half-spread 10; a bid of 155 gives 145 >= 140 and is
            // sold into, while a bid of 148 gives 138 and is left.
            case "BUY" : { match = (orderPrice - halfSpread) >= mvoPrice; break; }
            // Likewise an ask of 125 gives 135 <= 140 and is bought.
            case "SELL" : { match = (orderPrice + halfSpread) <= mvoPrice; break; }
            }
        }
        return match;
    }

    private void _printAttempts(Holding holdingUpdate) {
        StringBuilder builder = new StringBuilder();
        builder.append("-------------------\n");
        for (Asset asset: holdingUpdate.getAssets().stream().sorted(Comparator.comparing(Asset::getMarketId)).collect(Collectors.toList())) {
            long marketId = asset.getMarketId();
            String symbol = asset.getSymbol();
            long price = mvo.dPdA(marketId, assetUnits);
            long halfSpread = halfSpreads.get(marketId);
            // Prints the quotes this taker would accept: sell at model price plus half-spread, buy
            // at model price minus it, divided by 100 for display.
            builder.append(String.format("SELL %5s at %5.2f\n",symbol,(price + halfSpread) / 100.0d));
            builder.append(String.format(" BUY %5s at %5.2f\n",symbol,(price - halfSpread) / 100.0d));
        }
        PrintUtilities.printf(builder.toString());
    }

    public CountDownLatch getCompletionSignal() {
        return completionSignal;
    }

    public Listener getListener() {
        return listener;
    }

    public long getPeriod() {
        return period;
    }

    public Mvo getMvo() {
        return mvo;
    }

    public Map<Long, Market> getMarkets() {
        return markets;
    }

    public Map<Long, Long> getHalfSpreads() {
        return halfSpreads;
    }

    public Map<Long, OrderBook> getOrderBooks() {
        return orderBooks;
    }

    public Map<Long, Long> getAssetPrice() {
        return assetPrice;
    }

    public Map<Long, Long> getAssetUnits() {
        return assetUnits;
    }

    public ScheduledThreadPoolExecutor getScheduler() {
        return scheduler;
    }

    public Future<?> getPeriodicTask() {
        return periodicTask;
    }

    public String[] getSides() {
        return sides;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Returns the live object that _consume mutates.
     */
    public Holding getHolding() {
        return holding;
    }

}
