// Stand-in for the marketplace client library (fm.net) and its server, which can't be had here.
package fm.net;

import fm.net.Types.Asset;
import fm.net.Types.Holding;
import fm.net.Types.Order;
import fm.net.Types.Session;

/**
 * Questions about the marketplace's objects. In a batch of orders the last one is the order that
 * arrived; the orders before it are those it changed.
 */
public class TypesUtilities {

    public static boolean isSymbol(String symbol, Order order) {
        return symbol.equals(order.getSymbol());
    }

    public static boolean isBUY(String side) {
        return "BUY".equals(side);
    }

    public static String contra(String side) {
        return isBUY(side) ? "SELL" : "BUY";
    }

    public static boolean isCANCEL(Order order) {
        return "CANCEL".equals(order.getType());
    }

    public static boolean isAvailable(Order order) {
        return "AVAILABLE".equals(order.getState());
    }

    /**
     * A resting order that partly traded; its remainder comes in the same batch as a new order.
     */
    public static boolean isSplit(Order order) {
        return "SPLIT".equals(order.getState());
    }

    /**
     * An order that had rested and that a later order of its batch closed, by trading it in full or
     * by cancelling it.
     */
    public static boolean isResting(Order[] batch, Order order) {
        return !isAvailable(order) && !isSplit(order) && batch[batch.length - 1].getId() > order.getId();
    }

    public static boolean sessionChange(Session before, Session after) {
        return null == before || !before.getState().equals(after.getState());
    }

    public static boolean isCLOSED(Session session) {
        return "CLOSED".equals(session.getState());
    }

    public static boolean holdingChange(Holding before, Holding after) {
        return null == before || before.getCash() != after.getCash() || before.getAvailableCash() != after.getAvailableCash()
                || after.getAssets().stream().anyMatch(a -> {
                    Asset b = before.getAsset(a.getMarketId());
                    return null == b || b.getUnits() != a.getUnits() || b.getAvailableUnits() != a.getAvailableUnits();
                });
    }

    /**
     * A limit order not yet submitted: the marketplace gives it its id and state.
     */
    public static Order newOrder(long marketplaceId, long marketId, String symbol, String side, long units, long price) {
        return new Order(0, marketplaceId, marketId, symbol, side, "LIMIT", units, price, null);
    }

    /**
     * A BUY needs units x price of available cash, a SELL that many available units of its market.
     */
    public static boolean holdingsAvailable(Holding holding, Order order) {
        if (null == holding) return false;
        if (isBUY(order.getSide())) return holding.getAvailableCash() >= order.getUnits() * order.getPrice();
        Asset asset = holding.getAsset(order.getMarketId());
        return null != asset && asset.getAvailableUnits() >= order.getUnits();
    }
}
