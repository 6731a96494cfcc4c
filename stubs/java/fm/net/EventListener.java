// Stand-in for the marketplace client library (fm.net) and its server, which can't be had here.
package fm.net;

import fm.net.Types.Holding;
import fm.net.Types.Order;
import fm.net.Types.Session;

/**
 * Takes the events of a marketplace that Flexemarkets.listen delivers.
 */
public interface EventListener {

    void update(Session session);

    void update(Holding holding);

    void update(Order[] orders);
}
