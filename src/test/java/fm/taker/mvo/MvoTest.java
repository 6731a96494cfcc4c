/*
 * Tests Mvo on a one-market list: dPdA is checked against a small payoffs file whose two states
 * carry unequal probabilities, and a payoffs path that names no file must make the constructor
 * throw.
 */
package fm.taker.mvo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fm.net.Types.Market;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MvoTest {

    private final List<Market> markets = List.of(new Market(1, 1, "A"));

    /**
     * JUnit creates a new temporary directory for each test, so the payoffs file written here is
     * seen only by this test.
     */
    @Test
    void dPdAWeighsTheStatesByTheirProbabilities(@TempDir Path dir) throws Exception {
        // payoffs 0 and 10 with probabilities 0.9 and 0.1: mean 1, variance 9, so 100 - 2 x 0.01 x 900 x 1 = 82 cents
        String payoffs = Files.writeString(dir.resolve("payoffs"), "0 1\n0 10\nprobabilities\n0.9 0.1\n").toString();
        assertEquals(82, new Mvo(payoffs, 0.01, markets).dPdA(1L, Map.of(1L, 1L)));
    }

    @Test
    void aMissingPayoffsFileIsRefused(@TempDir Path dir) {
        // The path lies inside the temporary directory but is never written, so nothing exists
        // there when Mvo reads it.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new Mvo(dir.resolve("missing").toString(), 0.01, markets));
        assertEquals("payoffs file not found", e.getMessage());
    }
}
