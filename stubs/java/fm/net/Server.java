// Stand-in for the marketplace client library (fm.net) and its server, which can't be had here.
package fm.net;

import fm.net.Types.Asset;
import fm.net.Types.Holding;
import fm.net.Types.Market;
import fm.net.Types.Marketplace;
import fm.net.Types.Order;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

/**
 * The marketplace, in process. The endpoint file (properties) gives the marketplace, its markets,
 * the session's length, this account's cash and units, and other traders' resting orders. Only
 * this account submits: a limit order trades against the best contra orders at their price while
 * it crosses, best price first then oldest, and what is left rests; a cancel closes one of its
 * resting orders.
 */
class Server {

    private final Marketplace marketplace;

    private final List<Market> markets = new ArrayList<>();

    private final long closesAt;

    private long cash;

    private final Map<Long,Long> units = new HashMap<>();

    // resting orders, oldest first
    private final List<Order> book = new ArrayList<>();

    // ids of this account's orders
    private final Set<Long> mine = new HashSet<>();

    private final List<BlockingQueue<Object>> subscribers = new CopyOnWriteArrayList<>();

    private long nextId = 1;

    Server(Properties endpoint) {
        marketplace = new Marketplace(Long.parseLong(endpoint.getProperty("marketplace.id")), endpoint.getProperty("marketplace.name"));
        for (String market : endpoint.getProperty("markets").split(",")) {
            String[] idSymbol = market.trim().split("\\s+");
            markets.add(new Market(Long.parseLong(idSymbol[0]), marketplace.getId(), idSymbol[1]));
            units.put(Long.parseLong(idSymbol[0]), Long.parseLong(endpoint.getProperty("units." + idSymbol[1], "0")));
        }
        cash = Long.parseLong(endpoint.getProperty("cash", "0"));
        closesAt = System.currentTimeMillis() + Long.parseLong(endpoint.getProperty("session.millis"));
        for (String order : endpoint.getProperty("orders", "").split(",")) {
            if (order.isBlank()) continue;
            // side symbol units price
            String[] fields = order.trim().split("\\s+");
            Market market = markets.stream().filter(m -> m.getSymbol().equals(fields[1])).findFirst().orElseThrow();
            book.add(new Order(nextId++, marketplace.getId(), market.getId(), market.getSymbol(), fields[0], "LIMIT", Long.parseLong(fields[2]), Long.parseLong(fields[3]), "AVAILABLE"));
        }
    }

    Marketplace marketplace() {
        return marketplace;
    }

    List<Market> markets(long marketplaceId) {
        return markets.stream().filter(m -> m.getMarketplaceId() == marketplaceId).collect(Collectors.toList());
    }

    long closesAt() {
        return closesAt;
    }

    synchronized Order submitLimit(long marketId, String side, long units, long price) {
        Order order = new Order(nextId++, marketplace.getId(), marketId, market(marketId).getSymbol(), side, "LIMIT", units, price, "AVAILABLE");
        mine.add(order.getId());
        List<Order> batch = new ArrayList<>();
        long left = units;
        Order best;
        while (0 < left && null != (best = best(order))) {
            long traded = Math.min(left, best.getUnits());
            settle(order, traded, best.getPrice());
            settle(best, traded, best.getPrice());
            left -= traded;
            if (traded < best.getUnits()) {
                Order remainder = best.with(nextId++, best.getUnits() - traded, "AVAILABLE");
                if (mine.contains(best.getId())) mine.add(remainder.getId());
                book.set(book.indexOf(best), remainder);
                batch.add(best.with(best.getId(), best.getUnits(), "SPLIT"));
                batch.add(remainder);
            } else {
                book.remove(best);
                batch.add(best.with(best.getId(), best.getUnits(), "TRADED"));
            }
        }
        if (0 < left) {
            order = order.with(order.getId(), left, "AVAILABLE");
            book.add(order);
        } else {
            order = order.with(order.getId(), units, "TRADED");
        }
        batch.add(order);
        publish(batch);
        return order;
    }

    synchronized Order submitCancel(long marketId, long orderId) {
        List<Order> batch = new ArrayList<>();
        book.stream().filter(o -> o.getId() == orderId && mine.contains(orderId)).findFirst().ifPresent(o -> {
            book.remove(o);
            batch.add(o.with(o.getId(), o.getUnits(), "CANCELLED"));
        });
        Order cancel = new Order(nextId++, marketplace.getId(), marketId, market(marketId).getSymbol(), null, "CANCEL", 0, 0, "CANCELLED");
        batch.add(cancel);
        publish(batch);
        return cancel;
    }

    /**
     * This account's holding: available cash and units leave out what its resting orders hold.
     */
    synchronized Holding holding() {
        List<Asset> assets = markets.stream().map(m -> new Asset(m.getId(), m.getSymbol(), units.get(m.getId()),
                units.get(m.getId()) - held(m.getId(), "SELL", false))).collect(Collectors.toList());
        return new Holding(cash, cash - held(null, "BUY", true), assets);
    }

    synchronized Order[] orders() {
        return book.toArray(Order[]::new);
    }

    BlockingQueue<Object> subscribe() {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        subscribers.add(events);
        return events;
    }

    void unsubscribe(BlockingQueue<Object> events) {
        subscribers.remove(events);
    }

    private Market market(long marketId) {
        return markets.stream().filter(m -> m.getId() == marketId).findFirst().orElseThrow();
    }

    private long held(Long marketId, String side, boolean inCash) {
        return book.stream().filter(o -> mine.contains(o.getId()) && side.equals(o.getSide()) && (null == marketId || marketId == o.getMarketId()))
                .mapToLong(o -> inCash ? o.getUnits() * o.getPrice() : o.getUnits()).sum();
    }

    private Order best(Order order) {
        boolean buy = TypesUtilities.isBUY(order.getSide());
        // min keeps the first of equal prices, and the book is oldest first
        Comparator<Order> better = Comparator.comparingLong(o -> buy ? o.getPrice() : -o.getPrice());
        return book.stream()
                .filter(o -> o.getMarketId() == order.getMarketId() && o.getSide().equals(TypesUtilities.contra(order.getSide())))
                .filter(o -> buy ? o.getPrice() <= order.getPrice() : o.getPrice() >= order.getPrice())
                .min(better).orElse(null);
    }

    private void settle(Order order, long traded, long price) {
        if (!mine.contains(order.getId())) return;
        long sign = TypesUtilities.isBUY(order.getSide()) ? 1 : -1;
        cash -= sign * traded * price;
        units.merge(order.getMarketId(), sign * traded, Long::sum);
    }

    private void publish(List<Order> batch) {
        for (BlockingQueue<Object> events : subscribers) {
            events.add(batch.toArray(Order[]::new));
            events.add(holding());
        }
    }
}
