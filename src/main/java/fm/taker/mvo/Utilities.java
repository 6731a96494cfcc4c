/*
 * Static helpers for a market-taking client: they build its description from its command-line
 * arguments, resolve market symbols or numeric ids to market ids, turn per-market spreads into
 * half spreads in cents, print those settings, and read numbers from scanners into lists.
 */
package fm.taker.mvo;

import fm.net.PrintUtilities;
import fm.net.Types;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

class Utilities {

  static final String clientDescription(Application application) {
    return "fm-taker-mvo " + String.join(" ", application.getArguments());
  }

  // spreads holds alternating market/spread pairs; a spread in dollars becomes a half spread in cents
  static Map<Long, Long> halfSpreads(List<Types.Market> markets, List<String> spreads) {
    final var symbolToMarket = symbolToMarket(markets);
    final var halfSpreads = new HashMap<Long, Long>();
    // For example, a spread of "0.10" becomes round(50 × 0.10) = 5 cents; an odd-length list
    // throws at get(i + 1).
    for (var i = 0; i < spreads.size(); i += 2)
      halfSpreads.put(marketId(symbolToMarket, spreads.get(i)),
          Math.round(50.0 * Double.valueOf(spreads.get(i + 1))));
    return halfSpreads;
  }

  static Long marketId(Map<String, Long> symbolToMarket, String market) {
    var marketId = symbolToMarket.get(market.toUpperCase());
    // The symbol is matched ignoring case; if no market has it, the text is parsed as a numeric
    // id, and null results if that fails too.
    if (null == marketId)
      try {
        marketId = Long.parseLong(market);
      } catch (final NumberFormatException ignore) {
      }
    return marketId;
  }

  static Map<String, Long> symbolToMarket(final List<Types.Market> markets) {
    // toMap throws IllegalStateException if two markets share a symbol ignoring case.
    return markets.stream()
        .collect(Collectors.toMap(m -> m.getSymbol().toUpperCase(), Types.Market::getId));
  }

  static final void printRiskAndSpreads(double riskAversion, Map<String, Long> halfSpreads) {
    PrintUtilities.printf("Risk Aversion...: %5.4f\n", riskAversion);
    // Dividing by 100 prints cents as dollars, so 5 prints as $0.05.
    halfSpreads.forEach((symbol, spread) -> PrintUtilities.printf(
        "Price Spread %6s : $%5.2f\n", symbol, spread / 100.0));
  }
  static final List<Integer> loadStates(Scanner states) throws FileNotFoundException, IOException {
    final List<Integer> temp = new ArrayList<Integer>();
    // Reading stops at end of input or at the first token that is not an int, leaving that token
    // unread.
    while (states.hasNextInt()) {
      temp.add(states.nextInt());
    }
    return temp;
  }

  static final List<Double> loadPayoffs(Scanner payoffs) throws FileNotFoundException, IOException {
    final List<Double> temp = new ArrayList<Double>();
    while (payoffs.hasNextDouble()) {
      temp.add(payoffs.nextDouble());
    }
    return temp;
  }

  static final List<Double> loadProbabilites(Scanner probabilites)
      throws FileNotFoundException, IOException {
    final List<Double> temp = new ArrayList<Double>();
    while (probabilites.hasNextDouble()) {
      temp.add(probabilites.nextDouble());
    }
    return temp;
  }
}
