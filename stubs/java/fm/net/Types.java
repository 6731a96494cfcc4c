// Stand-in for the marketplace client library (fm.net) and its server, which can't be had here.
package fm.net;

import java.util.List;

/**
 * The marketplace's objects. Prices and cash are in cents; sides are BUY and SELL, order types
 * LIMIT and CANCEL, order states AVAILABLE (resting), TRADED, SPLIT and CANCELLED, and session
 * states OPEN and CLOSED.
 */
public class Types {

    public static class Marketplace {

        private final long id;

        private final String name;

        public Marketplace(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static class Market {

        private final long id;

        private final long marketplaceId;

        private final String symbol;

        public Market(long id, long marketplaceId, String symbol) {
            this.id = id;
            this.marketplaceId = marketplaceId;
            this.symbol = symbol;
        }

        public long getId() {
            return id;
        }

        public long getMarketplaceId() {
            return marketplaceId;
        }

        public String getSymbol() {
            return symbol;
        }
    }

    public static class Order {

        private final long id;

        private final long marketplaceId;

        private final long marketId;

        private final String symbol;

        private final String side;

        private final String type;

        private final long units;

        private final long price;

        private final String state;

        public Order(long id, long marketplaceId, long marketId, String symbol, String side, String type, long units, long price, String state) {
            this.id = id;
            this.marketplaceId = marketplaceId;
            this.marketId = marketId;
            this.symbol = symbol;
            this.side = side;
            this.type = type;
            this.units = units;
            this.price = price;
            this.state = state;
        }

        Order with(long id, long units, String state) {
            return new Order(id, marketplaceId, marketId, symbol, side, type, units, price, state);
        }

        public long getId() {
            return id;
        }

        public long getMarketplaceId() {
            return marketplaceId;
        }

        public long getMarketId() {
            return marketId;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getSide() {
            return side;
        }

        public String getType() {
            return type;
        }

        public long getUnits() {
            return units;
        }

        public long getPrice() {
            return price;
        }

        public String getState() {
            return state;
        }
    }

    public static class Holding {

        private final long cash;

        private long availableCash;

        private final List<Asset> assets;

        public Holding(long cash, long availableCash, List<Asset> assets) {
            this.cash = cash;
            this.availableCash = availableCash;
            this.assets = assets;
        }

        public long getCash() {
            return cash;
        }

        public long getAvailableCash() {
            return availableCash;
        }

        public void setAvailableCash(long availableCash) {
            this.availableCash = availableCash;
        }

        public List<Asset> getAssets() {
            return assets;
        }

        public Asset getAsset(long marketId) {
            return assets.stream().filter(a -> a.getMarketId() == marketId).findFirst().orElse(null);
        }
    }

    public static class Asset {

        private final long marketId;

        private final String symbol;

        private final long units;

        private long availableUnits;

        public Asset(long marketId, String symbol, long units, long availableUnits) {
            this.marketId = marketId;
            this.symbol = symbol;
            this.units = units;
            this.availableUnits = availableUnits;
        }

        public long getMarketId() {
            return marketId;
        }

        public String getSymbol() {
            return symbol;
        }

        public long getUnits() {
            return units;
        }

        public long getAvailableUnits() {
            return availableUnits;
        }

        public void setAvailableUnits(long availableUnits) {
            this.availableUnits = availableUnits;
        }
    }

    public static class Session {

        private final String state;

        public Session(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }
}
