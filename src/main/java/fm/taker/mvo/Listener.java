/*
 * Wraps the marketplace client to send one-unit limit orders and cancellations, blocking on each
 * reply and remembering the id of the latest one; a null order sends nothing and yields null.
 */
package fm.taker.mvo;

import fm.net.Flexemarkets;
import fm.net.Types.Order;

class Listener {

    private final Flexemarkets client;

    private long mostRecentId = 0;

    Listener(Flexemarkets client) {
        this.client = client;
    }

    Order take(Order order) {
        Order submittedOrder = null;
        if (null != order) {
            // Only side and price are copied from the given order; the unit count is fixed at 1.
            submittedOrder = client.submitLimit(order.getMarketplaceId(), order.getMarketId(), order.getSide(), 1, order.getPrice()).block();
            mostRecentId = submittedOrder.getId();
        }
        return submittedOrder;
    }

    Order cancel(Order order) {
        Order submittedOrder = null;
        if (null != order) {
            submittedOrder = client.submitCancel(order.getMarketplaceId(), order.getMarketId(), order.getId()).block();
            mostRecentId = submittedOrder.getId();
        }
        return submittedOrder;
    }

    long mostRecentId() {
        return mostRecentId;
    }
}
