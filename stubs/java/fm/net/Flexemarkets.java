// Stand-in for the marketplace client library (fm.net) and its server, which can't be had here.
package fm.net;

import fm.net.Types.Holding;
import fm.net.Types.Market;
import fm.net.Types.Marketplace;
import fm.net.Types.Order;
import fm.net.Types.Session;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import reactor.core.publisher.Mono;

/**
 * A connection to the marketplace that an endpoint file names. There is no network and no
 * sign-in: the marketplace runs in process, one for each endpoint file, and outlives the
 * connection as a server would; the credential file gives the account name.
 */
public class Flexemarkets implements AutoCloseable {

    private static final Map<Path,Server> servers = new ConcurrentHashMap<>();

    private final String account;

    private final Server server;

    private Thread events;

    private Flexemarkets(String account, Server server) {
        this.account = account;
        this.server = server;
    }

    /**
     * A null file stands for ~/.fm/credential or ~/.fm/endpoint.
     */
    public static Flexemarkets connect(String credentialFile, String endpointFile, String clientDescription) throws IOException {
        Properties credential = load(credentialFile, "credential");
        Path endpoint = path(endpointFile, "endpoint").toAbsolutePath().normalize();
        Properties properties = load(endpoint.toString(), "endpoint");
        return new Flexemarkets(credential.getProperty("account"), servers.computeIfAbsent(endpoint, e -> new Server(properties)));
    }

    private static Path path(String file, String name) {
        return null == file ? Path.of(System.getProperty("user.home"), ".fm", name) : Path.of(file);
    }

    private static Properties load(String file, String name) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path(file, name))) {
            properties.load(reader);
        }
        return properties;
    }

    public String getAccount() {
        return account;
    }

    public Mono<Marketplace> endpointMarketplace() {
        return Mono.fromCallable(server::marketplace);
    }

    public Mono<List<Market>> markets(long marketplaceId) {
        return Mono.fromCallable(() -> server.markets(marketplaceId));
    }

    public Mono<Order> submitLimit(long marketplaceId, long marketId, String side, long units, long price) {
        return Mono.fromCallable(() -> server.submitLimit(marketId, side, units, price));
    }

    public Mono<Order> submitCancel(long marketplaceId, long marketId, long orderId) {
        return Mono.fromCallable(() -> server.submitCancel(marketId, orderId));
    }

    public Holding holding() {
        return server.holding();
    }

    public Order[] orders() {
        return server.orders();
    }

    /**
     * Delivers on a thread of its own: the OPEN session, the holding, every available order; after
     * each submission the orders that it changed, then the new holding; the CLOSED session once
     * the session's length has passed.
     */
    public void listen(Marketplace marketplace, EventListener listener) {
        BlockingQueue<Object> queue = server.subscribe();
        events = new Thread(() -> {
            try {
                listener.update(new Session("OPEN"));
                listener.update(holding());
                listener.update(orders());
                for (long wait; 0 < (wait = server.closesAt() - System.currentTimeMillis());) {
                    Object event = queue.poll(wait, TimeUnit.MILLISECONDS);
                    if (event instanceof Holding) listener.update((Holding) event);
                    if (event instanceof Order[]) listener.update((Order[]) event);
                }
                listener.update(new Session("CLOSED"));
            } catch (InterruptedException closed) {
            } finally {
                server.unsubscribe(queue);
            }
        }, "marketplace-events");
        events.setDaemon(true);
        events.start();
    }

    @Override
    public void close() {
        if (null != events) events.interrupt();
    }
}
